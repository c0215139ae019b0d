package com.handmark.gateway;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.widget.ContentViewGroup;

import localserver.ContentServer;

/** Steps of the reading tests: opening a channel of the favourites and finding its panes. */
final class Reading {

	private Reading() {
	}

	/**
	 * Starts the app and opens a channel of the favourites as the guide does; `added` channels
	 * join the user's favourites on the server first.
	 */
	static ChannelViewer openFavourite(String channelId, String... added) {
		Activity home = TestApp.launch();
		CustomDataManager.initialize();
		new MppNewUser(null, false, false).run();
		for (String id : added) {
			ContentServer.getStore().addToLineup(UserCache.getInstance().getCurrentUser().getUser(), id);
		}
		new MppRSS(null, false).run();
		Intent intent = new Intent(home, ChannelViewer.class);
		intent.putExtra("CHANNELID", channelId);
		intent.putExtra("BOOKMARKID", "G000");
		intent.putExtra("CACHETOUSE", 0);
		ChannelViewer viewer = (ChannelViewer) TestApp.start(intent);
		TestApp.idleUntil(() -> currentList(viewer) != null && currentList(viewer).getCount() > 1, 10000);
		return viewer;
	}

	/** The list of the channel the viewer shows now. */
	static ListView currentList(Activity viewer) {
		ContentViewGroup pages = (ContentViewGroup) viewer.findViewById(R.id.content_layout);
		View page = pages.getCurrentScreenView();
		return page instanceof ListView ? (ListView) page : null;
	}

	/** The overlay of the pane showing an item's title (what a user taps), or null. */
	static View pane(ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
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
		assertNotNull(title + " not in " + TestApp.texts(currentList(viewer)), pane);
		pane.performClick();
		Activity item = TestApp.startNext();
		TestApp.idleFor(500);
		return item;
	}

	/** The item view the item viewer shows now. */
	static View currentItem(Activity itemViewer) {
		return ((ContentViewGroup) itemViewer.findViewById(R.id.items_container)).getCurrentScreenView();
	}
}
