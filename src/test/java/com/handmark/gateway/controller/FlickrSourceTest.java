/*
 * Creates a channel from a Flickr group found by search and checks which photos the viewer shows.
 * ChannelCreation.open starts creation and search fills the Flickr tab. sources then reads the
 * results in order: a heading line, the PEOPLE section, then GROUPS. Comparing the whole list pins
 * both the order and the section headers.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.dev.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A Flickr search finds a person and groups; a group becomes the new channel's source of photos. */
@RunWith(RobolectricTestRunner.class)
public class FlickrSourceTest {

	@Test
	public void aGroupFoundOnFlickrGivesTheNewChannelItsPhotos() {
		Activity creation = ChannelCreation.open();
		ChannelCreation.search(creation, R.id.flickr_tab, "old town");
		assertEquals(Arrays.asList("Pictures about old town", "PEOPLE", "Old Town", "GROUPS", "Old Town Walks", "Old Town Markets"),
			ChannelCreation.sources(creation));

		// Only the group is picked, not the person, so the channel's single source is the group.
		ChannelCreation.tapSource(creation, "Old Town Walks");
		final ChannelViewer viewer = ChannelCreation.create(creation, "Old town pictures");
		final View window = viewer.getWindow().getDecorView();
		// Waiting on one pool photo first keeps the later absence check from running before the
		// photos have loaded.
		TestApp.idleUntil(() -> TestApp.texts(window).contains("Lanterns on Mill Street"), 10000);
		List<String> texts = TestApp.texts(window);
		// The channel's name is shown in the viewer along with its photos.
		assertEquals(true, texts.contains("Old town pictures"));
		// the group's pool, not the other photos of its members
		assertEquals(true, texts.containsAll(Arrays.asList("Maple walk in the city park", "Reading room at the library")));
		assertFalse(texts.contains("Stadium lights from the hill"));
	}
}
