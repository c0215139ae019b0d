/*
 * Runs the Google sign-in flow inside a dialog activity and hands the resulting tokens to
 * GoogleServiceManager. onCreate reads the service, email hint and refresh token from the
 * launching intent, then calls login, which tries three routes in turn. The first exchanges a
 * stored refresh token on a background thread. The second asks the device AccountManager for a
 * token for a Google account chosen by hint or from a picker dialog, and the third loads Google's
 * authorization page in a WebView. OAuthWebViewClient watches that page for the callback URL and
 * trades its code for tokens; success on any route, and cancellation, finishes the activity.
 */
package com.handmark.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAuthorizationRequestUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson.JacksonFactory;
import com.handmark.gateway.controller.BaseDialogController;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

public class GoogleOAuthLoginController extends BaseDialogController
{
	private static final String TAG = "GoogleOAuthLoginController";
	/**
	 * Id passed to showDialog in login and matched in onCreateDialog to build the account picker.
	 */
	private static final int DIALOG_ACCOUNTS = 1000;
	private GoogleServiceManager.Service service;
	/**
	 * Filled by login just before the picker is shown; the dialog rows and the click handler both
	 * index into it, so it must not change while the dialog is open.
	 */
	private String[] accounts;
	private String emailHint;
	/**
	 * Used at most once: login clears it before starting the exchange, so a retry takes another
	 * route.
	 */
	private String refreshToken;
	private WebView webView;
	private View progress;
	
	@Override
	public void onCreate(BaseActivity a, Bundle b)
	{
		super.onCreate(a, b);
		try 
		{
			// valueOf throws if the extra is missing or is not a Service name; the catch below
			// then logs and closes the activity.
			service = GoogleServiceManager.Service.valueOf(getActivity().getIntent().getStringExtra("service"));
			emailHint = getActivity().getIntent().getStringExtra("email");
			refreshToken = getActivity().getIntent().getStringExtra("refreshToken");
			progress = findViewById(R.id.progress);
			// Stays hidden unless the web route starts, which shows it until the first page
			// finishes.
			progress.setVisibility(View.GONE);
			login();
		} 
		catch (Exception e) 
		{
			Diagnostics.w(TAG, e);
			a.finish();
		}
	}
	
