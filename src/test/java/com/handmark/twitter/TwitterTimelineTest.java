/*
 * Seeds the local Twitter store with 60 tweets and opens the Twitter channel while signed out. It
 * checks that the channel asks for the sign-in, shows the first page of the timeline on the same
 * viewer, and loads older tweets when scrolled. Scrolling repeats TwitterSteps.drag until the
 * oldest seeded tweet shows or 40 drags are done, and the row count must have grown.
 */
package com.handmark.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import localserver.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Twitter channel: it asks for a sign-in, then shows the home timeline and loads older tweets. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTimelineTest {

	private static final String OLDEST = "The council meets on Thursday at 7pm.";

	@Test
	public void channelSignsInShowsTheTimelineAndLoadsOlderTweets() {
		TestApp.startServers();
		// more tweets than a page of the timeline (50)
		for (int i = 1; i <= 60; i++) {
			// Numbered so that "Tide report 60", the newest, marks the first page as loaded.
			TwitterServer.getStore().post("harborwatch", "Tide report " + i);
		}
		Activity home = TwitterSteps.launch();
		Activity viewer = TwitterSteps.openTwitterChannel(home);

		// not signed in: the channel asks for it, then loads the timeline
		final Activity login = TestApp.startWhenAsked();
		// The sign-in arrives as an activity whose ACTIVITYCONTROLLER extra names the controller
		// class.
		assertEquals("com.handmark.twitter.TwitterLogin", login.getIntent().getStringExtra("ACTIVITYCONTROLLER"));
		TwitterSteps.submit(login, "pat", "tweetpass");
		// The wait runs on the original viewer, so the timeline must load there after the sign-in
		// without the channel being reopened.
		TwitterSteps.waitForText(viewer, "Tide report 60");
		ListView list = TwitterSteps.currentList(viewer);
		assertTrue(TestApp.texts(list).contains("@harborwatch"));

		// scrolling to the end of the list loads the tweets before the first page
		int rows = list.getCount();
		// Stops as soon as OLDEST is on screen; otherwise it gives up after 40 drags and lets the
		// asserts below fail.
		for (int i = 0; i < 40 && TestApp.viewWithText(list, OLDEST) == null; i++) {
			TwitterSteps.drag(list);
			TestApp.idleFor(300);
		}
		assertTrue(list.getCount() > rows);
		assertNotNull(TestApp.viewWithText(list, OLDEST));
		assertNotNull(TestApp.viewWithText(list, "Fog over the harbor this morning, ferries run late."));
		assertEquals("Twitter", ((android.widget.TextView) viewer.findViewById(R.id.channel_name)).getText().toString());
	}
}
