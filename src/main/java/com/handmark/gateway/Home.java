package com.handmark.gateway;

import android.content.Context;
import android.content.Intent;

import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.data.Configuration;

/**
 * The launcher screen: the channel guide. Its static members build the intents of the controller
 * hosts, and refresh reloads the guide after a change made elsewhere.
 */
public class Home extends BaseViewer {
	private static final String TAG = "Home";

	// Tablets show controllers in a dialog, phones full screen.
	public static Intent getDialogIntent() {
		return getDialogIntent(ChannelCaster.getContext());
	}

	public static Intent getDialogIntent(Context context) {
		return new Intent(context, Configuration.isTabletLayout() ? GenericDialog.class : GenericActivity.class);
	}

	// The item viewer is a dialog on xlarge screens only, as the widget opens it.
	public static Intent getActivityIntent() {
		return new Intent(ChannelCaster.getContext(), Configuration.isXLargeLayout() ? GenericDialog.class : GenericActivity.class);
	}

	public static void refresh(boolean refreshCatalogs, boolean refreshUserChannels) {
	}
}
