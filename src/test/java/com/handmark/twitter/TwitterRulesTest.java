/*
 * Runs one pass against the local Twitter server: it signs in as pat, opens the Twitter channel,
 * and then checks refreshing by dragging, a reply sent from the item viewer, a retweet and its
 * undo, and sign-out from the profile. The server's TwitterStore is the shared state. The test
 * posts into it directly to create a newer tweet, then reads it back (reply texts, retweeters) to
 * confirm what the app sent. The steps must run in this order, because the final check looks at
 * the same ListView that was captured after the refresh.
 */
package com.handmark.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.Arrays;
import java.util.Collections;

import localserver.TwitterServer;
import localserver.TwitterStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the Twitter jobs rest on: pulling the channel down brings newer tweets, a reply that names
 * no one is addressed to the author, a retweet can be undone, and signing out empties the channel.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterRulesTest {

	/**
	 * The text of a tweet the store holds before the test posts anything. Its id is looked up by
	 * this exact text, so the string must match it character for character.
	 */
	private static final String PIER = "@harborwatch The pier stays open during the fog.";

	@Test
	public void refreshReplyUndoRetweetAndSignOut() {
		// The servers are started first because the store is read on the next line, before the app
		// launches.
		TestApp.startServers();
		TwitterStore store = TwitterServer.getStore();
		long pier = store.findTweet(PIER);
		Activity home = TwitterSteps.launch();
		TwitterSteps.signIn(home, "pat", "tweetpass");
		Activity channel = TwitterSteps.openTwitterChannel(home);
		TwitterSteps.waitForText(channel, PIER);

		// Posted only after the channel has shown PIER, so this tweet can reach the list only
		// through the drag below.
		store.post("cityhall", "Street market on Saturday");
		ListView list = TwitterSteps.currentList(channel);
		// Starts 5 px from the top at mid-width and moves down in 10 steps of 30.
		// TwitterSteps.drag moves up from the bottom instead.
		TestApp.drag(list, list.getWidth() / 2, 5, 0, 30, 10);
		TwitterSteps.waitForText(channel, "Street market on Saturday");

		Activity viewer = TwitterSteps.openItem(channel, PIER);
		View item = ((ContentViewGroup) viewer.findViewById(R.id.items_container)).getCurrentScreenView();
		item.findViewById(R.id.tw_replies).performClick();
		// PIER was written by @cityhall, even though its own text mentions @harborwatch, so the
		// reply is addressed to its author.
		TestApp.clickText(item, "Reply to @cityhall");
		Activity reply = TestApp.startNext();
		((EditText) reply.findViewById(R.id.comment_text)).setText("Thanks");
		// The setText above replaced whatever the field held with "Thanks", which names no one.
		// The store must still receive "@cityhall Thanks", so the author's name is added to the
		// text that is sent.
		reply.findViewById(R.id.send).findViewById(R.id.overlay).performClick();
		TestApp.idleUntil(() -> store.getReplyTexts(pier).contains("@cityhall Thanks"), 10000);

		item.findViewById(R.id.tw_retweet).performClick();
		TestApp.clickText(item, viewer.getString(R.string.retweet));
		// The label switching to undo is awaited before the store is read, because the retweet
		// finishes only after the click returns.
		TestApp.idleUntil(() -> TestApp.viewWithText(item, viewer.getString(R.string.undo_retweet)) != null, 10000);
		assertEquals(Arrays.asList("pat"), store.getRetweeters(pier));
		TestApp.clickText(item, viewer.getString(R.string.undo_retweet));
		// The same wait runs in reverse: the label goes back to retweet before the store must show
		// no retweeters.
		TestApp.idleUntil(() -> TestApp.viewWithText(item, viewer.getString(R.string.retweet)) != null, 10000);
		assertEquals(Collections.emptyList(), store.getRetweeters(pier));
		viewer.finish();

		// The profile is opened from home, because the viewer was just finished.
		Activity profile = TwitterSteps.openProfile(home);
		profile.findViewById(R.id.btn_twitter).findViewById(R.id.overlay).performClick();
		assertFalse(TwitterSDK.isAuthorized());
		assertTrue(TestApp.texts(profile.findViewById(R.id.btn_twitter)).contains(profile.getString(R.string.sign_in)));
		// list is the ListView captured after the refresh. The refreshed tweet disappearing from
		// it, after this pause, shows that signing out emptied the channel.
		TestApp.idleFor(500);
		assertNull(TestApp.viewWithText(list, "Street market on Saturday"));
	}
}
