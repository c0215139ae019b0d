/*
 * Checks that reading settings carry over between stories. In one story's viewer the settings
 * popup turns the font larger and picks the light tab. The title is then larger and in charcoal
 * instead of white. The next story opened has the same title size and colour, and its web HTML
 * uses the same colour.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The reading theme and font size chosen in one story are kept for the next one opened. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-hdpi")
public class ReadabilityTest {

	@Test
	public void dayThemeAndLargerFontStay() {
		ChannelViewer channel = Reading.openFavourite("World Desk");
		Activity viewer = Reading.openItem(channel, "Harbor city opens new ferry terminal");
		TextView title = (TextView) Reading.currentItem(viewer).findViewById(R.id.story_title);
		// The starting text size is kept to compare with after the font is made larger.
		float size = title.getTextSize();
		// the night theme is the first one
		assertEquals(viewer.getResources().getColor(R.color.white), title.getCurrentTextColor());
		// charcoal is the text colour the light tab is expected to give.
		int day = viewer.getResources().getColor(R.color.charcoal);

		viewer.findViewById(R.id.nav_settings).performClick();
		View settings = TestApp.popup();
		assertNotNull(settings);
		// The larger-font button is clicked on its overlay child.
		settings.findViewById(R.id.btn_larger).findViewById(R.id.overlay).performClick();
		settings.findViewById(R.id.light_tab).performClick();
		TestApp.idleFor(200);
		// The title is looked up again, in case the item's view was replaced after the change.
		title = (TextView) Reading.currentItem(viewer).findViewById(R.id.story_title);
		assertTrue(title.getTextSize() > size);
		assertEquals(day, title.getCurrentTextColor());
		TestApp.clickText(viewer.findViewById(R.id.dialog_title_bar), "Close");

		Activity next = Reading.openItem(channel, "Library network extends evening hours");
		View story = Reading.currentItem(next);
		TextView nextTitle = (TextView) story.findViewById(R.id.story_title);
		// The tolerance of 0.01 allows for float rounding of the text size.
		assertEquals(title.getTextSize(), nextTitle.getTextSize(), 0.01f);
		assertEquals(day, nextTitle.getCurrentTextColor());
		String html = shadowOf((WebView) story.findViewById(R.id.story_web)).getLastLoadDataWithBaseURL().data;
		// The HTML carries the colour as six hex digits. For an opaque colour such as 0xFF112233,
		// toHexString gives ff112233, and dropping the first two characters leaves 112233.
		assertTrue(html, html.contains("color:#" + Integer.toHexString(day).substring(2)));
	}
}
