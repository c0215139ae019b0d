package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A channel of the guide added to the favourites with the viewer's star, and removed from the favourites' pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class FavouritesTest {

	@Test
	public void aChannelIsAddedWithTheStarAndRemovedFromTheFavourites() {
		ChannelViewer viewer = Reading.openFromGuide("Local", "Town Square");
		String user = UserCache.getInstance().getCurrentUser().getUser();
		assertFalse(ContentServer.getStore().getLineup(user).contains("1004"));

		viewer.findViewById(R.id.favorite).performClick();
		TestApp.idleUntil(() -> ContentServer.getStore().getLineup(user).contains("1004"), 10000);
		Activity home = Card.home(viewer);
		assertTrue(Card.favourites(home).toString(), Card.favourites(home).contains("Town Square"));

		TestApp.clickText(Card.longPress(home, "Town Square"), home.getString(R.string.remove));
		TestApp.idleUntil(() -> !Card.favourites(home).contains("Town Square"), 10000);
		assertFalse(ContentServer.getStore().getLineup(user).contains("1004"));
		assertEquals(Card.favourites(home).toString(), 3, ContentServer.getStore().getLineup(user).size());
		assertTrue(Card.favourites(home).contains("World Desk"));
	}
}
