package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ThemePack {
    private static final String TAG = "ThemePack";
    
    private final ThemeFactory mFactory;
    private final BasicThemePackReader mReader;
    
    private ArrayList<Theme> mThemeList;
    
    public ThemePack(ThemeFactory factory) {
        mFactory = factory;
        mReader = new BasicThemePackReader();
    }
    
    private boolean performLoading(Context ctx) {
        List<ThemePackReader.ThemeResource> themeResList = mReader.getThemeResourceList();
        
        // A null list means the reader produced nothing. The current theme list is kept and
        // success is reported.
        if (themeResList == null) {
            //not loaded
            return true;
        }
        
        ArrayList<Theme> themeList = new ArrayList<Theme>();
        
        for (ThemePackReader.ThemeResource themeRes: themeResList) {
            Theme theme = mFactory.create(themeRes);
            if (theme == null) {
                // A resource the factory cannot turn into a theme is treated as fatal rather than
                // skipped.
                throw new RuntimeException("factory failed to create theme by resource: " + 
                        themeRes.resId);
            }
            
            if (!theme.readBasicProperties(ctx)) {
                Log.d(TAG, "failed to read theme basic properties. id=" + themeRes.resId);
                // One failing theme aborts the whole pack and leaves the previous theme list in
                // place.
                return false;
            } else {
                themeList.add(theme);
            }
        }

        // The list is published only after every theme succeeded, so readers never see a partial
        // pack.
        mThemeList = themeList;
        return true;
    }
    
    /**
     * Load themepack from resources
     * 
     * @param ctx
     * @param resId
     * @return true on success or if pack resource has not been loaded yet
     */
    public boolean load(Context ctx, int resId) {
        mReader.read(ctx, resId);
        
        return performLoading(ctx);
    }

    /**
     * Load themepack from path
     * 
     * @param ctx
     * @param path
     * @return true on success or if pack resource has not been loaded yet
     */
    public boolean load(Context ctx, String path) {
        mReader.read(ctx, path);
        
        return performLoading(ctx);
    }
    
    public ScaleRules createScaleRules(Resources res) {
        return mFactory.createScaleRules(res);
    }
    
    public Theme getThemeAt(int index) {
        if (mThemeList == null) {
            return null;
        } else {
            // An index outside 0..getCount()-1 throws IndexOutOfBoundsException.
            return mThemeList.get(index);
        }
    }
    
    /**
     * Returns -1 when the pack is not loaded, the id is null, or no theme matches.
     */
    public int getIndexOf(String id) {
        int index = 0;
        if (mThemeList != null && id != null) {
            for (Theme theme : mThemeList) {
                if (theme.getThemeId().equals(id)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }
    
    
    /**
     * A theme counts as purchasable when its product id is non-empty. Returns -1 when none is or
     * the pack is not loaded.
     */
    public int getIndexOfFirstPurchasable() {
        int index = 0;
        if (mThemeList != null) {
            for (Theme theme : mThemeList) {
                if (!TextUtils.isEmpty(theme.getProductId())) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }
    
    
    /**
     * Get theme by ID (loaded or not), or null when the pack has not been loaded yet
     * 
     * @param id
     * @return theme object or null if not found
     */
    public Theme getThemeById(String id) {
        if (mThemeList != null && id != null) {
            for (Theme theme : mThemeList) {
                if (id.equals(theme.getThemeId())) {
                    return theme;
                }
            }
        }
        return null;
    }
    
    /**
     * Load theme resource from this pack
     * 
     * @param ctx
     * @param id
     * @return theme or null if could not be loaded
     */
    public Theme loadTheme(Context ctx, String id) {
        //find theme with this id
        Theme theme = getThemeById(id);
        
        if (theme == null) {
            Log.d(TAG, "failed to load theme '" + id + "' => not found in pack");
            return null;
        }
        
        // Fresh scale rules are built from the current resources on every load. A theme whose
        // resources fail to load yields null.
        if (!theme.loadResources(ctx, createScaleRules(ctx.getResources()))) {
            return null;
        }
        
        return theme;
    }
    
    /**
     * Release theme resources
     * @param id
     */
    public void releaseTheme(String id) {
        //find theme with this id
        Theme theme = getThemeById(id);
        
        if (theme == null) {
            Log.d(TAG, "failed to release theme '" + id + "' => not found in pack");
            return;
        }
        // Only the theme's resources are freed; the theme remains in the pack and can be loaded
        // again.
        theme.releaseResources();
    }
    
    public List<Theme> asList() {
        //Return copy of list. The caller can modify this list without affecting pack
        ArrayList<Theme> themeList;
        if (mThemeList == null) {
            themeList = new ArrayList<Theme>();
        } else {
            themeList = new ArrayList<Theme>(mThemeList);
        }
        return themeList;
    }
    
    /**
     * Get number of themes in this pack
     * @return the number of themes or 0 when not loaded
     */
    public int getCount() {
        // Returns 0 both for an unloaded pack and for an empty one.
        return mThemeList == null ? 0 : mThemeList.size();
    }

    public String getAuthorInfo() {
        return mReader.getAuthorInfo();
    }
    
    public String getDescription() {
        return mReader.getDescription();
    }
    
    public String getGroup() {
        return mReader.getGroup();
    }
    
    public String getId() {
        return mReader.getPackId();
    }
    
    public String getPrefsDescription(){
        return mReader.getPrefsDescription();
    }
    
    public String getPrefsTitle(){
        return mReader.getPrefsTitle();
    }
    
    public String getTitle() {
        return mReader.getTitle();
    }
    
    public boolean isShowPreviewFrameEnabled() {
        return mReader.isShowPreviewFrameEnabled();
    }
}
