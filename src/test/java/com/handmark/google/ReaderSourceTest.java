package com.handmark.google;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.handmark.TestApp;
import com.handmark.gateway.Home;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppBrowser;
import com.handmark.mpp.server.MppNewUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderSourceTest {

	@Test
	public void explore() throws Exception {
		Activity home = TestApp.launch();
		CustomDataManager.initialize();
		new MppNewUser(null, false, false).run();
		MppBrowser browser = new MppBrowser(null);
		browser.run();
		GroupDataCache.replaceInstance(2, browser.getCatalogCache());
		System.out.println("BM1 " + GroupDataCache.getCatalog().getBookmarkById("1") + " " + GroupDataCache.getCatalog().getBookmarkById("G1"));
		Intent intent = Home.getDialogIntent();
		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayCreateChannel");
		intent.putExtra("LAYOUT_ID", R.layout.gateway_create_channel);
		intent.putExtra("GENRE", "G1");
		Activity create = TestApp.start(intent);
		TestApp.idleFor(300);
		System.out.println("ABOUT " + TestApp.texts(create.getWindow().getDecorView()));
		create.findViewById(R.id.add_sources_btn).findViewById(R.id.overlay).performClick();
		TestApp.idleFor(300);
		((RadioGroup) create.findViewById(R.id.add_sources_screen).findViewById(R.id.sources_group_header)).check(R.id.rss_tab);
		TestApp.idleFor(500);
		ListView list = (ListView) create.findViewById(R.id.add_sources_screen).findViewById(R.id.sources_list);
		System.out.println("LIST " + TestApp.texts(list));
		for (int i = 0; i < list.getChildCount(); i++)
			if (TestApp.texts(list.getChildAt(i)).contains("Sign in to Google to see your feeds"))
				list.getChildAt(i).performClick();
		GoogleSteps.approveSignIn(TestApp.startNext());
		TestApp.idleFor(2000);
		System.out.println("LIST2 " + TestApp.texts(list));
		for (int i = 0; i < list.getChildCount(); i++)
			if (TestApp.texts(list.getChildAt(i)).contains("Kitchen Table"))
				list.getChildAt(i).performClick();
		TestApp.idleFor(300);
		create.findViewById(R.id.create_btn).performClick();
		TestApp.idleFor(300);
		System.out.println("ABOUT2 " + TestApp.texts(create.getWindow().getDecorView()));
		((EditText) create.findViewById(R.id.name_text)).setText("My kitchen");
		create.findViewById(R.id.private_tab).performClick();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		create.findViewById(R.id.create_btn).performClick();
		TestApp.idleFor(3000);
		System.out.println("AFTER " + TestApp.texts(create.getWindow().getDecorView()));
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("DIALOG " + (d == null ? null : shadowOf(d).getMessage()));
		System.out.println("CHANNELS " + localserver.ContentServer.getStore().getChannelIds(com.handmark.mpp.data.UserCache.getInstance().getCurrentUser().getUser()));
		Activity viewer = TestApp.startNext();
		TestApp.idleFor(3000);
		System.out.println("VIEWER " + TestApp.texts(viewer.getWindow().getDecorView()));
	}
}
