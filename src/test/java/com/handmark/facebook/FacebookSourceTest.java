/*
 * Adds a content-server user, waits for Home's eight top folders, and taps create channel on the
 * build tab, which asks a guest to log in. Logging in as that user starts the channel creation
 * controller. Choosing a custom audience needs Facebook, so a login activity starts and is filled.
 * The share list then shows an all-friends entry and the friends; one friend is picked, and the
 * groups tab lists groups.
 */
package com.handmark.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.RadioButton;

import com.handmark.TestApp;
import com.handmark.gateway.adapters.AbsBaseSourceAdapter;
import com.handmark.mpp.dev.R;

import java.util.Arrays;
import java.util.List;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new channel shared with a custom Facebook audience: the user's friends and groups to pick from. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSourceTest {

	@Test
	public void theCustomAudienceListsFriendsAndGroupsToPick() {
		// The servers start before the user is added so the store exists.
		TestApp.startServers();
		ContentServer.getStore().addUser("pat", "secret", "pat@example.com");
		Activity home = TestApp.launchPastPrompts();
		ViewGroup folders = (ViewGroup) home.findViewById(R.id.top_folders);
		// The test waits until Home shows eight top folders.
		TestApp.idleUntil(() -> folders.getChildCount() == 8, 10000);

		// "Create channel" asks a guest to log in to a profile first
		home.findViewById(R.id.build_tab).performClick();
		TestApp.idleFor(100);
		// Climbs two parents from the label to the row that holds the overlay.
		View row = (View) TestApp.viewWithText(home.findViewById(R.id.channel_lists_container),
			home.getString(R.string.create_channel)).getParent().getParent();
		row.findViewById(R.id.overlay).performClick();
		PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		prompt.getContentView().findViewById(R.id.login_btn).findViewById(R.id.overlay).performClick();
		Activity profile = TestApp.startNext();
		((EditText) profile.findViewById(R.id.login_username_text)).setText("pat");
		((EditText) profile.findViewById(R.id.login_password_text)).setText("secret");
		profile.findViewById(R.id.done_btn).performClick();
		Intent[] next = new Intent[1];
		// Polls for up to 10 seconds until the login starts the next activity, then checks which
		// controller it names.
		TestApp.idleUntil(() -> (next[0] = TestApp.nextStarted()) != null, 10000);
		assertEquals("com.handmark.gateway.controller.GatewayCreateChannel", next[0].getStringExtra("ACTIVITYCONTROLLER"));
		Activity create = TestApp.start(next[0]);

		// a custom audience asks to sign in to Facebook first
		((RadioButton) create.findViewById(R.id.custom_tab)).setChecked(true);
		// Checking the radio button triggers its listener at once, which starts the Facebook
		// login.
		TestApp.startNext();
		FacebookSteps.logIn(FacebookSteps.EMAIL, FacebookSteps.PASSWORD);
		View screen = create.findViewById(R.id.custom_share_screen);
		ListView list = (ListView) screen.findViewById(R.id.share_list);
		TestApp.idleUntil(() -> TestApp.texts(list).contains("Alex Moreno"), 5000);
		// The all-friends string resource comes first, then the friends in the order shown.
		assertEquals(Arrays.asList(create.getString(R.string.all_my_friends), "Alex Moreno", "Dana Whitfield", "Sam Okafor"),
			TestApp.texts(list));

		row = FacebookSteps.find(list, "Dana Whitfield");
		// Climbs until an ancestor's tag is the adapter's item, the row whose click changes the
		// selection.
		while (!(row.getTag() instanceof AbsBaseSourceAdapter.BaseAdapterItem)) {
			row = (View) row.getParent();
		}
		row.performClick();
		// Exactly one source is selected after the click.
		assertEquals(1, ((AbsBaseSourceAdapter) list.getAdapter()).getSourceCount());
		((RadioButton) screen.findViewById(R.id.groups_tab)).setChecked(true);
		// Switching to the groups tab refills the same ListView with groups.
		TestApp.idleUntil(() -> TestApp.texts(list).contains("Harbor Rowing Club"), 5000);
		List<String> groups = TestApp.texts(list);
		assertTrue(groups.toString(), groups.containsAll(Arrays.asList("Harbor Rowing Club", "Library Volunteers")));
	}
}
