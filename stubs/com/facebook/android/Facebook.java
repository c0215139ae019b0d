/*
 * Stand-in for com.facebook.android.Facebook of the old Facebook Android SDK, in the modified form
 * the app calls (authorize and dialog return the android.app.Dialog to show). Only the members the
 * app calls, plus the token accessors its session store needs.
 *
 * The sign-in is a plain stand-in: instead of Facebook's web page, authorize returns a small
 * dialog (email in android.R.id.text1, password in android.R.id.text2, "Log in" button1, "Cancel"
 * button2). "Log in" makes a real HTTP request to the Graph base URL:
 *   POST {graph}oauth/access_token  client_id, grant_type=password, username, password, scope
 *   -> {"access_token": "...", "expires_in": seconds (0 or none: no expiry)} or {"error": {...}}.
 * dialog(context, action, params, listener) shows the story and publishes it on "Publish":
 *   POST {graph}me/{action} with the params and the token -> {"id": "..."}, given to the listener
 *   as post_id; a Graph error is given as error_code/error_msg, as Facebook's dialog page did.
 * request(graphPath, params, method) is a real HTTP request to {graph}graphPath; logout sends the
 * old REST call auth.expireSession to {graph}restserver.php and then drops the token.
 *
 * The Graph base URL is a setting: the system property facebook.graph.url, read at each request,
 * default https://graph.facebook.com/.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";
	public static final String DEFAULT_GRAPH_URL = "https://graph.facebook.com/";

	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	private static final String OAUTH = "oauth";

	private final String mAppId;
	private String mAccessToken = null;
	/** Expiry time in ms; 0 means the token does not expire. */
	private long mAccessExpires = 0;

	public Facebook(String appId) {
		mAppId = appId;
	}

	private static String graphUrl() {
		return System.getProperty(GRAPH_URL_PROPERTY, DEFAULT_GRAPH_URL);
	}

	/**
	 * Returns the sign-in dialog. On success the token is kept here before the listener's
	 * onComplete gets the values (access_token, expires_in).
	 */
	public Dialog authorize(Activity activity, String[] permissions, final DialogListener listener) {
		// The SDK's authorize returns nothing and first tries single sign-on through the Facebook
		// app; this stub always uses its own dialog.
		Bundle params = new Bundle();
		params.putString("client_id", mAppId);
		params.putString("grant_type", "password");
		if (permissions.length > 0) {
			params.putString("scope", TextUtils.join(",", permissions));
		}
		return new StandInDialog(activity, OAUTH, params, new DialogListener() {
			public void onComplete(Bundle values) {
				setAccessToken(values.getString(TOKEN));
				setAccessExpiresIn(values.getString(EXPIRES));
				if (isSessionValid()) {
					listener.onComplete(values);
				}
				else {
					listener.onFacebookError(new FacebookError("Failed to receive access token."));
				}
			}

			public void onFacebookError(FacebookError e) {
				listener.onFacebookError(e);
			}

			public void onError(DialogError e) {
				listener.onError(e);
			}

			public void onCancel() {
				listener.onCancel();
			}
		});
	}

	/**
	 * The sign-in here never leaves the app for another activity, so no result ever belongs to it.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Returns the dialog that publishes params through the Graph edge me/{action}. */
	public Dialog dialog(Context context, String action, Bundle params, DialogListener listener) {
		return new StandInDialog(context, action, params, listener);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	private void setAccessExpiresIn(String expiresIn) {
		if (expiresIn != null) {
			long seconds = Long.parseLong(expiresIn);
			setAccessExpires(seconds == 0 ? 0 : System.currentTimeMillis() + seconds * 1000L);
		}
	}

	public boolean isSessionValid() {
		return getAccessToken() != null
				&& (getAccessExpires() == 0 || System.currentTimeMillis() < getAccessExpires());
	}

	/** Expires the session at the service and drops the token here, also when the call fails. */
	public String logout(Context context) throws MalformedURLException, IOException {
		// The context is unused. The SDK's logout first clears the WebView cookies with it, and
		// drops the token only after the call returns.
		try {
			Bundle params = new Bundle();
			params.putString("method", "auth.expireSession");
			return request("restserver.php", params, "GET");
		}
		finally {
			setAccessToken(null);
			setAccessExpires(0);
		}
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException {
		// This works on a copy, whereas the SDK's request puts format and the token into the
		// caller's own Bundle.
		Bundle query = new Bundle(params);
		query.putString("format", "json");
		if (isSessionValid()) {
			query.putString(TOKEN, getAccessToken());
		}
		return Util.openUrl(graphUrl() + graphPath, httpMethod, query);
	}

	/** The sign-in (action oauth) or publish dialog. The HTTP call runs off the main thread. */
	private class StandInDialog extends Dialog implements View.OnClickListener {
		private final String mAction;
		private final Bundle mParams;
		private final DialogListener mListener;
		private EditText mEmail;
		private EditText mPassword;
		private final Button mOk;

		StandInDialog(Context context, String action, Bundle params, DialogListener listener) {
			super(context);
			mAction = action;
			mParams = params;
			mListener = listener;
			setTitle("Facebook");

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setPadding(16, 16, 16, 16);
			if (OAUTH.equals(action)) {
				mEmail = new EditText(context);
				mEmail.setId(android.R.id.text1);
				mEmail.setHint("Email");
				mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				layout.addView(mEmail);
				mPassword = new EditText(context);
				mPassword.setId(android.R.id.text2);
				mPassword.setHint("Password");
				mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				layout.addView(mPassword);
			}
			else {
				TextView story = new TextView(context);
				StringBuilder sb = new StringBuilder();
				for (String key : new String[] { "caption", "description", "message", "link" }) {
					if (params.getString(key) != null) {
						sb.append(params.getString(key)).append('\n');
					}
				}
				story.setText(sb.toString().trim());
				layout.addView(story);
			}

			LinearLayout buttons = new LinearLayout(context);
			mOk = new Button(context);
			mOk.setId(android.R.id.button1);
			mOk.setText(OAUTH.equals(action) ? "Log in" : "Publish");
			mOk.setOnClickListener(this);
			buttons.addView(mOk);
			Button cancel = new Button(context);
			cancel.setId(android.R.id.button2);
			cancel.setText("Cancel");
			cancel.setOnClickListener(this);
			buttons.addView(cancel);
			layout.addView(buttons);
			setContentView(layout);
		}

		public void onClick(View v) {
			if (v.getId() == android.R.id.button2) {
				mListener.onCancel();
				dismiss();
				return;
			}
			mOk.setEnabled(false);
			final Bundle params = new Bundle(mParams);
			final String path;
			if (OAUTH.equals(mAction)) {
				params.putString("username", mEmail.getText().toString());
				params.putString("password", mPassword.getText().toString());
				path = "oauth/access_token";
			}
			else {
				path = "me/" + mAction;
			}
			final Handler handler = new Handler(Looper.getMainLooper());
			new Thread(new Runnable() {
				public void run() {
					String response = null;
					IOException failure = null;
					try {
						if (OAUTH.equals(mAction)) {
							response = Util.openUrl(graphUrl() + path, "POST", params);
						}
						else {
							response = request(path, params, "POST");
						}
					}
					catch (IOException e) {
						failure = e;
					}
					final String answer = response;
					final IOException error = failure;
					handler.post(new Runnable() {
						public void run() {
							if (error != null) {
								mListener.onError(new DialogError(String.valueOf(error.getMessage()), -1, graphUrl() + path));
							}
							else {
								deliver(answer);
							}
							dismiss();
						}
					});
				}
			}).start();
		}

		private void deliver(String response) {
			try {
				JSONObject json = new JSONObject(response);
				JSONObject error = json.optJSONObject("error");
				Bundle values = new Bundle();
				if (OAUTH.equals(mAction)) {
					if (error != null) {
						mListener.onFacebookError(new FacebookError(error.optString("message", error.toString())));
						return;
					}
					values.putString(TOKEN, json.optString(TOKEN, null));
					values.putString(EXPIRES, json.optString(EXPIRES, "0"));
				}
				else if (error != null) {
					values.putString("error_code", error.optString("code"));
					values.putString("error_msg", error.optString("message"));
				}
				else {
					values.putString("post_id", json.optString("id"));
				}
				mListener.onComplete(values);
			}
			catch (JSONException e) {
				mListener.onFacebookError(new FacebookError(response));
			}
		}
	}
}
