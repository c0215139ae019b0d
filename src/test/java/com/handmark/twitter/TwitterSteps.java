/*
 * Shared navigation for the Twitter tests, which drives the app's screens through TestApp and
 * Robolectric. Most steps click something in the activity they are given and then take the
 * activity that starts with TestApp.startNext. A step must therefore be given the activity that is
 * current at that moment. waitForText and currentList read the viewer's current page from
 * content_layout. A page that is not a ListView counts as no list, which the wait treats as not
 * ready yet.
 */
package com.handmark.twitter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

/** Steps of the Twitter tests: the start, the sign-in from the profile, the Twitter channel. */
public final class TwitterSteps {

	/** Home's options menu item that opens the profile. */
	private static final int MENU_PROFILE = 2;

	private TwitterSteps() {
	}

	/** Starts the app, passes the first run's screens and waits for the guide's catalog. */
	static Activity launch() {
		Activity home = TestApp.launchPastPrompts();
		// The wait needs more than one channel in the catalog, not just a catalog, before any test
		// navigates the folders.
		TestApp.idleUntil(() -> GroupDataCache.getCatalog() != null && GroupDataCache.getCatalog().getChannelList().size() > 1, 10000);
		return home;
	}

	/** Opens the profile (with the linked accounts) from Home's menu. */
	static Activity openProfile(Activity home) {
		// Robolectric's shadow clicks the menu item by its id, without showing the menu.
		shadowOf(home).clickMenuItem(MENU_PROFILE);
		return TestApp.startNext();
	}

	/** Opens the profile and taps its Twitter row: the sign-in screen. */
	static Activity openSignIn(Activity home) {
		// The click goes to the overlay view inside the btn_twitter row, not to the row itself.
		openProfile(home).findViewById(R.id.btn_twitter).findViewById(R.id.overlay).performClick();
		return TestApp.startNext();
	}

	/**
	 * Both fields are filled before the click, because the button is not clickable until both are
	 * set. This step does not wait for the answer, so callers wait on isFinishing or on an alert
	 * themselves.
	 */
	public static void submit(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.login_email_text)).setText(user);
		((EditText) login.findViewById(R.id.login_password_text)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
	}

	/** Signs in as the account, from the profile. */
	static void signIn(Activity home, String user, String password) {
		final Activity login = openSignIn(home);
		submit(login, user, password);
		// Returns once the login screen is finishing, which the tests use as the sign that the
		// sign-in succeeded.
		TestApp.idleUntil(login::isFinishing, 10000);
	}

	/** Opens the catalog's Twitter channel from the guide's Misc folder. */
	static Activity openTwitterChannel(Activity home) {
		TestApp.overlay(home.findViewById(R.id.top_folders), "Misc", R.id.overlay).performClick();
		Activity folder = TestApp.startNext();
		TestApp.overlay(folder.findViewById(R.id.channels_layout), "Twitter", R.id.overlay).performClick();
		return TestApp.startNext();
	}

	/** Waits until the channel's list shows the text. */
	static void waitForText(final Activity viewer, final String text) {
		// currentList is asked twice because the page may not be a list yet; the null check keeps
		// viewWithText from getting null.
		TestApp.idleUntil(() -> currentList(viewer) != null && TestApp.viewWithText(currentList(viewer), text) != null, 10000);
	}

	/** The list of the channel the viewer shows now. */
	static ListView currentList(Activity viewer) {
		View page = ((ContentViewGroup) viewer.findViewById(R.id.content_layout)).getCurrentScreenView();
		// Null whenever the current page is not a ListView.
		return page instanceof ListView ? (ListView) page : null;
	}

	/** Taps the pane showing the text in the channel's list and returns the item viewer. */
	static Activity openItem(Activity viewer, String text) {
		// Taps the gateway pane overlay of the row that shows the text, so that text must be
		// visible in the current list.
		TestApp.overlay(currentList(viewer), text, R.id.gateway_pane_overlay).performClick();
		Activity item = TestApp.startNext();
		// A fixed pause before returning, because callers read the item viewer's views right away.
		TestApp.idleFor(500);
		return item;
	}

	/** One upward drag of a finger over a list, as a user scrolls it. */
	static void drag(View list) {
		int h = list.getHeight();
		// Starts 5 px above the bottom at mid-width and moves up in 10 steps of -(h - 10) / 10.
		// For h = 510 each step is -50, which covers 500 px.
		TestApp.drag(list, list.getWidth() / 2, h - 5, 0, -(h - 10) / 10, 10);
	}
}
