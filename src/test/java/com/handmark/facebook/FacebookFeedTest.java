/*
 * Seeds 55 posts for a friend, one minute apart going back from now, then signs in and opens the
 * Facebook channel. Posts are read from the item cache under bookmark id 1030. The first page
 * holds 50 items; a faked scroll to the last row loads the next page, after which the cache holds
 * 60, including a post that was absent from the first page.
 */
package com.handmark.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AbsListView;

import com.handmark.TestApp;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.markupartist.android.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import localserver.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Facebook channel: the news feed's newest posts, then older ones at the list's end. */
@RunWith(RobolectricTestRunner.class)
public class FacebookFeedTest {

	@Test
	public void showsTheNewestPostsAndLoadsOlderOnesAtTheEnd() {
		// The servers are started before seeding so the store exists and the first feed request
		// sees the posts.
		TestApp.startServers();
		long now = System.currentTimeMillis();
		for (int i = 1; i <= 55; i++) {
			// Post i is i minutes old, so note 1 is the newest and note 55 the oldest.
			GraphServer.getStore().addPost("100003", now - i * 60000L, "Rowing note " + i);
		}
		Activity home = TestApp.launchPastPrompts();
		FacebookSteps.signIn(home);
		Activity viewer = FacebookSteps.openChannel(home, "Misc", "Facebook", "Rowing note 1");

		// a page of 50: the newest first, the seeded posts not yet
		List<String> posts = posts();
		// The first page is 50 long with the newest first; the store's own post is not yet
		// included.
		assertEquals(50, posts.size());
		assertEquals("Rowing note 1", posts.get(0));
		assertFalse(posts.contains("Fog over the harbor this morning, ferries running late."));

		PullToRefreshListView list = FacebookSteps.first(viewer.getWindow().getDecorView(), PullToRefreshListView.class);
		int rows = list.getCount();
		// The scroll callbacks are called directly: a touch-scroll state, then onScroll with the
		// last row as first visible, one row visible and rows in total. With 51 rows the call is
		// onScroll(list, 50, 1, 51).
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, rows - 1, 1, rows);
		TestApp.idleUntil(() -> posts().size() > 50, 5000);

		posts = posts();
		// The cache grows from 50 to 60 and still holds the first page's newest note, so the older
		// page was added to it.
		assertEquals(60, posts.size());
		assertTrue(posts.contains("Rowing note 1"));
		assertTrue(posts.contains("Fog over the harbor this morning, ferries running late."));
		// Idling 300 ms lets the list's row count catch up with the cache.
		TestApp.idleFor(300);
		assertTrue(list.getCount() > rows);
	}

	private static List<String> posts() {
		List<String> titles = new ArrayList<String>();
		for (BaseItem item : ItemsDataCache.getInstance().getBookmarkItemById("1030").getItems()) {
			titles.add(item.getTitle());
		}
		return titles;
	}
}
