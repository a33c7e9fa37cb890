/*
 * Tests the parts that build themes: a ThemePack read through a MappingThemeFactory, from a
 * resource and from an XML string; RockClockTheme bitmaps sized by ScaleRules; the order in which
 * ScaleRules patterns match; and the exact ParseException messages from ScaleRules and
 * BasicThemeReader. ScaleRules turns rule XML into a Size for each bitmap name, and the theme pack
 * test uses the same rules to check the sizes of the loaded bitmaps.
 */
package com.brilevan.sevenartlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;

import com.brilevan.forestlakewallpaper.R;
import com.brilevan.forestlakewallpaper.RockClockTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemePackTest {

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final Resources mRes = mContext.getResources();

	@Test
	public void packIsReadAndThemeBitmapsFollowScaleRules() {
		ScaleRules rules = new ScaleRules();
		rules.add(mRes, R.xml.scaling_rules);
		// RockClockTheme is the default class; the two mappings below make those resources build
		// EmptyTheme instead, which the check on "all_all" relies on.
		MappingThemeFactory factory = MappingThemeFactory.newInstance(RockClockTheme.class, rules);
		factory.addResourceMapping(R.xml.rock_clock_pack_all, EmptyTheme.class);
		factory.addResourceMapping(R.xml.all_all, EmptyTheme.class);

		ThemePack fromResource = new ThemePack(factory);
		assertTrue(fromResource.load(mContext, R.xml.rock_clock_pack));
		assertEquals("rock_clock_pack", fromResource.getId());
		assertEquals("active_pack", fromResource.getGroup());
		assertEquals(4, fromResource.getCount());
		assertTrue(fromResource.getThemeById("all_all") instanceof EmptyTheme);
		// Of the four themes, the first one counted as purchasable is expected at index 1.
		assertEquals(1, fromResource.getIndexOfFirstPurchasable());

		ThemePack fromString = new ThemePack(factory);
		// A pack can also be read from a string; the themeref resource name is expected to become
		// that theme's product id.
		assertTrue(fromString.load(mContext, "<artthemepack id='p'><title>T</title>"
				+ "<themeref resource='rock_clock_2'/></artthemepack>"));
		assertEquals("rock_clock_2", fromString.getThemeAt(0).getProductId());
		assertEquals("T", fromString.getPrefsTitle());

		// the dial is 70% of the screen's width, the roll bitmaps follow the same rule
		RockClockTheme theme = (RockClockTheme) fromResource.loadTheme(mContext, "rock_clock_1");
		// For example, on a 320 px wide screen the dial is expected to be 224 px; the tolerance of
		// 2 allows for rounding in the scaling.
		int expected = Math.round(mRes.getDisplayMetrics().widthPixels * 0.7f);
		assertEquals(expected, theme.getDialSize(), 2);
		assertEquals(expected, theme.getRollOutwardBitmap().getWidth(), 2);
		fromResource.releaseTheme("rock_clock_1");
		// Releasing the theme through its pack must also unload its resources.
		assertFalse(theme.resourcesAreLoaded());
	}

	@Test
	public void scaleRulesMatchInOrder() {
		ScaleRules rules = new ScaleRules();
		rules.add("<scale-rules>"
				+ "<scale pattern='*' width-port='10' width-land='10'/>"
				+ "<scale pattern='^sky' height-port='20px' height-land='21px'/>"
				+ "<scale pattern='_end$' width-port='30px' width-land='31px'/>"
				+ "<scale pattern='mid' width-port='no_scale' width-land='no_scale'/>"
				+ "<scale pattern='sky' width-port='40px' width-land='41px'/>"
				+ "</scale-rules>");
		// "sky_mid_end" matches ^sky, _end$, mid and sky, but the first listed match wins, so it
		// gets the height rule of 20. The portrait values (20 rather than 21) apply under the
		// test's default configuration.
		ScaleRules.Size start = rules.getSize(mRes, "sky_mid_end");
		assertEquals(20, start.value);
		assertFalse(start.isWidth);
		// "big_mid_end" fails ^sky, so _end$ is the first match and gives 30; "big_mid" then falls
		// to mid, and "blue_sky" reaches only the last rule.
		assertEquals(30, rules.getSize(mRes, "big_mid_end").value);
		assertEquals(ScaleRules.Size.NO_SCALE, rules.getSize(mRes, "big_mid").value);
		assertEquals(40, rules.getSize(mRes, "blue_sky").value);
		// the '*' rule only when nothing else matches: 10% of the width
		assertEquals(Math.round(mRes.getDisplayMetrics().widthPixels / 10f), rules.getSize(mRes, "tree").value);
		// With no rules at all, not even a '*' rule, there is no size.
		assertNull(new ScaleRules().getSize(mRes, "tree"));
	}

	@Test
	public void scaleRulesRejectBadXml() {
		assertParseError("<rules/>", "root tag not found");
		assertParseError("<scale-rules><scale width-port='1' width-land='1'/></scale-rules>", "no pattern attribute defined");
		assertParseError("<scale-rules><scale pattern='a' width-land='1'/></scale-rules>",
				"either width-port or height-port must present!");
		assertParseError("<scale-rules><scale pattern='a' width-port='1'/></scale-rules>",
				"either width-land or height-land must present!");
		assertParseError("<scale-rules><scale pattern='a' width-port='1' height-port='1' width-land='1'/></scale-rules>",
				"can have either width or height for same orientation, not both!");
	}

	private void assertParseError(String xml, String message) {
		ScaleRules rules = new ScaleRules();
		try {
			rules.add(xml);
			fail("accepted " + xml);
		} catch (ThemeReader.ParseException e) {
			assertEquals(message, e.getMessage());
		}
		// A rejected document must add no rules at all, not even the ones it read before the
		// error.
		assertNull(rules.getSize(mRes, "a"));
	}

	@Test
	public void themeReaderRejectsBadXml() {
		assertReadError("<theme id='a'/>", "root tag not found");
		assertReadError("<arttheme/>", "no theme id specified");
		assertReadError("<arttheme id='a'><bitmap resource='r'/></arttheme>", "no bitmap id specified");
		assertReadError("<arttheme id='a'><bitmap id='b'/></arttheme>", "no bitmap resource specified");
		// Each case lacks one required part or has a non-numeric pointsPrice; the message for each
		// must match exactly.
		assertReadError("<arttheme id='a' pointsPrice='x'/>", "pointsPrice must be a numeric value");

		BasicThemeReader reader = new BasicThemeReader();
		reader.read("<arttheme id='a' productId='p'><title>T</title><bitmap id='dial' resource='rock_dial_1'/></arttheme>");
		assertEquals("p", reader.getProductId());
		// The bitmap's resource name is turned into its drawable id.
		assertEquals(R.drawable.rock_dial_1, reader.getBitmapResource(mContext, "dial"));
		// a failed read keeps what the last good one read
		assertReadError(reader, "<arttheme/>", "no theme id specified");
		assertEquals("a", reader.getThemeId());
	}

	private void assertReadError(String xml, String message) {
		assertReadError(new BasicThemeReader(), xml, message);
	}

	/**
	 * Takes a reader so that one which has already read a good document can be checked after a
	 * failed read.
	 */
	private void assertReadError(ThemeReader reader, String xml, String message) {
		try {
			reader.read(xml);
			fail("accepted " + xml);
		} catch (ThemeReader.ParseException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
