/*
 * Counts the requests that successive launches send to the local content server. A failed account
 * creation leaves the user name empty and stops the start before any favourites or catalog
 * request. The second launch makes the account and fetches everything. The third launch fetches
 * only the favourites again.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a start asks the server for: nothing more while the account can't be made, which the next
 * start tries again; then the favourites on every start, the catalogs only once they are stale.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeStartRulesTest {

	@Test
	public void noAccountStopsTheStartAndFreshCatalogsAreNotFetchedAgain() {
		TestApp.startServers();
		// an empty catalog counts as stale, so the public one gets a channel
		ContentServer.getStore().addUser("ann", "secret", "ann@example.org");
		ContentServer.getStore().addChannel("News", "Harbor Picks", "Ann's reading.", "ann", true);
		// Makes the first newUser request fail, so the first start gets no account.
		ContentServer.failNext("newUser", 1, 500, 0);
		TestApp.launch();
		TestApp.idleFor(1000);
		// With no account the user stays unnamed, and neither rss nor browser was asked for
		// anything.
		assertEquals("", UserCache.getInstance().getCurrentUser().getUser());
		assertEquals(0, ContentServer.getRequestCount("rss") + ContentServer.getRequestCount("browser"));

		final Activity home = TestApp.launch();
		TestApp.idleUntil(() -> ((ViewGroup) home.findViewById(R.id.top_folders)).getChildCount() == 8, 10000);
		assertTrue(UserCache.getInstance().getCurrentUser().isAnonymous());
		// The second start retried account creation, which makes two newUser requests in all, then
		// fetched the favourites once and the catalogs with three browser requests.
		assertEquals(2, ContentServer.getRequestCount("newUser"));
		assertEquals(1, ContentServer.getRequestCount("rss"));
		assertEquals(3, ContentServer.getRequestCount("browser"));

		TestApp.launch();
		// The third start fetches the favourites again. The extra idle gives any catalog request
		// time to arrive, yet browser stays at three and newUser at two.
		TestApp.idleUntil(() -> ContentServer.getRequestCount("rss") == 2, 10000);
		TestApp.idleFor(500);
		assertEquals(3, ContentServer.getRequestCount("browser"));
		assertEquals(2, ContentServer.getRequestCount("newUser"));
	}
}
