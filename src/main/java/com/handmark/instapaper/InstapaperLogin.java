/*
 * Runs the Instapaper sign-in dialog and, in "send" mode, first posts a shared link to Instapaper
 * in the background. The login button stays disabled until the username field holds text; clicking
 * it reads both fields, shows the progress view and runs an InstapaperAuthentication on a new
 * thread. onFinishedProgress hands its work to mHandler, hides the progress view and acts on the
 * completion code: 200 saves the credentials, returns RESULT_OK and notifies InstapaperSDK, while
 * 403 shows an error alert. Cancelling notifies InstapaperSDK and hides the keyboard.
 */
package com.handmark.instapaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.gateway.controller.ChannelCasterBaseDialog;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

public class InstapaperLogin extends ChannelCasterBaseDialog {
	static final String TAG = "InstapaperLogin";

	/**
	 * Empty TextWatcher so that an anonymous subclass only has to override the callback it needs.
	 */
	class LocalTextWatcher implements TextWatcher {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	LocalTextWatcher mLoginUsernameTW = new LocalTextWatcher() {
		public void afterTextChanged(Editable arg0) {
			final BaseDialogController controller = InstapaperLogin.this;

			// make sure button is set properly
			final View login = controller.findViewById(R.id.login_btn);
			// Enables the button only for a non-empty username, so typing "a" enables it and
			// deleting that character disables it again; the password field has no watcher, so it
			// never affects the button.
			controller.enableTitleButton(login, arg0.toString().length() > 0);
		}
	};

	View.OnClickListener mOnClickLogin = new View.OnClickListener() {
		public void onClick(View v) {
			final BaseDialogController controller = InstapaperLogin.this;
			final String username = ((EditText) controller
					.findViewById(R.id.login_email_text)).getText().toString();
			final String password = ((EditText) controller
					.findViewById(R.id.login_password_text)).getText()
					.toString();
			final InstapaperAuthentication auth = new InstapaperAuthentication(
					InstapaperLogin.this, username, password);
			controller.findViewById(R.id.action_progress).setVisibility(
					View.VISIBLE);
			// Authentication runs on its own thread so the click handler returns at once and the
			// progress view stays visible meanwhile.
			new Thread(auth).start();
			
			EventLog.trackEvent("login_instapaper");
		}
	};

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);

		// for sending
		String mode = this.getIntent().getStringExtra("dialogmode");
		// A null or different mode skips the send step and shows the plain login dialog.
		if (mode != null && mode.equals("send")) {
			String text = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
			String title = this.getIntent().getStringExtra(Intent.EXTRA_TITLE);
			final String message = "Added '" + title
					+ "' to your Instapaper reading list";
			// The application context is captured because the activity is finished below, before
			// the add request completes.
			final Context context = getContext().getApplicationContext();
			// The answer is told once Instapaper gives it (201 when the url was added), as a
			// toast, because this screen closes at once.
			InstapaperAddUrl url = new InstapaperAddUrl(new ISupportProgress() {
				public void onStartProgress(MppServerBase server) {
				}

				public void onFinishedProgress(MppServerBase server, final int result_code) {
					// The toast is shown from a Runnable posted to mHandler rather than directly
					// inside this callback.
					mHandler.post(new Runnable() {
						public void run() {
							Toast.makeText(context, result_code == 201 ? message
									: context.getString(R.string.share_this_story_failed),
									Toast.LENGTH_LONG).show();
						}
					});
				}

				public void onCommandCompleted(ISupportSupercall command) {
				}

				public void onCommandError(ISupportSupercall command) {
				}

				public void onAccountError(MppServerBase server) {
				}
			}, text, title);
			new Thread(url).start();
			// finish() does not return from this method, so the view setup below still runs.
			activity.finish();
		}

		// title
		TextView tv = (TextView) this.findViewById(R.id.action_name);
		// The title text is replaced only on portrait, non-extra-large screens; otherwise the
		// layout's own text stays.
		if (mIsPortrait && !mIsXLargeDevice)
			tv.setText(R.string.instapaper);
		tv.setTypeface(Configuration.getHelveticaCondensedFont());
		tv.setTextSize(getTitleTextSize());

		// dialog
		View view = this.findViewById(R.id.login_group);
		LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		lparams.leftMargin = getDialogMargin();
		lparams.rightMargin = getDialogMargin();

		// cancel / sign in
		View cancel = this.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(mOnClickCancel);
		this.updateTitleButtonItem(cancel, R.string.cancel);

