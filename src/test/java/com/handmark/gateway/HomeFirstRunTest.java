/*
 * Launches the app with no stored user and walks the first-run chain of queued activities: the
 * terms, then the welcome screen. It checks the settings each screen sets. It then waits for the
 * server-made anonymous account's line-up to reach the channel cache and the favourites' pages,
 * and for the guide to list the catalog's eight folders.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.TestApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import java.util.List;

import localserver.ContentServer;
import localserver.ContentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's first start: terms, welcome, the anonymous account, its favourites and the guide. */
@RunWith(RobolectricTestRunner.class)
public class HomeFirstRunTest {

	@Test
	public void firstRunShowsTermsAndWelcomeMakesTheAccountAndFillsFavouritesAndGuide() {
		final Activity home = TestApp.launch();

		// the terms open on top of the welcome, and count as accepted once shown
		Intent terms = TestApp.nextStarted();
		assertEquals("com.handmark.mpp.controller.activity.TermsAndConditions", terms.getStringExtra("ACTIVITYCONTROLLER"));
		// start runs the queued terms intent; the screen stays open, and merely showing it marks
		// the terms accepted.
		assertFalse(TestApp.start(terms).isFinishing());
		assertTrue(AppSettings.getInstance().getTermsConditionsAccepted());
		// The welcome screen is the next start queued after the terms.
		Activity welcome = TestApp.startNext();
		assertFalse(welcome.isFinishing());
		assertTrue(TestApp.texts(welcome.getWindow().getDecorView()).contains(welcome.getString(R.string.welcome)));
		assertTrue(AppSettings.getInstance().getWelcomeShown());

		// the server made an anonymous account, and its line-up shows on the favourites' pages
		TestApp.idleUntil(() -> GroupDataCache.getInstance().getChannelList().size() > 1, 10000);
		String user = UserCache.getInstance().getCurrentUser().getUser();
		// The assertion expects the anonymous account's user name to begin with a minus sign.
		assertTrue(user.startsWith("-"));
		ContentStore store = ContentServer.getStore();
		List<String> lineup = store.getLineup(user);
		assertEquals(3, lineup.size());
		// The pages are drawn after the cache fills, so they get 200 ms before their texts are
		// read.
		TestApp.idleFor(200);
		List<String> pages = TestApp.texts(home.findViewById(R.id.flipper_layout));
		// Every line-up id has to be both subscribed in the cache and shown by title on the pages.
		for (String id : lineup) {
			assertTrue(GroupDataCache.getInstance().channelIsSubscribed(id));
			assertTrue(pages.contains(store.getChannelTitle(id)));
		}

		// the guide lists the catalog's eight folders over its channels
		TestApp.idleUntil(() -> ((ViewGroup) home.findViewById(R.id.top_folders)).getChildCount() == 8, 10000);
		View guide = home.findViewById(R.id.channel_lists_container);
		assertTrue(TestApp.texts(guide).contains("Sports"));
		assertTrue(TestApp.texts(guide).contains("Misc"));
	}
}
