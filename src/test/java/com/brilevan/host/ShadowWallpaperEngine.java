package com.brilevan.host;

import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of a wallpaper engine: its surface holder, a bitmap of the screen's size, and
 * whether it runs as a preview, which an engine takes from sPreview when it is created.
 */
@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	public static boolean sPreview;

	private final boolean mPreview = sPreview;
	private final BitmapSurfaceHolder mHolder = new BitmapSurfaceHolder(width(), height());

	public static int width() {
		return metrics().widthPixels;
	}

	public static int height() {
		return metrics().heightPixels;
	}

	private static DisplayMetrics metrics() {
		return RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
	}

	@Implementation
	protected SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

	@Implementation
	protected boolean isPreview() {
		return mPreview;
	}
}
