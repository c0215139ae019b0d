/*
 * Reaches the stocks settings from the stocks details through the title's overlay, then opens the
 * add screen and submits three symbols at once. The unknown symbol raises an alert and stays in
 * the box, while the known ones join the settings list after the defaults. Closing the add screen
 * and picking a new row finishes the settings, and that stock's quote is read from the details'
 * decor view captured at the start.
 */
package com.handmark.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.mpp.dev.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stocks: two symbols and an unknown one added at once, then a new stock's quote. */
@RunWith(RobolectricTestRunner.class)
public class StocksTest {

	@Test
	public void addStocksAndSeeQuotes() {
		Activity details = Ticker.open(TestApp.launchPastPrompts(), "Dow Jones Industrial Average");
		View root = details.getWindow().getDecorView();
		assertTrue(TestApp.texts(root).contains("Dow Jones Industrial Average"));

		// The tap goes to the overlay child of the title; the add button below is reached the same
		// way.
		details.findViewById(R.id.stock_title).findViewById(R.id.overlay).performClick();
		Activity settings = TestApp.startNext();
		ListView list = (ListView) settings.findViewById(R.id.mod_settings_items);
		// The settings list starts with the two default quotes, in the ticker's order.
		assertEquals(Arrays.asList("Dow Jones Industrial Average", "Nasdaq Composite"), TestApp.texts(list));

		settings.findViewById(R.id.mod_settings_add).findViewById(R.id.overlay).performClick();
		Activity add = TestApp.startNext();
		EditText symbols = (EditText) add.findViewById(R.id.symbol_edit);
		// The symbols are separated by commas and typed in lower case. The Enter key submits them.
		symbols.setText("ibm, ko, zzzz");
		symbols.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		// the unknown symbol is reported and left in the box
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message gives the failures out of the total, here 1 of 3, then one line per unknown
		// symbol in upper case.
		assertEquals("1 of the 3 symbols were not added.\nNo stock matches ZZZZ.\n", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.idleFor(0);
		// After the alert is dismissed, only the rejected symbol is left in the box, upper-cased,
		// and the add screen stays open.
		assertEquals("ZZZZ", symbols.getText().toString());
		assertFalse(add.isFinishing());
		// The box is cleared, then close finishes the add screen.
		add.findViewById(R.id.clear_search).performClick();
		add.findViewById(R.id.stock_add_close).performClick();
		assertTrue(add.isFinishing());

		TestApp.idleFor(200);
		// The added stocks follow the defaults in the order typed, shown by their full names.
		assertEquals(Arrays.asList("Dow Jones Industrial Average", "Nasdaq Composite", "International Business Machines", "Coca-Cola"),
				TestApp.texts(list));

		// picking a stock shows its quote on the details
		TestApp.clickItem(list, 2);
		assertTrue(settings.isFinishing());
		TestApp.idleFor(200);
		List<String> quote = TestApp.texts(root);
		int at = quote.indexOf("International Business Machines");
		assertTrue(quote.toString(), at >= 0);
		// The two texts after the name are the price, such as "123.45", and the change, such as
		// "-1.20 (-0.97%)". Unlike the ticker pattern, no space is allowed after the parenthesis.
		assertTrue(quote.get(at + 1), quote.get(at + 1).matches("\\d+\\.\\d\\d"));
		assertTrue(quote.get(at + 2), quote.get(at + 2).matches("-?\\d+\\.\\d\\d \\(-?\\d+\\.\\d\\d%\\)"));
	}
}
