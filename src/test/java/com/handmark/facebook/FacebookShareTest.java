/*
 * Starts signed out, long-presses a story in a news channel and picks share from the popover.
 * Facebook needs a session, so a login activity comes first and is filled through FacebookSteps.
 * Once logged in, the share intent carries the story's link, and starting it opens the feed dialog
 * whose positive button posts to the local Graph store. The stored caption and link are checked,
 * then a confirmation dialog carrying the sent string.
 */
package com.handmark.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.util.List;
import java.util.Map;

import localserver.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sharing a story of a news channel to the user's Facebook wall, signing in on the way. */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest {

	@Test
	public void aStoryIsPublishedOnTheWallAfterSigningIn() {
		Activity home = TestApp.launchPastPrompts();
		Activity viewer = FacebookSteps.openChannel(home, "News", "World Desk", "Harbor city opens new ferry terminal");

		// a long press on the story offers its shares; Facebook asks to sign in first
		View view = FacebookSteps.find(viewer.getWindow().getDecorView(), "Harbor city opens new ferry terminal");
		// Climbs from the title's text view until an ancestor contains the gateway overlay, which
		// receives the long press.
		while (view.findViewById(R.id.gateway_pane_overlay) == null) {
			view = (View) view.getParent();
		}
		view.findViewById(R.id.gateway_pane_overlay).performLongClick();
		// The popover is the latest popup window Robolectric has recorded for the application.
		PopupWindow popover = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popover.getContentView().findViewById(R.id.share).performClick();
		Activity login = TestApp.startNext();
		FacebookSteps.logIn(FacebookSteps.EMAIL, FacebookSteps.PASSWORD);
		// The login activity must finish within 5 seconds.
		TestApp.idleUntil(login::isFinishing, 5000);

		// then the story, in the feed dialog
		Intent share = TestApp.nextStarted();
		// The story's link is carried as the share intent's EXTRA_TEXT.
		assertEquals("http://127.0.0.1:18080/data/stories/world.html#w1", share.getStringExtra(Intent.EXTRA_TEXT));
		Activity sharing = TestApp.start(share);
		TestApp.idleFor(200);
		Dialog feed = ShadowDialog.getLatestDialog();
		// The dialog's texts are joined into one string, so the title may sit inside a longer
		// text.
		assertTrue(TestApp.texts(feed.getWindow().getDecorView()).toString().contains("Harbor city opens new ferry terminal"));
		feed.findViewById(android.R.id.button1).performClick();
		// As with the channel share, the wall already holds one entry, and the new post is read at
		// index 0.
		TestApp.idleUntil(() -> GraphServer.getStore().wall("100001").size() > 1, 5000);

		Map<String, String> story = GraphServer.getStore().wall("100001").get(0);
		assertEquals("Harbor city opens new ferry terminal", story.get("caption"));
		assertEquals("http://127.0.0.1:18080/data/stories/world.html#w1", story.get("link"));
		// and the app tells it was sent
		TestApp.idleFor(200);
		// The latest dialog is now the confirmation, not the feed dialog.
		List<String> sent = TestApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(sent.toString(), sent.contains(sharing.getString(R.string.share_facebook_sent)));
	}
}
