/*
 * Opens a video item from a guide channel and checks that its play indicator is visible and that a
 * tap starts a view intent for the clip's local URL. Once Robolectric checks that a started intent
 * resolves to an activity, a second tap starts nothing.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.gateway.widget.ItemVideoView;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A video item plays its clip in the phone's video player. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h800dp-hdpi")
public class ViewVideoTest {

	@Test
	public void playsTheClip() {
		ChannelViewer channel = Reading.openFromGuide("Entertainment", "Screening Room");
		Activity viewer = Reading.openItem(channel, "Behind the scenes at the summer theater");
		View item = Reading.currentItem(viewer);
		assertTrue(item instanceof ItemVideoView);
		View play = item.findViewById(R.id.video_ind);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		// The intent is taken from those started by the first tap, and its action and data URI
		// name the clip handed to an outside player.
		Intent intent = TestApp.nextStarted();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1:18080/data/media/clip.mp4", intent.getDataString());

		// on a phone with no video player the tap does nothing
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// No activity is registered for this intent, so after the tap none is recorded as started.
		play.performClick();
		assertEquals(null, TestApp.nextStarted());
	}
}
