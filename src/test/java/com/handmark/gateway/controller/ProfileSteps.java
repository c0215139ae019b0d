/*
 * Stateless helpers that the profile tests call in a fixed pattern: launch, open the profile
 * screen from the menu, press a row to start a dialog, type into its fields, tap Done, then wait
 * for it to close or for an alert. Activities are reached through TestApp, which starts the
 * activity that an earlier click asked for. Alerts are found through Robolectric's record of the
 * latest alert dialog. Every wait is bounded by the same 10000 limit passed to TestApp.idleUntil.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import org.robolectric.shadows.ShadowAlertDialog;

/** The steps a user takes through the profile screens. */
final class ProfileSteps {

	private ProfileSteps() {
	}

	/** Starts the app, passes over the screens it opens first and waits for its account. */
	static Activity launch() {
		Activity home = TestApp.launchPastPrompts();
		// The current user's name is empty until the app has an account, so this waits until it is
		// not.
		TestApp.idleUntil(() -> UserCache.getInstance().getCurrentUser().getUser().length() > 0, 10000);
		return home;
	}

	/** Home's options menu: Profile. */
	static Activity openProfileInfo(Activity home) {
		// Menu.FIRST + 1 is the id of the second item; clickMenuItem returns false when no such
		// item exists.
		assertTrue(shadowOf(home).clickMenuItem(Menu.FIRST + 1));
		return TestApp.startNext();
	}

	/** Presses a row button (its overlay takes the clicks) and opens the screen it starts. */
	static Activity press(Activity screen, int buttonId) {
		screen.findViewById(buttonId).findViewById(R.id.overlay).performClick();
		return TestApp.startNext();
	}

	/**
	 * setText replaces the field's whole text rather than appending to it.
	 */
	static void type(Activity screen, int fieldId, String text) {
		((EditText) screen.findViewById(fieldId)).setText(text);
	}

	/**
	 * This also reads buttons, which are TextViews, and is used for Done's label.
	 */
	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps a title button; a disabled one takes no taps. */
	static void tap(Activity screen, int id) {
		View button = screen.findViewById(id);
		// Asserting clickable first makes a tap on a disabled button fail the test instead of
		// silently doing nothing.
		assertTrue(button.isClickable());
		button.performClick();
	}

	/** Waits for the dialog's request to finish it. */
	static void awaitClosed(Activity screen) {
		TestApp.idleUntil(() -> screen.isFinishing(), 10000);
	}

	/** Waits for an alert with the message, and closes it. */
	static void expectAlert(String message) {
		// The wait covers both no dialog and a dialog not yet showing, since an earlier, dismissed
		// dialog may still be the latest.
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000);
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Dismissing clears the way for the next step; a later expectAlert waits for a new dialog
		// to show.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}
}
