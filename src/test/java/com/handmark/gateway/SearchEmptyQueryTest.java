/*
 * Checks that an empty search field sends nothing. Search is reached through a guide folder's
 * search button, and one query for harbor fills the results. Clear then empties the field and the
 * results. A later tab change, with the field empty, sends no request and shows no toast.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Clear empties the search field and the results; an empty field searches nothing, not even on a tab change. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class SearchEmptyQueryTest {

	@Test
	public void anEmptyQuerySearchesNothing() {
		// the search button of a guide folder
		Activity home = Reading.launch();
		ViewGroup folders = (ViewGroup) home.findViewById(R.id.top_folders);
		TestApp.idleUntil(() -> TestApp.viewWithText(folders, "Sports") != null, 10000);
		TestApp.overlay(folders, "Sports", R.id.overlay).performClick();
		Activity folder = TestApp.startNext();
		folder.findViewById(R.id.search).performClick();
		Activity search = TestApp.startNext();

		// This is the only search sent in the test, the one request counted at the end.
		Searching.type(search, "harbor");
		assertTrue(TestApp.texts(search.findViewById(R.id.content_layout)).contains("Morning fog over the harbor"));
		search.findViewById(R.id.clear_search).performClick();
		TestApp.idleFor(200);
		assertEquals("", ((EditText) search.findViewById(R.id.searchbar_text)).getText().toString());
		// Clear empties the results as well as the field.
		assertTrue(TestApp.texts(search.findViewById(R.id.content_layout)).isEmpty());

		Searching.tab(search, R.id.channels_tab);
		// The request count is still one: the empty field sent nothing on the tab change, and no
		// toast was shown either.
		assertEquals(1, ContentServer.getRequestCount("search"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
