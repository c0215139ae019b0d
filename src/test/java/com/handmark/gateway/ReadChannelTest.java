/*
 * Reads a favourite channel in its viewer. The test checks which panes the channel shows and adds
 * a second feed on the server. A pull down on the list then brings that feed's items with one more
 * rss request. A swipe pages back to the previous channel in the favourites, checked by its title,
 * its panes and the page index.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A channel of the favourites: its panes, pull to refresh, and paging to the next channel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-hdpi")
public class ReadChannelTest {

	@Test
	public void readsRefreshesAndPagesThroughTheFavourites() {
		ChannelViewer viewer = Reading.openFavourite("World Desk");
		TextView title = (TextView) viewer.findViewById(R.id.channel_name);
		assertEquals("World Desk", title.getText().toString());
		ListView list = Reading.currentList(viewer);
		assertNotNull(Reading.pane(list, "Harbor city opens new ferry terminal"));
		assertNotNull(Reading.pane(list, "Regional rail timetable changes from Monday"));
		// This story belongs to the feed that is only added below, so it is absent at first.
		assertNull(Reading.pane(list, "Farmers market moves to the harbor front"));

		// the channel gets a second feed; a pull down on the list brings its items
		ContentServer.getStore().addFeed("1001", "Town Square", "/data/feeds/local.xml");
		int requests = ContentServer.getRequestCount("rss");
		// A drag near the top that moves down is the pull to refresh.
		TestApp.drag(list, list.getWidth() / 2, 5, 0, 12, 40);
		TestApp.idleUntil(() -> Reading.pane(Reading.currentList(viewer), "Farmers market moves to the harbor front") != null, 10000);
		// The refresh costs exactly one rss request.
		assertEquals(requests + 1, ContentServer.getRequestCount("rss"));

		// a swipe to the right shows the channel before it in the favourites (an hdpi phone: the
		// viewer turns swipes off on medium-density phones, ChannelViewer.java:111)
		ContentViewGroup pages = (ContentViewGroup) viewer.findViewById(R.id.content_layout);
		int screen = pages.getCurrentScreen();
		// The drag pages back to the channel before this one in the favourites.
		TestApp.drag(pages, 20, 200, 30, 0, 12);
		TestApp.idleUntil(() -> "Tech Notes".equals(title.getText().toString()), 5000);
		TestApp.idleUntil(() -> Reading.pane(Reading.currentList(viewer), "Solar-powered bus shelters tested downtown") != null, 10000);
		// The pages' current screen index has dropped by one.
		assertEquals(screen - 1, pages.getCurrentScreen());
	}
}

