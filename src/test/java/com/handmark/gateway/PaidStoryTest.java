/*
 * Checks that a paid channel's full story depends on the server's payment flag. The story first
 * opens with its progress indicator hidden and the page not loaded. After the user is marked paid
 * on the server, a pull to refresh fetches the channel again. Reopened, the story then shows
 * progress and loads its page in the web view.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A paid channel's full story opens only once the server says the user has paid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-hdpi")
public class PaidStoryTest {

	private static final String STORY = "Budget talks: what the council is weighing";
	private static final String PAGE = "http://127.0.0.1:18080/data/stories/premium.html#i1";

	@Test
	public void fullStoryWaitsForPayment() {
		ChannelViewer channel = Reading.openFromGuide("News", "Insider Brief");
		Activity viewer = Reading.openItem(channel, STORY);
		// Before payment the progress indicator is gone and the web view has not loaded the story
		// page.
		assertEquals(View.GONE, Reading.currentItem(viewer).findViewById(R.id.itemprogress).getVisibility());
		assertNotEquals(PAGE, shadowOf((WebView) viewer.findViewById(R.id.webview_instance)).getLastLoadedUrl());
		// The item viewer is closed so that the channel's list can be dragged.
		TestApp.clickText(viewer.findViewById(R.id.dialog_title_bar), "Close");

		// paid on the server; the channel's next refresh brings the authorization
		ContentServer.getStore().setPaid(UserCache.getInstance().getCurrentUser().getUser(), true);
		ListView list = Reading.currentList(channel);
		int requests = ContentServer.getRequestCount("rss");
		// A short downward drag from the top of the list is a pull to refresh. The count taken
		// just before lets the wait notice the new rss request.
		TestApp.drag(list, list.getWidth() / 2, 5, 0, 12, 40);
		TestApp.idleUntil(() -> ContentServer.getRequestCount("rss") > requests, 5000);
		// The extra idle lets the refreshed items reach the list before the story is opened again.
		TestApp.idleFor(500);
		viewer = Reading.openItem(channel, STORY);
		assertEquals(View.VISIBLE, Reading.currentItem(viewer).findViewById(R.id.itemprogress).getVisibility());
		assertEquals(PAGE, shadowOf((WebView) viewer.findViewById(R.id.webview_instance)).getLastLoadedUrl());
	}
}
