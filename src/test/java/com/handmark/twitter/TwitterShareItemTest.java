/*
 * Walks from the News folder's World Desk channel to a story in the item viewer and shares it as a
 * tweet while signed out. It checks the sign-in that comes first, the composed text and its
 * counter, the tweet stored on the server, and where its short link points. The message read from
 * the tweet screen ties the checks together: it is compared with the stored tweet, and its tail is
 * the short link that is then fetched.
 */
package com.handmark.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.net.HttpURLConnection;
import java.net.URL;

import localserver.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tweeting a story from the item viewer: the sign-in it asks for, then the tweet with the story's short link. */
@RunWith(RobolectricTestRunner.class)
public class TwitterShareItemTest {

	private static final String STORY = "Harbor city opens new ferry terminal";
	/**
	 * The Location the short link must redirect to: the story's page with its item anchor.
	 */
	private static final String LINK = "http://127.0.0.1:18080/data/stories/world.html#w1";

	@Test
	public void tweetsTheStoryWithItsShortLink() throws Exception {
		Activity home = TwitterSteps.launch();
		TestApp.overlay(home.findViewById(R.id.top_folders), "News", R.id.overlay).performClick();
		Activity folder = TestApp.startNext();
		TestApp.overlay(folder.findViewById(R.id.channels_layout), "World Desk", R.id.overlay).performClick();
		Activity channel = TestApp.startNext();
		TwitterSteps.waitForText(channel, STORY);
		Activity viewer = TwitterSteps.openItem(channel, STORY);

		viewer.findViewById(R.id.nav_share).performClick();
		TestApp.clickText(TestApp.popup(), viewer.getString(R.string.tweet));
		// not signed in yet: the sign-in first, then the tweet's screen
		final Activity login = TestApp.startWhenAsked();
		TwitterSteps.submit(login, "pat", "tweetpass");
		// The tweet screen is taken only after the login screen finishes, so startWhenAsked
		// follows this wait.
		TestApp.idleUntil(login::isFinishing, 10000);
		Activity update = TestApp.startWhenAsked();
		String message = ((EditText) update.findViewById(R.id.message)).getText().toString();
		// The message is the title, one space and a short link under the local server's /s/ path.
		// The code after /s/ varies, so only the prefix is compared.
		assertTrue(message, message.startsWith(STORY + " http://127.0.0.1:18080/s/"));
		// The counter shows the characters left out of 140. For example, a 60-character message
		// must show 80.
		assertEquals(String.valueOf(140 - message.length()), ((TextView) update.findViewById(R.id.count)).getText().toString());

		update.findViewById(R.id.send_btn).performClick();
		// Send closes the screen at once. The post reaches the store later, hence the wait below.
		assertTrue(update.isFinishing());
		TestApp.idleUntil(() -> !TwitterServer.getStore().getTexts("pat").isEmpty(), 10000);
		assertEquals(message, TwitterServer.getStore().getTexts("pat").get(0));
		// the short link leads to the story
		HttpURLConnection shortLink = (HttpURLConnection) new URL(message.substring(STORY.length() + 1)).openConnection();
		// Redirects are not followed, so the 302 status and its Location header can be read
		// directly.
		shortLink.setInstanceFollowRedirects(false);
		assertEquals(302, shortLink.getResponseCode());
		assertEquals(LINK, shortLink.getHeaderField("Location"));
	}
}
