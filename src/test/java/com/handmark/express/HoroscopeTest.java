/*
 * Gets the "HAPPY BIRTHDAY" details activity from Ticker.open after the first-run prompts, and
 * taps the subtitle's overlay to open the sign settings. It enables two signs through the box on
 * each row and checks the configuration. Then it taps LEO's row, which finishes the settings, and
 * reads the first page of the details. draw has to run before reading, because the reading is laid
 * out when the screen is drawn.
 */
package com.handmark.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.express.horoscopes.HoroscopeConfiguration;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Horoscopes: two signs chosen in the settings, then one sign's reading of the day. */
@RunWith(RobolectricTestRunner.class)
public class HoroscopeTest {

	@Test
	public void chooseSignsAndReadHoroscope() {
		Activity details = Ticker.open(TestApp.launchPastPrompts(), "HAPPY BIRTHDAY");
		View root = details.getWindow().getDecorView();
		assertTrue(TestApp.texts(root).toString(), TestApp.texts(root).contains("HAPPY BIRTHDAY"));

		// The overlay takes the row's taps, so the click goes to it rather than to the subtitle's
		// text.
		details.findViewById(R.id.content_subtitle2).findViewById(R.id.overlay).performClick();
		Activity settings = TestApp.startNext();
		ListView list = (ListView) settings.findViewById(R.id.mod_settings_items);
		List<String> signs = TestApp.texts(list);
		assertEquals("BIRTHDAYS", signs.get(0));

		// a tap on a row's box turns the sign on
		for (String sign : new String[] { "ARIES", "LEO" }) {
			int at = signs.indexOf(sign);
			// The index in signs equals the adapter position only while each row shows exactly one
			// text. getChildAt counts visible rows, as in clickItem.
			list.getChildAt(at - list.getFirstVisiblePosition()).findViewById(R.id.enabled).performClick();
		}
		HoroscopeConfiguration config = HoroscopeConfiguration.getInstance();
		// One entry was on before, so the two taps make three, with ARIES and LEO after it.
		assertEquals(3, config.getEnabledCount());
		assertEquals("ARIES", config.getEnabledItem(1));
		assertEquals("LEO", config.getEnabledItem(2));

		// a tap on the row shows that sign's reading
		TestApp.clickItem(list, signs.indexOf("LEO"));
		assertTrue(settings.isFinishing());
		TestApp.idleFor(200);
		draw(root);
		ViewGroup pages = (ViewGroup) details.findViewById(R.id.mod_detail_root);
		List<String> texts = TestApp.texts(((ContentViewGroup) pages.getChildAt(0)).getCurrentScreenView());
		assertEquals("LEO", texts.get(0));
		String reading = String.join(" ", texts.subList(1, texts.size()));
		// Three sentences, each a capital letter, text without a period, then a period and an
		// optional space, such as "Be bold. Call a friend. Rest early.".
		assertTrue(reading, reading.matches("([A-Z][^.]+\\. ?){3}"));
	}

	/** The reading is laid out around the sign's picture when the screen is drawn. */
	private static void draw(View root) {
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		TestApp.idleFor(100);
	}
}
