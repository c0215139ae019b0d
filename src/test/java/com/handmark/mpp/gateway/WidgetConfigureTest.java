package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;

import com.handmark.TestApp;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.WidgetDataCache;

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
		TestApp.launch();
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
		assertEquals(1, ContentServer.getStore().getUserNames().size());
		user.shows("Tech Notes");
	}
}
