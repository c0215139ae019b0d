/*
 * Makes a private own channel, shares it from the channel card and checks that the public catalog
 * picks it up. On a private channel the share button first asks to publish. Confirming starts
 * channel creation in its share mode, which shows a success message while the store marks the
 * channel public. Done closes that screen and the public tab then lists the channel. A second
 * share from the card opens the share popup at once.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing one's own private channel from its card makes it public, and the public catalog lists it. */
@RunWith(RobolectricTestRunner.class)
public class PublishChannelTest {

	@Test
	public void aChannelMadePublicShowsInThePublicCatalog() {
		Activity home = TestApp.launch();
		ChannelViewer viewer = OwnChannel.make(home, "Weeknight cooking");
		// The new channel's id is read before publishing so that the store can be asked about it
		// afterwards.
		String id = ContentServer.getStore().getChannelIds("lena").get(0);
		// Before sharing, the public tab must not list the channel.
		assertFalse(OwnChannel.guide(home, R.id.public_tab).contains("Weeknight cooking"));

		viewer.findViewById(R.id.channel_overlay).performClick();
		Activity card = TestApp.startNext();
		card.findViewById(R.id.chandet_share).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(home.getString(R.string.share_private_channel_prompt), Shadows.shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle lets the confirmation's start request be made before editor() reads it.
		TestApp.idleFor(100);
		Activity share = OwnChannel.editor();
		// Waiting for the share screen lets publishing finish before the store is checked.
		TestApp.idleUntil(() -> share.findViewById(R.id.share_screen).getVisibility() == View.VISIBLE, 10000);
		assertEquals("Your channel Weeknight cooking was created in Entertainment.",
			((TextView) share.findViewById(R.id.success_message)).getText().toString());
		assertTrue(ContentServer.getStore().isPublic(id));
		share.findViewById(R.id.create_btn).performClick();
		assertTrue(share.isFinishing());

		TestApp.idleUntil(() -> OwnChannel.guide(home, R.id.public_tab).contains("Weeknight cooking"), 10000);
		// the card knows it public now: sharing goes straight to the share actions
		viewer.findViewById(R.id.channel_overlay).performClick();
		// A new card is started here, so it has to learn the public state afresh.
		TestApp.startNext().findViewById(R.id.chandet_share).performClick();
		TestApp.idleFor(100);
		// TestApp.popup returns the popup now shown, and the share_email entry marks it as the
		// share actions.
		assertTrue(TestApp.texts(TestApp.popup()).contains(home.getString(R.string.share_email)));
	}
}
