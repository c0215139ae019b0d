/*
 * Signs in, opens a news channel's story viewer, goes to the channel card, and chooses Facebook
 * from the share popup. The share intent is checked for the channel id and then started
 * explicitly. The feed dialog's positive button posts to the local Graph server's store, and the
 * signed-in user's wall is checked for link and caption. Last, the Tapjoy stub's list of completed
 * actions is polled.
 */
package com.handmark.facebook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;
import com.tapjoy.TapjoyConnect;

import java.util.List;
import java.util.Map;

import localserver.GraphServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sharing a catalog channel from its card on the user's Facebook wall; the share is reported to Tapjoy. */
@RunWith(RobolectricTestRunner.class)
public class ChannelShareTest {

	@Test
	public void aChannelIsPostedOnTheWall() {
		Activity home = TestApp.launchPastPrompts();
		FacebookSteps.signIn(home);
		Activity viewer = FacebookSteps.openChannel(home, "News", "World Desk", "Harbor city opens new ferry terminal");
		viewer.findViewById(R.id.channel_overlay).performClick();
		Activity card = TestApp.startNext();
		card.findViewById(R.id.chandet_share).performClick();
		TestApp.clickText(TestApp.popup(), card.getString(R.string.share_via_facebook));

		// The intent is read first and then launched explicitly with TestApp.start.
		Intent share = TestApp.nextStarted();
		// The channel id is carried as a string extra.
		assertEquals("1001", share.getStringExtra("ShareChannelId"));
		TestApp.start(share);
		TestApp.idleFor(200);
		Dialog feed = ShadowDialog.getLatestDialog();
		feed.findViewById(android.R.id.button1).performClick();
		// The wait is for more than one wall entry, so the wall already holds one. The new post is
		// read at index 0.
		TestApp.idleUntil(() -> GraphServer.getStore().wall("100001").size() > 1, 5000);

		Map<String, String> post = GraphServer.getStore().wall("100001").get(0);
		// The link is the app's share URL resource, not an address of the channel.
		assertEquals(card.getString(R.string.share_this_app_url), post.get("link"));
		assertEquals("Channel: World Desk", post.get("caption"));
		// reported from the app's callback after the post
		TestApp.idleUntil(() -> !TapjoyConnect.ACTIONS_COMPLETED.isEmpty(), 10000);
		assertEquals(List.of("YOUR_TAPJOY_ACTION_ID"), TapjoyConnect.ACTIONS_COMPLETED);
	}
}
