/*
 * Runs the YouTube query classes that channel creation uses directly against the local servers,
 * with no screen involved. Each query is built, optionally given a result limit, run, and then
 * read. The last check instead calls YouTubeChannel.discoverFeeds with a SimpleApiResponseHandler
 * whose two callbacks record "success" or "error" in a list that the test waits on.
 */
package com.handmark.youtube.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.handmark.TestApp;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.server.SimpleApiResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The YouTube queries channel creation runs, on the YouTube replacement: how many results a search
 * asks for, a channel's playlists (newest first, each with its id and feed) and its picture, and a
 * channel that has gone.
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeQueriesTest {

	@Before
	public void servers() {
		// Every test runs queries, so the servers start before each one.
		TestApp.startServers();
	}

	@Test
	public void aSearchAsksForOneResultUnlessToldMoreAndAPlaylistKeepsItsIdAndFeed() {
		// This query gets no setMaxResults, so it must return only 1 result, although 2 channels
		// match "city".
		ChannelQuery one = new ChannelQuery("city", null);
		one.run();
		ChannelQuery all = new ChannelQuery("city", null);
		all.setMaxResults(50);
		all.run();
		assertEquals(1, one.getResultCount());
		assertEquals(2, all.getResultCount());
		assertEquals("City Film Club", all.getResult(0).getTitle());
		assertEquals("cityfilmclub", all.getResult(0).getName());
		// The author URL keeps the gdata feed form.
		assertEquals("http://gdata.youtube.com/feeds/api/users/cityfilmclub", all.getResult(0).getAuthorUrl());

		PlayListQuery lists = new PlayListQuery("harbor", null);
		lists.run();
		Feed list = lists.getResults().get(0);
		assertEquals("Harbor on film", list.getTitle());
		// PLAYLISTID holds the bare id, while getLink holds the feed URL built from it.
		assertEquals("PL2C7E5A8F1B4D6C93", list.getProperty(PlayListQuery.PLAYLISTID));
		assertEquals("harborsounds", list.getProperty("author"));
		assertEquals("http://gdata.youtube.com/feeds/api/playlists/PL2C7E5A8F1B4D6C93", list.getLink());
	}

	@Test
	public void aChannelsPlaylistsAndPictureAndAChannelThatIsGone() {
		UserPlayListQuery lists = new UserPlayListQuery("cityfilmclub", null);
		lists.setMaxResults(20);
		lists.run();
		assertEquals(1, lists.getResultCount());
		assertEquals("Summer theater", lists.getResults().get(0).getTitle());

		// The icon is looked up by the same author URL that ChannelQuery returned above.
		IconRequest icon = new IconRequest("http://gdata.youtube.com/feeds/api/users/cityfilmclub", null);
		icon.run();
		assertEquals("http://i.ytimg.com/i/cityfilmclub/1.jpg", icon.getIconUrlResult());

		// The callbacks append to this list, and the wait and the assert below read it.
		final List<String> outcome = new ArrayList<String>();
		YouTubeChannel gone = new YouTubeChannel();
		gone.setName("nosuchuser");
		gone.discoverFeeds(new SimpleApiResponseHandler(() -> outcome.add("success"), () -> outcome.add("error")));
		// discoverFeeds answers later, so the test waits until one callback has run.
		TestApp.idleUntil(() -> !outcome.isEmpty(), 5000);
		// The list must be exactly [error]: only the error callback ran, once.
		assertEquals("[error]", outcome.toString());
		assertFalse(gone.hasRequestedPlayList());
	}
}
