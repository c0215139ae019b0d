/*
 * Opens the weather module's details by tapping its row on Home's ticker, checks the title and
 * content, then switches to the stocks module with the button bar and closes the activity. Every
 * step runs on Robolectric's main looper, so the looper is idled, through Ticker and TestApp,
 * before views are read. The details' decor view is captured early so it can still be read after
 * close has been requested.
 */
package com.handmark.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A ticker row opens its module's details; the button bar switches to another module. */
@RunWith(RobolectricTestRunner.class)
public class ModuleDetailsTest {

	@Test
	public void tickerRowOpensDetailsAndBarSwitchesModule() {
		Activity home = TestApp.launchPastPrompts();
		// the quotes have come before the details open
		Ticker.waitFor(home, "Nasdaq Composite");
		// Waiting for the last quote first means the stocks module has its data before the bar
		// switches to it. The row carrying the place name is the weather row, so the tap opens the
		// weather details.
		Activity details = Ticker.open(home, "New York, NY");
		View root = details.getWindow().getDecorView();
		TextView title = (TextView) details.findViewById(R.id.mod_details_title);
		assertEquals("Weather", title.getText().toString());
		assertTrue(TestApp.texts(details.findViewById(R.id.mod_detail_root)).contains("New York, NY"));

		// one button a module, the open one marked
		ViewGroup bar = (ViewGroup) details.findViewById(R.id.mod_button_bar);
		// Three buttons, one for each module the ticker cycles through.
		assertEquals(3, bar.getChildCount());
		View stocks = TestApp.viewWithText(bar, "Stocks");
		// viewWithText may return a label nested inside a button, so the loop climbs to the bar's
		// direct child. That child is the view the test clicks and whose selected state it checks.
		while (stocks.getParent() != bar) {
			stocks = (View) stocks.getParent();
		}
		assertFalse(stocks.isSelected());
		stocks.performClick();
		// The switch happens on the looper, so 100 ms of idling lets the title and content change
		// before they are read.
		TestApp.idleFor(100);
		assertTrue(stocks.isSelected());
		assertEquals("Stocks", title.getText().toString());
		assertTrue(TestApp.texts(details.findViewById(R.id.mod_detail_root)).contains("Dow Jones Industrial Average"));

		details.findViewById(R.id.mod_details_close).performClick();
		// Requesting a finish does not clear the decor view captured earlier, which must still
		// carry text.
		assertTrue(details.isFinishing());
		assertFalse(TestApp.texts(root).isEmpty());
	}
}
