/*
 * Builds the profile dialog. It shows the current user's name, email, bio and picture, buttons to
 * edit, create or switch profiles, and one row each for Facebook, Twitter, Instapaper and Google
 * Reader that logs in or out. onCreate sets fonts, sizes and margins once. onResume calls
 * refreshViews, which rereads every login state and relabels each row. Login starts a dialog
 * activity through Home.getDialogIntent, while logout relabels the row at once and calls the SDK.
 * When the Facebook name is not yet known, the dialog registers itself and onMyNameReady fills the
 * name in later.
 */
package com.handmark.gateway.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.facebook.FacebookSDK;
import com.handmark.facebook.FacebookSDK.FacebookMeDetailListener;
import com.handmark.gateway.Home;
import com.handmark.google.GoogleServiceManager;
import com.handmark.google.GoogleServiceManager.Service;
import com.handmark.instapaper.InstapaperSDK;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ImageLoader;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;
import com.handmark.twitter.TwitterSDK;

public class GatewayProfileInfo extends ChannelCasterBaseDialog implements FacebookMeDetailListener {

	@Override
	public void onCreate(BaseActivity activity, Bundle extras) {
		super.onCreate(activity, extras);

		TextView tv = (TextView) findViewById(R.id.action_name);
		tv.setTextSize(getTitleTextSize());
		tv.setTypeface(Configuration.getHelveticaCondensedFont());

		tv = (TextView) findViewById(R.id.services_label);
		tv.setTypeface(Configuration.getHelveticaCondensedFont());
		// On non-tablets the services label gets vertical padding, and the scroll container gets
		// 10-pixel side and bottom margins. The cast requires the container's parent to be a
		// LinearLayout.
		if (!mIsTabletDevice) {
			tv.setPadding(0, 10, 0, 5);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.scroll_container)
					.getLayoutParams();
			params.leftMargin = 10;
			params.rightMargin = 10;
			params.bottomMargin = 10;
		}

		tv = (TextView) findViewById(R.id.profile_name);
		// Large and extra-large screens both use 24 for the name and 18 for the email; other
		// screens use 18 and 12.
		if (mIsXLargeDevice)
			tv.setTextSize(24.f);
		else if (mIsLargeDevice)
			tv.setTextSize(24.f);
		else
			tv.setTextSize(18.f);
		tv.setTypeface(Configuration.getHelveticaCondensedFont());

		tv = (TextView) findViewById(R.id.profile_email);
		if (mIsXLargeDevice)
			tv.setTextSize(18.f);
		else if (mIsLargeDevice)
			tv.setTextSize(18.f);
		else
			tv.setTextSize(12.f);
		tv.setTypeface(Configuration.getHelveticaCondensedFont());

		View v = findViewById(R.id.cancel_btn);
		v.setOnClickListener(mOnClickCancel);
		// Extra-high-density screens widen the close button to 67 dip. A medium phone then sets
		// the width to 70 raw pixels, and that value wins because it is applied last.
		if (mIsXHighDensity)
			v.getLayoutParams().width = Utils.getDIP(67.0);
		updateTitleButtonItem(v, R.string.close);

