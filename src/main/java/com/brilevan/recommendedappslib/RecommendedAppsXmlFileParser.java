package com.brilevan.recommendedappslib;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class for parsing xml files with definitions of recommended apps
 *
 */
public class RecommendedAppsXmlFileParser {
	public static class ParsingResult {
		public int versionCode;
		public List<RecommendedApp> appList;
	}
	
	// Exception thrown on parsing errors
	public static class RecommendedAppsParseException extends Exception {
		public RecommendedAppsParseException(String reason) {
			super(reason);
		}
	}
	
	private RecommendedAppsXmlFileParser() {
		// private constructor to disable accidental class instantiating
	}
	
	/**
	 * This method parses provided input stream containing recommended apps xml file.
	 * Returns null if the xml could not be read.
	 * @param appsFileInputStream Input stream which contains recommended apps xml file
	 * @return Parsing result with version code and list of recommended apps (list is null if file contains no apps records)
	 * @throws RecommendedAppsParseException Thrown when error occurs during parsing
	 */
	public static ParsingResult parse(InputStream appsFileInputStream) throws RecommendedAppsParseException {
		if (appsFileInputStream == null)
			throw new IllegalArgumentException("input stream argument is null");
		
		ParsingResult retval = null;
		
		List<RecommendedApp> appsList = null;

		int versionCode = 0;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(appsFileInputStream, null);
			
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();
					
					if (tagName.equals("recommended-apps")) {
						String versionCodeString = parser.getAttributeValue(null, "versionCode");
						if (versionCodeString == null)
							throw new RecommendedAppsParseException("no versionCode specified");
						
						// fail if something goes wrong. we want really good values for versionCode,
						// but what faced to user, will be handled by calling function
						try {
							versionCode = Integer.parseInt(versionCodeString);
						} catch (NumberFormatException e) {
							throw new RecommendedAppsParseException("Failed to convert version code to integer");
						}
					}					
					else if (tagName.equals("app")) {
						if (appsList == null)
							appsList = new ArrayList<RecommendedApp>();
						
						RecommendedApp app;
						try {
							app = RecommendedApp.create(parser.getAttributeValue(null, "iconResource"),
								parser.getAttributeValue(null, "iconFile"),
								parser.getAttributeValue(null, "name"),
								parser.getAttributeValue(null, "description"),
								parser.getAttributeValue(null, "link"));
						} catch (IllegalArgumentException e) {
							// an app without name or link
							throw new RecommendedAppsParseException(e.getMessage());
						}
						
						appsList.add(app);
					}
				}
				
				eventType = parser.next();
			}
			
			retval = new ParsingResult();
			retval.appList = appsList;
			retval.versionCode = versionCode;
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return retval;
	}
}
