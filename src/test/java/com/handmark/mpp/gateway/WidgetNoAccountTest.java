/*
 * Checks that placing a widget before the app has ever run creates an anonymous account on the
 * server, makes it the current user and offers its default line-up, from which a channel can be
 * picked and shown.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;

import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetNoAccountTest {

	@Test
	public void configuringBeforeTheAppHasAnAccountMakesOneFirst() {
		TestApp.startDevice(100);
		WidgetUser user = new WidgetUser();
		// the new account's line-up: the catalog's default channels
		assertEquals(List.of("Scoreboard", "Tech Notes", "World Desk"), user.offered());
		// Exactly one account exists on the server.
		List<String> accounts = ContentServer.getStore().getUserNames();
		assertEquals(1, accounts.size());
		assertEquals(accounts.get(0), UserCache.getInstance().getCurrentUser().getUser());

		user.choose("World Desk");
		user.shows("Harbor city opens new ferry terminal");
	}
}