		if (mIsMediumPhone) {
			v.getLayoutParams().width = 70;
		}
	}

	@Override
	public void onResume() {
		// Every label is rebuilt on each resume, so the rows reflect logins finished in other
		// activities.
		refreshViews();
	}

	/**
	 * The edit, create and switch listeners open the same GatewayProfile controller and layout.
	 * They differ only in the dialogmode extra: edit, create or login.
	 */
	OnClickListener mOnClickEditProfile = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = Home.getDialogIntent();
			intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayProfile");
			intent.putExtra("LAYOUT_ID", R.layout.gateway_profile);
			intent.putExtra("dialogmode", "edit");
			getActivity().startActivity(intent);
		}

	};

	OnClickListener mOnClickCreateProfile = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = Home.getDialogIntent();
			intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayProfile");
			intent.putExtra("LAYOUT_ID", R.layout.gateway_profile);
			intent.putExtra("dialogmode", "create");
			getActivity().startActivity(intent);
		}
	};

	OnClickListener mOnClickSwitchProfile = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = Home.getDialogIntent();
			intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.gateway.controller.GatewayProfile");
			intent.putExtra("LAYOUT_ID", R.layout.gateway_profile);
			intent.putExtra("dialogmode", "login");
			getActivity().startActivity(intent);
		}
	};

	OnClickListener mOnClickFacebook = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// On logout the row is relabeled to its logged-out text before the SDK call, because
			// refreshViews runs again only on the next resume.
			if (FacebookSDK.isLoggedIn()) {
				View btn = findViewById(R.id.btn_facebook);
				updateButtonItem(btn, R.string.share_facebook, R.string.log_in);
				FacebookSDK.logout();
			} else {
				Intent intent = Home.getDialogIntent();
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.facebook.FacebookSimpleController");
				// This controller gets LAYOUT_ID -1, while the other controllers here get a layout
				// resource.
				intent.putExtra("LAYOUT_ID", -1);
				getActivity().startActivity(intent);
			}
		}
	};

	OnClickListener mOnClickTwitter = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// This uses the same pattern as Facebook: relabel to the sign-in text, then log out.
			if (TwitterSDK.isAuthorized()) {
				View btn = findViewById(R.id.btn_twitter);
				updateButtonItem(btn, R.string.share_twitter, R.string.sign_in);
				TwitterSDK.logout();
			} else {
				Intent intent = Home.getDialogIntent();
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.twitter.TwitterLogin");
				intent.putExtra("LAYOUT_ID", R.layout.gateway_twitter_login);
				getActivity().startActivity(intent);
			}
		}
	};

	OnClickListener mOnClickInstapaper = new OnClickListener() {

		@Override
		public void onClick(View v) {


			if (InstapaperSDK.isLoggedIn()) {
				View btn = findViewById(R.id.btn_instapaper);
				updateButtonItem(btn, R.string.instapaper, R.string.log_in);
				InstapaperSDK.getInstance().logout();
			} else {
				Intent intent = Home.getDialogIntent();
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.instapaper.InstapaperLogin");
				intent.putExtra("LAYOUT_ID", R.layout.gateway_instapaper_login);
				getActivity().startActivity(intent);
			}
		}
	};

	OnClickListener mOnClickGoogle = new OnClickListener() {

		@Override
		public void onClick(View v) {


			if (GoogleServiceManager.getInstance().isLoggedIn(Service.Reader)) {
				View btn = findViewById(R.id.btn_google);
				updateButtonItem(btn, R.string.google, R.string.log_in);
				GoogleServiceManager.getInstance().logout(Service.Reader);
			} else {
				Intent intent = Home.getDialogIntent();
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.google.GoogleOAuthLoginController");
				intent.putExtra("LAYOUT_ID", R.layout.webview_progress);
				intent.putExtra("service", Service.Reader.toString());
				getActivity().startActivity(intent);
			}


		}
	};

	/**
	 * Rereads the profile and service state and resets each row's label, icon and click target.
	 * Click listeners go on each row's overlay child, not on the row itself.
	 */
	void refreshViews() {
		View v;

		v = findViewById(R.id.edit_profile);
		updateButtonItem(v, R.string.edit_profile);
		// An anonymous user gets no edit button, and the switch row reads sign in instead of
		// change user.
		if (UserCache.getInstance().getCurrentUser().isAnonymous())
			v.setVisibility(View.GONE);
		else
			v.findViewById(R.id.overlay).setOnClickListener(mOnClickEditProfile);

		v = findViewById(R.id.create_profile);
		v.findViewById(R.id.overlay).setOnClickListener(mOnClickCreateProfile);
		updateButtonItem(v, R.string.create_new);

		v = findViewById(R.id.switch_profile);
		v.findViewById(R.id.overlay).setOnClickListener(mOnClickSwitchProfile);
		if (UserCache.getInstance().getCurrentUser().isAnonymous())
			updateButtonItem(v, R.string.sign_in);
		else
			updateButtonItem(v, R.string.change_user);

		v = findViewById(R.id.btn_facebook);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_facebook_idle);
		v.findViewById(R.id.overlay).setOnClickListener(mOnClickFacebook);
		// On larger screens the label becomes the share text with the name in parentheses, for
		// example name X gives "<share text> (X)". If the name is still empty, only the share text
		// shows and this dialog registers for onMyNameReady. On medium phones the name alone
		// replaces the label, and no listener is registered when the name is empty.
		if (FacebookSDK.isLoggedIn()) {
			if (!mIsMediumPhone) {
				StringBuilder sb = new StringBuilder();
				sb.append(getContext().getString(R.string.share_facebook));
				if (FacebookSDK.getMyName().length() > 0) {
					sb.append(" ");
					sb.append("(");
					sb.append(FacebookSDK.getMyName());
					sb.append(")");
				} else {
					FacebookSDK.getInstance().addMeDetailListener(this);
				}
				updateButtonItem(v, sb.toString(), getContext().getString(R.string.log_out));
			} else {
				if (FacebookSDK.getMyName().length() > 0) {
					updateButtonItem(v, FacebookSDK.getMyName(), getContext().getString(R.string.log_out));
				} else {
					updateButtonItem(v, R.string.share_facebook, R.string.log_out);
				}
			}
		} else {
			updateButtonItem(v, R.string.share_facebook, R.string.log_in);
		}
		// Medium phones get zero top and bottom margins on this row, and the same block follows
		// each service row.
		if (mIsMediumPhone) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			params.topMargin = 0;
			params.bottomMargin = 0;
		}

		v = findViewById(R.id.btn_twitter);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_tweet_idle);
		v.findViewById(R.id.overlay).setOnClickListener(mOnClickTwitter);
		// The screen name is used without an emptiness check, unlike the Facebook name.
		if (TwitterSDK.isAuthorized()) {
			StringBuilder sb = new StringBuilder();
			if (!mIsMediumPhone) {
				sb.append(getContext().getString(R.string.share_twitter));
				sb.append(" ");
				sb.append("(");
				sb.append(TwitterSDK.getLoggedInScreenName());
				sb.append(")");
				updateButtonItem(v, sb.toString(), getContext().getString(R.string.sign_out));
			} else {
				updateButtonItem(v, TwitterSDK.getLoggedInScreenName(), getContext().getString(R.string.sign_out));
			}
		} else {
			updateButtonItem(v, R.string.share_twitter, R.string.sign_in);
		}
		if (mIsMediumPhone) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			params.topMargin = 0;
			params.bottomMargin = 0;
		}
		v = findViewById(R.id.btn_instapaper);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_instapaper_idle);
		v.findViewById(R.id.overlay).setOnClickListener(mOnClickInstapaper);
		if (InstapaperSDK.isLoggedIn()) {
			if (!mIsMediumPhone) {
				// Larger screens show the label with the id in parentheses; medium phones show the
				// id alone.
				updateButtonItem(v, getContext().getString(R.string.instapaper) + " (" + InstapaperSDK.getMyId() + ")",
						getContext().getString(R.string.log_out));
			} else {
				updateButtonItem(v, InstapaperSDK.getMyId(), getContext().getString(R.string.log_out));
			}
		} else {
			updateButtonItem(v, R.string.instapaper, R.string.log_in);
		}
		if (mIsMediumPhone) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			params.topMargin = 0;
			params.bottomMargin = 0;
		}

		v = findViewById(R.id.btn_google);
		((ImageView) v.findViewById(R.id.icon)).setImageResource(R.drawable.ic_google_idle);
		v.findViewById(R.id.overlay).setOnClickListener(mOnClickGoogle);
		if (GoogleServiceManager.getInstance().isLoggedIn(Service.Reader)) {
			if (!mIsMediumPhone) {
				// Google follows the same form, using the Reader email as the shown identity.
				updateButtonItem(v, getContext().getString(R.string.google) + " ("
								+ GoogleServiceManager.getInstance().getEmail(Service.Reader) + ")",
						getContext().getString(R.string.log_out));
			} else {
				updateButtonItem(v, GoogleServiceManager.getInstance().getEmail(Service.Reader),
						getContext().getString(R.string.log_out));
			}
		} else {
			updateButtonItem(v, R.string.google, R.string.log_in);
		}
		if (mIsMediumPhone) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			params.topMargin = 0;
			params.bottomMargin = 0;
		}

		// populate information from profile
		if (!UserCache.getInstance().getCurrentUser().isAnonymous()) {
			TextView profile_name = (TextView) findViewById(R.id.profile_name);
			profile_name.setText(UserCache.getInstance().getCurrentUser().getUser());
			TextView profile_email = (TextView) findViewById(R.id.profile_email);
			profile_email.setText(UserCache.getInstance().getCurrentUser().getEmail());
			TextView profile_desc = (TextView) findViewById(R.id.profile_description);
			profile_desc.setText(UserCache.getInstance().getCurrentUser().getBio());
			ImageView profile_image = (ImageView) findViewById(R.id.profile_image);
			// The placeholder picture is set first and stays when the icon URL is empty.
			profile_image.setImageResource(R.drawable.ic_contact_picture_profile);
			String url = UserCache.getInstance().getCurrentUser().getIconUrl();
			if (url.length() > 0)
				ImageLoader.displayImage(url, getActivity(), profile_image);
		}

	}

	@Override
	public void onMyNameReady() {
		mHandler.post(new Runnable() {			
			@Override
			public void run() {
				View btn = findViewById(R.id.btn_facebook);
				StringBuilder sb = new StringBuilder();
				sb.append(getContext().getString(R.string.share_facebook));
				if (FacebookSDK.getMyName().length() > 0) {
					sb.append(" ");
					sb.append("(");
					sb.append(FacebookSDK.getMyName());
					sb.append(")");
				} 
				updateButtonItem(btn, sb.toString(), getContext().getString(R.string.log_out));
				btn.invalidate();
			}
		});
	}
}
