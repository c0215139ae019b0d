/*
 * Walks the widget configure screen after a normal app run: it lists the account's favourites, a
 * pick finishes the screen with RESULT_OK and the widget id, and WidgetDataCache keeps the picked
 * channel. A second widget then backs out of the Twitter sign-in that its Twitter pick opens and
 * picks another channel instead. A later sign-in from the profile must leave that widget's channel
 * alone.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.view.Menu;

import com.handmark.TestApp;
import com.handmark.gateway.Home;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.twitter.TwitterSteps;

import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigureTest {

	@Test
	public void theConfigureScreenOffersTheFavouritesAndKeepsTheChosenChannel() {
		// the app has run once: it has its account and favourites
		Activity home = TestApp.launch();
		// More than one channel means the favourites have arrived from the content server.
		TestApp.idleUntil(() -> GroupDataCache.getInstance().getChannelList().size() > 1, 10000);

		WidgetUser user = new WidgetUser();
		Activity configure = user.mConfigure;
		assertEquals(List.of("Choose a favorite channel", "Notify me of new stories", "Scoreboard", "Tech Notes", "World Desk"),
			TestApp.texts(configure.getWindow().getDecorView()));
		user.choose("Tech Notes");
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals(user.mWidgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals("1002", WidgetDataCache.getInstance().getChannelId(user.mWidgetId));
		// Configuring reused the account from the first run rather than making another.
		assertEquals(1, ContentServer.getStore().getUserNames().size());
		user.shows("Tech Notes");

		// with Twitter among the favourites, a second widget's user taps it, backs out of the
		// Twitter sign-in and picks World Desk instead
		ContentServer.getStore().addToLineup(UserCache.getInstance().getCurrentUser().getUser(), "1020");
		// Refreshes so that the added channel, 1020 on the server, reaches the line-up; the wait
		// for more than three channels covers it.
		Home.refresh(false, true);
		TestApp.idleUntil(() -> GroupDataCache.getInstance().getChannelList().size() > 3, 10000);
		// the screens the first run opened stay unopened
		while (TestApp.nextStarted() != null) {
		}
		WidgetUser second = new WidgetUser();
		second.choose("Twitter");
		// startNext opens the sign-in screen that the Twitter pick started, and going back from it
		// leaves the configure screen waiting for a pick.
		TestApp.back(TestApp.startNext());
		second.choose("World Desk");
		TestApp.back(second.mConfigure);	// the finished screen closes
		assertEquals("1001", WidgetDataCache.getInstance().getChannelId(second.mWidgetId));

		// a later Twitter sign-in from the profile leaves the widget on World Desk
		shadowOf(home).clickMenuItem(Menu.FIRST + 1);
		// The profile's Twitter button; its overlay takes the click, as in the configure rows.
		TestApp.startNext().findViewById(R.id.btn_twitter).findViewById(R.id.overlay).performClick();
		Activity login = TestApp.startNext();
		TwitterSteps.submit(login, "pat", "tweetpass");
		TestApp.idleUntil(login::isFinishing, 10000);
		assertEquals("1001", WidgetDataCache.getInstance().getChannelId(second.mWidgetId));
	}
}
