package com.brilevan.sevenartlib;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/** 
 * Defines size of scale for each theme's object separately for
 * landscape and portrait orientations.
 * 
 * <p>For each orientation either the width or the height of the object
 * is specified, not both.</p>
 * 
 * <p>XML format is the following:
 * <pre>
 * &lt;scale-rules&gt;
 *   &lt;scale pattern="sample_frame" width-port="400" height-land="500px" fallback-to-fit="true" /&gt;
 * &lt;/scale-rules&gt;
 * </pre>
 * </p>
 * 
 * <p>
 * Supported values are:
 * <dl>
 *   <dt>no_scale</dt>
 *   <dd>tells engine not to scale particular object and use its natural size</dd>
 *   <dt>regular number, e.g. 400</dt>
 *   <dd>scale-independent pixels, converted to pixels for the current screen</dd>
 *   <dt>number+px</dt>
 *   <dd>the number of pixels</dd>
 * </dl>
 * </p>
 * 
 * <p>fallback-to-fit</p>
 * Optional boolean flag that is passed along with the resulting size.
 * </p>
 */
public class ScaleRules {
	
	public static final class Size {
		
		/**
		 * Stored in float fields too; -2^31 is exactly representable as a float, so the equality
		 * checks in currentSize still hold.
		 */
		public static final int NO_SCALE = Integer.MIN_VALUE;

		public int value;
		public boolean isWidth;
		public boolean fallbackToFit;
		
		public Size() { }
		
		public Size(int v, boolean isWidth) {
			this.value = v;
			this.isWidth = isWidth;
		}
	}

	private static final String NO_SCALE_ATTR_VALUE = "no_scale";

	private static final class Rule {
		
		public String pattern;
		
		public float sizePort;
		public float sizeLand;
		public boolean isPortInPx;
		public boolean isLandInPx;
		
		public boolean portIsWidth;
		public boolean landIsWidth;
		
		public boolean fallbackToFit;
		
