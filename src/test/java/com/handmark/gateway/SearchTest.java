/*
 * Drives the search screen end to end against the local content server. A new channel and a newly
 * published story are first added to the server's store, then the home screen's search button
 * opens the search activity, and Searching's type and tab helpers enter terms and switch tabs. The
 * server's cumulative "search" request counter shows how many searches each step sent, and the
 * list texts show what each tab found. The term persists across the two tabs: a term typed on one
 * tab is searched on the other only when that tab is shown.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.util.Arrays;
import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Search from the start screen: the stories (published ones too) and channels a word finds, opening
 * one of each, and each tab's list following the word in the field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class SearchTest {

	@Test
	public void findsStoriesAndChannelsAndOpensThem() {
		// The servers are started before the store is changed, because the channel and story below
		// are added through ContentServer's store and must be there when the app searches.
		TestApp.startServers();
		ContentServer.getStore().addChannel("Local", "Harbor Ferries", "Crossings and timetables of the boats.", null, false);
		ContentServer.getStore().publishItem("1003", "Harbor regatta moves to Sunday", "Too much wind for the boats.");
		Activity home = Reading.launch();
		home.findViewById(R.id.search).performClick();
		Activity search = TestApp.startNext();

		// stories of all channels holding a word that starts with the term
		Searching.type(search, "harbor");
		// One typed term sends exactly one search; the counter starts from zero here and keeps
		// counting for the rest of the test.
		assertEquals(1, ContentServer.getRequestCount("search"));
		ListView stories = (ListView) search.findViewById(R.id.content_layout);
		List<String> shown = TestApp.texts(stories);
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Harbor city opens new ferry terminal",
			"Morning fog over the harbor", "Harbor Hawks win season opener 3-1", "Harbor regatta moves to Sunday")));
		Reading.pane(stories, "Morning fog over the harbor").performClick();
		Activity item = TestApp.startNext();
		TestApp.idleFor(500);
		assertNotNull(TestApp.viewWithText(Reading.currentItem(item), "Morning fog over the harbor"));

		// the Channels tab searches the channels with the same term
		Searching.tab(search, R.id.channels_tab);
		// The channel list's texts alternate a title and its rating line, so two found channels
		// give four entries, in the order the server returned them.
		assertEquals(Arrays.asList("Harbor Watch", "No ratings", "Harbor Ferries", "No ratings"),
			TestApp.texts(search.findViewById(R.id.channels_layout)));
		Searching.tapChannel(search, "Harbor Watch");
		ChannelViewer viewer = (ChannelViewer) TestApp.startNext();
		// Both conditions are needed because the viewer's list is created and then filled later;
		// checking the pane alone could run before any list exists.
		TestApp.idleUntil(() -> Reading.currentList(viewer) != null
			&& Reading.pane(Reading.currentList(viewer), "Harbor Hawks win season opener 3-1") != null, 10000);
		assertEquals("Harbor Watch", ((TextView) viewer.findViewById(R.id.channel_name)).getText().toString());
		assertNotNull(Reading.pane(Reading.currentList(viewer), "Harbor regatta moves to Sunday"));
		// Going back returns to the same search activity, still on the Channels tab, so the next
		// typed term is searched there.
		TestApp.back(viewer);

		// a word typed on one tab is searched on the other when the user goes back to it
		Searching.type(search, "ferr");
		assertEquals(Arrays.asList("Harbor Ferries", "No ratings"), TestApp.texts(search.findViewById(R.id.channels_layout)));
		Searching.tab(search, R.id.content_tab);
		// Traced count: "harbor" on stories 1, Channels tab 2, "ferr" typed on Channels 3, back to
		// stories with "ferr" 4. Each typed term and each tab switch sends one search.
		assertEquals(4, ContentServer.getRequestCount("search"));
		assertEquals("Harbor city opens new ferry terminal", TestApp.texts(stories).get(0));
		// This story matched "harbor" but has no word starting with "ferr", so the new search
		// drops it.
		assertFalse(TestApp.texts(stories).contains("Morning fog over the harbor"));
		Searching.type(search, "regatta");
		Searching.tab(search, R.id.channels_tab);
		// "regatta" typed on the stories tab is 5, and the switch to Channels is 6.
		assertEquals(6, ContentServer.getRequestCount("search"));
		// "regatta" finds a story but no channel, so the channel list is empty rather than keeping
		// the earlier "ferr" result.
		assertTrue(TestApp.texts(search.findViewById(R.id.channels_layout)).isEmpty());
	}
}
