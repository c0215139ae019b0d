/*
 * Makes a channel from two feeds and a keyword, then reads it. A page address searched on the RSS
 * tab lists the feeds that page names. A title searched on the same tab finds a feed, and the
 * keyword tab turns a word into a source. ChannelCreation drives each step and ends in the viewer,
 * where the window's texts show stories from exactly the picked sources.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.annotation.Config;

/** A channel of a feed a page names, a feed found by its title and a keyword, then read. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CreateChannelTest {

	@Test
	public void feedsAndAKeywordMakeAChannelThatReadsThem() {
		Activity creation = ChannelCreation.open();
		// Searching a page's address lists the feeds the page names, not the page itself.
		ChannelCreation.search(creation, R.id.rss_tab, "http://127.0.0.1:18080/data/pages/site.html");
		// Each found feed gives two texts, its title and then its address, so the first four
		// entries are the page's two feeds.
		assertEquals(Arrays.asList("Harbor City Daily - World", "127.0.0.1:18080/data/feeds/world.xml",
			"Tech Notes", "127.0.0.1:18080/data/feeds/tech.xml"), ChannelCreation.sources(creation).subList(0, 4));
		ChannelCreation.tapSource(creation, "Tech Notes");
		ChannelCreation.search(creation, R.id.rss_tab, "kitchen");
		ChannelCreation.tapSource(creation, "Kitchen Table");
		ChannelCreation.search(creation, R.id.keyword_tab, "hawks");
		// A keyword source appears as a "Stories about" row for the word.
		ChannelCreation.tapSource(creation, "Stories about hawks");

		ChannelViewer viewer = ChannelCreation.create(creation, "My mix");
		View window = viewer.getWindow().getDecorView();
		// The keyword story arrives after the feeds' stories are requested, so the test waits on
		// it before reading all the texts.
		TestApp.idleUntil(() -> TestApp.texts(window).contains("Harbor Hawks win season opener 3-1"), 10000);
		List<String> texts = TestApp.texts(window);
		// The window shows the channel's name and one story from each picked feed.
		assertTrue(texts.containsAll(Arrays.asList("My mix", "Solar-powered bus shelters tested downtown", "Five soups for rainy evenings")));
		// the page's other feed was not picked
		assertFalse(texts.contains("Harbor city opens new ferry terminal"));
	}
}
