/*
 * Opens the Reader channel once its first item shows, and compares the page's texts from index 1
 * to 9 with the subscribed feeds' items, newest first. The first item appears with its title only,
 * and each later one with its title and summary. The 800dp height gives the page room for all of
 * these rows.
 */
package com.handmark.google;

import static org.junit.Assert.assertEquals;

import com.handmark.TestApp;
import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ReaderChannelTest {

	/**
	 * subList(1, 10) skips the page's first text and takes the next nine: five titles and four
	 * summaries.
	 */
	@Test
	public void showsTheUnreadItemsOfTheSubscriptionsNewestFirst() throws Exception {
		Activity viewer = GoogleSteps.openReaderChannel("Solar-powered bus shelters tested downtown");
		// the items of both subscribed feeds, with their summaries
		assertEquals(Arrays.asList("Solar-powered bus shelters tested downtown", "Open data portal adds weather archive",
				"Thirty years of daily rain and temperature readings can now be downloaded.", "Five soups for rainy evenings",
				"Lentil, leek and potato, tomato, bean and barley, and a quick miso broth.", "School robotics club wins county prize",
				"The team's sorting robot cleared the obstacle course in under a minute.", "How to start a balcony herb garden",
				"Basil, parsley and chives need little more than a sunny rail and a deep pot."),
				TestApp.texts(GoogleSteps.currentPage(viewer)).subList(1, 10));
	}
}
