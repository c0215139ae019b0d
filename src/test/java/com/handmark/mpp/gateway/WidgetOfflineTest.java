/*
 * Checks that a widget whose first fetches fail shows the offline message under its channel name,
 * and that the next refresh alarm replaces the message with the channel's newest item.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.handmark.TestApp;

import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetOfflineTest {

	@Test
	public void anEmptyWidgetWhoseFetchFailsSaysSoUntilTheNextRefresh() {
		TestApp.startDevice(100);
		WidgetUser user = new WidgetUser();
		// Waits for the favourites first, so the failures armed next land on the widget's own rss
		// fetches.
		user.offered();
		// the two first fetches (placing and configuring) fail after a while
		ContentServer.failNext("rss", 2, 500, 1000);
		user.choose("Scoreboard");
		String offline = "No network connection is available. Please try again later.";
		assertEquals(List.of("Scoreboard", offline), user.shows(offline));

		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires the next scheduled alarm; no failures remain, so its fetch succeeds.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertEquals(List.of("Scoreboard", "Harbor Hawks win season opener 3-1"), user.shows("Harbor Hawks win season opener 3-1"));
	}
}
