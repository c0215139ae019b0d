/*
 * Checks that the widget's right and left buttons step through the Scoreboard channel's three
 * items, newest first, and that pressing right on the last item keeps it shown.
 */
package com.handmark.mpp.gateway;

import static org.junit.Assert.assertEquals;

import com.handmark.TestApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetPagingTest {

	@Test
	public void nextAndPreviousPageThroughTheItemsAndStopAtTheEnds() {
		TestApp.startDevice(100);
		WidgetUser user = new WidgetUser();
		user.choose("Scoreboard");
		user.shows("Harbor Hawks win season opener 3-1");

		// Each step shows the item's title and its summary under the channel name.
		user.tap(R.id.right);
		assertEquals(List.of("Scoreboard", "Marathon route announced for spring race",
			"The course now follows the river and finishes in the old market square."),
			user.shows("Marathon route announced for spring race"));
		user.tap(R.id.right);
		user.shows("Junior tennis camp opens registration");
		user.tap(R.id.right);	// the last item: forward stays there
		// shows would return at once on the text already there, so a fixed idle after the services
		// run gives any stray change time to appear.
		TestApp.runStartedServices();
		TestApp.idleFor(500);
		assertEquals(List.of("Scoreboard", "Junior tennis camp opens registration",
			"Places for players aged eight to fourteen are open until the end of the month."),
			TestApp.texts(TestApp.widgetView(user.mWidgetId)));
		user.tap(R.id.left);
		assertEquals(List.of("Scoreboard", "Marathon route announced for spring race",
			"The course now follows the river and finishes in the old market square."),
			user.shows("Marathon route announced for spring race"));
	}
}
