/*
 * Hosts a LiveTheme on a SurfaceView and ties its drawing to the surface lifecycle through the
 * holder callback registered in the constructor. Each surface creation starts a new RenderThread
 * for the theme, size changes go to the theme, and surface destruction stops and joins the thread.
 * The container methods forward actions and refreshes straight to the theme and supply no overlay
 * view.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brilevan.sevenartlib.LiveTheme;
import com.brilevan.sevenartlib.LiveThemeContainer;

public class LiveThemeView extends SurfaceView implements LiveThemeContainer, SurfaceHolder.Callback {
    /** live theme rendered by this view */
    private LiveTheme theme;
    
    private RenderThread renderThread;
    
    /**
     * Blocks until the render thread has really ended, retrying the join after every interrupt, so
     * nothing draws on the holder once the surface is gone; the field is cleared only after a join
     * succeeds.
     */
    private void stopRenderThread() {
        if (renderThread != null) {
            renderThread.requestStop();
            boolean retry = true;
            while (retry) {
                try {
                    renderThread.join();
                    retry = false;
                    renderThread = null;
                } catch (InterruptedException e) {
                    Log.d("LiveThemeView", "catched interrupt exception!");
                }
            }
        }
    }
    
    /**
     * @see com.brilevan.sevenartlib.LiveThemeContainer#getTheme()
     */
    @Override
    public LiveTheme getTheme() {
        return theme;
    }

    /**
     * @see com.brilevan.sevenartlib.LiveThemeContainer#performThemeAction(android.content.Context)
     */
    @Override
    public boolean performThemeAction(Context context) {
        return theme.performAction(context);
    }

    /**
     * @see com.brilevan.sevenartlib.LiveThemeContainer#refreshTheme()
     */
    @Override
    public void refreshTheme() {
        theme.refresh();
    }

    /**
     * @see com.brilevan.sevenartlib.LiveThemeContainer#getOverlayView()
     */
    @Override
    public View getOverlayView() {
        return null;
    }
    
    /**
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        theme.setSurfaceSize(width, height);
    }

    /**
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A fresh thread is built on each surface creation because stopRenderThread drops the old
        // one, and a finished Java thread cannot be started again.
        renderThread = new RenderThread(getHolder());
        renderThread.setTheme(theme);
        renderThread.start();
        renderThread.resumeRendering();
    }

    /**
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRenderThread();
    }

    protected LiveThemeView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }
}
