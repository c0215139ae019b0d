package com.handmark.google;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.handmark.TestApp;
import com.handmark.gateway.ChannelViewer;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppNewUser;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.widget.ContentViewGroup;

import localserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderChannelTest {

	@Test
	public void showsTheUnreadItems() throws Exception {
		Activity home = TestApp.launch();
		CustomDataManager.initialize();
		new MppNewUser(null, false, false).run();
		ContentServer.getStore().addToLineup(UserCache.getInstance().getCurrentUser().getUser(), "1040");
		new MppRSS(null, false).run();
		Intent intent = new Intent(home, ChannelViewer.class);
		intent.putExtra("CHANNELID", "1040");
		intent.putExtra("BOOKMARKID", "G000");
		intent.putExtra("CACHETOUSE", 0);
		ChannelViewer viewer = (ChannelViewer) TestApp.start(intent);
		TestApp.idleFor(1000);
		com.handmark.mpp.data.Channel ch = com.handmark.mpp.data.GroupDataCache.getInstance(0).getChannelById("1040");
		System.out.println("CH " + (ch == null ? null : ch.getAttributes() + " custom=" + ch.isCustom()));
		if (ch != null) System.out.println("STALE " + CustomDataManager.getInstance().isContentStale(ch.getAttributes()));
		System.out.println("BI " + ItemsDataCache.getInstance().getBookmarkItemByChannel(ch));
		org.robolectric.shadows.ShadowLog.stream = System.out;
		Activity login = TestApp.startNext();
		GoogleSteps.approveSignIn(login);
		TestApp.idleUntil(() -> login.isFinishing(), 10000);
		TestApp.idleFor(3000);
		BookmarkItem b = ItemsDataCache.getInstance().getBookmarkItemById("1040");
		System.out.println("ITEMS " + (b == null ? null : b.getItemsCount()));
		ContentViewGroup pages = (ContentViewGroup) viewer.findViewById(R.id.content_layout);
		View page = pages.getCurrentScreenView();
		System.out.println("TEXTS " + TestApp.texts(page));
	}
}
