/*
 * Follows Home's ticker one row at a time: the weather row, then the horoscope, then two stock
 * rows, and back to weather. It first waits until the horoscope and the last quote have each been
 * shown, so every module has loaded before the rows are read in order from the weather row. next
 * moves the shared main looper forward by the five-second flip period and reads whichever row is
 * visible.
 */
package com.handmark.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.handmark.TestApp;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home's ticker flips through the weather, the horoscope and the stock quotes. */
@RunWith(RobolectricTestRunner.class)
public class ModuleTickerTest {

	@Test
	public void tickerShowsWeatherHoroscopeAndStocks() {
		Activity home = TestApp.launchPastPrompts();
		// every module's content has come before the rows are followed from the first
		Ticker.waitFor(home, "HAPPY BIRTHDAY");
		Ticker.waitFor(home, "Nasdaq Composite");
		// the default place: three days' highs and lows, and its temperature now
		List<String> weather = TestApp.texts(Ticker.waitFor(home, "New York, NY"));
		// The weather row is expected to hold exactly 11 texts; the list is printed if the count
		// differs.
		assertEquals(weather.toString(), 11, weather.size());
		// The last text is the current temperature: an optional minus, digits and a degree sign,
		// so "72°" and "-5°" both match.
		assertTrue(weather.toString(), weather.get(weather.size() - 1).matches("-?\\d+\u00b0"));

		List<String> horoscope = next(home);
		assertEquals("HAPPY BIRTHDAY", horoscope.get(0));
		assertTrue(horoscope.get(1).length() > 0);

		List<String> dow = next(home);
		assertEquals("Dow Jones Industrial Average", dow.get(0));
		assertTrue(dow.get(1).matches("\\d+\\.\\d\\d"));
		// The change text allows spaces after the opening parenthesis, so "-12.34 ( -0.08%)" and
		// "5.10 (0.02%)" both match.
		assertTrue(dow.get(2).matches("-?\\d+\\.\\d\\d \\( *-?\\d+\\.\\d\\d%\\)"));
		assertEquals("Nasdaq Composite", next(home).get(0));

		// and back to the start
		assertTrue(next(home).contains("New York, NY"));
	}

	/**
	 * Five seconds of idling is one flip, so each call reads the row after the previous one.
	 */
	private static List<String> next(Activity home) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return TestApp.texts(Ticker.row(home));
	}
}
