/*
 * Checks the recently viewed list end to end. Two channels are opened from the guide through the
 * channel viewer, and then the guide's recent tab lists them newest first, each with its rating
 * text. The test then opens one of them, checking the extras the intent carries, and clears the
 * list, which also empties the stored setting. The helpers open and tap rows through their overlay
 * views.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.TestApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.dev.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The recently viewed channels: kept by the channel viewer, listed by Home's guide, cleared. */
@RunWith(RobolectricTestRunner.class)
public class HomeRecentTest {

	@Test
	public void viewedChannelsAreListedNewestFirstOpenAmongThemAndClear() {
		final Activity home = TestApp.launch();
		final ViewGroup folders = (ViewGroup) home.findViewById(R.id.top_folders);
		// Eight top folders is the sign the test waits for that the catalog has loaded, before it
		// touches the guide.
		TestApp.idleUntil(() -> folders.getChildCount() == 8, 10000);
		View guide = home.findViewById(R.id.channel_lists_container);

		home.findViewById(R.id.tier1_tab).performClick();
		TestApp.idleFor(100);
		// World Desk is viewed before Scoreboard, so Scoreboard must head the newest-first list.
		view(guide, "World Desk");
		view(guide, "Scoreboard");

		// the recently viewed tab is tagged -1 (no cache)
		home.findViewById(R.id.guide_bar_internal).findViewWithTag("-1").performClick();
		TestApp.idleFor(100);
		// Each channel row adds its title and its rating text, and the clear row comes first.
		assertEquals(Arrays.asList(home.getString(R.string.clear_history), "Scoreboard", "No ratings", "World Desk", "No ratings"),
				TestApp.texts(guide));

		tap(guide, "World Desk");
		Intent intent = TestApp.nextStarted();
		// The intent names World Desk's channel id and marks it as opened from the recent list.
		assertEquals("1001", intent.getStringExtra("CHANNELID"));
		assertTrue(intent.getBooleanExtra("RECENTLYVIEWED", false));

		tap(guide, home.getString(R.string.clear_history));
		TestApp.idleFor(100);
		assertEquals(Arrays.asList(home.getString(R.string.clear_history)), TestApp.texts(guide));
		// After clearing, the stored list is an empty string and only the clear row is left.
		assertEquals("", AppSettings.getInstance().getRecentlyViewed());
	}

	// opens a guide row's channel in the channel viewer, which counts it as viewed
	private static void view(View guide, String title) {
		tap(guide, title);
		// Takes the channel viewer the tap queued; the idle lets it record the view before the
		// next step.
		TestApp.startNext();
		TestApp.idleFor(500);
	}

	// a guide row is clicked on its coloured overlay
	private static void tap(View list, String title) {
		View row = TestApp.viewWithText(list, title);
		// The title's view lies below the view that holds the overlay, so the loop walks up the
		// parents until one contains it. A title with no such ancestor ends in an exception.
		while (row.findViewById(R.id.overlay) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.overlay).performClick();
	}
}
