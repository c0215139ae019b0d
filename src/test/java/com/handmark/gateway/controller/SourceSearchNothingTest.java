/*
 * Searches Flickr, YouTube and then Twitter for the same term on the channel creation screen, and
 * compares the whole list of section headers and messages after each search. Twitter first needs a
 * sign-in from its own row; the search runs again after the login screen closes. Nothing is found,
 * so Create stays unclickable.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;
import com.handmark.twitter.TwitterSteps;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Flickr, YouTube and Twitter searches that find nothing say so in each section, and nothing can be added. */
@RunWith(RobolectricTestRunner.class)
public class SourceSearchNothingTest {

	@Test
	public void searchesThatFindNothingSaySoAndAddNothing() {
		Activity creation = ChannelCreation.open();
		ChannelCreation.search(creation, R.id.flickr_tab, "zebra");
		// Flickr's groups section words its empty message differently from the people section and
		// puts the term in quotes.
		assertEquals(Arrays.asList("Pictures about zebra", "PEOPLE", "Nothing found for zebra", "GROUPS", "No groups found for 'zebra'"),
			ChannelCreation.sources(creation));
		ChannelCreation.search(creation, R.id.youtube_tab, "zebra");
		assertEquals(Arrays.asList("Videos about zebra", "CHANNELS", "Nothing found for zebra", "PLAYLISTS", "Nothing found for zebra"),
			ChannelCreation.sources(creation));
		// the Twitter tab asks for a sign-in first; the user signs in from its row
		ChannelCreation.search(creation, R.id.twitter_tab, "zebra");
		ChannelCreation.tapSource(creation, "Sign in to Twitter");
		Activity login = TestApp.startWhenAsked();
		TwitterSteps.submit(login, "pat", "tweetpass");
		// The login screen finishing marks the sign-in as done.
		TestApp.idleUntil(login::isFinishing, 10000);
		// the search runs again, finds nobody and says so, with no search left going on
		TestApp.idleUntil(() -> ChannelCreation.sources(creation).contains("Nothing found for zebra"), 10000);
		// This extra idle gives a search still under way the time to change the list before it is
		// compared exactly.
		TestApp.idleFor(300);
		assertEquals(Arrays.asList("Tweets about zebra", "PEOPLE", "Nothing found for zebra"), ChannelCreation.sources(creation));
		// With no source chosen, Create can't be pressed.
		assertFalse(creation.findViewById(R.id.create_btn).isClickable());
	}
}
