/*
 * Decodes drawable resources to a target width, height or scale factor in two stages. Stage one
 * reads only the bounds and picks a power-of-two inSampleSize, so the decoder loads an image no
 * smaller than needed. Stage two applies a Matrix to reach the exact size. ScaleParams carries the
 * axis, target, original size, expected dimensions and sample from getRoughSize into decode.
 * decodeWithScaleRules takes its target from a ScaleRules lookup by resource name and can expand
 * the image to cover the screen. An outputFactors array receives the applied factor; with three or
 * more elements, resized images are only measured, not decoded. pxToScp and scpToPx convert
 * between pixels and percent of screen width or height.
 */
package com.brilevan.sevenartlib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;

@SuppressWarnings("unused")
public class BitmapScaler {

    /**
     * targetSize is the rounded pixel size along the measured axis, origSize the full-resolution
     * size on that axis, newWidth and newHeight the expected final dimensions, sample the
     * inSampleSize, and isWidth the measured axis.
     */
    private static class ScaleParams {
        int targetSize;
        int origSize;
        int newWidth;
        int newHeight;
        int sample;
        boolean isWidth;
    }

    private static final String TAG = "BitmapScaler";


    private static Matrix createRoughScaleMatrix(int imgWidth, int imgHeight, ScaleParams params) {

        // The factor is measured on one axis and applied to both, so the aspect ratio is kept.
        int size = imgWidth;
        if (!params.isWidth)
            size = imgHeight;
        float scaleFactor = (float)params.targetSize / (float)size;
        // if the difference is not significant consider the scale factor as 1.0
        float diff = Math.abs(1.0f - scaleFactor);
        // For example, target 500 on a 510 px image gives 0.980, diff 0.0196, so the image is left
        // at its current size instead of being resampled.
        if (diff < 0.02f)
            scaleFactor = 1.0f;
        Matrix scale = new Matrix();
        scale.postScale(scaleFactor, scaleFactor);
        return scale;
    }

    private static Bitmap decode(Resources res, int imgId,
                                 final ScaleParams params, float[] outputFactors) {

        boolean refreshOutputFactors = false;
        // With three or more elements only the scaled size is computed: no bitmap is decoded and
        // null is returned.
        if (outputFactors != null && outputFactors.length >= 3)
            refreshOutputFactors = true;

        int scaledWidth;
        int scaledHeight;
        Bitmap bitmap = null;

        if (refreshOutputFactors == false) {

            Bitmap roughScale = roughScaleImage(res, imgId, params);
            bitmap = scaleImage(res, roughScale, params);
            scaledWidth = bitmap.getWidth();
            scaledHeight = bitmap.getHeight();
        } else {

            // Bounds are read with the same sample as a real decode, then mapped through the same
            // matrix, so the predicted size matches what scaleImage would produce.
            BitmapFactory.Options options = roughDecodeBounds(res, imgId, params);
            Matrix scale = createRoughScaleMatrix(options.outWidth, options.outHeight, params);
            float[] dims = new float[] { (float)options.outWidth, (float)options.outHeight };
            scale.mapPoints(dims);
            scaledWidth = Math.round(dims[0]);
            scaledHeight = Math.round(dims[1]);
        }

        if (outputFactors != null && outputFactors.length > 0) {
            int val = scaledWidth;
            if (!params.isWidth) val = scaledHeight;
            // The factor is measured against the full-resolution size, so it covers both sampling
            // and the matrix: 300 px out of 2000 gives 0.15.
            outputFactors[0] = (float)val / (float)params.origSize;
            if (refreshOutputFactors) {
                outputFactors[1] = (float)scaledWidth;
                outputFactors[2] = (float)scaledHeight;
            }
        }
        return bitmap;
    }

    /** Decodes an image at an height that is equal or as near as possible
     *  to the one specified */
    public static Bitmap decodeToHeight(Resources res, int imgId, int height) {
        return decodeToHeight(res, imgId, height, null);
    }

    public static Bitmap decodeToHeight(Resources res, int imgId, int height,
                                                                    float[] outputFactors) {

        // Height is the measured axis here.
        ScaleParams params = getRoughSize(res, imgId, height, false);
        return decode(res, imgId, params, outputFactors);
    }

    /** Decodes an image at a size that reflects the specified scale factor,
     *  computed basing on the passed image width */
    public static Bitmap decodeToScaleFactor(Resources res, int imgId, float scaleFactor) {

        // The factor is applied to the width; the height follows from the aspect ratio.
        ScaleParams params = getRoughSize(res, imgId, scaleFactor);
        return decode(res, imgId, params, null);
    }

