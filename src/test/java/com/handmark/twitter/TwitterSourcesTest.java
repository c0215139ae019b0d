/*
 * Builds a channel in the Misc folder's create screen from two Twitter sources, a keyword search
 * and one user's tweets, then checks the channel viewer that opens. Two local servers take part.
 * ContentServer's store holds Ann's account and, at the end, the saved channel, while the tweets
 * come from the Twitter side. Ann must exist in the content store and be the app's current user
 * before launch, and pat must be signed in to Twitter before the sources tab is used.
 */
package com.handmark.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new channel made of a Twitter user's tweets and a Twitter search. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSourcesTest {

	@Test
	public void aUserAndASearchBecomeTheSourcesOfANewChannel() {
		TestApp.startServers();
		// Ann has a profile, which making channels needs
		ContentServer.getStore().addUser("ann", "secret", "ann@example.org");
		// The current user's name and password match the account just added, so the channel can be
		// saved under ann.
		UserCache.getInstance().getCurrentUser().setUser("ann");
		UserCache.getInstance().getCurrentUser().setPassword("secret");
		Activity home = TwitterSteps.launch();
		TwitterSteps.signIn(home, "pat", "tweetpass");
		TestApp.overlay(home.findViewById(R.id.top_folders), "Misc", R.id.overlay).performClick();
		Activity folder = TestApp.startNext();
		// The create entry is found by its localized string, so the test follows whatever the
		// resources say.
		TestApp.overlay(folder.findViewById(R.id.channels_layout), home.getString(R.string.create_channel), R.id.overlay).performClick();
		Activity create = TestApp.startNext();
		((EditText) create.findViewById(R.id.name_text)).setText("Harbor tweets");

		// the Twitter tab of the sources finds the search and the people for the words
		create.findViewById(R.id.about_screen).findViewById(R.id.add_sources_btn).findViewById(R.id.overlay).performClick();
		View sources = create.findViewById(R.id.add_sources_screen);
		sources.findViewById(R.id.twitter_tab).performClick();
		((EditText) create.findViewById(R.id.searchbar_text)).setText("harbor");
		ListView list = (ListView) sources.findViewById(R.id.sources_list);
		// @harborcafe appearing is the sign that the search results, people included, have loaded.
		TestApp.idleUntil(() -> TestApp.viewWithText(list, "@harborcafe") != null, 10000);
		// The keyword search is the first row, above the people who match.
		assertEquals("Tweets about harbor", TestApp.texts(list).get(0));
		TestApp.clickText(list, "Tweets about harbor");
		// a person opens on their tweets and lists
		TestApp.clickText(list, "@harborwatch");
		// The person's own rows load after the tap, so the test waits before tapping "by
		// @harborwatch".
		TestApp.idleUntil(() -> TestApp.viewWithText(list, "by @harborwatch") != null, 10000);
		TestApp.clickText(list, "by @harborwatch");
		create.findViewById(R.id.create_btn).performClick();
		create.findViewById(R.id.create_btn).performClick();

		// the new channel shows the person's tweets (without the word too) and the search's
		Activity channel = TestApp.startWhenAsked();
		// The activity that opens must be the channel viewer itself.
		assertTrue(channel instanceof ChannelViewer);
		TwitterSteps.waitForText(channel, "New timetable for the island ferry: http://127.0.0.1:18080/data/pages/site.html");
		ListView tweets = TwitterSteps.currentList(channel);
		// This tweet lacks the word "harbor", so it can come only from the @harborwatch source.
		assertTrue(TestApp.texts(tweets).contains("@harborwatch The pier stays open during the fog."));
		// The council tweet matches neither source, so it must be absent.
		assertNull(TestApp.viewWithText(tweets, "The council meets on Thursday at 7pm."));
		// get(0) takes Ann's first channel id. Her account was added in this test, so the new
		// channel is expected there.
		assertEquals("Harbor tweets", ContentServer.getStore().getChannelTitle(ContentServer.getStore().getChannelIds("ann").get(0)));
	}
}
