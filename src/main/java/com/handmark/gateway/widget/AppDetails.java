/*
 * Shows a text summary of version, account, device and build in one text view. When diagnostics
 * are on, it also adds one row per configuration property and per behavior. The constructor only
 * inflates; refreshData must be called to size text, wire buttons and fill in the summary. A long
 * press on the summary toggles diagnostics after the user confirms, then rebuilds the summary. The
 * done button calls hideAppDetails on mActivityCallback, so setActivityCallback must be called
 * first.
 */
package com.handmark.gateway.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.gateway.ActivityControllerCallback;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class AppDetails extends RelativeLayout {
	
	public AppDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.gateway_about_details, this, true);
		
	}
	public AppDetails(Context context) {
		super(context, null);
	}	
	
	public void setActivityCallback(ActivityControllerCallback callback) {
		mActivityCallback = callback;
	}
	
	public void refreshData() {
		// Both text blocks use 16 sp on extra-large screens or large medium-density screens, and
		// 12 sp on any other screen.
		TextView tv = (TextView)findViewById(R.id.account_info);
		if (Configuration.isXLargeLayout()) {
			tv.setTextSize(16);
		} else if (Configuration.isLargeLayout() && Configuration.isMediumDensity()) {
			tv.setTextSize(16);
		} else {
			tv.setTextSize(12);
		}
		
		tv = (TextView)findViewById(R.id.copywrite);
		if (Configuration.isXLargeLayout()) {
			tv.setTextSize(16);
		} else if (Configuration.isLargeLayout() && Configuration.isMediumDensity()) {
			tv.setTextSize(16);
		} else {
			tv.setTextSize(12);
		}
		
		View button = findViewById(R.id.btn_done);
		button.findViewById(R.id.overlay).setOnClickListener(mOnClickDone);
		updateButtonItem(button, R.string.done);	
		findViewById(R.id.account_info).setOnLongClickListener(mOnClickAppName);
		
		// The data button is shown only in debug builds. Its handler passes the context to
		// Utils.SendUsage.
		if (Configuration.getDebugBuild()) {
			button = findViewById(R.id.btn_data);
			button.findViewById(R.id.overlay).setOnClickListener(mOnClickUsage);
			button.setVisibility(VISIBLE);
			updateButtonItem(button, R.string.data);			
		}
		updateText();
		
	}	
	
	
	private ActivityControllerCallback mActivityCallback = null;
	
	OnClickListener mOnClickDone = new OnClickListener() {
		public void onClick(View v) {	
			mActivityCallback.hideAppDetails();
		}}; 
	
	OnClickListener mOnClickUsage = new OnClickListener() {
		public void onClick(View v) {	
			Utils.SendUsage(getContext());
		}};		

	/**
	 * The prompt reflects the current diagnostics state. Returning true consumes the long press,
	 * so no ordinary click follows it.
	 */
	OnLongClickListener mOnClickAppName = new OnLongClickListener() {
		public boolean onLongClick(View v) {
			String message;
			if (Diagnostics.getInstance().isEnabled()) {
				message = "Disable application diagnostics?";
			} else {
				message = "Enable application diagnostics?";
			}
			new AlertDialog.Builder(getContext())
				.setMessage(message)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Flips the state. Turning diagnostics on sets the log level to
								// Log.ERROR; turning them off sets it to 1. The summary is then
								// rebuilt so that it shows or drops the data-usage line and the
								// property section.
								Diagnostics.getInstance().setEnabled(!Diagnostics.getInstance().isEnabled(), true);
								if (Diagnostics.getInstance().isEnabled()) {
									Diagnostics.getInstance().setLogLevel(Log.ERROR);
								} else {
									Diagnostics.getInstance().setLogLevel(1);
								}
								updateText();
							}
						}).setNegativeButton("No", null).show();
			return true;
		}
	};	
	/**
	 * Here the button's params are also RelativeLayout.LayoutParams. They are reapplied with
	 * setLayoutParams, and the large check comes before the medium-phone check. Sizes are 100x56
	 * on extra-large and 110x57 on large, both in raw pixels. A medium phone gets 80 wide in
	 * portrait or 110 in landscape, by 46 dip, and any other device gets 73x46 dip.
	 */
	private void updateButtonItem(View button, int textId) {
		if (textId != 0) {
			TextView tv = (TextView)button.findViewById(R.id.text);
			tv.setTypeface(Configuration.getHelveticaCondensedFont());
			tv.setText(textId);
			LayoutParams r_params = (LayoutParams) tv.getLayoutParams();
			r_params.width = LayoutParams.FILL_PARENT;
			r_params.height = LayoutParams.FILL_PARENT;
			float textsize = 14;
			if (Configuration.isXLargeLayout()) {
				textsize = 18;
			} else if (Configuration.isLargeLayout() && Configuration.isMediumDensity()) {
				textsize = 20;
			} 			
			tv.setTextSize(textsize);
			tv.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
			tv.setPadding(15, 0, 0, 0);
	
		}

		LayoutParams params = (LayoutParams) button.getLayoutParams();
		if (Configuration.isXLargeLayout()) {	
			params.width = 100;
			params.height = 56;
		} else if (Configuration.isLargeLayout()) {	
			params.width = 110;
			params.height = 57;
		} else if (Configuration.isMediumPhone()) {
			if (Configuration.isPortrait()) {
				params.width = 80;
			} else {
				params.width = 110;
			}
			params.height = Utils.getDIP(46);
		}else {
			params.width = Utils.getDIP(73);
			params.height = Utils.getDIP(46);
		}
		button.setLayoutParams(params);
		
		GatewayChannelOverlay overlay = (GatewayChannelOverlay)button.findViewById(R.id.overlay);
		overlay.setChannelColor(Color.rgb(68, 68, 68));
		overlay.setUseCellPattern(false);
	}	
	
	
	/**
	 * Builds newline-separated lines in a fixed order: version, account, a password line in debug
	 * builds only, device, distribution, and build number. A blank line follows the build number.
	 */
	private void updateText() {
		String envir = Configuration.getEnvironment();
		StringBuilder summary = new StringBuilder();
		summary.append(getContext().getString(R.string.version));
		summary.append(" ");
		summary.append(Configuration.getApplicationVersion());
		summary.append("\n");
		// Tell account and password...
		summary.append(getContext().getString(R.string.account));
		summary.append(" ");
		summary.append(UserCache.getInstance().getCurrentUser().getUser());

		// Only tell password for debug...
		if (Configuration.getDebugBuild()) {
			summary.append("\n");
			summary.append(getContext().getString(R.string.password));
			summary.append(":");
			summary.append(" ");
			summary.append(UserCache.getInstance().getCurrentUser()
					.getPassword());
		}
		summary.append("\n");
		summary.append(getContext().getString(R.string.device));
		summary.append(" ");
		summary.append(Build.MODEL);

		summary.append("\n");
		summary.append("Dist:");
		summary.append(" ");
		summary.append( AppSettings.getInstance().getDistribution());


		summary.append("\n");
		summary.append("Build #:");
		summary.append(" ");
		summary.append(Configuration.getVersionName());
		// An empty environment string adds nothing, so the build line ends at the version name.
		// Otherwise the environment is appended after one space.
		if (envir.length() != 0) {
			summary.append(" ");
			summary.append(envir);
		}
		summary.append("\n");
		// show server data usage when error-level diagnostics are enabled
		if (Diagnostics.getInstance().isEnabled(Log.ERROR)) {
			summary.append("\n");
			summary.append("Data Used since launch ");
			summary.append(MppServerBase.getSessionUsage());
			summary.append("\n");
		}
		if (Diagnostics.getInstance().isEnabled()) {
			summary.append("Android properties.xml/client.config");
			summary.append("\n");

			// Property and behavior rows are separate TextViews added to the about_content layout,
			// not lines in the summary string.
			LinearLayout layout = (LinearLayout) findViewById(R.id.about_content);
			Iterator<String> itr = Configuration.getPropertySet().iterator();
			ArrayList<String> sortedKeys = new ArrayList<String>();
			while(itr.hasNext()) {
				sortedKeys.add(itr.next());
			}
			// The keys are copied into a list so they can be sorted by natural String order, which
			// is case-sensitive. A key "Zoom" sorts before "alpha".
			Collections.sort(sortedKeys);
			itr = sortedKeys.iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				String keyValue = Configuration.getProperty(key);
				// Properties with a null or empty value get no row.
				if (keyValue != null && keyValue.length() > 0) {
					TextView keyLabel = new TextView(getContext());
					keyLabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
					keyLabel.setText(key + "=" + keyValue);
					layout.addView(keyLabel);
				}
			}
			String[] behaviors = AppSettings.getInstance().getBehaviorsSupported();
			TextView behaviorsLabel = new TextView(getContext());
			behaviorsLabel.setText("Behaviors found:");
			behaviorsLabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
			layout.addView(behaviorsLabel);
			for (String behavior : behaviors) {
				String behaviorValue = AppSettings.getInstance().getBehavior(getContext(), behavior);
				// Behaviors follow the same rule: a null or empty value adds no row.
				if (behaviorValue != null && behaviorValue.length() > 0) {
					TextView keyLabel = new TextView(getContext());
					keyLabel.setTextColor(getContext().getResources().getColor(R.color.color_background_contrast));
					keyLabel.setText(behavior + "=" + behaviorValue);
					layout.addView(keyLabel);
				}
			}
		}
		// The summary is assigned last, replacing whatever text the view showed before.
		TextView content = (TextView) findViewById(R.id.account_info);
		content.setText(summary.toString());

	}
}
