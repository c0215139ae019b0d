/*
 * Drives the prompts on a start after an update. The settings are first put into the state of a
 * user who saw the welcome, accepted the terms, launched four times and last ran version code 26.
 * The app is then launched, and each screen it asks to start is taken in turn from TestApp's
 * queue: what's new first, then the rating prompt, then nothing more.
 */
package com.handmark.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.TestApp;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prompts of a user who updated from version 26 and starts the app the fifth time. */
@RunWith(RobolectricTestRunner.class)
public class HomePromptsTest {

	@Test
	public void anUpdateShowsWhatsNewAndTheFifthLaunchAsksForARating() {
		AppSettings settings = AppSettings.getInstance();
		settings.setWelcomeShown(true);
		settings.setTermsConditionsAccepted();
		// Four earlier launches make the coming launch the fifth, which is the launch the rating
		// prompt is expected on.
		for (int i = 0; i < 4; i++) {
			settings.incrementLaunchCount();
		}
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		// commit writes the value synchronously, so the older version code is stored before
		// launch. The test reads launch_count back from this same file later.
		prefs.edit().putInt("version_code", 26).commit();

		Activity home = TestApp.launch();

		// what's new lists the features of the versions after 26, over the rating prompt
		Activity whatsNew = TestApp.startNext();
		List<String> texts = TestApp.texts(whatsNew.getWindow().getDecorView());
		// The features of the versions after 26 are listed, and feature_widget is expected to be
		// left out.
		assertTrue(texts.contains(home.getString(R.string.feature_memory_231)));
		assertTrue(texts.contains(home.getString(R.string.feature_ics_support_234)));
		assertFalse(texts.contains(home.getString(R.string.feature_widget)));
		// Showing what's new stores the current version code as the previous one, so the next
		// start no longer counts as an update.
		assertEquals(Configuration.getVersionCode(), settings.getPreviousVersionCode());

		Activity rate = TestApp.startNext();
		assertTrue(TestApp.texts(rate.getWindow().getDecorView()).contains(home.getString(R.string.rateit_message)));
		// The click goes to the overlay child inside the remind-me button, not to the button
		// itself.
		rate.findViewById(R.id.remindme_btn).findViewById(R.id.overlay).performClick();
		assertTrue(rate.isFinishing());
		// "remind me later" counts the launches again from none
		assertEquals(0, prefs.getInt("launch_count", -1));
		// no terms and no welcome for this user
		assertNull(TestApp.nextStarted());
	}
}
