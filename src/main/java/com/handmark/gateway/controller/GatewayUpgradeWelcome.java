/*
 * Shows a dialog that lists the features added since the app version recorded as previous.
 * wantsToShow() must run first. It parses an XML resource once into a static map from version code
 * to feature names. It then collects into the static newFeatures list the features of every
 * version code above the previous one, newest first and without duplicates. onCreate then inflates
 * one row per collected feature, sizes the window and records the current version code as shown.
 * The two static fields are the only link between the check and the dialog.
 */
package com.handmark.gateway.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.gateway.ChannelCaster;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GatewayUpgradeWelcome extends BaseDialogController {
	private static final String TAG = "GatewayUpgradeWelcome";

	/**
	 * Version code to feature names, filled once by initFeaturesList() and kept for the life of
	 * the process.
	 */
	private static HashMap<Integer, ArrayList<String>> featuresByCode;
	/**
	 * Rebuilt by every wantsToShow() call that passes the version check; onCreate only reads it.
	 */
	private static ArrayList<String> newFeatures;

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		LinearLayout container;
		int textsize;
		int width, height;
		
		textsize = 14;
		// Base size 14 becomes 18 on large medium-density screens and on extra-large screens.
		if ((mIsLargeDevice && mIsMediumDensity)||mIsXLargeDevice) {
			textsize += 4;
		}
		container = (LinearLayout) findViewById(R.id.feature_container);

		View btn = findViewById(R.id.cancel_btn);
		// Else-if, so a medium phone keeps 70 raw pixels even at extra-high density; the 67 dp
		// width applies only to other extra-high-density devices.
		if (mIsMediumPhone) {
			btn.getLayoutParams().width = 70;
		} else if (mIsXHighDensity) {
			btn.getLayoutParams().width = Utils.getDIP(67);
		}
		btn.setOnClickListener(mOnClickCancel);
		updateTitleButtonItem(btn, R.string.close);

		TextView text = (TextView) findViewById(R.id.action_name);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(getTitleTextSize());
		
		// newFeatures is static and filled only by wantsToShow(). A dialog re-created after its
		// process was killed finds it null, and its features were shown already.
		if (newFeatures == null) {
			activity.finish();
			return;
		}
		// Each entry is a name passed to Utils.getStringResource, so the rows keep the order
		// wantsToShow() built: newest version first.
		for (String feature : newFeatures) {
			View item = LayoutInflater.from(getContext()).inflate(R.layout.feature_item, null);
			
			TextView content = (TextView) item.findViewById(R.id.feature_name);
			content.setText(Utils.getStringResource(getContext(), feature));
			content.setTypeface(Configuration.getHelveticaCondensedFont());
			content.setTextSize(textsize);
			
			container.addView(item);
		}		
		
		Window window = activity.getWindow();
		
		// Tablets get fixed 450x400 pixels; other devices get dp-scaled sizes chosen by
		// orientation.
		if(mIsTabletDevice){
			width = 450;
			height = 400;			
		} else if (mIsPortrait) {
			width = Utils.getDIP(267);
			height = Utils.getDIP(300);
		} else {
			width = Utils.getDIP(400);
			height = Utils.getDIP(250);
		}
		window.setLayout(width, height);
		
		// Save the fact that we showed this version of the app.
		AppSettings.getInstance().setUpgradeShown(Configuration.getVersionCode());
	}

	public static boolean wantsToShow() {
		boolean shouldLaunch = false;
		// Both checks below compare against the current version code: it must be above this value
		// and not yet marked shown.
		int lastShownCode = AppSettings.getInstance().getPreviousVersionCode();

		// Only display the Upgrade View if there is an upgrade and we didn't
		// already show it for this version of the app
		if (Configuration.getVersionCode() > lastShownCode && !AppSettings.getInstance().getUpgradeShown(Configuration.getVersionCode())) {
			// Cache the features by VersionCode. We'll need it later
			if (featuresByCode == null) {
				initFeaturesList();
			}
			// A fresh list each time, so repeated calls do not pile up features from earlier
			// calls.
			newFeatures = new ArrayList<String>();

			// We always want to go through the XML from newest to oldest so
			// reorder the keys.
			ArrayList<Integer> orderedkeys = new ArrayList<Integer>();
			orderedkeys.addAll(featuresByCode.keySet());
			Collections.sort(orderedkeys, new Comparator<Integer>() {
				@Override
				public int compare(Integer lhs, Integer rhs) {
					// Descending order: keys 3, 5, 4 sort to 5, 4, 3. A feature listed under
					// several codes therefore keeps its newest position, because contains() skips
					// later copies.
					return lhs < rhs ? 1 : lhs > rhs ? -1 : 0;
				}
			});

			for (Integer key : orderedkeys) {
				// Example: with lastShownCode 3 and keys 5, 4, 3, features of 5 then 4 are added
				// and 3 is skipped.
				if (key > lastShownCode) {
					ArrayList<String> features = featuresByCode.get(key);
					for (String feature : features) {
						if (!newFeatures.contains(feature)) {
							newFeatures.add(feature);
						}
					}
				}
			}
			// A version bump whose newer codes list no features returns false, and no dialog is
			// shown.
			shouldLaunch = (newFeatures.size() > 0);
		}
		return shouldLaunch;
	}

	private static void initFeaturesList() {
		try {
			// Create a new parser from the R.xml.version_features resource
			XmlPullParser xpp = ChannelCaster.getContext().getResources().getXml(R.xml.version_features);
			if (xpp != null) {
				featuresByCode = new HashMap<Integer, ArrayList<String>>();
				ArrayList<String> features;
				String code, value;
				// Walks every parse event until END_DOCUMENT; next() at the end of each pass
				// advances past tags of any name.
				while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equals("property")) {
						// Attributes are read by position: the first must be a decimal version
						// code and the second the feature name.
						code = xpp.getAttributeValue(0);
						value = xpp.getAttributeValue(1);

						features = featuresByCode.get(new Integer(code));
						if (features == null) {
							Diagnostics.w(TAG, "featuresBycode has " + featuresByCode.size());
							features = new ArrayList<String>();
							featuresByCode.put(new Integer(code), features);
						}
						Diagnostics.w(TAG, code + " has '" + value + "'");
						// A feature repeated under the same code is stored once.
						if (!features.contains(value)) {
							features.add(value);
						}
					}
					xpp.next();
				}
			}
		} catch (XmlPullParserException e) {
			Diagnostics.e(TAG, e);
		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		}
	}

}
