/*
 * Shows a rate-the-app prompt with three buttons, and each of them finishes the hosting activity.
 * The rate button calls Utils.rateApp first. Remind-me-later first resets the launch count and
 * sets the promptToRate.launchCount property to "5". No-thanks only closes. The window size is
 * chosen by screen class and orientation before the views are styled.
 */
package com.handmark.gateway.controller;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

public class PromptToRate extends ChannelCasterBaseDialog {

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		TextView text;
		View btn;
		int width, height;

		Window window = activity.getWindow();

		// Extra-large and large screens use fixed pixel sizes. Smaller screens use dp, except that
		// medium phones in portrait get 350 raw pixels of height.
		if (mIsXLargeDevice) {
			width = 450;
			height = 450;
		} else if (mIsLargeDevice) {
			if (mIsPortrait) {
				width = 450;
				height = 500;
			} else {
				width = 450;
				height = 480;
			}
		} else {
			if (mIsPortrait) {
				width = Utils.getDIP(267);
				if (mIsMediumPhone) {
					height = 350;
				} else {
					height = Utils.getDIP(333);
				}
			} else {
				width = Utils.getDIP(267);
				height = Utils.getDIP(267);
			}
		}
		window.setLayout(width, height);

		text = (TextView) findViewById(R.id.action_name);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		// The title is the rate-it string with a question mark appended.
		text.setText(getContext().getString(R.string.rateit_app) + "?");
		text.setTextSize(getTitleTextSize());

		text = (TextView) findViewById(R.id.message);
		if (mIsMediumPhone) {
			text.setPadding(10, 20, 10, 20);
		}
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(18);

		btn = findViewById(R.id.rateit_btn);
		updateButtonItem(btn, R.string.rateit_app);
		if (mIsMediumPhone) {
			// The cast assumes each button sits directly in a LinearLayout; the 8-pixel top margin
			// tightens spacing on medium phones.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btn.getLayoutParams();
			param.topMargin = 8;
		}
		// The click is taken by the overlay child inside the button view, not by the button view
		// itself.
		btn.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.rateApp(getContext());
				getActivity().finish();
			}
		});

		btn = findViewById(R.id.remindme_btn);
		updateButtonItem(btn, R.string.remind_me_later);
		if (mIsMediumPhone) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btn.getLayoutParams();
			param.topMargin = 8;
		}
		btn.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				/*
				 * Reset these prefs so they'll show the prompt to rate later
				 */
				AppSettings.getInstance().resetLaunchCount();
				// The value is stored as the string "5" in the configuration properties.
				Configuration.SetProperty("promptToRate.launchCount", "5");

				getActivity().finish();
			}
		});

		btn = findViewById(R.id.nothanks_btn);
		updateButtonItem(btn, R.string.no_thanks);
		if (mIsMediumPhone) {
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) btn.getLayoutParams();
			param.topMargin = 8;
		}
		btn.findViewById(R.id.overlay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No setting is written, so this path leaves the launch counters as they are.
				getActivity().finish();
			}
		});

	}
}
