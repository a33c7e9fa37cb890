package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * A most simple theme bases on static bitmap that fills the canvas.
 * Has no animations and any objects over the canvas. Just a image.
 * <def name='main'>
 * Main image to be rendered
 * </def>
 *
 */
public class StaticBitmapTheme extends AbstractTheme {
    private Bitmap mBitmap;
    
    public StaticBitmapTheme() {
    }
    
    public StaticBitmapTheme(int jsonResource) {
        super(jsonResource);
    }
    
    public Bitmap getBitmap() {
        return mBitmap;
    }
    
    @Override
    protected Rect performResourceLoading(Context ctx, ScaleRules rules) {
        // "main" is required; a theme without it fails loading with an exception.
        Bitmap bmp = getReader().loadBitmap(ctx, rules, "main");
        if (bmp == null) {
            throw new RuntimeException("no main bitmap specified");
        }
        mBitmap = bmp;
        
        // The source area is the whole bitmap.
        return new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    }

    @Override
    protected void performResourceReleasing() {
        if (mBitmap != null) {
            mBitmap.recycle();
            // Clearing the field makes a repeated release a no-op.
            mBitmap = null;
        }
    }

    @Override
    public synchronized void renderBackground(Canvas canvas, int timeOffset) {
        // Valid only between resource loading and releasing, because mBitmap is null outside that
        // window.
        canvas.drawBitmap(mBitmap, getSourceRect(),getDestRect(), null);
    }
    
    @Override
    public void renderForeground(Canvas canvas, int timeOffset) {
    }
}