	public void login()
	{
		if (refreshToken != null && refreshToken.length() > 0)
		{
			final String token = refreshToken;
			// Clearing the field before the thread starts means the retry posted below, after a
			// failed exchange, skips this branch and falls through to device accounts or the web
			// page instead of looping on the same token.
			refreshToken = null;
			new Thread(new Runnable() {
				public void run()
				{
					try 
					{
						GoogleAccessTokenRequest.GoogleRefreshTokenGrant gt = new GoogleAccessTokenRequest.GoogleRefreshTokenGrant(new NetHttpTransport(), new JacksonFactory(), Configuration.getGoogleClientId(), Configuration.getGoogleSecret(), token);
						AccessTokenResponse response = gt.execute();
						// The refresh grant is only used for its access token here, so the email
						// already on record and the same refresh token are stored again.
						String email = GoogleServiceManager.getInstance().getEmail(service);
						GoogleServiceManager.getInstance().onLoggedIn(service, email, response.accessToken, token);
						getActivity().finish();
						return;
					} 
					catch (Exception e) 
					{
						Diagnostics.w(TAG, e);
					}
					// Hops back to the UI thread because login may show a dialog or touch views;
					// the retry is skipped if the activity is already closing.
					getActivity().runOnUiThread(new Runnable() {
						public void run()
						{
							if (!getActivity().isFinishing())
								login();
						}
					});
				}
			}).start();
			return;
		}
		accounts = getAccounts(getActivity());
		if ( accounts == null || accounts.length == 0)
			loginWithoutGoogleAccount();
		else
		{
			// An email hint that matches a device account exactly skips the picker.
			if (emailHint != null)
			{
				for (String acc : accounts)
				{
					if ( acc.equals(emailHint))
					{
						startLogin(acc, service, getActivity());
						return;
					}
				}
			}
			getActivity().showDialog(DIALOG_ACCOUNTS);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog retval = null;
		switch (id)
		{
			case DIALOG_ACCOUNTS:

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String title = getResources().getString(R.string.select_google_account);
				builder.setTitle(title);
				
				// Copies the accounts and appends the localized "other" label as the last row;
				// with two accounts the rows are indexes 0 and 1 plus "other" at 2.
				String[] showAcc = new String[accounts.length + 1];
				for (int i=0; i<accounts.length;i++)
					showAcc[i] = accounts[i];
				showAcc[showAcc.length - 1] = getResources().getString(R.string.other);
				builder.setItems(showAcc, new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface dialog, int item) 
				    {
				        // Any index past the real accounts, which is only the appended "other"
				        // row, falls back to the web login.
				        if (item >=0 && item < accounts.length)
				        {
				        	dialog.dismiss();
					        startLogin(accounts[item], service, getActivity());
				        }
				        else
				        {
				        	dialog.dismiss();
				        	loginWithoutGoogleAccount();
				        }
				    }
				});
				AlertDialog alert = builder.create();
				// Cancelling the picker reports the cancellation to LoginListeners, so requests
				// waiting on a login can give up, then closes the activity.
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) 
					{
						GoogleServiceManager.getInstance().loginCancelled(service);;
						getActivity().finish();
					}
				});
				retval = alert;
				break;
		}
		return retval;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean retval = false;
		// The back key always counts as a cancelled login; other keys return false so default
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			GoogleServiceManager.getInstance().loginCancelled(service);
			getActivity().finish();
			retval = true;
		}
		return retval;
	}
	
	public void startLogin(String accountName, final GoogleServiceManager.Service service,
			final Activity activity) 
	{
		AccountManager am = AccountManager.get(activity);
		// Matches the chosen name against device Google accounts; if none has that name, no token
		// request is made and the activity stays open.
		Account[] accs = am.getAccountsByType("com.google");
		for (int i=0;i<accs.length;i++)
		{
			Account a = accs[i];
			if (a.name.equals(accountName))
			{
				final Account accountToUse = a;
				am.getAuthToken(
						accountToUse,                     
						GoogleServiceManager.getInstance().getOauthPermissionForService(service), // Auth scope
						null,                         // Authenticator-specific options
						activity,                           // Your activity
						new AccountManagerCallback<Bundle>() 
						{ // Callback called when the request completes
							public void run(AccountManagerFuture<Bundle> future) 
							{
								if (future != null) 
								{
									try 
									{
										Bundle b = future.getResult();
										String token =  b.getString(AccountManager.KEY_AUTHTOKEN);
										// AccountManager supplies no refresh token, so an empty
										// one is stored, and the account name is used as the
										// email.
										GoogleServiceManager.getInstance().onLoggedIn(service, accountToUse.name, token, "");
										getActivity().finish();
									} 
									catch (OperationCanceledException e) 
									{
										// Denial or failure is only logged; the activity stays
										// open and listeners are not told.
										Diagnostics.w(TAG, "DENIED!");
									} 
									catch (Exception e) 
									{
										Diagnostics.w(TAG, e);
									}
								}
							}
						}, 
						null);
				break;
			}
		}
	}
	
	public void loginWithoutGoogleAccount()
	{
		progress.setVisibility(View.VISIBLE);
		GoogleAuthorizationRequestUrl authorizeUrl = new GoogleAuthorizationRequestUrl(Configuration.getGoogleClientId(), Configuration.getGoogleCallbackUrl(), GoogleServiceManager.getInstance().getScopeForService(service));
		// The two added parameters ask Google to show the consent page every time and to return a
		// refresh token along with the access token.
		final String url = authorizeUrl.build() + "&approval_prompt=force&access_type=offline";
		Diagnostics.v(TAG, "authorize url " + url);
		webView = (WebView)findViewById(R.id.WebView01);
		webView.getSettings().setSavePassword(false);
		getActivity().runOnUiThread(new Runnable() 
		{
			
			public void run() 
			{
				if (!getActivity().isFinishing())
				{
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebViewClient(new OAuthWebViewClient());
					webView.loadUrl(url);
					webView.requestFocus(View.FOCUS_DOWN);
					// Touches give the WebView focus so fields in the page can take keyboard
					// input; returning false leaves the touch to the WebView's own handling.
					webView.setOnTouchListener(new View.OnTouchListener() 
					{
						public boolean onTouch(View v, MotionEvent event) 
						{
							switch (event.getAction()) 
							{
								case MotionEvent.ACTION_DOWN:
								case MotionEvent.ACTION_UP:
									if (!v.hasFocus()) 
										v.requestFocus();
									break;
							}
							return false;
						}
					});
				}
			}
		});
	}
	
	/**
	 * Returns null rather than an empty array when there are no Google accounts, which is why
	 * login checks for both.
	 */
	public static String[] getAccounts(Context c) 
	{
		String[] allAcc = null;
		AccountManager manager = AccountManager.get(c);
		if (manager != null) 
		{
			Account[] accounts = manager.getAccountsByType("com.google");;
			if (accounts.length != 0) 
			{
				allAcc = new String[accounts.length];
				for (int i=0; i<allAcc.length; i++)
					allAcc[i] = accounts[i].name;
			}
		} 
		return allAcc;
	}
	
	private String getEmailFromCookie(String cookie)
	{
		try 
		{
			if (cookie == null)
				return "";
			String[] arr = cookie.split("; ");
			for (int i=0;i<arr.length;i++)
			{
				String s = arr[i];
				if ( s.contains("@gmail.com"))
				{
					String[] arr2 = s.split("=");
					if (arr2.length == 2 && arr2[1].contains("@gmail.com"))
						return arr2[1];
				}
				else if (s.contains("GAUSR="))
				{
					String[] arr2 = s.split("=");
					if (arr2.length == 2 && arr2[1].contains("@"))
						return arr2[1];
				}
			}
			return "";
		}
		catch (Exception e)
		{
			Diagnostics.w(TAG, e);
			return "";
		}
	}

	class OAuthWebViewClient extends WebViewClient 
	{
		@Override
		public void onPageFinished(WebView view, String url) {
			// The first finished page swaps the progress view for the WebView.
			if (progress.getVisibility() == View.VISIBLE)
			{
				progress.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
			}
			String googlecallbackprefix = Configuration.getGoogleCallbackUrl().replace("http://", "").replace("https://","").replace("www.", "");
			String urlcompare = url.replace("http://", "").replace("https://","").replace("www.", "");
			boolean has_cb = urlcompare.startsWith(googlecallbackprefix);
			try {
			if(has_cb) {
				int code_idx = url.indexOf("code=");
				if (code_idx != -1) {
					String cookie = null;
					try {
						// Cookies are synced first so Google's account cookie can be read to learn
						// which email signed in on the page.
						CookieSyncManager cookieSyncMngr=CookieSyncManager.createInstance(getActivity());
						cookieSyncMngr.sync();
						CookieManager cookieManager=CookieManager.getInstance();
						cookie = cookieManager.getCookie("https://accounts.google.com");
					} 
					catch (Exception e) 
					{
						Diagnostics.w(TAG, "Unable to identify account used " + e);
						e.printStackTrace();
					}
					final String email = getEmailFromCookie(cookie);
					// Takes everything after "code=", up to any later parameter.
					final String rest = url.substring(code_idx + "code=".length());
					// Example: for "cb?code=4/abc&scope=x", rest is "4/abc&scope=x" and code is
					// "4/abc".
					final String code = rest.indexOf('&') != -1 ? rest.substring(0, rest.indexOf('&')) : rest;
					Thread t = new Thread(new Runnable() {
						public void run() 
						{
							try 
							{
								GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant g = new GoogleAccessTokenRequest.GoogleAuthorizationCodeGrant(new NetHttpTransport(), new JacksonFactory(), Configuration.getGoogleClientId(), Configuration.getGoogleSecret(), code, Configuration.getGoogleCallbackUrl());
								AccessTokenResponse response = g.execute();
								// This grant returns both tokens; the refresh token stored here is
								// what onRefreshAuthToken later passes back to login's first
								// branch.
								GoogleServiceManager.getInstance().onLoggedIn(service, email, response.accessToken, response.refreshToken);
							} 
							catch (Exception e) 
							{
								Diagnostics.w(TAG, e);
							}
							// Finishes after either success or failure, so a failed exchange
							// closes the dialog without notifying listeners.
							getActivity().finish();
						}
					});
					t.start();
				} 
				else if (url.indexOf("error=") != -1) 
				{
					// An error parameter on the callback URL closes the activity without telling
					// listeners.
					Diagnostics.w(TAG, "OAuthWebViewClient error!!");
					getActivity().finish();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			getActivity().finish();
		}
		}
	}
}
