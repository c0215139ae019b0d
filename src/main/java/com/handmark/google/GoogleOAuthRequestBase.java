/*
 * Base for Google API requests sent through MppServerBase: it appends the stored OAuth access
 * token, a millisecond timestamp and the API key to each URL and sends browser-like headers. It
 * registers itself as the request's progress listener so that responses reach it before the
 * caller's listener. On a first 401 it asks GoogleServiceManager to refresh the token and reruns
 * the same request on a new thread, either at once or when a login listener fires. Other codes,
 * and a 401 after a retry, go straight to the caller. Subclasses choose the service and whether to
 * POST.
 */
package com.handmark.google;

import android.app.Activity;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;

import java.net.HttpURLConnection;

public abstract class GoogleOAuthRequestBase extends MppServerBase implements ISupportProgress
{
	////common methods
		@Override
		protected String TAG() { return "GoogleOAuthRequestBase"; }
		
		protected static final String PARAM_COUNT = "n";
		protected static final String PARAM_EXCLUDE = "xt";
		/**
		 * The caller's listener; when null, results after the 401 handling are dropped.
		 */
		private ISupportProgress outerProgress;
		private static final String PARAM_ACCESS = "access_token";
		private static final String PARAM_TIMESTAMP = "ck";
		/**
		 * Held per request, so concurrent requests do not share it. Each constructor and any 200
		 * response reset it.
		 */
		private volatile boolean retried = false;
		
		public GoogleOAuthRequestBase(ISupportProgress outer) 
		{
			// Routes MppServerBase's progress callbacks to this object first, so the 401 retry
			// happens before anything is forwarded.
			this.setProgress(this);
			this.outerProgress = outer;
			this.mDo_post = usePost();
			retried = false;
		}
		
		@Override
		protected String ConstructPOST() 
		{
			return "";
		}
		
		public String ConstructURL(StringBuilder sb) 
		{
			addParam(sb, getOauthParamName(), GoogleServiceManager.getInstance().getToken(getService()));
			// The current time in milliseconds makes every request URL distinct.
			addParam(sb, PARAM_TIMESTAMP, String.valueOf(System.currentTimeMillis() ));
			addParam(sb, "key", Configuration.getGoogleKey());
			return sb.toString();
		}

		/**
		 * Overridable so a subclass can send the token under a different parameter name.
		 */
		public String getOauthParamName()
		{
			return PARAM_ACCESS;
		}
		
		@Override
		protected void addCustomConnectionInfo(HttpURLConnection conn)
		{
			conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
			conn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.3");
			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 5.1) AppleWebKit/535.1 (KHTML, like Gecko) Chrome/14.0.835.187 Safari/535.1");
			conn.setRequestProperty("Accept-Encoding", "gzip");
		}
		
		public abstract GoogleServiceManager.Service getService();
		public abstract boolean usePost();
		
///// ISupportProgress 
		public void onStartProgress(MppServerBase ps) { }

		public void onCommandError(ISupportSupercall sc) {}

		public void onAccountError(MppServerBase ps) {}
		
		public void onFinishedProgress(final MppServerBase ps, final int responseCode) 
		{
			if ( responseCode == 401)
			{
				Diagnostics.w(TAG(), "onFinishedProgress w/ code " + responseCode);
				if (!retried)
				{
					GoogleServiceManager.getInstance().onRefreshAuthToken((Activity)Configuration.getActivityContext(), getService());
					// If a token is still on record the request reruns at once; otherwise a
					// listener waits for the login flow started by onRefreshAuthToken to finish.
					if (GoogleServiceManager.getInstance().isLoggedIn(getService()))
					{
						retried = true;
						Thread t = new Thread(ps);
						t.start();
					}
					else
					{
						GoogleServiceManager.getInstance().addLoginListener(new LoginListener() {
							
							public void onLoggedOut(GoogleServiceManager.Service service) {}
							
							public void onLoggedIn(GoogleServiceManager.Service service) 
							{
								if (service.equals(getService()))
								{
									retried = true;
									Thread t = new Thread(ps);
									t.start();
								}
							}

							// A cancelled login is reported to the caller as a 401.
							public void onLoginCancelled(GoogleServiceManager.Service service) 
							{
								if (outerProgress != null)
									outerProgress.onFinishedProgress(ps, 401);
							}
						});
					}
				}
				else if (outerProgress != null)
					outerProgress.onFinishedProgress(ps, responseCode);
			}
			else if (responseCode == 200)
			{
				retried = false;
				if (outerProgress != null)
					outerProgress.onFinishedProgress(ps, responseCode);
			}
			else
			{
				Diagnostics.w(TAG(), "responseCode " + responseCode);
				if (outerProgress != null)
					outerProgress.onFinishedProgress(ps, responseCode);
			}
		}

		public void onCommandCompleted(ISupportSupercall sc) {}

		
}
