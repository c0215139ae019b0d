/*
 * Checks that right after a channel is picked, the widget shows the channel name above the
 * channel's newest item.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;

import com.handmark.TestApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetShowsFirstItemTest {

	@Test
	public void aConfiguredWidgetShowsItsChannelsNewestItem() {
		TestApp.startDevice(100);
		WidgetUser user = new WidgetUser();
		user.choose("Scoreboard");
		// shows returns every text the widget shows, so the list also proves nothing else is
		// there.
		assertEquals(List.of("Scoreboard", "Harbor Hawks win season opener 3-1"), user.shows("Harbor Hawks win season opener 3-1"));
	}
}
