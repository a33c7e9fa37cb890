/*
 * Parses a theme-pack XML document, from a compiled resource or a string, into pack metadata and a
 * list of theme resources. Both read methods hand a pull parser to performParsing, which visits
 * every start tag: artthemepack gives the id, group and preview-frame flag, each themeref is
 * resolved to an xml resource id, and the text tags are picked by locale. Values gather in locals
 * and reach the fields only after the whole document parses and a pack id is found, so a failure
 * throws ParseException and leaves the fields unchanged. Before a successful read the getters
 * return null or false.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class BasicThemePackReader implements ThemePackReader {
	
	private String mAuthorInfo;
	
	private String mDescription;
    
    private String mGroupId;
    
    private String mPackId;
    
    private String mPrefsDescription;
    
    private String mPrefsTitle;
    
    private boolean mShowPreviewFrameEnabled;
    
    /**
     * Null, not empty, when the pack has no themeref tags; entries keep document order.
     */
    private ArrayList<ThemeResource> mThemeResourceList;
    
    private String mTitle;
    
	/**
     * Resolves the given resource name as an xml resource id.
     * @throws ParseException in case of a missing name or
     * cannot resolve resource id
     */
    private ThemeResource parseThemeResource(Context context, String resourceId) {
    	if (TextUtils.isEmpty(resourceId)) {
    		throw new ParseException("no theme resource specified in themeref");
    	}
    	ThemeResource result = new ThemeResource();
    	// getIdentifier returns 0 when no xml resource of that name exists in the app's package.
    	result.resId = context.getResources().getIdentifier(resourceId, "xml", context.getPackageName());
    	if (result.resId == 0) {
    		throw new ParseException("xml resource \"" + resourceId + "\" not found");
    	}
		return result;
	}
    
    private void performParsing(Context context, XmlPullParser parser) {
    	String packId = null;
        String groupId = null;
        String title = null;
        String description = null;
        String prefsTitle = null;
        String prefsDescription = null;
        String authorInfo = null;
        ArrayList<ThemeResource> themeResourceList = null;
        String stringPreviewFrame = null;
        boolean showPreviewFrameEnabled = true;
    	try {
            // Only start tags matter; every other event is skipped, and tags are matched by name
            // wherever they nest.
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
        		String tag = null;
        		switch (eventType) {
        		case XmlPullParser.START_TAG:
        			tag = parser.getName();
        			// A repeated artthemepack tag overwrites the earlier attributes.
        			if (tag.equals("artthemepack")) {
        				packId = parser.getAttributeValue(null, "id");
        				groupId = parser.getAttributeValue(null, "group");
        				stringPreviewFrame = parser.getAttributeValue(null, "showPreviewFrame");
        			} else if (tag.equals("themeref")) {
        				// A bad reference throws at once and aborts the whole pack.
        				ThemeResource themeRef = parseThemeResource(context, parser.getAttributeValue(null, "resource"));
        				if (themeResourceList == null) {
        					themeResourceList = new ArrayList<ThemePackReader.ThemeResource>();
        				}
        				themeResourceList.add(themeRef);
        			} else if (tag.equals("title")) {
        				if (tagLangMatchesCurrentLocale(parser, title)) {
        					// nextText reads the element's text and stops on its end tag, which
        					// the next() at the loop's end steps past.
        					title = parser.nextText();
        				}
        			} else if (tag.equals("description")) {
        				if (tagLangMatchesCurrentLocale(parser, description)) {
        					description = parser.nextText();
        				}
        			} else if (tag.equals("title-prefs")) {
        				if (tagLangMatchesCurrentLocale(parser, prefsTitle)) {
        					prefsTitle = parser.nextText();
        				}
        			} else if (tag.equals("description-prefs")) {
        				if (tagLangMatchesCurrentLocale(parser, prefsDescription)) {
        					prefsDescription = parser.nextText();
        				}
        			} else if (tag.equals("author-info")) {
        				if (tagLangMatchesCurrentLocale(parser, authorInfo)) {
        					authorInfo = parser.nextText();
        				}
        			}
        			break;
        		default:
        			break;
        		}
        		eventType = parser.next();
            }
    	} catch (XmlPullParserException e) {
    		// Converted to the unchecked ParseException; the cause is only printed, not chained.
    		e.printStackTrace();
    		throw new ParseException("xml parse failed");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ParseException("xml parse failed, io error");
		}
    	if (TextUtils.isEmpty(packId)) {
    		throw new ParseException("no pack id specified");
    	}
    	mPackId = packId;
		mGroupId = groupId;
		mTitle = title;
		mDescription = description;
		// Preference texts fall back to the plain title and description.
		mPrefsTitle = prefsTitle != null ? prefsTitle : title;
		mPrefsDescription = prefsDescription != null ? prefsDescription : description;
		mAuthorInfo = authorInfo;
		mThemeResourceList = themeResourceList;
		// Boolean.valueOf is true only for "true" in any case, so e.g. "yes" disables the frame;
		// an absent attribute keeps the default true.
		mShowPreviewFrameEnabled = stringPreviewFrame != null ? Boolean.valueOf(stringPreviewFrame) : showPreviewFrameEnabled;
    }
    
    /**
     * A tag with lang wins when the default locale's string starts with it, e.g. "de" matches
     * "de_DE", and may overwrite earlier text; a tag without lang only fills an empty value, so it
     * serves as the fallback.
     */
    private boolean tagLangMatchesCurrentLocale(XmlPullParser parser, String collectedValue) {
		String lang = parser.getAttributeValue(null, "lang");
		String locale = Locale.getDefault().toString();
		if(lang != null) {
			return locale.startsWith(lang);
		}
		return collectedValue == null;
	}

	@Override
	public String getAuthorInfo() {
		return mAuthorInfo;
	}
	
	@Override
	public String getDescription() {
		return mDescription;
	}

	@Override
	public String getGroup() {
		return mGroupId;
	}

	@Override
	public String getPackId() {
		return mPackId;
	}

	@Override
	public String getPrefsDescription() {
		return mPrefsDescription;
	}

	@Override
	public String getPrefsTitle() {
		return mPrefsTitle;
	}

	@Override
	public List<ThemeResource> getThemeResourceList() {
		return mThemeResourceList;
	}
	
	@Override
	public String getTitle() {
		return mTitle;
	}
	
	@Override
	public boolean isShowPreviewFrameEnabled() {
		return mShowPreviewFrameEnabled;
	}
	
	@Override
	public void read(Context context, int themePackResId) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		final Resources res = context.getResources();
		// The finally block closes the resource parser even when parsing throws.
		XmlResourceParser parser = res.getXml(themePackResId);
		try {
			performParsing(context, parser);
		} finally {
			parser.close();
		}
	}

	@Override
	public void read(Context context, String themePackStringXML) {
		XmlPullParser parser = null;
		try {
			// XmlPullParserException can only come from creating the parser or setting its input
			// here, since performParsing converts its own errors to ParseException.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			parser = factory.newPullParser();
			parser.setInput(new StringReader(themePackStringXML));
			performParsing(context, parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new ParseException("xml parse failed");
		}
	}

}
