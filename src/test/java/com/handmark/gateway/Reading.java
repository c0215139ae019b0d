/*
 * Shared steps for the reading tests. launch gets past the first-run prompts and waits for the
 * channel cache. openFavourite and openFromGuide then tap their way to a channel and wait, through
 * channel, for its list to fill. currentList, pane, openItem and currentItem find what is shown
 * now: the list page, an item's tappable overlay, and the opened item's view. Every helper waits
 * by idling the main looper through TestApp and must be called on a started app.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

/** Steps of the reading tests: opening a channel from the start screen and finding its panes. */
final class Reading {

	private Reading() {
	}

	/** Starts the app, passes the first run's screens and waits for the favourites' pages. */
	static Activity launch() {
		Activity home = TestApp.launchPastPrompts();
		// More than one channel in the cache is taken as the favourites being loaded; the extra
		// idle lets their pages draw.
		TestApp.idleUntil(() -> GroupDataCache.getInstance().getChannelList().size() > 1, 10000);
		TestApp.idleFor(200);
		return home;
	}

	/** Starts the app and taps a channel of the favourites' pages on the start screen. */
	static ChannelViewer openFavourite(String title) {
		Activity home = launch();
		// Favourites are tapped on their pane_overlay, while guide rows use the plain overlay.
		TestApp.overlay(home.findViewById(R.id.flipper_layout), title, R.id.pane_overlay).performClick();
		return channel();
	}

	/** Starts the app and opens a channel of a folder of the guide's catalog. */
	static ChannelViewer openFromGuide(String folder, String title) {
		Activity home = launch();
		ViewGroup folders = (ViewGroup) home.findViewById(R.id.top_folders);
		TestApp.idleUntil(() -> TestApp.viewWithText(folders, folder) != null, 10000);
		TestApp.overlay(folders, folder, R.id.overlay).performClick();
		// The folder opens a list of its channels, from which the channel is tapped.
		Activity channels = TestApp.startNext();
		TestApp.overlay(channels.findViewById(R.id.channels_layout), title, R.id.overlay).performClick();
		return channel();
	}

	private static ChannelViewer channel() {
		ChannelViewer viewer = (ChannelViewer) TestApp.startNext();
		// Waits until the viewer's current page is a list with more than one row, so that callers
		// can find panes in it.
		TestApp.idleUntil(() -> currentList(viewer) != null && currentList(viewer).getCount() > 1, 10000);
		return viewer;
	}

	/** The list of the channel the viewer shows now. */
	static ListView currentList(Activity viewer) {
		ContentViewGroup pages = (ContentViewGroup) viewer.findViewById(R.id.content_layout);
		View page = pages.getCurrentScreenView();
		// Returns null whenever the current page is not a ListView.
		return page instanceof ListView ? (ListView) page : null;
	}

	/** The overlay of the pane showing an item's title (what a user taps), or null. */
	static View pane(ViewGroup list, String title) {
		// Only the rows currently laid out are searched, so an item scrolled out of view gives
		// null.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row holds up to four panes. Hidden ones are skipped so that text they may still
			// hold cannot match.
			for (int id : new int[] { R.id.pane1, R.id.pane2, R.id.pane3, R.id.pane4 }) {
				View pane = row.findViewById(id);
				if (pane != null && pane.getVisibility() == View.VISIBLE && TestApp.viewWithText(pane, title) != null) {
					return pane.findViewById(R.id.gateway_pane_overlay);
				}
			}
		}
		return null;
	}

	/** Taps an item's pane in the channel and returns the item viewer it opens. */
	static Activity openItem(Activity viewer, String title) {
		View pane = pane(currentList(viewer), title);
		// If the pane is missing, the failure message lists every text in the list.
		assertNotNull(title + " not in " + TestApp.texts(currentList(viewer)), pane);
		pane.performClick();
		Activity item = TestApp.startNext();
		// Half a second lets the item viewer load its story before it is returned.
		TestApp.idleFor(500);
		return item;
	}

	/** The item view the item viewer shows now. */
	static View currentItem(Activity itemViewer) {
		return ((ContentViewGroup) itemViewer.findViewById(R.id.items_container)).getCurrentScreenView();
	}
}
