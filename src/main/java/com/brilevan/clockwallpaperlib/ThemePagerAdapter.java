package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemePack;
import com.brilevan.sevenartlib.ThemePreview;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each page's key object is its ThemePreview; pages index into the theme list.
 */
public final class ThemePagerAdapter extends PagerAdapter {
	
	private ThemePack mThemePack;
	private List<Theme> mThemeList;
	private View.OnClickListener mOnClickListener;
	private final ArrayList<ThemePreview> mUnreleasedPreviews = new ArrayList<ThemePreview>();
	
	
	
	/** @inheritDoc */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ThemePreview preview = (ThemePreview) object;
		View view = preview.getView();
		
		container.removeView(view);
		preview.releasePreview();
		// Dropped from the list so releasePreviews does not release it a second time.
		mUnreleasedPreviews.remove(preview);
	}

	/** @inheritDoc */
	@Override
	public int getCount() {
		// Zero pages until setThemePack is called.
		return mThemeList != null ? mThemeList.size() : 0;
	}

	/** @inheritDoc */
	@Override
	public int getItemPosition(Object object) {
		// Determine if the object needs refresh (should return -2 if changed)
		ThemePreview t = (ThemePreview) object;
		// -1 equals POSITION_UNCHANGED: a page stays while its theme id is still listed, otherwise
		// POSITION_NONE lets the pager destroy it after notifyDataSetChanged.
		String tid = t.getTheme().getThemeId();
		
		// Check if the theme of the object is still in the list
		for (Theme to : mThemeList) {
			if (to.getThemeId().equals(tid)) {
				// ok, this one was not invalidated
				return -1;
			}
		}
		return POSITION_NONE;
	}

	public List<Theme> getThemeList() {
		return mThemeList;
	}
	
	public boolean hasVisibleTheme(String id) {
		for (Theme t : mThemeList) {
			if (t.getThemeId().equals(id)) {
				return true;
			}
		}
		return false;
	}
	
	/** Remove themes that have a product id (purchasable themes) */
	public void hidePurchasableThemes() {
		Iterator<Theme> iterator = mThemeList.iterator();
		while (iterator.hasNext()) {
			Theme t = iterator.next();
			
			// Don't drop themes without productId (free themes)
			if (t.getProductId() != null) {
				iterator.remove();
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void hideTheme(String themeId) {
		if (themeId == null) return;
		
		// Hide the first theme with provided id string
		Iterator<Theme> iterator = mThemeList.iterator();
		// Only the first match is removed, and the pager is notified only if something was
		// removed.
		boolean foundLast = false;
		while (iterator.hasNext()) {
			Theme t = iterator.next();
			if (t.getThemeId().equals(themeId)) {
				iterator.remove();
				foundLast = true;
				break;
			}
		}
		if (foundLast) notifyDataSetChanged();
	}
	
	public void hideThemeWithProductId(String productId) {
		if (productId == null) return;
		
		// Hide the first theme with provided product id
		Iterator<Theme> iterator = mThemeList.iterator();
		boolean foundLast = false;
		while (iterator.hasNext()) {
			Theme t = iterator.next();
			if (t.getProductId() != null && t.getProductId().equals(productId)) {
				iterator.remove();
				foundLast = true;
				break;
			}
		}
		if (foundLast) notifyDataSetChanged();
	}
	
	/** @inheritDoc */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Requires setThemePack first; position indexes the current, possibly filtered, list.
		ThemePreview preview = mThemeList.get(position).createPreview();
		Context context = container.getContext();
		preview.loadPreview(context, 
							mThemePack.createScaleRules(context.getResources()));
		
		View view = preview.getView();
		container.addView(view);

		if (mOnClickListener != null) {
			view.setOnClickListener(mOnClickListener);
		}
		
		// Log this to be disposed of, in release method
		mUnreleasedPreviews.add(preview);
		
		return preview;
	}

	/** @inheritDoc */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		ThemePreview preview = (ThemePreview) object;
		return view == preview.getView();
	}

	public void releasePreviews() {
		for (ThemePreview p : mUnreleasedPreviews) {
			p.releasePreview();
		}
		mUnreleasedPreviews.clear();
	}
	
	public void setPreviewOnClickListener(View.OnClickListener l) {
		mOnClickListener = l;
	}
	
	public void setThemePack(ThemePack pack) {
		mThemePack = pack;
		// The hide methods remove entries through this list's iterator, so it must support
		// removal.
		mThemeList = pack.asList();
	}
}
