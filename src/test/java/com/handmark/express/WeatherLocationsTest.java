package com.handmark.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.express.weather.LocationCache;
import com.handmark.mpp.dev.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Weather locations: one added by search (after a typed name that matches no place), one from the
 * city list, then reordered and one removed in the settings' edit mode.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherLocationsTest {

	@Test
	public void addReorderAndRemoveLocations() {
		Activity details = Ticker.open(TestApp.launchPastPrompts(), "New York, NY");

		// the place button opens the weather settings
		details.findViewById(R.id.wea_location_name).findViewById(R.id.overlay).performClick();
		Activity settings = TestApp.startNext();
		ListView list = (ListView) settings.findViewById(R.id.mod_settings_items);

		// by search: three letters, a second's pause, then the matching city
		Activity add = openAdd(settings);
		((EditText) add.findViewById(R.id.searchbar_text)).setText("Pitts");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		ListView matches = (ListView) add.findViewById(R.id.wea_location_matches);
		assertEquals(Arrays.asList("Pitts,US", "Pittsburgh,PA,US"), TestApp.texts(matches));
		// the typed text alone names no place
		add.findViewById(R.id.search_icon).performClick();
		TestApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog notAdded = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unable to add this location. Pitts,US", shadowOf(notAdded).getMessage().toString());
		notAdded.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestApp.clickItem(matches, 1);
		TestApp.idleUntil(add::isFinishing, 10000);

		// from the list: a country, tapped while a search still waits, then its city
		Activity add2 = openAdd(settings);
		ListView picks = (ListView) add2.findViewById(R.id.wea_location_matches);
		((EditText) add2.findViewById(R.id.searchbar_text)).setText("Par");
		TestApp.clickItem(picks, TestApp.texts(picks).indexOf("France"));
		assertEquals(Arrays.asList("Paris"), TestApp.texts(picks));
		TestApp.clickItem(picks, 0);
		TestApp.idleUntil(add2::isFinishing, 10000);

		TestApp.idleFor(200);
		assertEquals(Arrays.asList("New York, NY", "Pittsburgh, PA", "Paris, FR"), TestApp.texts(list));

		// edit: drag Paris by its handle to the top, remove Pittsburgh, save
		settings.findViewById(R.id.mod_settings_edit).performClick();
		TestApp.idleFor(100);
		drag(list, 2, 0);
		TestApp.idleFor(100);
		assertEquals(Arrays.asList("Paris, FR", "New York, NY", "Pittsburgh, PA"), TestApp.texts(list));
		list.getChildAt(2).findViewById(R.id.remove).performClick();
		TestApp.idleFor(100);
		settings.findViewById(R.id.mod_settings_edit).performClick();
		TestApp.idleFor(100);

		assertEquals(Arrays.asList("Paris, FR", "New York, NY"), TestApp.texts(list));
		LocationCache cache = LocationCache.getInstance();
		assertEquals(2, cache.getCount());
		assertEquals(null, cache.getLocation("Pittsburgh+PA+US"));

		// closing shows the first place on the weather details
		settings.findViewById(R.id.mod_settings_close).performClick();
		TestApp.idleFor(200);
		assertTrue(TestApp.texts(details.getWindow().getDecorView()).contains("Paris, FR"));
	}

	private static Activity openAdd(Activity settings) {
		settings.findViewById(R.id.mod_settings_add).findViewById(R.id.overlay).performClick();
		Activity add = TestApp.startNext();
		TestApp.idleFor(100);
		return add;
	}

	/** Drags a row by its handle onto another row, as a finger does. */
	private static void drag(ListView list, int from, int to) {
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		View handle = row.findViewById(R.id.icon);
		int[] l = new int[2], h = new int[2];
		list.getLocationInWindow(l);
		handle.getLocationInWindow(h);
		float x = h[0] - l[0] + handle.getWidth() / 2f;
		float y = h[1] - l[1] + handle.getHeight() / 2f;
		View target = list.getChildAt(to - list.getFirstVisiblePosition());
		float ty = target.getTop() + target.getHeight() / 2f;
		TestApp.drag(list, x, y, 0, (ty - y) / 2, 2);
	}
}
