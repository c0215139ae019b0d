/*
 * Searches YouTube on the creation screen, opens a channel found there to reach its sub-sources,
 * chooses its Uploads and creates a channel from them. The new channel's viewer must then show
 * videos from those uploads and not items from the playlist found by the same search.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.dev.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A YouTube search finds a channel and a playlist; the channel's uploads become the new channel's videos. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeSourceTest {

	@Test
	public void aChannelsUploadsFoundOnYouTubeGiveTheNewChannelItsVideos() {
		final Activity creation = ChannelCreation.open();
		ChannelCreation.search(creation, R.id.youtube_tab, "film");
		assertEquals(Arrays.asList("Videos about film", "CHANNELS", "City Film Club", "cityfilmclub", "PLAYLISTS", "Harbor on film", "harborsounds"),
			ChannelCreation.sources(creation));

		// the channel opens on its uploads, favorites and playlist, below it
		ChannelCreation.tapSource(creation, "City Film Club");
		final ListView list = (ListView) creation.findViewById(R.id.sources_list);
		// Tapping the channel adds its own sources below it, and the list grows to 8 entries once
		// they arrive.
		TestApp.idleUntil(() -> list.getCount() == 8, 10000);
		// Scrolling one list height brings the later rows on screen so that their texts can be
		// read. Scrolling back then lets Uploads be tapped.
		list.scrollListBy(list.getHeight());
		TestApp.idleFor(100);
		assertTrue(ChannelCreation.sources(creation).containsAll(Arrays.asList("Favorites", "Summer theater", "Playlist by cityfilmclub")));
		list.scrollListBy(-list.getHeight());
		TestApp.idleFor(100);
		ChannelCreation.tapSource(creation, "Uploads");

		final ChannelViewer viewer = ChannelCreation.create(creation, "Film club");
		final View window = viewer.getWindow().getDecorView();
		// The viewer counts as loaded once one known upload appears.
		TestApp.idleUntil(() -> TestApp.texts(window).contains("Behind the scenes at the summer theater"), 10000);
		List<String> texts = TestApp.texts(window);
		assertTrue(texts.contains("Film club picks for March"));
		// This title is not one of the chosen uploads, so it must not appear among the channel's
		// items.
		assertFalse(texts.contains("Foghorns at dawn"));
	}
}
