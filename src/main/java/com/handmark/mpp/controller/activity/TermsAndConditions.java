/*
 * Sets up a dialog screen that loads the terms-and-conditions link from AppSettings into a
 * WebView, with a close button and a styled title.
 */
package com.handmark.mpp.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;

/**
 * This class for loading a terms and condition page
 *	
 */
public class TermsAndConditions extends BaseDialogController
{

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) 
	{
		super.onCreate(activity, savedInstanceState);
		
		// The cancel button, web view and title must exist in the dialog layout; a null from
		// findViewById would throw on the next use.
		View cancel = findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(mOnClickCancel);
		updateTitleButtonItem(cancel, R.string.close);
		
		WebView view = (WebView) findViewById(R.id.webview);

		AppSettings settings = AppSettings.getInstance();
		String url = settings.getTermsConditionsLink();
		
		view.loadUrl(url);

		TextView title = (TextView)findViewById(R.id.action_name);
		title.setTypeface(Configuration.getHelveticaCondensedFont());
		title.setTextSize(getTitleTextSize());
		
		// On medium phones in portrait, the cancel button is narrowed to 80 pixels. The title
		// stops being centred in its parent and is instead centred vertically, with a fixed left
		// margin of 110 pixels.
		if(mIsMediumPhone && Configuration.isPortrait())
		{
			cancel.getLayoutParams().width = 80;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
			params.leftMargin = 110;
		}
	}
}
