/*
 * A theme whose background is one bitmap. Loading first tries a JPEG in the external storage root
 * and, if that decodes to nothing, falls back to the theme's "main" bitmap loaded through the
 * reader with the given scale rules. It returns the bitmap's full bounds as a Rect. Rendering
 * draws the loaded bitmap on every frame and the foreground draws nothing. Releasing recycles the
 * bitmap, so rendering is only meaningful between loading and releasing.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class CustomBitmapTheme extends AbstractTheme {

    private Bitmap mBitmap;

    public CustomBitmapTheme() {
        super();
    }

    public CustomBitmapTheme(int source) {
        super(source);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    protected Rect performResourceLoading(Context context, ScaleRules scaleRules) {

        // shared picture
        String filename = "pippo.jpg";
        File folder = Environment.getExternalStorageDirectory();
        File dest = new File(folder, filename);
        Uri uri = Uri.fromFile(dest);

        String picturePath = uri.getPath();
        Bitmap bitmap = null;
        // decodeFile yields null when the file is missing or unreadable, which triggers the
        // fallback below.
        if (picturePath != null)
            bitmap = BitmapFactory.decodeFile(picturePath);

        // fallback to common theme bitmap
        if (bitmap == null)
            bitmap = getReader().loadBitmap(context, scaleRules, "main");
        mBitmap = bitmap;

        // The rectangle covers the whole loaded bitmap.
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void performResourceReleasing() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    @Override
    public synchronized void renderBackground(Canvas canvas, int deltaTimeMillis) {
        // Draws the getSourceRect region of the bitmap scaled into getDestRect.
        canvas.drawBitmap(mBitmap, getSourceRect(), getDestRect(), null);
    }

    @Override
    public void renderForeground(Canvas canvas, int deltaTimeMillis) { }

}
