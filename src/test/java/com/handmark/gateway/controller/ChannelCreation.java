/*
 * Steps of channel creation as a user would take them, shared by the creation tests. open() goes
 * through fromGuide, which calls fromCreateRow, which calls makeProfile, so any path into creation
 * first makes the profile a new user is asked for. The profile and creation screens are found with
 * started(), which takes intents off the shared started-activity queue and discards the others.
 * After that, search() and tapSource() pick sources on the add-sources screen, and create()
 * finishes by naming the channel, picking a category and opening ChannelViewer.
 */
package com.handmark.gateway.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.dev.R;

import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Steps of channel creation as a user takes them, from the guide's create row to the new channel. */
final class ChannelCreation {

	private ChannelCreation() {
	}

	/**
	 * Starts the app and taps the guide's create row; the new (anonymous) user is asked for a
	 * profile first and makes one; channel creation opens, and its add-sources screen.
	 */
	static Activity open() {
		// Creation opens on the about screen, so the add-sources button's overlay is tapped to
		// reach the sources.
		Activity creation = fromGuide(TestApp.launch());
		creation.findViewById(R.id.about_screen).findViewById(R.id.add_sources_btn).findViewById(R.id.overlay).performClick();
		return creation;
	}

	/** Taps the create row of the started app's guide, makes the asked-for profile; channel creation opens. */
	static Activity fromGuide(final Activity home) {
		// The guide is taken as loaded once its eight top folders are shown; tapping the build tab
		// earlier could find no create row.
		TestApp.idleUntil(() -> ((ViewGroup) home.findViewById(R.id.top_folders)).getChildCount() == 8, 10000);
		home.findViewById(R.id.build_tab).performClick();
		// The build tab's lists are filled after the click, so the test idles briefly before
		// looking for the create row.
		TestApp.idleFor(100);
		return fromCreateRow(home.findViewById(R.id.channel_lists_container));
	}

	/** Taps the create row of a guide list; the new (anonymous) user makes the asked-for profile; channel creation opens. */
	static Activity fromCreateRow(View list) {
		// The create row is found in the given list by the create_channel string, and its overlay
		// view is tapped.
		TestApp.overlay(list, list.getContext().getString(R.string.create_channel), R.id.overlay).performClick();
		return makeProfile();
	}

	/** The new (anonymous) user, asked for a profile, makes one; channel creation opens. */
	static Activity makeProfile() {
		// The profile prompt is a popup window, not an activity, so it is read as the latest popup
		// the shadow application recorded.
		View prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		prompt.findViewById(R.id.create_btn).findViewById(R.id.overlay).performClick();
		// Other activities may have been started before the profile screen, so started() skips
		// them to find the profile controller's intent.
		Activity profile = TestApp.start(started("GatewayProfile"));
		((EditText) profile.findViewById(R.id.name_text)).setText("lena");
		((EditText) profile.findViewById(R.id.email_text)).setText("lena@example.org");
		((EditText) profile.findViewById(R.id.password_text)).setText("tulips");
		((EditText) profile.findViewById(R.id.confirm_password_text)).setText("tulips");
		profile.findViewById(R.id.done_btn).performClick();
		// A one-element array lets the lambda store the intent it finds.
		final Intent[] create = new Intent[1];
		// Creation starts only after the profile is submitted and processed, so the test polls
		// until its intent is queued.
		TestApp.idleUntil(() -> (create[0] = started("GatewayCreateChannel")) != null, 10000);
		return TestApp.start(create[0]);
	}

	/** The next activity started for the controller, skipping the others (the first run's screens), or null. */
	private static Intent started(String controller) {
		// nextStarted() removes each intent it returns, so non-matching intents are dropped for
		// good. The loop returns null once the queue is empty.
		for (Intent i = TestApp.nextStarted(); i != null; i = TestApp.nextStarted()) {
			if (("com.handmark.gateway.controller." + controller).equals(i.getStringExtra("ACTIVITYCONTROLLER"))) {
				return i;
			}
		}
		return null;
	}

	/** Types a search on a tab of the add-sources screen and waits for its results. */
	static void search(final Activity creation, int tab, String text) {
		View screen = creation.findViewById(R.id.add_sources_screen);
		((RadioGroup) screen.findViewById(R.id.sources_group_header)).check(tab);
		((EditText) creation.findViewById(R.id.searchbar_text)).setText(text);
		// The idle outlasts the app's delay before a search starts. The wait then holds until the
		// searching row has left the sources list, and a last idle lets the results settle.
		TestApp.idleFor(1100);
		TestApp.idleUntil(() -> !sources(creation).contains(creation.getString(R.string.searching_elipsis)), 10000);
		TestApp.idleFor(300);
	}

	/** The texts of the sources list. */
	static List<String> sources(Activity creation) {
		// The texts of every view in the sources list, in view order.
		return TestApp.texts(creation.findViewById(R.id.sources_list));
	}

	/** Taps the row of the sources list that shows the text. */
	static void tapSource(Activity creation, String text) {
		ListView list = (ListView) creation.findViewById(R.id.sources_list);
		View row = TestApp.viewWithText(list, text);
		// The message lists every text in the list, so a failed lookup shows what was there
		// instead.
		assertNotNull(text + " not in " + TestApp.texts(list), row);
		// The climb goes from the matching text view to the list's direct child, so the tap lands
		// on the whole row.
		while (row.getParent() != list) {
			row = (View) row.getParent();
		}
		row.performClick();
		TestApp.idleFor(300);
	}

	/**
	 * Adds the picked sources, names the channel, picks the Entertainment category when asked for
	 * one, and opens the new channel in the viewer as creation does.
	 */
	static ChannelViewer create(Activity creation, String name) {
		// The first click leaves the sources screen for the about screen, where the name field is.
		creation.findViewById(R.id.create_btn).performClick();
		((EditText) creation.findViewById(R.id.about_screen).findViewById(R.id.name_text)).setText(name);
		// The second click with a name asks for a category; the short idle lets that prompt show
		// before Entertainment is tapped.
		creation.findViewById(R.id.create_btn).performClick();
		TestApp.idleFor(100);
		creation.findViewById(R.id.entertainment_pane).performClick();
		final Intent[] viewer = new Intent[1];
		TestApp.idleUntil(() -> (viewer[0] = TestApp.nextStarted()) != null, 10000);
		// The intent is checked to target ChannelViewer before it is started and cast.
		assertEquals(ChannelViewer.class.getName(), viewer[0].getComponent().getClassName());
		return (ChannelViewer) TestApp.start(viewer[0]);
	}
}
