/*
 * Shares a story by text message through ShareHelper from a plain test activity and reads the
 * message body back from the started intent. The local content server acts as the link shortener,
 * so starting or stopping it decides whether a long link is shortened.
 */
package com.handmark.mpp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.handmark.TestApp;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ShareItem;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text message rules of ShareHelper: the 160-character budget and the short link. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

	private static final String LINK = "http://127.0.0.1:18080/data/stories/world.html#w1";

	/** Shares a story by text message from a screen of the app; returns the message. */
	private static String sms(String title, String url) {
		Application app = RuntimeEnvironment.getApplication();
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Configuration.setActivityContext(screen);
		ShareHelper helper = new ShareHelper();
		helper.setTitle(title);
		helper.setUrl(url);
		helper.startShareAction(screen, new ShareItem(0, "", 1, true));
		// The message intent is started only after ShareHelper finishes its work, so the test
		// waits up to 5 s for it.
		TestApp.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The message may come wrapped in a chooser; its EXTRA_INTENT is then the one holding
		// sms_body.
		Intent sms = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
		return sms.getStringExtra("sms_body");
	}

	@Test
	public void aLongTitleIsCutToFitTheShortLink() {
		ContentServer.start();
		// 280 characters less the trailing space makes 279, far over the budget.
		String title = "Harbor ".repeat(40).trim();
		String body = sms(title, LINK);
		// The message starts with the title's first 60 characters and ends with " - " and a short
		// link of /s/ plus word characters; the length check shows the title fills the rest.
		assertTrue(body, body.matches(title.substring(0, 60) + ".* - http://127\\.0\\.0\\.1:18080/s/\\w+"));
		assertEquals(160, body.length());
	}

	@Test
	public void shortLinksAreNotShortenedAgain() {
		ContentServer.start();
		assertEquals("Ferry - http://127.0.0.1:18080/x", sms("Ferry", "http://127.0.0.1:18080/x"));
	}

	@Test
	public void theLongLinkGoesWhenTheShortenerIsDown() {
		ContentServer.stop();
		assertEquals("Ferry - " + LINK, sms("Ferry", LINK));
	}

	@Test
	public void aVeryLongLinkGoesWholeWhenTheShortenerIsDown() {
		ContentServer.stop();
		// Adds a 126-character query, 6 for ?from= and 10 times 12, making a 175-character link
		// that is longer than 160 on its own.
		String link = LINK.replace("#", "?from=" + "harbor-news-".repeat(10) + "#");
		// the link alone takes the whole message, so no title is left before it
		assertEquals(" - " + link, sms("Ferry", link));
	}
}