		View login = this.findViewById(R.id.login_btn);
		login.setOnClickListener(mOnClickLogin);
		this.updateTitleButtonItem(login, R.string.sign_in);
		// Starts disabled because the username field is empty until mLoginUsernameTW sees text.
		this.enableTitleButton(login, false);
		// change spacing
		if (mIsMediumPhone) {
			if (mIsPortrait) {
				this.findViewById(R.id.login_email_label).getLayoutParams().width = 50;
				this.findViewById(R.id.login_password_label).getLayoutParams().width = 50;
			}
			// On medium phones these widths are raw pixels, whereas the extra-high-density branch
			// converts the buttons' 67 with Utils.getDIP.
			cancel.getLayoutParams().width = 70;
			login.getLayoutParams().width = 70;
		} else if (mIsXHighDensity) {
			this.findViewById(R.id.login_email_label).getLayoutParams().width = 120;
			this.findViewById(R.id.login_password_label).getLayoutParams().width = 120;
			cancel.getLayoutParams().width = Utils.getDIP(67);
			login.getLayoutParams().width = Utils.getDIP(67);
		}
		// common items
		float textsize = 12;
		// Picks one size for all labels and fields: 16 on extra-large screens or large
		// medium-density ones, 14 on extra-high density otherwise, else 12; for example an
		// extra-high-density phone that is not large gets 14.
		if (mIsXLargeDevice || (mIsLargeDevice && mIsMediumDensity))
			textsize = 16;
		else if (mIsXHighDensity)
			textsize = 14;
		final Typeface font = Configuration.getHelveticaCondensedFont();
		tv = (TextView) this.findViewById(R.id.login_email_label);
		tv.setTextSize(textsize);
		tv.setTypeface(font);

		EditText etv = (EditText) this.findViewById(R.id.login_email_text);
		// Removing the default background leaves the field drawn without its platform frame.
		etv.setBackgroundDrawable(null);
		// Only the username field drives the login button's enabled state.
		etv.addTextChangedListener(mLoginUsernameTW);

		etv.setTextSize(textsize);

		tv = (TextView) this.findViewById(R.id.login_password_label);
		tv.setTextSize(textsize);
		tv.setTypeface(font);
		etv = (EditText) this.findViewById(R.id.login_password_text);
		etv.setBackgroundDrawable(null);
		etv.setTextSize(textsize);

		tv = (TextView) this.findViewById(R.id.login_dialog_message);
		lparams = (LinearLayout.LayoutParams) tv.getLayoutParams();
		lparams.leftMargin = getDialogMargin();
		lparams.rightMargin = getDialogMargin();
		// The message keeps its layout size on extra-large layouts and is set to 14 everywhere
		// else.
		if (!Configuration.isXLargeLayout())
			tv.setTextSize(14);
		tv.setTypeface(font);
	}

	/**
	 * InstapaperSDK is told about the cancel before the base class handles the button, and the
	 * keyboard is closed first.
	 */
	protected boolean onCancelButtonClicked() {
		// notify cancel
		InstapaperSDK.getInstance().notifylogincancelled();
		hideSoftInput();
		return super.onCancelButtonClicked();
	}

	void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the login screen's window token so the keyboard attached to this dialog's window is
		// hidden; flags are 0.
		imm.hideSoftInputFromWindow(findViewById(R.id.login_screen)
				.getWindowToken(), 0);
	}

	@Override
	public void onFinishedProgress(final MppServerBase server,
			final int completionCode) {

		// The completion code is handled in a Runnable posted to mHandler so the view and dialog
		// work happens there rather than on the calling thread.
		mHandler.post(new Runnable() {

			public void run() {
				try {
					findViewById(R.id.action_progress).setVisibility(View.GONE);
					// The credentials saved here are read from the fields now, not the values
					// captured at click time; codes other than 200 and 403 only hide the progress
					// view.
					if (completionCode == 200) {
						String username = ((EditText) findViewById(R.id.login_email_text))
								.getText().toString();
						String password = ((EditText) findViewById(R.id.login_password_text))
								.getText().toString();
						AppSettings.getInstance().setInstapaperUser(username);
						AppSettings.getInstance()
								.setInstapaperPassword(password);

						hideSoftInput();
						Intent intent = new Intent();
						getActivity().setResult(Activity.RESULT_OK, intent);
						getActivity().finish();

						// notify login
						InstapaperSDK.getInstance().notifyloggedin();
					} else if (completionCode == 403) {
						// login failed
						AlertDialog.Builder ad = new AlertDialog.Builder(
								getContext())
								.setTitle(R.string.error_title)
								.setMessage(
										getContext()
												.getString(
														R.string.login_failure_message))
								.setNegativeButton(R.string.close, null);
						ad.show();
					}
				} catch (Exception e) {
					// Any exception in the handling above is logged with its message and otherwise
					// dropped.
					Diagnostics.e(TAG, e.getMessage());
				}
			}

		});
	}
}
