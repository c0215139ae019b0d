/*
 * Checks that when the device starts with 15 rather than the 100 the other widget tests use, the
 * refresh alarm of a widget that already shows an item sends no rss request, so a newly published
 * item stays unseen.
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
public class WidgetLowBatteryTest {

	@Test
	public void onALowBatteryOnlyAnEmptyWidgetFetches() {
		TestApp.startDevice(15);
		WidgetUser user = new WidgetUser();
		user.choose("Scoreboard");
		user.shows("Harbor Hawks win season opener 3-1");

		ContentServer.getStore().publishItem("1003", "Late goal sends the Hawks top", "A header in stoppage time.");
		// Counted after the widget's first fetch, so only requests caused by the alarm would raise
		// it.
		int asked = ContentServer.getRequestCount("rss");
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// No text is expected to change, so a fixed idle stands in for waiting on one.
		TestApp.runStartedServices();
		TestApp.idleFor(1000);
		assertEquals(asked, ContentServer.getRequestCount("rss"));
		assertEquals(List.of("Scoreboard", "Harbor Hawks win season opener 3-1"), TestApp.texts(TestApp.widgetView(user.mWidgetId)));
	}
}
