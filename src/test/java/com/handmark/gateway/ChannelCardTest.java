/*
 * Seeds the content store with an owner, two other users and two of the owner's channels, one
 * public and one private. The app is launched signed in as that owner, and each channel's card is
 * opened from the guide's own-channels tab. The public card must show counts, stars, the owner
 * popover and the edit button. The private card must show no rating, and its share action must
 * lead to the create-channel controller in share mode.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.handmark.TestApp;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;

import java.util.List;

import localserver.ContentServer;
import localserver.ContentStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The cards of one's own channels, from the guide's list of them: a public one and a private one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class ChannelCardTest {

	@Test
	public void ownChannelsShowSubscribersRatingAndOwner() {
		TestApp.startServers();
		ContentStore store = ContentServer.getStore();
		store.addUser("ann", "secret", "ann@example.org");
		store.addUser("bob", "pw", "bob@example.org");
		store.addUser("cy", "pw", "cy@example.org");
		store.setProfile("ann", "Reads everything about the harbor.", "/data/images/harbor.jpg");
		// addChannel returns the new channel's id, which the line-up and rating calls below use;
		// the final flag makes the channel public.
		String picks = store.addChannel("News", "Harbor Picks", "Ann's reading on the port.", "ann", true);
		store.addChannel("Life", "Ann's Recipes", "Kept for herself.", "ann", false);
		store.addToLineup("bob", picks);
		store.addToLineup("cy", picks);
		// With ratings of 4 and 5, the star loop below expects stars one to four filled and the
		// fifth empty.
		store.rate("bob", picks, 4);
		store.rate("cy", picks, 5);
		// Ann has a profile
		UserCache.getInstance().getCurrentUser().setUser("ann");
		// The current user is set before launch, so the app starts as the channels' owner.
		UserCache.getInstance().getCurrentUser().setPassword("secret");
		Activity home = TestApp.launch();
		TestApp.idleUntil(() -> ((ViewGroup) home.findViewById(R.id.top_folders)).getChildCount() == 8, 10000);
		// Drains every activity start queued during launch without running it, so the later
		// startNext and nextStarted calls see only what the steps below cause.
		while (TestApp.nextStarted() != null) {
			// the first run's prompts
		}
		// The build tab lists one's own channels; info looks for the titles there.
		home.findViewById(R.id.build_tab).performClick();
		TestApp.idleFor(100);

		Activity card = info(home, "Harbor Picks");
		List<String> texts = Card.texts(card);
		assertTrue(texts.toString(), texts.containsAll(List.of("Harbor Picks", "ann", "Ann's reading on the port.", "2 subscribers", "2 ratings",
			card.getString(R.string.edit_channel))));
		// The owner's own channel offers Edit rather than Add to favorites.
		assertFalse(texts.contains(card.getString(R.string.add_to_favorites)));
		int[] stars = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };
		for (int i = 0; i < 5; i++) {
			ImageView star = (ImageView) card.findViewById(stars[i]);
			// Each star is checked by the resource id its drawable was created from.
			assertEquals(i < 4 ? R.drawable.star : R.drawable.star_empty, shadowOf(star.getDrawable()).getCreatedFromResId());
		}
		// the owner's name tells who she is; her picture comes, and the bio still shows whole
		card.findViewById(R.id.chandet_author).performClick();
		View about = TestApp.popup();
		// The avatar loads asynchronously. The test waits for it to appear, then gives the popover
		// 100 ms to lay out before measuring.
		TestApp.idleUntil(() -> about.findViewById(R.id.qa_avatar).getVisibility() == View.VISIBLE, 5000);
		TestApp.idleFor(100);
		View bio = TestApp.viewWithText(about, "Reads everything about the harbor.");
		Rect shown = new Rect();
		// A visible rectangle as tall as the view means the bio is not clipped.
		assertTrue(bio != null && bio.getGlobalVisibleRect(shown) && shown.height() == bio.getHeight());
		// The card is finished so the next info call starts again from home.
		card.finish();

		// a private channel has no rating; sharing it asks to make it public first
		card = info(home, "Ann's Recipes");
		texts = Card.texts(card);
		assertTrue(texts.toString(), texts.contains(card.getString(R.string.private_s)));
		assertFalse(texts.toString().contains("rating") || texts.toString().contains("subscriber"));
		card.findViewById(R.id.chandet_share).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(card.getString(R.string.share_private_channel_prompt), shadowOf(prompt).getMessage().toString());
		// Confirming the prompt should queue an edit of the same channel in share mode; the test
		// maps its CHANNELID back to a title through the store.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleFor(100);
		Intent edit = TestApp.nextStarted();
		assertEquals("com.handmark.gateway.controller.GatewayCreateChannel", edit.getStringExtra("ACTIVITYCONTROLLER"));
		assertEquals("share", edit.getStringExtra("dialogmode"));
		assertEquals("Ann's Recipes", store.getChannelTitle(edit.getStringExtra("CHANNELID")));
	}

	/** Taps the info icon of a row of the guide: the channel's card. */
	private static Activity info(Activity home, String title) {
		// The subscribed view in the row is the info icon. The card gets 1000 ms to load its
		// details.
		TestApp.overlay(home.findViewById(R.id.channel_lists_container), title, R.id.subscribed).performClick();
		Activity card = TestApp.startNext();
		TestApp.idleFor(1000);
		return card;
	}
}
