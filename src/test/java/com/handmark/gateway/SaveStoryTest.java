/*
 * Saves a story from the item viewer's share menu and unsaves it again. The saved stories follow
 * the channel in the favourites, so a leftward drag pages to them and the story shows there.
 * Opened from that list, the menu offers only removal, and the pane then disappears from the list.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A story saved from the item viewer shows in the saved stories, and leaves them when unsaved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-hdpi")
public class SaveStoryTest {

	private static final String STORY = "Library network extends evening hours";

	@Test
	public void savesAndUnsavesAStory() {
		ChannelViewer channel = Reading.openFavourite("World Desk");
		Activity viewer = Reading.openItem(channel, STORY);
		viewer.findViewById(R.id.nav_share).performClick();
		TestApp.clickText(TestApp.popup(), "Save story");
		// Saving is confirmed by a toast.
		assertEquals("Story saved", ShadowToast.getTextOfLatestToast());
		TestApp.clickText(viewer.findViewById(R.id.dialog_title_bar), "Close");

		// the saved stories come after the channel in the favourites
		TextView title = (TextView) channel.findViewById(R.id.channel_name);
		// A drag moving left from the right side pages forward to the next page, the saved
		// stories.
		TestApp.drag(channel.findViewById(R.id.content_layout), 300, 200, -30, 0, 12);
		TestApp.idleUntil(() -> "Saved stories".equals(title.getText().toString()), 5000);
		// The title changes first and the list fills afterwards, so the two are waited for
		// separately.
		TestApp.idleUntil(() -> Reading.pane(Reading.currentList(channel), STORY) != null, 5000);

		// opened from there it can be unsaved
		viewer = Reading.openItem(channel, STORY);
		viewer.findViewById(R.id.nav_share).performClick();
		// An already saved story has no Save story entry, only Remove from saved.
		assertNull(TestApp.viewWithText(TestApp.popup(), "Save story"));
		TestApp.clickText(TestApp.popup(), "Remove from saved");
		assertEquals("Story removed from saved", ShadowToast.getTextOfLatestToast());
		TestApp.clickText(viewer.findViewById(R.id.dialog_title_bar), "Close");
		// The list is taken before the wait, and the pane must disappear from that same list.
		ListView saved = Reading.currentList(channel);
		TestApp.idleUntil(() -> Reading.pane(saved, STORY) == null, 5000);
	}
}