    /** Decodes an image at a width that is equal or as near as possible to the
     *  one specified */
    public static Bitmap decodeToWidth(Resources res, int imgId, int width) {
        return decodeToWidth(res, imgId, width, null);
    }

    public static Bitmap decodeToWidth(Resources res, int imgId, int width, float[] outputFactors) {
        ScaleParams params = getRoughSize(res, imgId, width, true);
        return decode(res, imgId, params, outputFactors);
    }

    private static Bitmap decodeWithFallback(Resources res, int imgId, ScaleParams params,
                                             ScaleRules.Size ruleSize, float[] outputFactors) {

        // When the rule fixes one axis and the other comes out smaller than the screen, the image
        // is decoded again so that the short axis matches the screen.
        int screenWidth = res.getDisplayMetrics().widthPixels;
        int screenHeight = res.getDisplayMetrics().heightPixels;
        Bitmap bitmap = null;

        boolean outputFactorsValid = false;
        if (outputFactors != null && outputFactors.length >= 3)
            outputFactorsValid = true;

        if (ruleSize.isWidth) {
            if (params.newHeight < screenHeight) {
                bitmap = decodeToHeight(res, imgId, screenHeight, outputFactors);
                // Only in decoding mode is there a bitmap whose size can be logged.
                if (outputFactorsValid == false) {
                    Log.d(TAG, "notice: expanded " +params.newWidth+ "x" +params.newHeight+
                               " bitmap to fit screen height, size: " +
                               bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            }
        } else {
            if (params.newWidth < screenWidth) {
                bitmap = decodeToWidth(res, imgId, screenWidth, outputFactors);
                if (outputFactorsValid == false) {
                    Log.d(TAG, "notice: expanded " +params.newWidth+ "x" +params.newHeight+
                               " bitmap to fit screen width, size: " +
                               bitmap.getWidth() + "x" + bitmap.getHeight());
                }
            }
        }

        boolean hasFailed;
        // In measuring mode, entries 1 and 2 still being 0 means no expansion was written, since
        // decodeWithScaleRules requires them to be 0 on entry.
        if (outputFactorsValid)
            hasFailed = (outputFactors[1] == 0.0f || outputFactors[2] == 0.0f);
        else
            hasFailed = (bitmap == null);

        if (hasFailed)
            bitmap = decode(res, imgId, params, outputFactors);
        return bitmap;
    }

    /**
     * Decodes an image following the size rule that matches its resource name.
     *
     * @param outputFactors either null or an array whose first element receives
     *                          the applied scale factor;
     *                      if it has at least 3 elements, the second and third
     *                          must be set to 0: in that case, for resized images,
     *                          no bitmap is decoded and they receive the scaled
     *                          width and height.
     */
    public static Bitmap decodeWithScaleRules(Resources res, int imgId,
                                   ScaleRules rules, float[] outputFactors)
    {
        // Requiring zeros here is what lets decodeWithFallback tell whether the expansion wrote a
        // size.
        if (outputFactors != null && outputFactors.length >= 3)
            if (outputFactors[1] != 0.0f || outputFactors[2] != 0.0f)
                throw new IllegalArgumentException("out scale factor w/h should be 0.0");

        String imgName = res.getResourceEntryName(imgId);
        ScaleRules.Size ruleSize = rules.getSize(res, imgName);
        if (ruleSize == null)
            throw new RuntimeException("no rule matched resource name \""+imgName+"\"");

        // Integer.MIN_VALUE means natural size: factor 1 and a plain decode, even in measuring
        // mode, where entries 1 and 2 are left at 0.
        if (ruleSize.value == Integer.MIN_VALUE) {
            if (outputFactors != null)
                outputFactors[0] = 1.0f;
            return BitmapFactory.decodeResource(res, imgId);
        }

        ScaleParams params = getRoughSize(res, imgId, ruleSize.value, ruleSize.isWidth);
        if (ruleSize.fallbackToFit)
            return decodeWithFallback(res, imgId, params, ruleSize, outputFactors);
        else
            return decode(res, imgId, params, outputFactors);
    }

    /** Computes an estimation of the most suitable downscaled image size which is
     *  still too larger than the specified one */
    private static ScaleParams getRoughSize(int origWidth, int origHeight,
                                            float newSize, boolean isWidth) {

        // The measured axis decides which original dimension newSize is compared with.
        int origSize = origWidth;
        if (!isWidth)
            origSize = origHeight;

        ScaleParams params = new ScaleParams();
        params.sample = 1;
        params.origSize = origSize;
        params.targetSize = Math.round(newSize);
        params.isWidth = isWidth;

        float newW = newSize;
        float newH;

        // The other dimension follows from the same factor: a 2000x1000 image with target width
        // 500 gives 0.25 and newHeight 250.
        float scaleFactor = newSize / (float)origSize;
        if (!params.isWidth)
            newW = (float)origWidth * scaleFactor;
        newH = newSize;
        if (params.isWidth)
            newH = (float)origHeight * scaleFactor;

        params.newWidth = Math.round(newW);
        params.newHeight = Math.round(newH);

        // Each pass halves width, then height, and doubles the sample only if both halves are
        // still above target. For 2000x1000 to 500x250, pass one gives 1000x500 and sample 2; pass
        // two reaches 500 and stops. The sampled image is thus never smaller than the target, and
        // with a target larger than the original the sample stays 1.
        while (true) {
            origWidth /= 2;
            if (origWidth <= newW)
                break;

            origHeight /= 2;
            if (origHeight <= newH)
                break;

            params.sample *= 2;
        }
        return params;
    }

    private static ScaleParams getRoughSize(Resources res, int imgId, float scaleFactor) {
        // A zero factor would give a zero target size.
        if (scaleFactor == 0.0f) throw new IllegalArgumentException("scaleFactor can't be 0");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled.
        BitmapFactory.decodeResource(res, imgId, options);
        float newSize = (float)options.outWidth * scaleFactor;
        return getRoughSize(options.outWidth, options.outHeight, newSize, true);
    }

    private static ScaleParams getRoughSize(Resources res, int imgId, int size, boolean isWidth) {
        // A zero size would give a zero scale factor and an empty bitmap.
        if (size == 0) throw new IllegalArgumentException("size can't be 0");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, imgId, options);
        return getRoughSize(options.outWidth, options.outHeight, size, isWidth);
    }

    /** converts pixel to SCP value, that is percentage of the screen
     *  measured by width */
    public static float pxToScp(Resources res, int pixel) {
        return pxToScp(res, pixel, true);
    }

    /** converts pixel to percentage of the screen, all the computations may be
     *  done both by width and height */
    public static float pxToScp(Resources res, int pixel, boolean isWidth) {
        int divisor = isWidth? res.getDisplayMetrics().widthPixels : res.getDisplayMetrics().heightPixels;
        // For example 540 px on a 1080 px wide screen gives 50.
        return ((float)pixel * 100f) / (float)divisor;
    }

    private static BitmapFactory.Options roughDecodeBounds(Resources res, int imgId,
                                                            ScaleParams params) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Uses the same sample as roughScaleImage so the bounds equal the sampled image's size.
        options.inSampleSize = params.sample;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, imgId, options);
        return options;
    }

    private static Bitmap roughScaleImage(Resources res, int imgId, ScaleParams params) {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = params.sample;
        Bitmap bmp = BitmapFactory.decodeResource(res, imgId, options);
        // A null decode is turned into an exception so scaleImage never receives null.
        if (bmp == null)
            throw new RuntimeException("internal error: failed to load bitmap " +
                                       res.getResourceName(imgId));
        return bmp;
    }

    private static Bitmap scaleImage(Resources res, Bitmap bitmap, ScaleParams params) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix scale = createRoughScaleMatrix(width, height, params);
        Bitmap bmpNew = Bitmap.createBitmap(bitmap, 0, 0,
                width, height, scale, true);
        // Marks the result with the display density so it is treated as native to this screen.
        bmpNew.setDensity(res.getDisplayMetrics().densityDpi);
        // The sampled intermediate belongs to this method and is recycled unless createBitmap
        // returned it unchanged.
        if (bmpNew != bitmap)
            bitmap.recycle();
        return bmpNew;
    }

    /** converts percentage (scp) value to pixel, by width */
    public static int scpToPx(Resources res, float scp) {
        return scpToPx(res, scp, true);
    }

    /** converts percentage (scp) value to pixel, can be computed both by
     *  width and height */
    public static int scpToPx(Resources res, float scp, boolean isWidth) {
        int origVal = isWidth? res.getDisplayMetrics().widthPixels : res.getDisplayMetrics().heightPixels;
        // For example 50 on a 1080 px wide screen gives 540.
        return Math.round(((float)origVal * scp) / 100f);
    }
}
