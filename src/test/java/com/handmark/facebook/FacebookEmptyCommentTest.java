/*
 * Opens a friend's post, loads its comments, then sends the composer without typing anything. The
 * local Graph server refuses the empty comment. The stored comments stay as seeded, the screen's
 * texts do not change, and the user stays signed in, so the app must handle this error apart from
 * a session failure.
 */
package com.handmark.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.util.Arrays;
import java.util.List;

import localserver.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An empty comment: the service refuses it, the app sees the error and adds nothing. */
@RunWith(RobolectricTestRunner.class)
public class FacebookEmptyCommentTest {

	@Test
	public void anEmptyCommentIsRefusedAndNotShown() {
		Activity home = TestApp.launchPastPrompts();
		FacebookSteps.signIn(home);
		Activity viewer = FacebookSteps.openChannel(home, "Misc", "Facebook", "Library picks");
		Activity item = FacebookSteps.openPost(viewer, "are you coming to the lantern walk");
		View content = item.getWindow().getDecorView();
		item.findViewById(R.id.fb_comments).performClick();
		TestApp.idleFor(500);
		// A snapshot of every text once the comments have loaded, compared with the screen after
		// the send.
		List<String> before = TestApp.texts(content);

		item.findViewById(R.id.fb_reply).performClick();
		Activity composer = TestApp.startNext();
		// The text box is never filled, so the comment sent is empty.
		composer.findViewById(R.id.send).findViewById(R.id.overlay).performClick();
		// Nothing visible changes that could be waited on, so a fixed 1.5 seconds is idled.
		TestApp.idleFor(1500);

		// Only the one seeded comment is stored for this post, so nothing was added.
		assertEquals(Arrays.asList("I'll be there."), GraphServer.getStore().comments("100004_5003"));
		List<String> after = TestApp.texts(content);
		assertEquals(before, after);
		// No row carries the "you" string, so no pending local comment was shown.
		assertFalse(after.contains(item.getString(R.string.you)));
		// the refusal is no sign-in problem: the user stays signed in
		assertTrue(FacebookSDK.isLoggedIn());
	}
}
