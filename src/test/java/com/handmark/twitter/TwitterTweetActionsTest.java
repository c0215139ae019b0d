/*
 * Signs in as pat, opens one tweet from the Twitter channel in the item viewer, and works through
 * its actions: showing replies, retweeting and replying. Each action is checked on screen and in
 * the local server's TwitterStore, using the tweet's id found from its text before the app
 * launches. The retweet is awaited through its button label changing to undo before the store is
 * read. The final list checks that the new reply is stored after the one that already existed.
 */
package com.handmark.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.Arrays;
import java.util.List;

import localserver.TwitterServer;
import localserver.TwitterStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tweet opened from the Twitter channel: its replies, a retweet, and a reply of one's own. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTweetActionsTest {

	private static final String TWEET = "Fog over the harbor this morning, ferries run late.";

	@Test
	public void retweetsRepliesAndShowsTheReplies() {
		TestApp.startServers();
		TwitterStore store = TwitterServer.getStore();
		long tweet = store.findTweet(TWEET);
		Activity home = TwitterSteps.launch();
		TwitterSteps.signIn(home, "pat", "tweetpass");
		Activity channel = TwitterSteps.openTwitterChannel(home);
		TwitterSteps.waitForText(channel, TWEET);
		Activity viewer = TwitterSteps.openItem(channel, TWEET);
		// The tweet's page is the current screen of items_container, and all later lookups search
		// inside it.
		View item = ((ContentViewGroup) viewer.findViewById(R.id.items_container)).getCurrentScreenView();

		// the replies: City Hall's answer, and a button to answer
		item.findViewById(R.id.tw_replies).performClick();
		// Asserted right after the click, with no wait.
		assertNotNull(TestApp.viewWithText(item, "@harborwatch The pier stays open during the fog."));

		// retweet it
		item.findViewById(R.id.tw_retweet).performClick();
		// viewWithText must find the retweet option here, or performClick throws a
		// NullPointerException.
		TestApp.viewWithText(item, viewer.getString(R.string.retweet)).performClick();
		TestApp.idleUntil(() -> TestApp.viewWithText(item, viewer.getString(R.string.undo_retweet)) != null, 10000);
		assertEquals(Arrays.asList("pat"), store.getRetweeters(tweet));

		// reply to it: the reply screen starts with the author's name
		item.findViewById(R.id.tw_replies).performClick();
		TestApp.viewWithText(item, "Reply to @harborwatch").performClick();
		Activity reply = TestApp.startNext();
		EditText text = (EditText) reply.findViewById(R.id.comment_text);
		// The reply field starts with the author's mention and a trailing space, and append keeps
		// that prefix.
		assertEquals("@harborwatch ", text.getText().toString());
		text.append("Thanks for the warning");
		reply.findViewById(R.id.send).findViewById(R.id.overlay).performClick();
		// Send closes the reply screen at once, and the new reply shows in the item later.
		assertTrue(reply.isFinishing());
		TestApp.idleUntil(() -> TestApp.viewWithText(item, "@harborwatch Thanks for the warning") != null, 10000);
		List<String> replies = store.getReplyTexts(tweet);
		// The existing reply comes first, then the new one.
		assertEquals(Arrays.asList("@harborwatch The pier stays open during the fog.", "@harborwatch Thanks for the warning"), replies);
	}
}
