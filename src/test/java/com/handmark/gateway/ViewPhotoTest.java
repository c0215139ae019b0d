package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.gateway.widget.ItemPhotoView;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A photo item, and the photo viewer paging through the channel's photos. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-hdpi")
public class ViewPhotoTest {

	@Test
	public void showsThePhotoAndPagesThroughThePhotoViewer() {
		ChannelViewer channel = Reading.openFromGuide("Entertainment", "Gallery");
		Activity viewer = Reading.openItem(channel, "Lantern festival in the old town");
		View item = Reading.currentItem(viewer);
		assertTrue(item instanceof ItemPhotoView);
		ImageView photo = (ImageView) item.findViewById(R.id.story_image);
		TestApp.idleUntil(() -> photo.getDrawable() != null, 5000);

		// a tap on the photo opens the photo viewer on it
		photo.performClick();
		TestApp.idleFor(500);
		View photos = viewer.findViewById(R.id.photoviewer);
		assertEquals(View.VISIBLE, photos.getVisibility());
		TextView count = (TextView) viewer.findViewById(R.id.itemtitle);
		assertEquals("2 of 3", count.getText().toString());
		ContentViewGroup pages = (ContentViewGroup) photos.findViewById(R.id.photo_content_layout);
		assertNotNull(TestApp.viewWithText(pages.getCurrentScreenView(), "Lantern festival in the old town"));

		// a swipe shows the next photo; Done returns to the item viewer on that photo's story
		TestApp.drag(pages, pages.getWidth() - 20, 200, -30, 0, 12);
		TestApp.idleUntil(() -> "3 of 3".equals(count.getText().toString()), 5000);
		assertNotNull(TestApp.viewWithText(pages.getCurrentScreenView(), "Autumn colors in the city park"));
		// captions on: the page shows its photo's caption in place of the title
		viewer.findViewById(R.id.nav_caption).performClick();
		TextView caption = (TextView) pages.getCurrentScreenView().findViewById(R.id.caption);
		assertEquals(View.VISIBLE, caption.getVisibility());
		assertEquals(viewer.getString(R.string.no_caption_available), caption.getText().toString());
		TestApp.clickText(viewer.findViewById(R.id.dialog_title_bar), "Done");
		assertEquals(View.INVISIBLE, photos.getVisibility());
		assertEquals("Autumn colors in the city park",
				((TextView) Reading.currentItem(viewer).findViewById(R.id.story_title)).getText().toString());
	}
}
