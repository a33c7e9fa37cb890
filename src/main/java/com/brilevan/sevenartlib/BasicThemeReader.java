/*
 * Parses a theme description XML, either from an Android XML resource or from a string, into a
 * theme id, product id, title, description, points price and a map from bitmap ids to drawable
 * resource names. It then resolves those names to resource ids and decodes them through
 * BitmapScaler. Both read methods hand their parser to performParsing, which collects everything
 * into locals and assigns the fields only after every check has passed. Subclasses can override
 * readCustomTag and getRequiredCustomTags to accept and require extra tags. The getters return
 * null or 0 until a read succeeds.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BasicThemeReader implements ThemeReader {

    private static final String TAG = "BasicThemeReader";

    private String mThemeId;
    private String mProductId;
    private String mTitle;
    private String mDescription;
    /**
     * Set only when a pointsPrice attribute is present, so a later read without one keeps the
     * earlier price.
     */
    private int mPointsPrice;
    /**
     * Maps bitmap id to drawable resource name; null until the first successful read.
     */
    private HashMap<String, String> mBitmaps;


    @Override
    public int getBitmapResource(Context context, String bitId) {

        // 0 is also what getIdentifier returns for an unknown name, so callers treat 0 as "no such
        // bitmap" in every case.
        if (mBitmaps == null)
            return 0;
        String resName = mBitmaps.get(bitId);
        if (TextUtils.isEmpty(resName))
            return 0;
        // The name is resolved at runtime against the drawable type of the app's own package.
        return context.getResources().getIdentifier(
                            resName, "drawable", context.getPackageName());
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getProductId() {
        return mProductId;
    }

    @Override
    public String getThemeId() {
        return mThemeId;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int getVirtualPrice() {
        return mPointsPrice;
    }

    @Override
    public Bitmap loadBitmap(Context context, float scaleFactor, String bitId) {

        int resId = getBitmapResource(context, bitId);
        if (resId == 0) {
            // A missing bitmap is logged and reported as null rather than thrown.
            Log.d(TAG, "warning! bitmap \""+bitId+"\" not found, loading failed.");
            return null;
        }
        return BitmapScaler.decodeToScaleFactor(context.getResources(), resId, scaleFactor);
    }

    @Override
    public Bitmap loadBitmap(Context context, ScaleRules rules, String bitId) {
        return loadBitmap(context, rules, bitId, null);
    }

    @Override
    public Bitmap loadBitmap(Context context, ScaleRules rules, String bitId, float[] outputFactors) {

        int resId = getBitmapResource(context, bitId);
        // The null-rules check comes after the lookup, so a missing bitmap returns null even when
        // rules is null.
        if (resId == 0)
            return null;
        if (rules == null) throw new RuntimeException("["+mThemeId+"] null scale rules passed!");
        return BitmapScaler.decodeWithScaleRules(
                                    context.getResources(), resId, rules, outputFactors);
    }

    private void performParsing(final XmlPullParser xpp) {

        // All values go into locals first, so a ParseException thrown midway leaves the fields as
        // they were.
        HashMap<String, String> bitmaps = new HashMap<String, String>();
        // The returned list is modified by remove below, so whatever remains at the end names
        // required tags that never appeared.
        ArrayList<String> requiredCustomTags = getRequiredCustomTags();
        String themeId = null;
        String productId = null;
        String pointsVal = null;
        String title = null;
        String description = null;

        boolean found = false;

        try {

            int eventType = xpp.getEventType();

            // The label lets the root-tag check leave the while loop from inside the nested ifs.
            loop: while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    // The first start tag must be arttheme; otherwise the loop ends with found
                    // still false and "root tag not found" is thrown.
                    if (!tag.equals("arttheme") && !found) break loop;
                    if (tag.equals("arttheme")) {
                        themeId = xpp.getAttributeValue(null, "id");
                        // found is set so the error reported is the missing id, not a missing
                        // root; the plain break leaves the while loop.
                        if (themeId == null) {
                            found = true;
                            break;
                        }
                        productId = xpp.getAttributeValue(null, "productId");
                        pointsVal = xpp.getAttributeValue(null, "pointsPrice");
                        found = true;
                    } else if (tag.equals("bitmap")) {

                        String bitId = xpp.getAttributeValue(null, "id");
                        if (bitId == null)
                            throw new ParseException("no bitmap id specified");
                        String resId = xpp.getAttributeValue(null, "resource");
                        if (resId == null)
                            throw new ParseException("no bitmap resource specified");
                        // A repeated bitmap id overwrites the earlier resource name.
                        bitmaps.put(bitId, resId);

                    } else if (tag.equals("title"))
                        title = xpp.nextText();
                    else if (tag.equals("description"))
                        description = xpp.nextText();
                    else {
                        // Every other tag, nested ones included, goes to readCustomTag; a non-null
                        // return is an error message, and the base version accepts everything.
                        String errors = readCustomTag(xpp);
                        if (errors != null)
                            throw new ParseException(errors);
                        if (requiredCustomTags != null)
                            requiredCustomTags.remove(tag);
                    }
                }
                // After nextText the parser sits on the title or description END_TAG, so next()
                // moves past it.
                eventType = xpp.next();
            } // end of loop
        } catch (XmlPullParserException xppe) {
            xppe.printStackTrace();
            // Parser and IO failures are rethrown as ParseException, the only exception callers
            // need to handle.
            throw new ParseException("xml parse failed");
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new ParseException("xml parse failed, io error");
        }

        if (!found)
            throw new ParseException("root tag not found");
        // An empty id is rejected as well as a missing one.
        if (TextUtils.isEmpty(themeId))
            throw new ParseException("no theme id specified");
        if (!(requiredCustomTags == null || requiredCustomTags.isEmpty()))
            throw new ParseException("required tags are missing: "+requiredCustomTags.toString());

        if (pointsVal != null) {
            try {
                // For example "150" becomes 150, while "abc" raises NumberFormatException, which
                // is reported as ParseException.
                mPointsPrice = Integer.valueOf(pointsVal);
            } catch (NumberFormatException nfe) {
                throw new ParseException("pointsPrice must be a " +
                                                    "numeric value");
            }
        }

        // everything went ok
        mThemeId = themeId;
        mProductId = productId;
        mTitle = title;
        mDescription = description;
        mBitmaps = bitmaps;
    }

    /**
     * The default of null means no custom tags are required.
     */
    protected ArrayList<String> getRequiredCustomTags() {
        return null;
    }

    /** Can be used by derived classes to read custom tags */
    protected String readCustomTag(XmlPullParser xpp) {
        return null;
    }

    @Override
    public final void read(Context context, int xmlId) {
        if (context == null) throw new IllegalArgumentException("context is null");
        XmlResourceParser xpp = context.getResources().getXml(xmlId);
        try {
            performParsing(xpp);
        } finally {
            // The resource parser is closed even when parsing throws.
            xpp.close();
        }
    }

    @Override
    public final void read(String xmlContent) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // Only factory and setInput errors are caught here; errors during parsing are already
            // converted inside performParsing.
            xpp.setInput(new StringReader(xmlContent));
            performParsing(xpp);
        } catch (XmlPullParserException xppe) {
            xppe.printStackTrace();
            throw new ParseException("xml parse failed");
        }
    }
}
