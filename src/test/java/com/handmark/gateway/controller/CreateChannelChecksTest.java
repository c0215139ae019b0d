/*
 * Runs creation from the Sports catalog folder's channel list, after the new user's profile, and
 * checks the three refusals before the channel is made. Create with no name shows an alert. Create
 * with a name but no source opens the add-sources screen and sends no channel request. A blank
 * name passes the app and is refused by the server, which leaves creation open with nothing
 * stored. The ContentServer "channel" request counter and the store's channel ids for the new user
 * confirm what reached the server.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/**
 * Creation from a catalog folder (its genre chosen already): with no name the app asks for one,
 * with no source it opens the sources, and a blank name the server refuses leaves creation open.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateChannelChecksTest {

	@Test
	public void aChannelNeedsANameAndASource() {
		Activity home = TestApp.launch();
		ViewGroup folders = (ViewGroup) home.findViewById(R.id.top_folders);
		// The guide is taken as loaded once all eight top folders are shown, and the Sports folder
		// can then be tapped.
		TestApp.idleUntil(() -> folders.getChildCount() == 8, 10000);
		TestApp.overlay(folders, "Sports", R.id.overlay).performClick();
		// The folder's activity has a create row in its channel list, and creation started from
		// there already has the folder's genre.
		Activity creation = ChannelCreation.fromCreateRow(TestApp.startNext().findViewById(R.id.channels_layout));
		TextView title = (TextView) creation.findViewById(R.id.action_name);
		// This is a baseline count, because earlier steps may already have sent channel requests.
		int requests = ContentServer.getRequestCount("channel");

		creation.findViewById(R.id.create_btn).performClick();
		TestApp.idleFor(100);
		AlertDialog noName = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(home.getString(R.string.no_channel_name), Shadows.shadowOf(noName).getMessage().toString());
		noName.dismiss();

		EditText name = (EditText) creation.findViewById(R.id.about_screen).findViewById(R.id.name_text);
		name.setText("Race day");
		creation.findViewById(R.id.create_btn).performClick();
		assertEquals(View.VISIBLE, creation.findViewById(R.id.add_sources_screen).getVisibility());
		assertEquals(home.getString(R.string.add_sources), title.getText().toString());
		// With no source, the server was not contacted: the count is still the baseline.
		assertEquals(requests, ContentServer.getRequestCount("channel"));

		ChannelCreation.search(creation, R.id.rss_tab, "scoreboard");
		ChannelCreation.tapSource(creation, "Scoreboard");
		// After the source is picked, this click returns to the about screen, where the name is
		// set to blank.
		creation.findViewById(R.id.create_btn).performClick();
		name.setText("   ");
		creation.findViewById(R.id.create_btn).performClick();
		// Three spaces are not caught like an empty name. The request goes out (baseline + 1) and
		// the title returns to the create title once the refusal arrives.
		TestApp.idleUntil(() -> ContentServer.getRequestCount("channel") == requests + 1
			&& home.getString(R.string.create_channel).equals(title.getText().toString()), 10000);
		TestApp.idleFor(100);
		AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The refusal must be a new alert, not the earlier no-name dialog, and it must still be
		// showing.
		assertTrue(refused != noName && refused.isShowing());
		refused.dismiss();
		assertTrue(ContentServer.getStore().getChannelIds("lena").isEmpty());

		name.setText("Race day");
		// Because the genre came from the folder, no category is asked for and the viewer starts
		// directly.
		creation.findViewById(R.id.create_btn).performClick();
		Intent[] viewer = new Intent[1];
		TestApp.idleUntil(() -> (viewer[0] = TestApp.nextStarted()) != null, 10000);
		assertEquals(ChannelViewer.class.getName(), viewer[0].getComponent().getClassName());
		// The store now holds the created channel as the user's first id, under the typed title.
		String id = ContentServer.getStore().getChannelIds("lena").get(0);
		assertEquals("Race day", ContentServer.getStore().getChannelTitle(id));
	}
}
