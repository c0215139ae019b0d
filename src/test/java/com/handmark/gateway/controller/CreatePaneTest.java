/*
 * Drives the start screen through its guide tabs and checks which channels the paged panes show.
 * After launch it waits for the top folders to load, then switches to the build tab and opens
 * channel creation through the create pane. Next it adds an own channel on the server and
 * refreshes, then goes back to the browse tab. The private createPane helper is called after each
 * tab switch to tell whether the create pane leads the shown page.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.List;
import java.util.Optional;

import localserver.ContentServer;
import localserver.ContentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The guide's Mine tab puts the own channels on the start screen's pages, after the create pane:
 * an anonymous user taps it, makes the asked-for profile and reaches channel creation; with own
 * channels among the favourites they show as panes, and the other tabs show the favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatePaneTest {

	@Test
	public void theCreatePaneOpensCreationAndOwnChannelsShowAsPanes() {
		Activity home = TestApp.launch();
		// Eight children in the top folder strip mark the start data as loaded; the wait gives up
		// at the 10000 limit passed to idleUntil.
		TestApp.idleUntil(() -> ((ViewGroup) home.findViewById(R.id.top_folders)).getChildCount() == 8, 10000);
		View pages = home.findViewById(R.id.flipper_layout);
		assertTrue(TestApp.texts(pages).contains("World Desk"));
		// On the first tab, the first pane of the shown page is a channel and not the create pane.
		assertFalse(createPane(home).isPresent());

		home.findViewById(R.id.build_tab).performClick();
		// A short idle lets the tab switch be processed before the pages are read.
		TestApp.idleFor(100);
		assertFalse(TestApp.texts(pages).contains("World Desk"));
		// get() throws when the create pane is absent, so this line also checks that the create
		// pane leads the page.
		createPane(home).get().performClick();
		// makeProfile walks the profile prompt and returns the activity started after it; its
		// ACTIVITYCONTROLLER extra identifies it as channel creation.
		Activity creation = ChannelCreation.makeProfile();
		assertEquals(GatewayCreateChannel.class.getName(), creation.getIntent().getStringExtra("ACTIVITYCONTROLLER"));
		creation.finish();

		// Lena's channel made elsewhere, and kept among her favourites; the menu's Refresh fetches it
		ContentStore store = ContentServer.getStore();
		// The id that addChannel returns is put straight into the account's lineup, so the new
		// channel is a favourite without any step in the app.
		store.addToLineup("lena", store.addChannel("Life", "Lena's Garden", "Tulips.", "lena", false));
		// clickMenuItem returns false when no item has that id, so the assert also checks that the
		// menu item exists.
		assertTrue(shadowOf(home).clickMenuItem(Menu.FIRST));
		// The new title appears only after the refreshed favourites arrive, so this waits on it.
		TestApp.idleUntil(() -> TestApp.texts(pages).contains("Lena's Garden"), 10000);
		List<String> mine = TestApp.texts(pages);
		// The list is used as the failure message, so any stray page text shows in the report.
		assertFalse(mine.toString(), mine.contains("World Desk"));
		assertTrue(createPane(home).isPresent());

		home.findViewById(R.id.browse_tab).performClick();
		TestApp.idleFor(100);
		assertTrue(TestApp.texts(pages).containsAll(List.of("World Desk", "Lena's Garden")));
		// Back on the browse tab, the create pane no longer leads the page.
		assertFalse(createPane(home).isPresent());
	}

	/** The tap target of the shown page's first pane when it is the create pane (its name is hidden). */
	private static Optional<View> createPane(Activity home) {
		// Only pane1 of the screen that the ContentViewGroup currently shows is inspected; other
		// pages are never searched.
		View pane = ((ContentViewGroup) home.findViewById(R.id.flipper_layout)).getCurrentScreenView().findViewById(R.id.pane1);
		// The create pane is recognised by its channel_name text equalling the create_channel
		// string, and the overlay inside it is what takes the click.
		boolean create = home.getString(R.string.create_channel).equals(((TextView) pane.findViewById(R.id.channel_name)).getText().toString());
		return create ? Optional.of(pane.findViewById(R.id.pane_overlay)) : Optional.empty();
	}
}
