/*
 * Opens the card of a favourite channel and shares it three ways through the card's Share popover.
 * For mail and text, the share helper returns the intent the app started, taking the inner intent
 * out of a chooser. For the tweet, the Twitter sign-in activity appears first, and after sign-in
 * the update activity opens with the message filled in. Sending it is confirmed by the Tapjoy
 * completed-action list, and then by the Twitter server's stored texts. The tweet's short link is
 * fetched without following redirects to check where it leads.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.handmark.TestApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.dev.R;
import com.handmark.twitter.TwitterSteps;
import com.tapjoy.TapjoyConnect;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import localserver.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sharing a channel from its card by e-mail, text message and tweet (after signing in to Twitter); the tweet is reported to Tapjoy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class ShareChannelTest {

	/**
	 * BODY ends in a space. Mail and text bodies are BODY followed directly by ABOUT, while the
	 * tweet puts one more space and the short link after BODY.
	 */
	private static final String BODY = "Have a look at my channel World Desk in News. ";
	private static final String ABOUT = "Headlines from the region and beyond, updated through the day.";

	@Test
	public void aChannelIsSharedByMailTextAndTweet() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Telephony is switched on in the shadow package manager before the card opens, because
		// the text-message share is tried below.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Activity card = Card.open(Reading.openFavourite("World Desk"));
		// This is the app's share URL. The tweet's short link must redirect here, and its length
		// matters to the text-message check.
		String link = card.getString(R.string.share_this_app_url);

		Intent mail = share(card, R.string.share_email);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Channel: World Desk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(BODY + ABOUT));

		// the text message's body is too long to take the link too
		Intent sms = share(card, R.string.text_message_sms);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(BODY + ABOUT, sms.getStringExtra("sms_body"));
		// The link has content, so it is left out of the text message because of length and not
		// because it is empty.
		assertTrue(link.length() > 30);

		// a tweet, with no Twitter account yet, asks to sign in first; then the tweet with the short link
		card.findViewById(R.id.chandet_share).performClick();
		TestApp.clickText(TestApp.popup(), card.getString(R.string.tweet));
		// The sign-in activity is started only when the app asks for it. The check is on its
		// ACTIVITYCONTROLLER extra, which names the Twitter login controller.
		final Activity login = TestApp.startWhenAsked();
		assertEquals("com.handmark.twitter.TwitterLogin", login.getIntent().getStringExtra("ACTIVITYCONTROLLER"));
		TwitterSteps.submit(login, "pat", "tweetpass");
		// The update activity is asked for only after the login activity is finishing, so the test
		// waits for that first.
		TestApp.idleUntil(login::isFinishing, 10000);
		Activity update = TestApp.startWhenAsked();
		// The update activity receives the shared channel's id, which identifies what is being
		// tweeted.
		assertEquals("1001", update.getIntent().getStringExtra("ShareChannelId"));
		String message = ((EditText) update.findViewById(R.id.message)).getText().toString();
		assertTrue(message, message.startsWith(BODY + " http://127.0.0.1:18080/s/"));
		update.findViewById(R.id.send_btn).performClick();
		// The completed-action list gains an entry only after the tweet has been sent, so it marks
		// the point where the server's texts can be checked.
		TestApp.idleUntil(() -> !TapjoyConnect.ACTIONS_COMPLETED.isEmpty(), 10000);
		assertEquals(List.of(message), TwitterServer.getStore().getTexts("pat"));
		// The message is BODY, a space, then the short link. Skipping BODY.length() + 1 characters
		// leaves only the short link.
		HttpURLConnection shortLink = (HttpURLConnection) new URL(message.substring(BODY.length() + 1)).openConnection();
		shortLink.setInstanceFollowRedirects(false);
		// With redirects off, the connection returns the 302 itself, so its Location header can be
		// compared with the share URL.
		assertEquals(302, shortLink.getResponseCode());
		assertEquals(link, shortLink.getHeaderField("Location"));
		// the share of a favourite is reported to Tapjoy once, and the stand-in pays nothing
		assertEquals(List.of("YOUR_TAPJOY_ACTION_ID"), TapjoyConnect.ACTIONS_COMPLETED);
		assertTrue(AppSettings.getInstance().isTapjoyActionComplete("YOUR_TAPJOY_ACTION_ID"));
	}

	/** Taps a share of the card's Share popover; the intent the app starts, or offers in a chooser. */
	private static Intent share(Activity card, int title) {
		card.findViewById(R.id.chandet_share).performClick();
		TestApp.clickText(TestApp.popup(), card.getString(title));
		Intent intent = TestApp.nextStarted();
		// A chooser wraps the real intent in EXTRA_INTENT; a directly started intent is returned
		// as it is.
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}
}
