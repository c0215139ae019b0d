/*
 * Sets up the welcome dialog. It marks the welcome as shown as soon as the dialog is created, then
 * sizes the window by screen class and orientation. It wires the close button, then gives three
 * titles and seven messages the condensed font and one of two text sizes.
 */
package com.handmark.gateway.controller;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

public class GatewayWelcome extends BaseDialogController {

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		int textSizeTitle, textSizeHeading1, width, height;

		Window window = activity.getWindow();
		// Recorded at creation, before any layout work, so it does not depend on how the dialog is
		// closed.
		AppSettings.getInstance().setWelcomeShown(true);
			
		// Extra-large and large screens use fixed pixel sizes; only smaller screens go through
		// Utils.getDIP.
		if (mIsXLargeDevice) {
			width = 550;
			height = 550;
		} else if (mIsLargeDevice) {
			if (mIsPortrait) {
				width = 450;
				height = 600;
			} else {
				width = 600;
				height = 480;
			}
		} else {
			if (mIsPortrait) {
				// Portrait phones: medium phones get 440 dp of height and others 410 dp, both 267
				// dp wide.
				if (mIsMediumPhone) {
					height = Utils.getDIP(440);
				} else {
					height = Utils.getDIP(410);
				}
				width = Utils.getDIP(267);
			} else {
				height = Utils.getDIP(267);
				width = Utils.getDIP(400);
			}
		}
		window.setLayout(width, height);

		View btn = findViewById(R.id.cancel_btn);
		// These two ifs are independent, so a medium phone at extra-high density ends at 67 dp:
		// the later assignment wins.
		if (mIsMediumPhone) {
			btn.getLayoutParams().width = 70;
		}
		btn.setOnClickListener(mOnClickCancel);
		if (mIsXHighDensity) {
			btn.getLayoutParams().width = Utils.getDIP(67);
		}
		updateTitleButtonItem(btn, R.string.close);

		textSizeTitle = 16;
		textSizeHeading1 = 14;
		// Both branches add the same amounts, so titles go from 16 to 24 and messages from 14 to
		// 20 on extra-large screens and on large medium-density screens.
		if (mIsXLargeDevice) {
			textSizeTitle += 8;
			textSizeHeading1 += 6;
		} else if (mIsLargeDevice && mIsMediumDensity) {
			textSizeTitle += 8;
			textSizeHeading1 += 6;
		}
		
		TextView text = (TextView) findViewById(R.id.action_name);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(getTitleTextSize());
		
		text = (TextView) findViewById(R.id.title_all);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeTitle);
		text = (TextView) findViewById(R.id.title_favorites);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeTitle);
		text = (TextView) findViewById(R.id.title_creations);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeTitle);

		text = (TextView) findViewById(R.id.message_all1);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeHeading1);
		text = (TextView) findViewById(R.id.message_all2);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeHeading1);
		// Here text still refers to message_all2, so only that message gets the extra portrait
		// padding: 4 below on medium phones and 10 below elsewhere.
		if (!mIsXLargeDevice && mIsPortrait) {
			if (mIsMediumPhone) {
				text.setPadding(0, 5, 0, 4);
			} else {
				text.setPadding(0, 5, 0, 10);
			}
		}
		text = (TextView) findViewById(R.id.message_all3);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeHeading1);
		text = (TextView) findViewById(R.id.message_favorites1);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeHeading1);
		text = (TextView) findViewById(R.id.message_favorites2);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeHeading1);
		text = (TextView) findViewById(R.id.message_creations1);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeHeading1);
		text = (TextView) findViewById(R.id.message_creations2);
		text.setTypeface(Configuration.getHelveticaCondensedFont());
		text.setTextSize(textSizeHeading1);

	}

}
