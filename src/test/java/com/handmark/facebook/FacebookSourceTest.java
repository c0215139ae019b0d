package com.handmark.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.handmark.TestApp;
import com.handmark.gateway.adapters.AbsBaseSourceAdapter;
import com.handmark.gateway.Home;
import com.handmark.mpp.dev.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new channel shared with a custom Facebook audience: the user's friends and groups to pick from. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSourceTest {

	@Test
	public void theCustomAudienceListsFriendsAndGroupsToPick() {
		Activity home = TestApp.launch();
		Intent intent = Home.getDialogIntent();
		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayCreateChannel");
		intent.putExtra("LAYOUT_ID", R.layout.gateway_create_channel);
		Activity create = TestApp.start(intent);

		// a custom audience asks to sign in to Facebook first
		((RadioButton) create.findViewById(R.id.custom_tab)).setChecked(true);
		TestApp.startNext();
		FacebookSteps.logIn(FacebookSteps.EMAIL, FacebookSteps.PASSWORD);
		View screen = create.findViewById(R.id.custom_share_screen);
		ListView list = (ListView) screen.findViewById(R.id.share_list);
		TestApp.idleUntil(() -> TestApp.texts(list).contains("Alex Moreno"), 5000);
		assertEquals(Arrays.asList(create.getString(R.string.all_my_friends), "Alex Moreno", "Dana Whitfield", "Sam Okafor"),
			TestApp.texts(list));

		View row = FacebookSteps.find(list, "Dana Whitfield");
		while (!(row.getTag() instanceof AbsBaseSourceAdapter.BaseAdapterItem)) {
			row = (View) row.getParent();
		}
		row.performClick();
		assertEquals(1, ((AbsBaseSourceAdapter) list.getAdapter()).getSourceCount());
		((RadioButton) screen.findViewById(R.id.groups_tab)).setChecked(true);
		TestApp.idleUntil(() -> TestApp.texts(list).contains("Harbor Rowing Club"), 5000);
		List<String> groups = TestApp.texts(list);
		assertTrue(groups.toString(), groups.containsAll(Arrays.asList("Harbor Rowing Club", "Library Volunteers")));
	}
}
