/*
 * Signs in to Instapaper from Profile's linked accounts. The name and password are first left
 * empty, then given a wrong password, then given the right one, all through the same Sign in
 * button. Native graphics make the line counts real, so the labels and the account row must each
 * fit on one line. openProfile picks Profile from Home's options menu by position.
 */
package com.handmark.instapaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.dev.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signing in to Instapaper from the profile's linked accounts: the name and password are checked.
 * On the small phone (Robolectric's 320dp mdpi) the labels and the account show whole, each on one line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InstapaperSignInTest {

	private static final String ACCOUNT = "paper.reader@example.com";

	@Test
	public void anEmptyNameOrAWrongPasswordDoesNotSignIn() {
		AppSettings.getInstance().setWelcomeShown(true);
		AppSettings.getInstance().setTermsConditionsAccepted();
		Activity home = TestApp.launch();
		openProfile(home).findViewById(R.id.btn_instapaper).findViewById(R.id.overlay).performClick();
		Activity login = TestApp.startNext();
		EditText name = (EditText) login.findViewById(R.id.login_email_text);
		EditText password = (EditText) login.findViewById(R.id.login_password_text);
		View signIn = login.findViewById(R.id.login_btn);
		// Each label must fit on one line at the default small screen width.
		assertEquals(1, ((TextView) login.findViewById(R.id.login_email_label)).getLineCount());
		assertEquals(1, ((TextView) login.findViewById(R.id.login_password_label)).getLineCount());

		// without a name, Sign in does not answer a tap
		password.setText("ink-and-quill");
		// Every attempt touches Sign in through TestApp.drag rather than performClick.
		TestApp.drag(signIn, 2, 2, 0, 0, 0);
		// The progress view staying GONE shows that no sign-in request started.
		assertEquals(View.GONE, login.findViewById(R.id.action_progress).getVisibility());

		// a wrong password: Instapaper refuses it and the app says so
		name.setText(ACCOUNT);
		password.setText("ink-and-quil");
		TestApp.drag(signIn, 2, 2, 0, 0, 0);
		// A refused password ends in an alert dialog, so this waits for one to appear.
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(login.getString(R.string.login_failure_message), shadowOf(failed).getMessage().toString());
		assertFalse(login.isFinishing());
		failed.dismiss();

		// the right one signs in, and the profile lists the account
		password.setText("ink-and-quill");
		TestApp.drag(signIn, 2, 2, 0, 0, 0);
		TestApp.idleUntil(login::isFinishing, 10000);
		// A successful sign-in just closes the screen and starts nothing else.
		assertNull(TestApp.nextStarted());
		View account = openProfile(home).findViewById(R.id.btn_instapaper);
		assertEquals(Arrays.asList(login.getString(R.string.log_out), ACCOUNT), TestApp.texts(account));
		assertEquals(1, ((TextView) account.findViewById(R.id.text)).getLineCount());
		// The account's address sits wholly below the log-out text; its bottom is at or above the
		// top of text2.
		assertTrue(account.findViewById(R.id.text).getBottom() <= account.findViewById(R.id.text2).getTop());
	}

	/** Home's options menu: Profile. */
	private static Activity openProfile(Activity home) {
		// Menu.FIRST + 1 is Profile in Home's options menu, and the activity it starts is
		// returned.
		shadowOf(home).clickMenuItem(Menu.FIRST + 1);
		return TestApp.startNext();
	}
}
