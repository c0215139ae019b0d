package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sharing a channel from its card by e-mail, text message and tweet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class ShareChannelTest {

	private static final String BODY = "Have a look at my channel World Desk in News. ";
	private static final String ABOUT = "Headlines from the region and beyond, updated through the day.";

	@Test
	public void aChannelIsSharedByMailTextAndTweet() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		Activity card = Card.open(Reading.openFavourite("World Desk"));
		String link = card.getString(R.string.share_this_app_url);

		Intent mail = share(card, R.string.share_email);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Channel: World Desk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT), mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(BODY + ABOUT));

		// the text message's body is too long to take the link too
		Intent sms = share(card, R.string.text_message_sms);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(BODY + ABOUT, sms.getStringExtra("sms_body"));
		assertTrue(link.length() > 30);

		// a tweet, with no Twitter account yet, asks to sign in first
		card.findViewById(R.id.chandet_share).performClick();
		TestApp.clickText(TestApp.popup(), card.getString(R.string.tweet));
		TestApp.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000);
		assertEquals("com.handmark.twitter.TwitterLogin", TestApp.nextStarted().getStringExtra("ACTIVITYCONTROLLER"));
	}

	/** Taps a share of the card's Share popover; the intent the app starts, or offers in a chooser. */
	private static Intent share(Activity card, int title) {
		card.findViewById(R.id.chandet_share).performClick();
		TestApp.clickText(TestApp.popup(), card.getString(title));
		Intent intent = TestApp.nextStarted();
		return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
	}
}
