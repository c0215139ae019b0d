/*
 * Checks that when the configure screen's first favourites request fails, the screen shows a
 * preparing message, asks again and then lists the default channels.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;

import com.handmark.TestApp;

import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetRetryTest {

	@Test
	public void aFailedFavouritesRequestIsTriedAgain() {
		TestApp.startDevice(100);
		ContentServer.failNext("rss", 1, 500, 1000);
		WidgetUser user = new WidgetUser();
		assertEquals(List.of("Preparing your account…", "Notify me of new stories"),
			TestApp.texts(user.mConfigure.getWindow().getDecorView()));
		assertEquals(List.of("Scoreboard", "Tech Notes", "World Desk"), user.offered());
		// The failed request plus one retry.
		assertEquals(2, ContentServer.getRequestCount("rss"));
	}
}
