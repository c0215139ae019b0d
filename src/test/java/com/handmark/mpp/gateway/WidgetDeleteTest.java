/*
 * Checks that removing one of two configured widgets clears only its own state in WidgetDataCache,
 * and that removing the last one clears its state too.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.handmark.TestApp;
import com.handmark.mpp.data.WidgetDataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetDeleteTest {

	@Test
	public void deletingAWidgetClearsItsStateAndLeavesTheOthers() {
		TestApp.startDevice(100);
		WidgetUser first = new WidgetUser();
		first.choose("Scoreboard");
		first.shows("Harbor Hawks win season opener 3-1");
		WidgetUser second = new WidgetUser();
		second.choose("Tech Notes");
		second.shows("Tech Notes");

		TestApp.removeWidget(first.mWidgetId, false);
		WidgetDataCache widgets = WidgetDataCache.getInstance();
		assertFalse(widgets.isConfigured(first.mWidgetId));
		// A removed widget reads as an empty channel id, not null.
		assertEquals("", widgets.getChannelId(first.mWidgetId));
		// 1002 is Tech Notes, the second widget's pick.
		assertEquals("1002", widgets.getChannelId(second.mWidgetId));

		TestApp.removeWidget(second.mWidgetId, true);
		assertFalse(widgets.isConfigured(second.mWidgetId));
	}
}
