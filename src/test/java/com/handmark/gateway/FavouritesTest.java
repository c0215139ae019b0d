/*
 * Opens Town Square from the guide and adds it to the user's line-up, then removes it, once with
 * the viewer's star, once with the options menu and once from the card. After each step the test
 * polls the local content store's line-up, since the app syncs asynchronously. Finally, back on
 * the start screen, the favourites' Remove drops it from both the pages and the store.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * A channel of the guide added to the favourites and removed again: with the viewer's star, the
 * card's button and the favourites' Remove.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class FavouritesTest {

	@Test
	public void aChannelIsAddedAndRemoved() {
		// The assertions take 1004 as Town Square's channel id.
		ChannelViewer viewer = Reading.openFromGuide("Local", "Town Square");
		String user = UserCache.getInstance().getCurrentUser().getUser();
		assertFalse(lineup(user).contains("1004"));

		// the star adds it; the star again, and its confirmation, removes it
		viewer.findViewById(R.id.favorite).performClick();
		// The star's change reaches the server asynchronously, so the store is polled for up to 10
		// s.
		TestApp.idleUntil(() -> lineup(user).contains("1004"), 10000);
		viewer.findViewById(R.id.favorite).performClick();
		// A second tap on a favourite's star opens a confirmation popover rather than removing it
		// at once.
		TestApp.clickText(TestApp.popup(), viewer.getString(R.string.remove_from_favorites));
		TestApp.idleUntil(() -> !lineup(user).contains("1004"), 10000);

		// the star adds it again; the options menu's "Remove from favorites" asks the same confirmation
		viewer.findViewById(R.id.favorite).performClick();
		TestApp.idleUntil(() -> lineup(user).contains("1004"), 10000);
		// The menu is built by hand with RoboMenu, and both create and prepare are called, as they
		// would be before the menu is shown.
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		viewer.onPrepareOptionsMenu(menu);
		menu.findMenuItem(viewer.getString(R.string.remove_from_favorites)).click();
		assertNotNull("no confirmation shows", TestApp.popup());
		TestApp.clickText(TestApp.popup(), viewer.getString(R.string.remove_from_favorites));
		TestApp.idleUntil(() -> !lineup(user).contains("1004"), 10000);

		// the card's button adds it and then offers to remove it
		Activity card = Card.open(viewer);
		View button = card.findViewById(R.id.chandet_button1);
		assertTrue(TestApp.texts(button).contains(card.getString(R.string.add_to_favorites)));
		button.findViewById(R.id.overlay).performClick();
		// The button's label flips once the add completes; the store is checked only after that.
		TestApp.idleUntil(() -> TestApp.viewWithText(button, card.getString(R.string.remove_from_favorites)) != null, 10000);
		assertTrue(lineup(user).contains("1004"));
		card.finish();

		Activity home = Card.home(viewer);
		assertTrue(Card.favourites(home).toString(), Card.favourites(home).contains("Town Square"));
		TestApp.clickText(Card.longPress(home, "Town Square"), home.getString(R.string.remove));
		TestApp.idleUntil(() -> !Card.favourites(home).contains("Town Square"), 10000);
		// Removal leaves the line-up as the three starting ids, in order, with the other
		// favourites still shown.
		assertEquals(List.of("1001", "1002", "1003"), lineup(user));
		assertTrue(Card.favourites(home).contains("World Desk"));
	}

	private static List<String> lineup(String user) {
		return ContentServer.getStore().getLineup(user);
	}
}
