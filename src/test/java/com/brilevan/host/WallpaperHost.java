package com.brilevan.host;

import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

/**
 * Drives an engine the way the system's wallpaper host does: create, surface created and changed
 * to the screen's size, shown; and touches.
 */
public final class WallpaperHost {

	private WallpaperHost() {
	}

	public static WallpaperService.Engine start(WallpaperService service, boolean preview) {
		ShadowWallpaperEngine.sPreview = preview;
		WallpaperService.Engine engine = service.onCreateEngine();
		ShadowWallpaperEngine.sPreview = false;
		BitmapSurfaceHolder holder = holder(engine);
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, ShadowWallpaperEngine.width(),
				ShadowWallpaperEngine.height());
		engine.onVisibilityChanged(true);
		return engine;
	}

	public static BitmapSurfaceHolder holder(WallpaperService.Engine engine) {
		return (BitmapSurfaceHolder) engine.getSurfaceHolder();
	}

	public static void stop(WallpaperService.Engine engine) {
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(holder(engine));
		engine.onDestroy();
	}

	public static void touch(WallpaperService.Engine engine, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	/** A tap: touch down and up at the same place. */
	public static void tap(WallpaperService.Engine engine, float x, float y) {
		touch(engine, MotionEvent.ACTION_DOWN, x, y);
		touch(engine, MotionEvent.ACTION_UP, x, y);
	}
}
