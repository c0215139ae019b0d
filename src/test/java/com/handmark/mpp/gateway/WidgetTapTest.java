/*
 * Checks what each tap area of the widget opens: the story area opens the shown story, the title
 * bar opens ChannelViewer on the widget's channel, and the logo opens Home with the widget id in
 * its intent.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.gateway.Home;
import com.handmark.mpp.widget.ContentViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTapTest {

	@Test
	public void tappingTheStoryOpensItTheTitleItsChannelAndTheLogoTheApp() {
		TestApp.startDevice(100);
		WidgetUser user = new WidgetUser();
		user.choose("Scoreboard");
		user.shows("Harbor Hawks win season opener 3-1");
		// Pages to the second item so the opened story must be the one shown, not the first.
		user.tap(R.id.right);
		user.shows("Marathon route announced for spring race");

		user.tap(R.id.story_container);
		Activity story = TestApp.startNext();
		TestApp.idleFor(1000);
		ContentViewGroup stories = (ContentViewGroup) story.findViewById(R.id.items_container);
		assertTrue(TestApp.texts(stories.getCurrentScreenView()).contains("Marathon route announced for spring race"));

		user.tap(R.id.widget_title_bar);
		// Only the started intent is checked; no ChannelViewer is created here.
		Intent channel = TestApp.nextStarted();
		assertEquals(ChannelViewer.class.getName(), channel.getComponent().getClassName());
		assertEquals("1003", channel.getStringExtra("CHANNELID"));

		user.tap(R.id.logo);
		Activity home = TestApp.startNext();
		assertEquals(Home.class, home.getClass());
		assertFalse(home.isFinishing());
		assertEquals(user.mWidgetId, home.getIntent().getIntExtra("widgetId", -1));
	}
}
