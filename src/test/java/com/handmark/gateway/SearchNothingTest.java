/*
 * Drives searches that come back empty, from the channel viewer's search key, and counts the
 * requests with the local content server. A query with no stories, and the same query on the
 * channels tab, each cost one request and show the no-results toast. A query whose requests all
 * fail ends quietly, with no toast and no results.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A search that finds nothing, from a channel's search key: the server's answer holds no stories
 * (or no channels), one request, and the app says so; a search the server fails is retried twice
 * and then given up without a word.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class SearchNothingTest {

	@Test
	public void saysNothingWasFound() {
		ChannelViewer viewer = Reading.openFavourite("World Desk");
		// The search key pressed in the channel viewer opens the search screen.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Activity search = TestApp.startNext();
		Searching.type(search, "harbor");
		assertTrue(TestApp.texts(search.findViewById(R.id.content_layout)).contains("Morning fog over the harbor"));

		Searching.type(search, "zeppelin");
		// Two requests: one for harbor and one for zeppelin.
		assertEquals(2, ContentServer.getRequestCount("search"));
		assertEquals("No results found", ShadowToast.getTextOfLatestToast());
		assertTrue(TestApp.texts(search.findViewById(R.id.content_layout)).isEmpty());

		// The toast is reset so that only a new toast can pass the next check.
		ShadowToast.reset();
		Searching.tab(search, R.id.channels_tab);
		// The tab change repeats the query for channels, which makes the third request.
		assertEquals(3, ContentServer.getRequestCount("search"));
		assertEquals("No results found", ShadowToast.getTextOfLatestToast());
		assertTrue(TestApp.texts(search.findViewById(R.id.channels_layout)).isEmpty());

		ShadowToast.reset();
		// The next three search requests fail.
		ContentServer.failNext("search", 3, 500, 0);
		Searching.type(search, "ferry");
		// The count goes from 3 to 6, for the first try and its two retries, all failing, and no
		// toast is shown.
		assertEquals(6, ContentServer.getRequestCount("search"));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(TestApp.texts(search.findViewById(R.id.channels_layout)).isEmpty());
	}
}
