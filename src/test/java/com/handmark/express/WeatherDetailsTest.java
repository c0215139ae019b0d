/*
 * Opens the weather details for the default place and checks three tabs in turn. The 7-day tab is
 * compared with day names computed from today, the alert tab with its first alert expanded, and
 * the radar tab waits for an image that loads later. Each tab click is followed by looper idling
 * before its views are read.
 */
package com.handmark.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A place's weather details: the 7-day forecast, its alerts and the radar picture. */
@RunWith(RobolectricTestRunner.class)
public class WeatherDetailsTest {

	@Test
	public void forecastAlertAndRadar() {
		Activity details = Ticker.open(TestApp.launchPastPrompts(), "New York, NY");
		View root = details.getWindow().getDecorView();
		// The current conditions are shown first; a "Feels like " text shows they were filled.
		assertTrue(TestApp.texts(root).toString(), TestApp.texts(root).stream().anyMatch(t -> t.startsWith("Feels like ")));

		// 7 days from today, each with its high and low
		details.findViewById(R.id.wea_7day_tab).performClick();
		TestApp.idleFor(100);
		ViewGroup days = (ViewGroup) details.findViewById(R.id.wea_segmentGroup);
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 7; i++) {
			// Expected names come from LocalDate.now() in US short form, so child 0 must be today,
			// such as "Mon", and child 6 six days later. The app's days must start from the same
			// date in the JVM's default zone.
			String day = LocalDate.now().plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
			List<String> texts = TestApp.texts(days.getChildAt(i));
			// Each day cell has exactly three texts: the name, the high and the low.
			assertEquals(texts.toString(), 3, texts.size());
			assertEquals(day, texts.get(0));
			assertTrue(texts.get(1).matches("-?\\d+\u00b0") && texts.get(2).matches("-?\\d+\u00b0"));
		}

		// the warning comes before the watch; a tap shows its text
		assertEquals(View.VISIBLE, details.findViewById(R.id.alert_indicator).getVisibility());
		details.findViewById(R.id.wea_alert_tab).performClick();
		TestApp.idleFor(100);
		ViewGroup alerts = (ViewGroup) details.findViewById(R.id.wea_alert_container);
		// Exactly two alerts, the advisory listed before the watch.
		assertEquals(2, alerts.getChildCount());
		assertTrue(TestApp.texts(alerts).get(0).startsWith("Coastal Flood Advisory Expires: "));
		assertTrue(TestApp.texts(alerts).get(1).startsWith("High Wind Watch Expires: "));
		// Tapping the first alert expands it; its second text then holds the full bulletin with
		// its issue time and body.
		alerts.getChildAt(0).performClick();
		String text = TestApp.texts(alerts.getChildAt(0)).get(1);
		assertTrue(text, text.contains("\nIssued: ") && text.contains("UNTIL NOON TOMORROW\n\nMINOR FLOODING"));

		// the radar picture is fetched for the place
		details.findViewById(R.id.wea_radar_tab).performClick();
		// The toast is checked right after the click, before any idling.
		assertEquals("Updating radar\u2026", ShadowToast.getTextOfLatestToast());
		ImageView radar = (ImageView) details.findViewById(R.id.wea_radarImage);
		// The bitmap arrives later, so the test waits up to 10 seconds for a BitmapDrawable. A
		// positive width then shows the image is not empty.
		TestApp.idleUntil(() -> radar.getDrawable() instanceof BitmapDrawable, 10000);
		assertEquals(View.VISIBLE, radar.getVisibility());
		assertTrue(((BitmapDrawable) radar.getDrawable()).getBitmap().getWidth() > 0);
	}
}
