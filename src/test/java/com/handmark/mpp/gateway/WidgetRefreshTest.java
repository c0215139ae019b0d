/*
 * Checks that the refresh alarm brings a newly published item to a widget that was paged away from
 * the newest one. The refresh posts a notice under the widget's id when notifications were turned
 * on. The notice's intent opens ChannelViewer on the channel and removes the notice.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;

import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetRefreshTest {

	@Test
	public void theRefreshAlarmBringsANewlyPublishedItemAndTellsOfIt() throws Exception {
		TestApp.startDevice(100);
		WidgetUser user = new WidgetUser();
		// Notifications are switched on before the pick, since choosing finishes the configure
		// screen.
		user.mConfigure.findViewById(R.id.notifications).performClick();
		user.choose("Scoreboard");
		user.shows("Harbor Hawks win season opener 3-1");
		// Paging to the second item means the new item must also move the widget back to the
		// newest.
		user.tap(R.id.right);
		user.shows("Marathon route announced for spring race");

		ContentServer.getStore().publishItem("1003", "Late goal sends the Hawks top", "A header in stoppage time.");
		// Slows rss answers by 300 ms, so the update lands after the alarm has returned and shows
		// must wait for it.
		ContentServer.setLatency("rss", 300);
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertEquals(List.of("Scoreboard", "Late goal sends the Hawks top", "A header in stoppage time."),
			user.shows("Late goal sends the Hawks top"));
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is looked up by the widget's id.
		Notification note = shadowOf(notes).getNotification(user.mWidgetId);
		assertEquals("1 new items available in Scoreboard channel", note.tickerText.toString());

		// opening the notice shows the channel and clears the notice
		note.contentIntent.send();
		Activity channel = TestApp.startNext();
		assertEquals(ChannelViewer.class, channel.getClass());
		assertEquals("1003", channel.getIntent().getStringExtra("CHANNELID"));
		assertEquals(0, shadowOf(notes).size());
	}
}
