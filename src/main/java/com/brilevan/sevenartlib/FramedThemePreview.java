/*
 * Builds a theme preview image and shows it in an ImageView inside an inflated frame layout. The
 * bitmap comes from an explicit resource when one is set, otherwise from the theme's "preview"
 * bitmap once its basic properties have been read. When framing applies, it is centered on a
 * larger canvas with a margin painted with the background drawable. Releasing detaches the bitmap
 * from the view before recycling it, and isLoaded reports whether a non-recycled bitmap is held.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("unused")
public class FramedThemePreview extends AbstractPreview {

    public static final int PREVIEW_VIEW_ID = R.id.preview_container;
    /**
     * Margin in dp on each side; at density 2.0 it becomes (int)(40 + 0.5) = 40 px.
     */
    public static final int PREVIEW_GLOW_MARGIN_DP = 20;

    private static final String TAG = "FramedThemePreview";

    private Bitmap mPreviewBitmap;
    private int mPreviewResId;
    private int mBackgroundDrawableId;
    private ViewGroup mFrame;


    public FramedThemePreview(Theme theme) {

        super(theme);
        // Defaults the frame background to the shadow drawable; setting 0 later skips painting it.
        setPreviewBackgroundDrawable(R.drawable.shadow);
    }


    protected Bitmap generatePreviewBitmap(Context context, ScaleRules scaleRules) {

        Bitmap bitmap = null;
        // An explicit resource takes precedence and is decoded at its natural size, ignoring the
        // scale rules.
        if (mPreviewResId != 0) {

            bitmap = BitmapFactory.decodeResource(context.getResources(),
                                                mPreviewResId);
        } else if (getTheme().readBasicProperties(context)) {

            bitmap = getTheme().createBitmap(context, scaleRules, "preview");
        }
        return bitmap;
    }

    public Bitmap getPreviewBitmap() {
        return mPreviewBitmap;
    }

    @Override
    public View getView() {
        return mFrame;
    }

    @Override
    public boolean isLoaded() {
        return (mPreviewBitmap != null) && !mPreviewBitmap.isRecycled();
    }

    @Override
    protected boolean performLoading(Context context, ScaleRules scaleRules) {

        Bitmap bitmap = generatePreviewBitmap(context, scaleRules);
        int w, h;

        if (bitmap == null) {
            Log.d(TAG, "failed to generate preview bitmap");
            return false;
        }

        // Framing applies when previews are globally framed, or for theme ids ending in "_all" or
        // containing "trialpay".
        if (AbstractTheme.isPreviewFrameVisible() || getTheme().getThemeId().endsWith("_all") ||
                getTheme().getThemeId().contains("trialpay")) {

            // adds a margin around the preview, filled with the background drawable
            int margin = (int) ((context.getResources().getDisplayMetrics().density *
                                    (float) PREVIEW_GLOW_MARGIN_DP) + 0.5f);

            w = bitmap.getWidth() + (margin * 2);
            h = bitmap.getHeight() + (margin * 2);
            // The canvas is the preview plus margin on every side: a 300x200 preview with 40 px
            // margin gives 380x280.
            Bitmap framedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(framedBitmap);

            if (mBackgroundDrawableId != 0) {
                Drawable shadow = context.getResources().getDrawable(mBackgroundDrawableId);
                shadow.setBounds(0, 0, w, h);
                shadow.draw(canvas);
            }

            // Centers the preview; with an even margin the offset equals the margin.
            canvas.drawBitmap(bitmap, (w / 2) - (bitmap.getWidth() / 2),
                                      (h / 2) - (bitmap.getHeight() / 2), null);
            // The unframed bitmap is no longer needed once copied onto the frame.
            bitmap.recycle();
            bitmap = framedBitmap;
        }
        mPreviewBitmap = bitmap;

        if (mPreviewBitmap == null) {
            Log.d(TAG, "failed to generate preview bitmap");
            return false;
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the caller attaches the view returned by getView.
        mFrame = (ViewGroup) inflater.inflate(R.layout.frame, null);
        ImageView preview = (ImageView) mFrame.findViewById(PREVIEW_VIEW_ID);
        preview.setImageBitmap(mPreviewBitmap);
        return true;
    }

    @Override
    protected void performReleasing() {
        /* detach the bitmap from the image view before recycling it */
        if (mFrame != null) {
            ImageView view = (ImageView) mFrame.findViewById(R.id.preview_container);
            // Clearing the drawable first keeps the view from drawing a recycled bitmap.
            view.setImageDrawable(null);
        }

        if (mPreviewBitmap != null) {
            mPreviewBitmap.recycle();
            mPreviewBitmap = null;
        }
    }

    /** Specifies a drawable to use for the preview background,
     *  after the bitmap has been generated */
    public void setPreviewBackgroundDrawable(int drawableId) {
        // Read only when framing, in performLoading.
        mBackgroundDrawableId = drawableId;
    }

    /** Specifies the resource id of the bitmap that has to be used as preview */
    public void setPreviewBitmap(int resId) {
        // A non-zero id makes generatePreviewBitmap skip the theme.
        mPreviewResId = resId;
    }

    public void setPreviewBitmap(Bitmap bitmap) {
        // A bitmap set here counts as loaded and is recycled by performReleasing like a generated
        // one.
        mPreviewBitmap = bitmap;
    }
}
