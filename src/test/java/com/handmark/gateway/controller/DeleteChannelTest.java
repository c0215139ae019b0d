/*
 * Deletes one's own channel end to end and checks that it is gone from the server and the guide.
 * OwnChannel.make creates the channel and opens its viewer. The viewer's overlay opens the channel
 * card, the card's first button opens the editor, and the editor's delete button raises a
 * confirmation. After confirming, the store must hold no channel for the account and the build tab
 * must lose the title.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.dev.R;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/** One's own channel is deleted from its editor, opened with the channel card's edit button. */
@RunWith(RobolectricTestRunner.class)
public class DeleteChannelTest {

	@Test
	public void aDeletedChannelLeavesOnesChannels() {
		Activity home = TestApp.launch();
		ChannelViewer viewer = OwnChannel.make(home, "Weeknight cooking");
		assertTrue(OwnChannel.guide(home, R.id.build_tab).contains("Weeknight cooking"));
		viewer.findViewById(R.id.channel_overlay).performClick();
		// startNext starts the card that the viewer asked for; the overlay of chandet_button1 is
		// the edit button that leads to the editor.
		TestApp.startNext().findViewById(R.id.chandet_button1).findViewById(R.id.overlay).performClick();
		Activity editor = OwnChannel.editor();
		editor.findViewById(R.id.about_screen).findViewById(R.id.delete_channel_btn).findViewById(R.id.overlay).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The private-channel wording is expected because OwnChannel.make always creates a private
		// channel.
		assertEquals(home.getString(R.string.delete_channel_confirm_private), Shadows.shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleUntil(editor::isFinishing, 10000);

		// An empty id list shows that the deletion reached the server.
		assertTrue(ContentServer.getStore().getChannelIds("lena").isEmpty());
		// The guide refreshes on its own schedule, so the read is retried until the title is gone.
		TestApp.idleUntil(() -> !OwnChannel.guide(home, R.id.build_tab).contains("Weeknight cooking"), 10000);
	}
}