		public Size currentSize(Resources res) {
			Size s = new Size();
			s.fallbackToFit = this.fallbackToFit;
			if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				s.isWidth = portIsWidth;
				if (sizePort != Size.NO_SCALE) {
					// Pixel values are only rounded; other values are converted by BitmapScaler
					// along the axis chosen for this orientation.
					s.value = isPortInPx ? Math.round(sizePort) : BitmapScaler.scpToPx(res, sizePort, s.isWidth);
				} else {
					// NO_SCALE is passed through unchanged as the value.
					s.value = Math.round(sizePort);
				}
			} else {
				s.isWidth = landIsWidth;
				if (sizeLand != Size.NO_SCALE) {
					s.value = isLandInPx ? Math.round(sizeLand) : BitmapScaler.scpToPx(res, sizeLand, s.isWidth);
				} else {
					s.value = Math.round(sizeLand);
				}
			}
			return s;
		}
	}
	
	private final ArrayList<Rule> mRules = new ArrayList<Rule>();

	private static Rule parseRule(String pattern, String widthPort,
			String widthLand, String heightPort, String heightLand,
			String fallbackToFit) {
		// A width value is moved into the height variable so one code path parses either; the axis
		// is recorded separately below.
		if (widthPort != null) {
			heightPort = widthPort;
		}
		if (widthLand != null) {
			heightLand = widthLand;
		}

		Rule rule = new Rule();
		rule.pattern = pattern;
		// Relies on validateRuleAttributes having guaranteed one value per orientation, otherwise
		// this dereferences null.
		rule.isPortInPx = heightPort.endsWith("px");
		rule.isLandInPx = heightLand.endsWith("px");
		rule.portIsWidth = (widthPort != null);
		rule.landIsWidth = (widthLand != null);
		if (fallbackToFit != null) {
			// Only "true", in any case, gives true; any other text gives false.
			rule.fallbackToFit = Boolean.valueOf(fallbackToFit);
		}

		if (heightPort.equals(NO_SCALE_ATTR_VALUE)) {
			rule.sizePort = Size.NO_SCALE;
		} else {
			// "500px" becomes 500; a value that is not an integer throws NumberFormatException
			// instead of ParseException.
			rule.sizePort = rule.isPortInPx ? Integer.parseInt(heightPort.substring(0, heightPort.length() - 2))
					: Integer.parseInt(heightPort);
		}
		if (heightLand.equals(NO_SCALE_ATTR_VALUE)) {
			rule.sizeLand = Size.NO_SCALE;
		} else {
			rule.sizeLand = rule.isLandInPx ? Integer.parseInt(heightLand.substring(0, heightLand.length() - 2))
					: Integer.parseInt(heightLand);
		}
		return rule;
	}

	private void performParsing(XmlPullParser xpp) {
		// Rules are collected separately so that a failure part-way through leaves mRules
		// unchanged.
		ArrayList<Rule> newRules = new ArrayList<Rule>();

		try {
			boolean readRoot = false;
			int event = xpp.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String tag = xpp.getName();
					if (tag.equals("scale-rules")) {
						readRoot = true;
					} else if (readRoot) {
						// Unknown tags inside the root are skipped.
						if (tag.equals("scale")) {
							String pattern = xpp.getAttributeValue(null,
									"pattern");
							String widthPort = xpp.getAttributeValue(null,
									"width-port");
							String widthLand = xpp.getAttributeValue(null,
									"width-land");
							String heightPort = xpp.getAttributeValue(null,
									"height-port");
							String heightLand = xpp.getAttributeValue(null,
									"height-land");
							String fullScreen = xpp.getAttributeValue(null,
									"fallback-to-fit");
							validateRuleAttributes(pattern, widthPort,
									widthLand, heightPort, heightLand);

							Rule r = parseRule(pattern, widthPort, widthLand,
									heightPort, heightLand, fullScreen);
							newRules.add(r);
						}
					} else {
						// A start tag other than the root, met before the root, stops parsing and
						// leads to the "root tag not found" error.
						break;
					}
				}
				event = xpp.next();
			}
			if (!readRoot) {
				throw new ThemeReader.ParseException("root tag not found");
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new ThemeReader.ParseException("xml parse failed");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ThemeReader.ParseException("xml parse failed, io error");
		}

		// everything good, apply
		mRules.addAll(newRules);
	}

	/**
	 * Each orientation needs exactly one of width or height, and every rule needs a pattern.
	 */
	private void validateRuleAttributes(String pattern, String widthPort,
			String widthLand, String heightPort, String heightLand) {
		if (pattern == null) {
			throw new ThemeReader.ParseException("no pattern attribute defined");
		}
		if (widthPort == null && heightPort == null) {
			throw new ThemeReader.ParseException(
					"either width-port or height-port must present!");
		}
		if (widthLand == null && heightLand == null) {
			throw new ThemeReader.ParseException(
					"either width-land or height-land must present!");
		}
		if (widthPort != null && heightPort != null
				|| widthLand != null && heightLand != null) {
			throw new ThemeReader.ParseException(
					"can have either width or height for same orientation, not both!");
		}
	}

	public void add(Resources res, int resId) {
		XmlResourceParser parser = res.getXml(resId);
		try {
			performParsing(parser);
		} finally {
			parser.close();
		}
	}

	public void add(String xml) {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance()
					.newPullParser();
			xpp.setInput(new StringReader(xml));
			performParsing(xpp);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new ThemeReader.ParseException("xml parse failed");
		}
	}

	public void add(String patternSingle, float valuePort, float valueLand,
			boolean withWidthPort, boolean withWidthLand) {
		add(patternSingle, valuePort, valueLand, withWidthPort, withWidthLand,
				false);
	}

	/**
	 * Values are always treated as scale-independent, never as pixels; pass Size.NO_SCALE to keep
	 * the natural size.
	 */
	public void add(String patternSingle, float valuePort, float valueLand,
			boolean withWidthPort, boolean withWidthLand, boolean fallbackToFit) {
		Rule r = new Rule();
		r.pattern = patternSingle;
		r.sizePort = valuePort;
		r.sizeLand = valueLand;
		r.isPortInPx = false;
		r.isLandInPx = false;
		r.portIsWidth = withWidthPort;
		r.landIsWidth = withWidthLand;
		r.fallbackToFit = fallbackToFit;
		mRules.add(r);
	}

	/**
	 * Estimates scale of the frame by its name relatively to the current
	 * orientation. Rules are checked in the order they were added: a pattern
	 * starting with '^' matches the beginning of the file name, a pattern
	 * ending with '$' matches its end, otherwise any part of the file name.
	 * A pattern starting with '*' is used only when no other rule matched.
	 * 
	 * @param res
	 *            Resources used to determine orientation and screen metrics
	 * @param fileName
	 *            Name of the frame
	 * @return A size of the frame in pixels, estimated relative to current
	 *         screen resolution and orientation, or null if no rule matched
	 */
	public Size getSize(Resources res, String fileName) {
		// An empty or null file name matches nothing and yields null.
		if (mRules != null && !TextUtils.isEmpty(fileName)) {
			ScaleRules.Rule totalMatch = null;

			for (ScaleRules.Rule r : mRules) {
				String pattern = r.pattern;
				int p = pattern.length();
				// "^frame" matches "frame_01"; a file name shorter than the pattern makes
				// regionMatches return false.
				if (pattern.charAt(0) == '^' && pattern.regionMatches(1, fileName, 0, p - 1)) {
					return r.currentSize(res);
				}
				p--;
				// "_land$" compares its first five characters with the last five of the name; a
				// shorter name gives a negative offset, so it fails.
				if (pattern.charAt(p) == '$' && pattern.regionMatches(0, fileName, fileName.length() - p, p)) {
					return r.currentSize(res);
				}
				// A '*' rule is only remembered; if several exist, the last one added wins.
				if (pattern.charAt(0) == '*') {
					totalMatch = r;
					continue;
				}
				// Plain substring match; the first matching rule in insertion order wins.
				if (fileName.contains(pattern)) {
					return r.currentSize(res);
				}
			}

			if (totalMatch != null) {
				return totalMatch.currentSize(res);
			}
		}

		return null;
	}
}
