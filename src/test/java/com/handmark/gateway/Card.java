/*
 * Shared steps for the card and favourites tests. open goes from a channel viewer to its card;
 * home closes the viewer and waits for the favourites. Each step starts the queued activity with
 * TestApp.startNext and then idles briefly, so callers get a screen that has already been drawn.
 */
package com.handmark.gateway;

import android.app.Activity;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.dev.R;

import java.util.List;

/** Steps of the channel card's tests: the card of a channel, and the favourites on the start screen. */
final class Card {

	private Card() {
	}

	/** Taps the viewer's channel title: the channel's card. */
	static Activity open(Activity viewer) {
		// The overlay child carries the click handler for the title.
		viewer.findViewById(R.id.channel_overlay).performClick();
		Activity card = TestApp.startNext();
		TestApp.idleFor(200);
		return card;
	}

	/** The card's texts. */
	static List<String> texts(Activity card) {
		return TestApp.texts(card.getWindow().getDecorView());
	}

	/** Closes the viewer: the start screen, with the favourites the app holds. */
	static Activity home(Activity viewer) {
		viewer.findViewById(R.id.btn_close).performClick();
		Activity home = TestApp.startNext();
		// The start screen is drawn from the channel cache, so the step waits for a non-empty list
		// and then 300 ms for the pages to lay out.
		TestApp.idleUntil(() -> GroupDataCache.getInstance().getChannelList().size() > 0, 10000);
		TestApp.idleFor(300);
		return home;
	}

	/** The channel titles the favourites' pages show. */
	static List<String> favourites(Activity home) {
		return TestApp.texts(home.findViewById(R.id.flipper_layout));
	}

	/** A long press on a channel of the favourites' pages: its popover of actions. */
	static View longPress(Activity home, String title) {
		// The long click goes to the pane overlay of the row holding the title; popup then returns
		// the popover it opened.
		TestApp.overlay(home.findViewById(R.id.flipper_layout), title, R.id.pane_overlay).performLongClick();
		return TestApp.popup();
	}
}
