/*
 * Opens a story of a favourite channel and checks the three places its content shows. The story
 * text is in the story_web WebView, read from the shadow's last loadDataWithBaseURL. The story's
 * own page is loaded into the off-screen webview_instance, and its text is caught by the
 * PageWebView shadow. A swipe moves to the next story, and that story's page is loaded in turn.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.handmark.PageWebView;
import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A story of a channel: its text, its full story from its page, and the next story. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-hdpi", shadows = PageWebView.class)
public class ViewStoryTest {

	@Test
	public void showsTheStoryWithItsPageAndPagesOn() {
		ChannelViewer channel = Reading.openFavourite("World Desk");
		Activity viewer = Reading.openItem(channel, "Harbor city opens new ferry terminal");
		View story = Reading.currentItem(viewer);
		assertEquals("Harbor city opens new ferry terminal", ((TextView) story.findViewById(R.id.story_title)).getText().toString());
		// Nothing is rendered in the WebView under Robolectric, so the body is read from the data
		// last passed to loadDataWithBaseURL.
		String text = shadowOf((WebView) story.findViewById(R.id.story_web)).getLastLoadDataWithBaseURL().data;
		assertTrue(text, text.contains("The glass-roofed terminal on the east pier will handle twelve crossings a day."));

		// the full story: the story's page is loaded off screen and its picture shown
		View progress = story.findViewById(R.id.itemprogress);
		assertEquals(View.VISIBLE, story.findViewById(R.id.container_pictureholder).getVisibility());
		// The off-screen WebView is given the story's page address, with the story's fragment, as
		// soon as the item shows.
		assertEquals("http://127.0.0.1:18080/data/stories/world.html#w1",
				shadowOf((WebView) viewer.findViewById(R.id.webview_instance)).getLastLoadedUrl());
		// The progress view hides once the page has loaded; only then does PageWebView.lastText
		// hold that page's text.
		TestApp.idleUntil(() -> progress.getVisibility() == View.GONE, 5000);
		// lastText is a static field set by the PageWebView shadow, so it holds the text of
		// whichever page loaded last.
		assertTrue(PageWebView.lastText, PageWebView.lastText.contains("The terminal replaces the old ticket hut on the east pier."));

		// a swipe to the left shows the next story
		View pages = viewer.findViewById(R.id.items_container);
		// A leftward drag from near the right edge pages forward to the next story.
		TestApp.drag(pages, pages.getWidth() - 20, 200, -30, 0, 12);
		TestApp.idleUntil(() -> "Rain expected across the northern valleys this weekend".equals(
				((TextView) Reading.currentItem(viewer).findViewById(R.id.story_title)).getText().toString()), 5000);
		// Paging reloads the off-screen WebView with the next story's page, whose fragment differs
		// from the first story's.
		assertEquals("http://127.0.0.1:18080/data/stories/world.html#w2",
				shadowOf((WebView) viewer.findViewById(R.id.webview_instance)).getLastLoadedUrl());
	}
}
