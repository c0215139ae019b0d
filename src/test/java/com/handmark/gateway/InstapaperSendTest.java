package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.handmark.TestApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.dev.R;

import java.util.Arrays;

import localserver.InstapaperServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sending a story to Instapaper from its share menu: sign in first, then it is kept for the account. */
@RunWith(RobolectricTestRunner.class)
public class InstapaperSendTest {

	private static final String STORY = "Harbor city opens new ferry terminal";
	private static final String LINK = "http://127.0.0.1:18080/data/stories/world.html#w1";
	private static final String ACCOUNT = "paper.reader@example.com";

	@Test
	public void signsInAndSendsTheStory() {
		ChannelViewer channel = Reading.openFavourite("World Desk");
		Reading.pane(Reading.currentList(channel), STORY).performLongClick();
		TestApp.clickText(TestApp.popup(), "Read later");

		// not signed in yet: the sign-in screen comes first
		Activity login = TestApp.startNext();
		((EditText) login.findViewById(R.id.login_email_text)).setText(ACCOUNT);
		((EditText) login.findViewById(R.id.login_password_text)).setText("ink-and-quill");
		login.findViewById(R.id.login_btn).performClick();

		// then the story goes to the account's reading list
		Activity send = TestApp.startWhenAsked();
		TestApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(Arrays.asList(LINK), InstapaperServer.urls(ACCOUNT));
		assertEquals("Added '" + STORY + "' to your Instapaper reading list", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing() && send.isFinishing());

		// a password changed elsewhere since: the story is not kept, and the user is told
		AppSettings.getInstance().setInstapaperPassword("old-password");
		ShadowToast.reset();
		Reading.pane(Reading.currentList(channel), STORY).performLongClick();
		TestApp.clickText(TestApp.popup(), "Read later");
		TestApp.startNext();
		TestApp.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(channel.getString(R.string.share_this_story_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(LINK), InstapaperServer.urls(ACCOUNT));
	}
}
