package com.handmark.gateway.controller;

import android.os.Bundle;
import android.view.View;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.dev.R;

/**
 * Base dialog that, on non-tablet devices, gives the dialog root a gray
 * background and the title bar the phone header background. On tablets
 * the backgrounds are left unchanged.
 */
public class ChannelCasterBaseDialog extends BaseDialogController {
	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		// Runs after super, so the title bar height set there stays and only backgrounds change
		// here.
		super.onCreate(activity, savedInstanceState);
		
		// Phones and tablets use different title bars.
		if(!mIsTabletDevice) {
			// Change background color of dialog
			View v = findViewById(R.id.dialog_root);
			// Missing views are skipped, so layouts without a root or a title bar still load.
			if(v != null)
				v.setBackgroundColor(android.graphics.Color.rgb(138, 138, 138));
			
			v = findViewById(R.id.dialog_title_bar);
			if(v != null)
				v.setBackgroundResource(R.drawable.gateway_create_channel_header_background_phone);
		}			
	}

	
}
