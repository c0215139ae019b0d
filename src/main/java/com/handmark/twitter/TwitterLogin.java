/*
 * Twitter sign-in dialog built on ChannelCasterBaseDialog. onCreate sizes and styles the views for
 * the device class, then wires the cancel button, the login button and two text watchers. The
 * watchers copy each field into mLoginUsername and mLoginPassword and enable the login button only
 * while both are non-empty. A login click records the follow-us checkbox, shows progress and
 * passes the credentials to TwitterSDK.authorize with responseHandler. That handler runs
 * successRunnable, which follows if asked, hides the keyboard and finishes the activity with
 * RESULT_OK, or errorRunnable, which shows an alert and hides progress.
 */
package com.handmark.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.gateway.controller.ChannelCasterBaseDialog;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.SimpleApiResponseHandler;
import com.handmark.mpp.util.Utils;

public class TwitterLogin extends ChannelCasterBaseDialog {
	static final String TAG = "TwitterLogin";
	/**
	 * Kept in step by the text watchers and read only by isLoginReady; the login click re-reads
	 * the fields themselves.
	 */
	String mLoginUsername = "";
	String mLoginPassword = "";
	SimpleApiResponseHandler responseHandler;
	/**
	 * Set from the checkbox on each login click and read later by successRunnable.
	 */
	boolean followUs = true;
	
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		
		super.onCreate(activity, savedInstanceState);

		
		TextView actionName = (TextView)findViewById(R.id.action_name);
		actionName.setTypeface(Configuration.getHelveticaCondensedFont());
		actionName.setTextSize(getTitleTextSize());
		
		final View loginGroup = findViewById(R.id.login_group);
		LinearLayout.LayoutParams fv = (LinearLayout.LayoutParams)loginGroup.getLayoutParams();
		fv.leftMargin = getDialogMargin();
		fv.rightMargin = getDialogMargin();
		
		// successRunnable and errorRunnable are field initializers, so they already exist when
		// this runs during onCreate.
		responseHandler = new SimpleApiResponseHandler(successRunnable, errorRunnable);
		
		View cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(mOnClickCancel);
		updateTitleButtonItem(cancelButton, R.string.cancel);
		
		View loginButton = findViewById(R.id.login_btn);
		loginButton.setOnClickListener(mOnClickLogin);
		updateTitleButtonItem(loginButton, R.string.sign_in);
		// Starts disabled; only the text watchers turn it back on once both fields hold text.
		enableTitleButton(loginButton, false);
		
		if (!mIsTabletDevice)
		{
			final View root = this.findViewById(R.id.dialog_root);
			if (root != null)
				root.setBackgroundColor(Color.rgb(190, 222, 237));
			
			if (mIsMediumPhone) {
				// Raw widths; if the device is also extra-high density, the getDIP widths set
				// below replace these.
				cancelButton.getLayoutParams().width = 70; 
				loginButton.getLayoutParams().width = 70; 				
			}
			
			if(mIsXHighDensity) {
				final View emailLabel = this.findViewById(R.id.login_email_label);
				emailLabel.getLayoutParams().width = 120;
				
				final View passwdLabel = this.findViewById(R.id.login_password_label);
				passwdLabel.getLayoutParams().width = 120; 
				
				cancelButton.getLayoutParams().width = Utils.getDIP(67);
				loginButton.getLayoutParams().width = Utils.getDIP(67);
				
			}
		}
		
		// Example: an xlarge device, or a large medium-density one, gets 16; otherwise extra-high
		// density gets 14; everything else keeps 12.
		float block1TextSize = 12.0f;
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
		{
			block1TextSize = 16.0f;
		} else if (mIsXHighDensity)
	   	{
			block1TextSize = 14.0f;
	   	}
		
		final Typeface condensedFont = Configuration.getHelveticaCondensedFont();
		
		final TextView emailLabel = (TextView)this.findViewById(R.id.login_email_label);
		emailLabel.setTextSize(block1TextSize);
		emailLabel.setTypeface(condensedFont);
		
		final EditText emailEntry = (EditText)findViewById(R.id.login_email_text);
		emailEntry.addTextChangedListener(mLoginUsernameTW);
		emailEntry.setBackgroundDrawable(null);
		emailEntry.setTextSize(block1TextSize);
		
		final TextView passwordLabel = (TextView)this.findViewById(R.id.login_password_label);
		passwordLabel.setTextSize(block1TextSize);
		passwordLabel.setTypeface(condensedFont);
		
