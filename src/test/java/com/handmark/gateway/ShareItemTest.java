/*
 * Shares one story of a favourite channel in several ways and copies its link. A long press on the
 * story's pane opens a popup with Copy link and Email. The item viewer's share button opens a
 * popup with Text message and Other. Each choice starts an intent, and chosen() reads that intent,
 * taking it out of a chooser when there is one. The text message carries a short link, which is
 * fetched without following redirects to confirm it leads to the story's own page.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sharing a story by e-mail, SMS (with a short link) or another app, and copying its link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-hdpi")
public class ShareItemTest {

	private static final String STORY = "Harbor city opens new ferry terminal";
	/**
	 * This is the story's page address. It must appear verbatim on the clipboard, in the mail and
	 * Other texts, and as the target of the text message's short link.
	 */
	private static final String LINK = "http://127.0.0.1:18080/data/stories/world.html#w1";

	@Test
	public void sharesAndCopiesTheLink() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Telephony is switched on because the text-message share is used below.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ChannelViewer channel = Reading.openFavourite("World Desk");

		// a long press on the story's pane: copy its link, or mail it
		Reading.pane(Reading.currentList(channel), STORY).performLongClick();
		TestApp.clickText(TestApp.popup(), "Copy link");
		assertEquals(LINK, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// Each popup closes after one choice, so the pane is looked up and long-pressed again for
		// the Email choice.
		Reading.pane(Reading.currentList(channel), STORY).performLongClick();
		TestApp.clickText(TestApp.popup(), "Email");
		Intent mail = chosen();
		assertEquals("message/rfc822", mail.getType());
		assertEquals(STORY, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));

		// the item viewer's share button: a text message carries a short link to the story
		Activity viewer = Reading.openItem(channel, STORY);
		viewer.findViewById(R.id.nav_share).performClick();
		TestApp.clickText(TestApp.popup(), "Text message");
		// The text-message intent is not started right away, so the test idles until a started
		// activity is queued before reading it.
		TestApp.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
		Intent sms = chosen();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String body = sms.getStringExtra("sms_body");
		assertTrue(body, body.startsWith(STORY + " - http://127.0.0.1:18080/s/"));
		// The body is STORY, then " - ", then the short link. Skipping STORY.length() + 3
		// characters removes the title and that three-character separator.
		HttpURLConnection shortLink = (HttpURLConnection) new URL(body.substring(STORY.length() + 3)).openConnection();
		// Redirects are off so the 302 and its Location header can be read directly.
		shortLink.setInstanceFollowRedirects(false);
		assertEquals(302, shortLink.getResponseCode());
		assertEquals(LINK, shortLink.getHeaderField("Location"));

		// The share popup closed after Text message, so the share button is tapped again to reach
		// Other.
		viewer.findViewById(R.id.nav_share).performClick();
		TestApp.clickText(TestApp.popup(), "Other");
		Intent other = chosen();
		assertEquals(Intent.ACTION_SEND, other.getAction());
		assertEquals("text/plain", other.getType());
		assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).contains(LINK));
	}

	/** The intent the app started, or the one it offered in a chooser. */
	private static Intent chosen() {
		// This takes the next started intent off the queue, so each share must be read exactly
		// once, in order.
		Intent intent = TestApp.nextStarted();
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}
}
