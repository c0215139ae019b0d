/*
 * Helpers that fill the search field or tap a tab, then wait until the search that starts has
 * finished. Both wait for the action_progress view to become GONE, so they depend on that view
 * being visible while a search runs.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

/** Steps of the search tests: typing into the search field and tapping a found channel. */
final class Searching {

	private Searching() {
	}

	/** Types the text into the search field and lets the search the app starts a second later run and finish. */
	static void type(Activity search, String text) {
		((EditText) search.findViewById(R.id.searchbar_text)).setText(text);
		// The idle outlasts the delay of about a second before the app starts a search. Checking
		// the progress view any earlier would find it still GONE and return before the search had
		// begun.
		TestApp.idleFor(1200);
		TestApp.idleUntil(() -> search.findViewById(R.id.action_progress).getVisibility() == View.GONE, 10000);
		// The extra idle gives the list time to fill its rows after the progress view hides.
		TestApp.idleFor(300);
	}

	/** Taps a tab (R.id.content_tab, R.id.channels_tab) and lets the search it starts finish. */
	static void tab(Activity search, int tab) {
		search.findViewById(tab).performClick();
		// A short idle lets the search started by the tab get under way before the wait checks the
		// progress view.
		TestApp.idleFor(200);
		TestApp.idleUntil(() -> search.findViewById(R.id.action_progress).getVisibility() == View.GONE, 10000);
		TestApp.idleFor(300);
	}

	/** Taps the row of the found channel with the title. */
	static void tapChannel(Activity search, String title) {
		// The row is found by its title inside channels_layout, and its overlay view is the one
		// that gets the tap.
		TestApp.overlay(search.findViewById(R.id.channels_layout), title, R.id.overlay).performClick();
	}
}
