/*
 * Opens the About panel from Home's logo and checks each of its link buttons, the terms screen and
 * the share-the-app email. Buttons are pressed through their overlay child (press), and each
 * link's target is read from the VIEW intent it starts (page). Those steps consume the started
 * activities in order, so every press must start exactly one. The Back key then closes the panel.
 */
package com.handmark.gateway.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The About panel, opened from Home's logo: its web links, the terms and sharing the app. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutOpensItsPagesTheTermsAndSharesTheApp() {
		Activity home = TestApp.launchPastPrompts();
		home.findViewById(R.id.gateway_logo).performClick();
		View about = home.findViewById(R.id.about);
		assertEquals(View.VISIBLE, about.getVisibility());

		// Each link is checked on its own: page presses the button and consumes the intent it
		// starts, so the next link sees only its own.
		assertEquals("http://support.appmaker.example/forums/20260008", page(about, R.id.btn_help));
		assertEquals("http://support.appmaker.example/forums/20167386", page(about, R.id.btn_feedback));
		assertEquals("http://appmaker.example/apps", page(about, R.id.btn_onelouderapps));
		assertEquals("http://appmaker.example/company", page(about, R.id.btn_aboutus));

		// the terms: the page the settings name, from the content server
		press(about, R.id.btn_terms);
		Activity terms = TestApp.startNext();
		WebView web = (WebView) terms.findViewById(R.id.webview);
		// The terms page is loaded from the local content server's address.
		assertEquals("http://127.0.0.1:18080/data/pages/terms.html", shadowOf(web).getLastLoadedUrl());
		terms.findViewById(R.id.cancel_btn).performClick();
		// Cancel finishes the terms screen straight away.
		assertTrue(terms.isFinishing());

		// share the app: by email, with its address and tagline
		press(about, R.id.btn_share_app);
		// The share menu is the latest popup window the application showed.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertTrue(TestApp.texts(menu).containsAll(Arrays.asList(home.getString(R.string.share_email),
				home.getString(R.string.tweet), home.getString(R.string.share_via_facebook))));
		((View) TestApp.viewWithText(menu, home.getString(R.string.share_email)).getParent()).performClick();
		Intent chooser = TestApp.nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual SEND intent in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals(home.getString(R.string.share_this_app_email_subj), email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body.contains(home.getString(R.string.share_this_app_url)));
		// The body must contain the app's address and must end with the tagline.
		assertTrue(body.endsWith(home.getString(R.string.share_this_app_email_tagline)));

		// back closes the panel
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back sends Home the key event directly, and the panel ends up GONE.
		assertEquals(View.GONE, about.getVisibility());
	}

	/**
	 * Clicks go to the overlay view inside the button, not to the button itself.
	 */
	private static void press(View panel, int button) {
		panel.findViewById(button).findViewById(R.id.overlay).performClick();
	}

	// the web page a link button opens
	private static String page(View panel, int button) {
		press(panel, button);
		// Takes the one activity the press started and requires it to be a VIEW intent, whose data
		// string is the address.
		Intent intent = TestApp.nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}
}
