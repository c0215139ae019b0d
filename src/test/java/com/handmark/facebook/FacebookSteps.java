/*
 * Helper steps that drive the app's own screens under Robolectric for the Facebook tests. Each
 * step clicks a view and then calls TestApp.startNext to start the activity that click queued, so
 * the steps must run in screen order: home, then profile, then the sign-in dialog; or home, then
 * the folder viewer, then the item viewer. The view searches walk the visible tree depth first, in
 * child order. signIn and openChannel wait with TestApp.idleUntil until a condition holds, giving
 * each wait a limit in milliseconds.
 */
package com.handmark.facebook;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import org.robolectric.shadows.ShadowDialog;

/** The steps the Facebook tests share, taken on the screens the app shows. */
final class FacebookSteps {

	/**
	 * The fixed credentials signIn passes to logIn.
	 */
	static final String EMAIL = "pat@example.com";
	static final String PASSWORD = "harbor";

	/**
	 * There is no instance; every step is static.
	 */
	private FacebookSteps() {
	}

	/** Opens the profile screen with the linked accounts, from the guide's menu. */
	static Activity openProfile(Activity home) {
		// The click only queues the profile activity; startNext starts it, so its views exist only
		// once this returns.
		shadowOf(home).clickMenuItem(Menu.FIRST + 1);
		return TestApp.startNext();
	}

	/** Fills in the Facebook sign-in dialog on screen and sends it. */
	static void logIn(String email, String password) {
		// The sign-in dialog must already be showing: the most recent dialog is taken, and the
		// casts expect its text1 and text2 views to be EditTexts.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.text1)).setText(email);
		((EditText) dialog.findViewById(android.R.id.text2)).setText(password);
		dialog.findViewById(android.R.id.button1).performClick();
	}

	/** Signs in from the profile screen's Facebook row and waits until the app knows the user. */
	static void signIn(Activity home) {
		Activity profile = openProfile(home);
		// The row's click handler sits on its overlay child, not on the row itself.
		profile.findViewById(R.id.btn_facebook).findViewById(R.id.overlay).performClick();
		// The Facebook screen has to be started before logIn looks for the latest dialog.
		TestApp.startNext();
		logIn(EMAIL, PASSWORD);
		// Sign-in finishes asynchronously, so the step waits up to 5000 ms for the SDK to report a
		// non-empty name.
		TestApp.idleUntil(() -> FacebookSDK.getMyName().length() > 0, 5000);
	}

	/**
	 * Opens a catalog channel from its folder in the guide and waits until it shows the text (if
	 * one is given).
	 */
	static Activity openChannel(Activity home, String folder, String channel, String text) {
		ViewGroup folders = (ViewGroup) home.findViewById(R.id.top_folders);
		// The guide is ready once its eight folder views exist; a tap before then would find no
		// rows.
		TestApp.idleUntil(() -> folders.getChildCount() == 8, 10000);
		home.findViewById(R.id.browse_tab).performClick();
		// The short idle lets the browse tab lay out its rows before tap searches them.
		TestApp.idleFor(100);
		tap(home.findViewById(R.id.channel_lists_container), folder);
		Activity folderViewer = TestApp.startNext();
		tap(folderViewer.findViewById(R.id.channels_layout), channel);
		Activity viewer = TestApp.startNext();
		// With a null text, the viewer is returned as soon as it starts, and its content may still
		// be loading.
		if (text != null) {
			TestApp.idleUntil(() -> lookFor(viewer.getWindow().getDecorView(), text) != null, 10000);
		}
		return viewer;
	}

	// a guide row is clicked on its coloured overlay
	private static void tap(View list, String title) {
		// The view holding the title sits two levels below its row, so two getParent calls reach
		// the row that holds the overlay.
		View row = (View) TestApp.viewWithText(list, title).getParent().getParent();
		row.findViewById(R.id.overlay).performClick();
	}

	/** Opens the post a story pane of the channel shows, in the item viewer. */
	static Activity openPost(Activity viewer, String text) {
		// find asserts that the text is showing. The loop then climbs ancestors until it reaches
		// the first one that contains the pane overlay.
		View view = find(viewer.getWindow().getDecorView(), text);
		while (view.findViewById(R.id.gateway_pane_overlay) == null) {
			view = (View) view.getParent();
		}
		view.findViewById(R.id.gateway_pane_overlay).performClick();
		Activity item = TestApp.startNext();
		TestApp.idleFor(500);
		return item;
	}

	/** The first visible view of a class below a view, or null. */
	static <T extends View> T first(View view, Class<T> cls) {
		// A view that is not VISIBLE ends the search of its whole subtree, so a visible child of a
		// hidden parent is never returned.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = first(group.getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first visible text view below a view that shows the text; fails when there is none. */
	static TextView find(View view, String start) {
		TextView found = lookFor(view, start);
		assertNotNull("no text " + start, found);
		return found;
	}

	/**
	 * Same walk as first, but the match is containment rather than a prefix: "Old harbor news"
	 * matches the text "harbor". Returns null instead of failing.
	 */
	static TextView lookFor(View view, String start) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(start)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = lookFor(group.getChildAt(i), start);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
