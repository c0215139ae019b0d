/*
 * Seeds the store with a signed-in owner who has a public and a private channel, plus an ownerless
 * Boating channel that adds a folder. It then launches home and reads each guide tab's texts
 * through the tab helper. It checks that the new folder's colour is dark. Finally it opens Sports
 * from the browse tab and checks the intents queued for the folder viewer and for a channel opened
 * from it.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import java.util.List;

import localserver.ContentServer;
import localserver.ContentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Browsing the channel guide's tabs and its coloured folders, and a catalog folder opened in FolderViewer. */
@RunWith(RobolectricTestRunner.class)
public class HomeGuideTest {

	@Test
	public void tabsListTheirCatalogsAndAFolderOpensItsChannels() {
		TestApp.startServers();
		ContentStore store = ContentServer.getStore();
		store.addUser("ann", "secret", "ann@example.org");
		store.addChannel("News", "Harbor Picks", "Ann's reading.", "ann", true);
		store.addChannel("Life", "Ann's Recipes", "Kept for herself.", "ann", false);
		// An ownerless, non-public channel in a new folder; the catalog's eight folders then grow
		// to nine.
		store.addChannel("Boating", "Sail Log", "Races of the club.", null, false);
		// Ann has a profile, and made two channels
		UserCache.getInstance().getCurrentUser().setUser("ann");
		UserCache.getInstance().getCurrentUser().setPassword("secret");
		final Activity home = TestApp.launch();
		final ViewGroup folders = (ViewGroup) home.findViewById(R.id.top_folders);
		TestApp.idleUntil(() -> folders.getChildCount() == 9, 10000);
		// a folder new to the catalog has a colour of its own, dark enough for its white title
		int color = ((Bookmark) TestApp.overlay(folders, "Boating", R.id.overlay).getTag()).getColor();
		// The red, green and blue parts have to sum below 480, an average under 160 each: for
		// example 0x3366CC gives 51 + 102 + 204 = 357 and passes.
		assertTrue(Integer.toHexString(color), Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 160);
		View guide = home.findViewById(R.id.channel_lists_container);

		List<String> featured = tab(home, R.id.tier1_tab);
		assertTrue(featured.contains("World Desk") && featured.contains("Scoreboard") && featured.contains("Gallery"));
		assertFalse(featured.contains("Tech Notes") || featured.contains("Harbor Picks"));
		// The featured tab clears the folder strip.
		assertEquals(0, folders.getChildCount());
		List<String> published = tab(home, R.id.public_tab);
		assertTrue(published.contains("Harbor Picks"));
		// The public tab lists users' published channels: the owner's public one, but neither
		// catalog channels nor her private one.
		assertFalse(published.contains("World Desk") || published.contains("Ann's Recipes"));
		List<String> mine = tab(home, R.id.build_tab);
		// The build tab shows both of the owner's channels along with the create-channel entry.
		assertTrue(mine.contains("Harbor Picks") && mine.contains("Ann's Recipes") && mine.contains(home.getString(R.string.create_channel)));

		tab(home, R.id.browse_tab);
		tap(guide, "Sports");
		Intent intent = TestApp.nextStarted();
		// A browse folder's intent has to carry catalog type 2; start then runs it as the folder
		// screen.
		assertEquals(2, intent.getIntExtra("catalogtype", -1));
		Activity folder = TestApp.start(intent);
		List<String> texts = TestApp.texts(folder.getWindow().getDecorView());
		assertEquals("Sports", ((TextView) folder.findViewById(R.id.channel_name)).getText().toString());
		assertTrue(texts.contains("Scoreboard") && texts.contains(home.getString(R.string.create_channel)));
		assertFalse(texts.contains("World Desk"));

		tap(folder.findViewById(R.id.channels_layout), "Scoreboard");
		Intent channel = TestApp.nextStarted();
		assertEquals(ChannelViewer.class.getName(), channel.getComponent().getClassName());
		assertEquals("1003", channel.getStringExtra("CHANNELID"));
		// The channel intent inherits the folder's BOOKMARKID and has to carry CACHETOUSE 2.
		assertEquals(intent.getStringExtra("BOOKMARKID"), channel.getStringExtra("BOOKMARKID"));
		assertEquals(2, channel.getIntExtra("CACHETOUSE", -1));
	}

	private static List<String> tab(Activity home, int id) {
		// The 100 ms idle lets the tab's rows lay out before their texts are read.
		home.findViewById(id).performClick();
		TestApp.idleFor(100);
		return TestApp.texts(home.findViewById(R.id.channel_lists_container));
	}

	// a guide row is clicked on its coloured overlay
	private static void tap(View list, String title) {
		// TestApp.overlay finds the overlay of the row holding the title; tapping it queues the
		// folder or channel start that the test then reads with nextStarted.
		TestApp.overlay(list, title, R.id.overlay).performClick();
	}
}
