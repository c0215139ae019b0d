/*
 * Shared steps for the own-channel tests, which call them in order. make builds a channel and
 * opens it in the viewer. editor starts the next requested activity after checking it is channel
 * creation. guide switches a tab and reads its lists, and openFromGuide taps a listed channel. The
 * class holds no state; each method works on the activities passed in or on the activities TestApp
 * records as started.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.dev.R;

import java.util.List;

/** Steps with one's own channel: making one, opening its editor, finding it in the guide. */
final class OwnChannel {

	private OwnChannel() {
	}

	/**
	 * From the started app's guide a profile is made and a private channel of the Kitchen Table
	 * feed, in Entertainment; the channel opens in the viewer.
	 */
	static ChannelViewer make(Activity home, String name) {
		// fromGuide passes through the guide and the profile prompt, so the creation screen it
		// returns already has an account behind it.
		Activity creation = ChannelCreation.fromGuide(home);
		creation.findViewById(R.id.about_screen).findViewById(R.id.add_sources_btn).findViewById(R.id.overlay).performClick();
		ChannelCreation.search(creation, R.id.rss_tab, "kitchen");
		ChannelCreation.tapSource(creation, "Kitchen Table");
		ChannelViewer viewer = ChannelCreation.create(creation, name);
		// Waiting for an item of the Kitchen Table feed makes sure the viewer has loaded before
		// callers tap into it.
		TestApp.idleUntil(() -> TestApp.texts(viewer.getWindow().getDecorView()).contains("Five soups for rainy evenings"), 10000);
		return viewer;
	}

	/** Starts the activity the app asked for, which must be channel creation. */
	static Activity editor() {
		// Only the most recent start request is read, so callers must trigger it just before
		// calling.
		Intent intent = TestApp.nextStarted();
		assertEquals(GatewayCreateChannel.class.getName(), intent.getStringExtra("ACTIVITYCONTROLLER"));
		return TestApp.start(intent);
	}

	/** The texts of a tab of the start screen's guide. */
	static List<String> guide(Activity home, int tab) {
		home.findViewById(tab).performClick();
		// The short idle lets the tab switch take effect before the lists are read.
		TestApp.idleFor(100);
		return TestApp.texts(home.findViewById(R.id.channel_lists_container));
	}

	/** Opens the viewer of a channel listed in the shown tab of the start screen's guide. */
	static ChannelViewer openFromGuide(Activity home, String title) {
		// TestApp.overlay finds the overlay that belongs to the listed title; the viewer it starts
		// is returned.
		TestApp.overlay(home.findViewById(R.id.channel_lists_container), title, R.id.overlay).performClick();
		return (ChannelViewer) TestApp.startNext();
	}
}