		final EditText passwordEntry = (EditText)findViewById(R.id.login_password_text);
		passwordEntry.addTextChangedListener(mLoginPasswordTW);
		passwordEntry.setBackgroundDrawable(null);
		passwordEntry.setTextSize(block1TextSize);

		final TextView dialogMesageLabel = (TextView)this.findViewById(R.id.login_dialog_message);
		LinearLayout.LayoutParams dm = (LinearLayout.LayoutParams)dialogMesageLabel.getLayoutParams();
		dm.leftMargin = getDialogMargin();
		dm.rightMargin = getDialogMargin();
		// Uses the same device test as the 16-point case above, so the message is set to 14 on
		// every device that does not get 16.
		if (!mIsXLargeDevice && !(mIsLargeDevice && mIsMediumDensity))
			dialogMesageLabel.setTextSize(14.0f);
		dialogMesageLabel.setTypeface(condensedFont);

	}
	
	View.OnClickListener mOnClickLogin = new View.OnClickListener() {
		public void onClick(View v) {
			String email = ((EditText)findViewById(R.id.login_email_text)).getText().toString();
			String password = ((EditText)findViewById(R.id.login_password_text)).getText().toString();
			
			// Validates again from the fields even though the button is only enabled when both are
			// non-empty.
			if ((email.length() != 0) && (password.length() != 0))
			{
				followUs = ((CheckBox)findViewById(R.id.follow_us)).isChecked();

				findViewById(R.id.action_progress).setVisibility(View.VISIBLE);
				// The result arrives through responseHandler, which runs successRunnable or
				// errorRunnable.
				TwitterSDK.authorize(email, password, responseHandler);
				
				EventLog.trackEvent("login_twitter");
			} else
			{
				new AlertDialog.Builder(getContext())
				.setMessage(getContext().getString(R.string.enter_username_and_password))
				.setNegativeButton(R.string.close, null)
				.show();
				// Move focus to the first empty field
				if (email.length() == 0)
					findViewById(R.id.login_email_text).requestFocus();
				else
					findViewById(R.id.login_password_text).requestFocus();
			}
		}	
	};
	
	LocalTextWatcher mLoginUsernameTW = new LocalTextWatcher() {
		public void afterTextChanged(Editable s) {
			mLoginUsername = s.toString();
			enableTitleButton(findViewById(R.id.login_btn), isLoginReady());
		}
	};
	
	LocalTextWatcher mLoginPasswordTW = new LocalTextWatcher() {
		public void afterTextChanged(Editable s) {
			mLoginPassword = s.toString();
			enableTitleButton(findViewById(R.id.login_btn), isLoginReady());
		}
	};

	Runnable successRunnable = new Runnable() {
		public void run() {
			if (followUs)
				TwitterSDK.followUs();
			
			hideSoftInput();
			
			Intent i = new Intent();
			
			// The Intent carries no extras; the caller sees only RESULT_OK.
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
		}		
	};	
	
	Runnable errorRunnable = new Runnable() {
		public void run() {

			// Any exception from showing the alert or hiding progress is logged under TAG and
			// swallowed; if the alert throws, the progress view stays visible.
			try {
				new AlertDialog.Builder(getContext())
				.setTitle(R.string.error_title)
				.setMessage(getContext().getString(R.string.login_failure_message))
				.setNegativeButton(R.string.close, null)
				.show();
				findViewById(R.id.action_progress).setVisibility(View.GONE);
			} catch (Exception e) {
				Diagnostics.e(TAG, e.getMessage());
			}
		}		
	};
		
	/**
	 * Tells the SDK about the cancel and closes the keyboard before the base class handles the
	 * cancel and supplies the return value.
	 */
	protected boolean onCancelButtonClicked() {
		TwitterSDK.notifyLoginCancelled();
		hideSoftInput();
		return super.onCancelButtonClicked();
	}
	
	void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(getContext().INPUT_METHOD_SERVICE);
        // Uses the login_screen view's window token to hide the keyboard.
        imm.hideSoftInputFromWindow(findViewById(R.id.login_screen).getWindowToken(), 0);		
	}
	
	/**
	 * No-op TextWatcher, so the two watchers need to override only afterTextChanged.
	 */
	class LocalTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
	}
	
	boolean isLoginReady() {
		 // True only when both stored values are non-empty; whitespace counts as text.
		 return ((mLoginUsername.length() > 0) && (mLoginPassword.length() > 0));
	}

}
