/*
 * Checks that each of Home.refresh's two flags brings back only its own data. The test changes the
 * local content server behind the app's back and waits to show that nothing appears by itself. The
 * first flag alone then brings the new channel into the guide while the favourites stay unchanged.
 * The second flag alone then brings the changed favourites to the flipper.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;
import localserver.ContentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home.refresh fetches again what a change on the server touched: catalogs, favourites. */
@RunWith(RobolectricTestRunner.class)
public class HomeRefreshTest {

	@Test
	public void refreshFetchesTheChangedCatalogAndFavourites() {
		final Activity home = TestApp.launch();
		final ViewGroup folders = (ViewGroup) home.findViewById(R.id.top_folders);
		TestApp.idleUntil(() -> folders.getChildCount() == 8, 10000);
		home.findViewById(R.id.tier1_tab).performClick();

		ContentStore store = ContentServer.getStore();
		// A new featured channel and a lineup addition of channel 1005: neither is seen until a
		// refresh asks for it.
		String id = store.addChannel("News", "Night Shift", "Late news.", null, false);
		store.setFeatured(id, true);
		store.addToLineup(UserCache.getInstance().getCurrentUser().getUser(), "1005");
		TestApp.idleFor(200);
		assertFalse(TestApp.texts(home.findViewById(R.id.channel_lists_container)).contains("Night Shift"));

		// Only the first flag is set, so Gallery must still be missing from the favourites
		// afterwards.
		Home.refresh(true, false);
		TestApp.idleUntil(() -> TestApp.texts(home.findViewById(R.id.channel_lists_container)).contains("Night Shift"), 10000);
		assertFalse(TestApp.texts(home.findViewById(R.id.flipper_layout)).contains("Gallery"));

		// The second flag alone fetches the favourites again, and Gallery then appears.
		Home.refresh(false, true);
		TestApp.idleUntil(() -> TestApp.texts(home.findViewById(R.id.flipper_layout)).contains("Gallery"), 10000);
	}
}
