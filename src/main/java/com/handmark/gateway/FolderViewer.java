/*
 * Reads the folder id and catalog number from the intent, takes the matching GroupDataCache and
 * lists the folder's children through a ChannelGuideAdapter. A tapped row goes to
 * Home.openGuideItem with this folder and cache, and each resume rebuilds the adapter's items from
 * the cache.
 */
package com.handmark.gateway;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.gateway.widget.ChannelGuideAdapter;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.dev.R;

/**
 * A folder of the channel guide (BaseViewer.showFolder: extras BOOKMARKID and catalogtype): its
 * channels and folders, titled with the folder's name.
 */
public class FolderViewer extends BaseViewer {
	private static final String TAG = "FolderViewer";

	private ChannelGuideAdapter mAdapter;
	private int mWhichCache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gateway_folder_viewer);
		onLayoutAndSizeViews();

		// Without a catalogtype extra the main catalog is used.
		mWhichCache = getIntent().getIntExtra("catalogtype", GroupDataCache.CATALOG);
		GroupDataCache cache = GroupDataCache.getInstance(mWhichCache);
		final String bookmarkid = getIntent().getStringExtra("BOOKMARKID");
		Bookmark folder = cache.getBookmarkById(bookmarkid);
		// An unknown folder id leaves the title as it is; the adapter is still built for that id.
		if (folder != null) {
			((TextView) findViewById(R.id.channel_name)).setText(folder.getTitle());
		}

		mAdapter = new ChannelGuideAdapter(cache, bookmarkid);
		mAdapter.setActivityCallback(mActivityController);
		mAdapter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passing this folder's id lets a channel open among its siblings in
				// ChannelViewer.
				Home.openGuideItem(FolderViewer.this, v.getTag(), bookmarkid, mWhichCache);
			}
		});
		((ListView) findViewById(R.id.channels_layout)).setAdapter(mAdapter);
	}

	// Favourites may have changed in a channel opened from here.
	@Override
	protected void onResume() {
		super.onResume();
		updateListAdapter();
	}

	@Override
	protected void updateListAdapter() {
		mAdapter.updateAvailableItems();
		mAdapter.notifyDataSetChanged();
	}
}
