/*
 * Wraps the Facebook SDK in a lazily built singleton that issues Graph API calls and caches the
 * current user's details. Each public request builds a parameter Bundle and hands off to the
 * private request method, which wraps the network call in a Runnable. That Runnable is queued on
 * RunnableManager and reports back through a FacebookResultsListener. Calls under "me/" go to the
 * front of that queue and broadcast FB_FEED_UPDATED_ACTION on success. A BroadcastReceiver
 * registered at construction turns login and logout intents into updates of the shared Me object.
 */
package com.handmark.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.Util;
import com.handmark.mpp.data.CleanWeakReferenceArray;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.RunnableManager;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SimpleApiResponseHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class FacebookSDK {
	// Static Constants

	private static final String TAG = "FacebookSDK";
	private static final String ME_NODE = "me/";
	private static final String FRIENDS_NODE = "friends";
	private static final String GROUPS_NODE = "groups";
	private static final String PICTURE_NODE = "/picture";
	private static final String LIKES_NODE = "/likes";
	private static final String COMMENTS_NODE = "/comments";

	/**
	 * Created on the first getInstance call. Cleared by destroyInstance, so the next getInstance
	 * builds a fresh object.
	 */
	private static FacebookSDK instance = null;

	Facebook facebook;
	private Me me;

	private static final String GRAPH_API_BASE_SECURE = "https://graph.facebook.com/";
	private static final String GRAPH_API_BASE = "http://graph.facebook.com/";
	private static final String IMAGE_SIZE_PARAM = "type=";

	public static final String FB_FEED_UPDATED_ACTION = "fbFeedUpdated";
	public static final String FB_LOGIN_ACTION = "fbLoginAction";
	public static final String FB_LOGOUT_ACTION = "fbLogoutAction";
	public static final String FB_LOGIN_CANCEL_ACTION = "fbLoginCancelAction";

	/**
	 * Built on the first addMeDetailListener call. It stays null until then, which onMeDetailReady
	 * checks for.
	 */
	private CleanWeakReferenceArray<FacebookMeDetailListener> meDetailListener;

	public enum IMAGE_SIZE {
		small, normal, square, large
	}

	// METHODS

	private FacebookSDK() {

		// The IllegalStateException below is caught by this same try and only logged. With an
		// empty app id, construction still finishes, but facebook and me stay null.
		try {
			String appId = Configuration.facebookAppId();

			if (appId.length() == 0) {
				Diagnostics.e(TAG, new String("AppId not set"));
				throw new IllegalStateException("facebook_app_id property not set");

			} else {
				facebook = new Facebook(appId);

				me = new Me();

				// For intents
				IntentFilter filter = new IntentFilter();
				filter.addAction(FB_LOGIN_ACTION);
				filter.addAction(FB_LOGOUT_ACTION);
				// Uses the application context rather than an Activity, so the receiver is not
				// tied to any one screen's lifetime.
				Configuration.getApplicationContext().registerReceiver(receiver,
						filter);

				// Runs after facebook exists, since the stored session is restored into that
				// object.
				SessionStore.restore(facebook,
						Configuration.getApplicationContext());
			}
		} catch (Exception ex) {
			Diagnostics.e(TAG, ex);
		}
	}

	public static FacebookSDK getInstance() {
		if (instance == null) {
			instance = new FacebookSDK();
		}
		return instance;
	}

	public static void destroyInstance() {
		instance = null;
	}

	public void addMeDetailListener(FacebookMeDetailListener listener) {
		if (meDetailListener == null) {
			meDetailListener = new CleanWeakReferenceArray<FacebookMeDetailListener>();
		}
		meDetailListener.add(listener);
	}

	/**
	 * Calls every listener still held by the array. Nothing happens if no listener was ever added.
	 */
	public void onMeDetailReady() {
		if (meDetailListener != null) {
			for (FacebookMeDetailListener fmdl : meDetailListener.getItems()) {
				fmdl.onMyNameReady();
			}
		}
	}

	/**
	 * Needs both the persisted SessionStore flag and a session the SDK still considers valid.
	 * Either one alone gives false.
	 */
	public static boolean isLoggedIn() {
		return SessionStore.loggedIn(Configuration.getApplicationContext())
				&& getInstance().facebook.isSessionValid();
	}

	/**
	 * Only checks for a non-empty token, not session validity. So this can be true while
	 * isLoggedIn is false.
	 */
	public static boolean isAuthorized() {
		String token = getInstance().facebook.getAccessToken();
		return token != null && token.length() > 0;
	}

	public static String getMyName() {
		return getInstance().me.getName();
	}

	public static String getMyId() {
		return getInstance().me.getId();
	}

	public static void requestProfileUrl(IFbBaseItem fbi,
			SimpleApiResponseHandler handler) {
		PostBundle bundle = new PostBundle();
		// Asks the Graph API for the "link" field of the item's author node.
		bundle.getBundle().putString("fields", "link");
		request(fbi.getFromId(), bundle.getBundle(),
				new FacebookResultsListener() {

					@Override
					public void onFacebookError() {
						if (handler != null) {
							handler.onError();
						}
					}

					@Override
					public void onFacebookResponse(String response,
							boolean isDeltaResponse, boolean previousUpdateExists) {
						try {
							if (Diagnostics.getInstance().isEnabled(3)) {
								Diagnostics.i(TAG, response);
							}

							JSONObject obj = new JSONObject(response);
							// JSONObject.get throws when "link" is absent, and the catch below
							// then reports onError. A present but empty link calls neither handler
							// method.
							String link = (String) obj.get("link");

							if (link != null && link.length() > 0) {
								fbi.setAuthorProfileUrl(new String(link
										.toCharArray()));

								if (handler != null) {
									handler.onSuccess();
								}
							}
						} catch (Exception ex) {
							Diagnostics.e(TAG, ex);
							if (handler != null) {
								handler.onError();
							}
						}
					}
				});

	}

	/**
	 * Only reports whether me.groups is non-null. It does not check whether the list has entries.
	 */
	public static boolean hasRequestedMyGroups() {
		return getInstance().me.groups != null;
	}

	public static boolean hasRequestedMyFriends() {
		return getInstance().me.friends != null;
	}

	public static ArrayList<FacebookSimpleItem> getMyFriends() {
		return getInstance().me.friends;
	}

	public static ArrayList<FacebookSimpleItem> getMyGroups() {
		return getInstance().me.groups;
	}

	public static String getMyAvatarUrl() {
		String avatar = "";
		// Both conditions are needed. For example, an id of "" or a missing token gives "" instead
		// of a picture URL.
		if (getInstance().me.getId().length() != 0 && isAuthorized()) {
			avatar = FacebookSDK.constructPictureURL(
					getInstance().me.getId(), IMAGE_SIZE.square);
		}
		return avatar;
	}

	public static boolean isItemLikedByCurrentUser(String id) {
		return getInstance().me.isItemLiked(id);
	}

	public static void requestMyFriends(
			final SimpleApiResponseHandler handler) {

		// The path is "me/friends". Because it starts with ME_NODE, the request jumps the queue
		// and a feed-updated broadcast follows a successful response.
		request(ME_NODE + FRIENDS_NODE, new Bundle(),
				new FacebookResultsListener() {

					@Override
					public void onFacebookError() {
						if (handler != null) {
							handler.onError();
						}
					}

					@Override
					public void onFacebookResponse(String response,
							boolean isDeltaResponse, boolean previousUpdateExists) {
						try {
							if (Diagnostics.getInstance().isEnabled(3)) {
								Diagnostics.i(TAG, response);
							}

							// Holds the lock on the shared Me while the list is replaced and the
							// handler runs. Any other code locking on me waits until the handler
							// returns.
							synchronized (instance.me) {
								instance.me.loadFriends(response);
								if (handler != null) {
									handler.onSuccess();
								}
							}
						} catch (Exception ex) {
							Diagnostics.e(TAG, ex);
							if (handler != null) {
								handler.onError();
							}
						}
					}
				});
	}

	public static void requestMyGroups(final SimpleApiResponseHandler handler) {

		request(ME_NODE + GROUPS_NODE, new Bundle(),
				new FacebookResultsListener() {

					@Override
					public void onFacebookError() {

						if (handler != null) {
							handler.onError();
						}
					}

					@Override
					public void onFacebookResponse(String response,
							boolean isDeltaResponse, boolean previousUpdateExists) {
						try {
							if (Diagnostics.getInstance().isEnabled(3)) {
								Diagnostics.i(TAG, response);
							}

							synchronized (instance.me) {
								instance.me.loadGroups(response);
								if (handler != null) {
									handler.onSuccess();
								}
							}
						} catch (Exception ex) {
							Diagnostics.e(TAG, ex);

							if (handler != null) {
								handler.onError();
							}
						}
					}
				});
	}

	public void login() {
		// Asks CustomDataManager for a "[facebook]" refresh unless the user is both authorized and
		// logged in.
		if (!isAuthorized() || !isLoggedIn()) {
			CustomDataManager.getInstance().requestDataUpdate("[facebook]",
					null);
		}
	}

	public static void logout() {
		if (Diagnostics.getInstance().isEnabled(3))
			Diagnostics.i(TAG, "logout");

		// The stored session is cleared at once on the calling thread. The SDK logout call runs
		// later on its own thread.
		SessionStore.clear(Configuration.getApplicationContext());

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					getInstance().facebook.logout(Configuration
							.getApplicationContext());
				} catch (IOException e) {
					// An IOException here is only logged as a warning. The local session was
					// already cleared above.
					Diagnostics
							.w(TAG, "IO Exception attempting to logout; token cleared.");
				} catch (Exception e) {
					Diagnostics.e(TAG, e);
				} finally {
					// Runs in finally, so SessionEvents.onLogoutFinish fires whether or not the
					// SDK logout succeeded.
					SessionEvents.onLogoutFinish();
				}
			}
		}).start();

	}

	/**
	 * Only the login and logout actions are in the filter registered by the constructor. Other
	 * actions defined here never reach this receiver.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(FB_LOGIN_ACTION)) {
				onLogin();
			} else if (action.equals(FB_LOGOUT_ACTION)) {
				onLogout();
			}
		}
	};

	private void onLogin() {
		Diagnostics.i(TAG, "onLogin");
		// Requests the user id only when Me says it needs one. Repeated login broadcasts therefore
		// don't trigger repeated id lookups.
		if (me.isIdUpdateNeeded()) {
			me.requestMyId();
		}
	}

	private void onLogout() {
		Diagnostics.i(TAG, "onLogout");
		me.logout();
	}

	public interface FacebookMeDetailListener {

		void onMyNameReady();

	}

	/**
	 * Pages backwards from a timestamp, 50 items at a time. Whether the listener sees the "until"
	 * flag depends on the keys PostBundle puts in the bundle.
	 */
	public static void requestUpdatesBefore(long since, String postId,
			FacebookResultsListener resultsListener) {
		PostBundle bundle = new PostBundle();
		bundle.setUpdatesBefore(since);
		bundle.setLimit(50);
		request(postId, bundle.getBundle(), resultsListener, "GET");
	}

	public static void requestUpdatesSince(long since, String postId,
			FacebookResultsListener resultsListener) {
		PostBundle bundle = new PostBundle();
		bundle.setUpdatesSince(since);
		bundle.setLimit(50);
		request(postId, bundle.getBundle(), resultsListener, "GET");
	}

	private static void request(String graphPath, Bundle parameters,
			FacebookResultsListener facebookResponseListener, String httpMethod) {
		try {

			// Tell the listener whether this was a "since" (newer) or an
			// "until" (older) request.
			final boolean isDeltaUpdate = (parameters != null && parameters
					.containsKey("since"));
			final boolean isDeltaBackUpdate = (parameters != null && parameters
					.containsKey("until"));

			final String path = graphPath;
			final Bundle params = parameters;
			final FacebookResultsListener listener = facebookResponseListener;
			final String method = httpMethod;

			Runnable request = new Runnable() {

				@Override
				public void run() {
					try {

						FacebookSDK fbSdk = getInstance();
						// Runs on whatever thread RunnableManager uses. getInstance is read again
						// here rather than captured.
						String requestResponse = fbSdk.facebook.request(path,
								params, method);

						// Error detection only looks at the first 20 characters. For example,
						// {"error":{"type":"OA is 20 characters and contains "error":, so it
						// matches. A short body such as "true" or "false" always takes the success
						// branch.
						if (requestResponse.length() > 20
								&& requestResponse.substring(0, 20).contains(
										"\"error\":")) {

							JSONObject errorJson = new JSONObject(
									requestResponse);

							Diagnostics.e(TAG, requestResponse);

							if (errorJson.has("error")) {
								JSONObject errorObject = errorJson
										.getJSONObject("error");
								String type = FacebookUtil.getJSONString(
										errorObject, "type");

								// An OAuthException means the token is no longer accepted. Logging
								// out clears the stored session before the listener hears of the
								// error.
								if (type.equals("OAuthException")) {
									Diagnostics
											.e(TAG, "OAuthException detected, logout!");
									logout();
								}
							}

							if (listener != null) {
								listener.onFacebookError();
							}
						} else {
							if (listener != null) {
								// The third argument receives isDeltaBackUpdate, the "until" flag,
								// even though the listener names that parameter
								// previousUpdateExists.
								listener.onFacebookResponse(requestResponse,
										isDeltaUpdate, isDeltaBackUpdate);
							} else {
								if (Diagnostics.getInstance().isEnabled(3)) {
									Diagnostics.i(TAG, new String(
											"FB response=" + requestResponse));
								}
							}

							// The broadcast follows the listener call, so receivers see state the
							// listener may already have updated.
							if (path.startsWith(ME_NODE)) {
								Intent intent = new Intent();
								intent.setAction(FB_FEED_UPDATED_ACTION);
								Configuration.getApplicationContext()
										.sendBroadcast(intent);
							}
						}
					} catch (Exception ex) {
						Diagnostics.w(TAG, ex);
						if (listener != null) {
							listener.onFacebookError();
						}
					}
				}
			};
			// Requests for the current user's own nodes are pushed at the front. Other Graph paths
			// are pushed in normal order.
			if (path.startsWith(ME_NODE)) {
				RunnableManager.getInstance().pushRequestAtFront(request);
			} else {
				RunnableManager.getInstance().pushRequest(request);
			}
		} catch (Exception ex) {
			// This catch only covers failures while building or queuing the Runnable. Network and
			// parse failures are handled inside run.
			Diagnostics.e(TAG, ex);
			if (facebookResponseListener != null) {
				facebookResponseListener.onFacebookError();
			}
		}

	}

	/**
	 * Fetches an already complete URL with GET and no extra parameters. Both flags passed to the
	 * listener are always false.
	 */
	public static void requestUrl(final String fullyConstructedUrl,
			final FacebookResultsListener listener) {

		Runnable request = new Runnable() {

			@Override
			public void run() {
				try {
					// The listener is used without a null check in both the success and failure
					// paths, so callers must supply one.
					listener.onFacebookResponse(Util.openUrl(
							fullyConstructedUrl, "GET", new Bundle()), false,
							false);
				} catch (Exception e) {
					Diagnostics.e(TAG, e);
					listener.onFacebookError();
				}
			}
		};
		RunnableManager.getInstance().pushRequest(request);
	}

	public static void request(String graphPath,
			FacebookResultsListener facebookResponseListener) {
		request(graphPath, new Bundle(), facebookResponseListener, "GET");
	}

	public static void request(String graphPath, Bundle parameters,
			FacebookResultsListener facebookResponseListener) {
		request(graphPath, parameters, facebookResponseListener, "GET");
	}

	public static void authorize(Activity activity,
			Facebook.DialogListener facebookDialogListener) {
		// Passes an empty permission array, so only the SDK's default permissions are requested.
		// The returned Dialog is discarded.
		authorize(activity, new String[] {}, facebookDialogListener);
	}

	public static Dialog authorize(Activity activity, String[] permissionArray,
			Facebook.DialogListener facebookDialogListener) {
		return getInstance().facebook.authorize(activity, permissionArray,
				facebookDialogListener);
	}

	public static String constructPictureURL(String id, IMAGE_SIZE type) {
		StringBuilder b = new StringBuilder(GRAPH_API_BASE);
		b.append(URLEncoder.encode(id));
		b.append(PICTURE_NODE).append("?");
		b.append(IMAGE_SIZE_PARAM).append(type.name()).append("&");
		return b.toString();
	}

	/**
	 * Same layout as constructPictureURL but over HTTPS, with access_token appended after that
	 * trailing ampersand.
	 */
	public static String constructSecurePictureURL(String id, IMAGE_SIZE type) {
		StringBuilder b = new StringBuilder(GRAPH_API_BASE_SECURE);
		b.append(URLEncoder.encode(id));
		b.append(PICTURE_NODE).append("?");
		b.append(IMAGE_SIZE_PARAM).append(type.name()).append("&");
		b.append("access_token=").append(
				getInstance().facebook.getAccessToken());
		return b.toString();
	}

	public static Dialog postViaDialog(Context context, String postId,
			PostBundle bundle, Facebook.DialogListener facebookDialogListener) {
		Dialog dialog = null;
		// A null context returns null without touching the SDK, so callers must handle a missing
		// dialog.
		if (context != null) {
			dialog = getInstance().facebook.dialog(context, postId,
					bundle.getBundle(), facebookDialogListener);
		}
		return dialog;
	}

	// //////////////////////////////////////////////
	// Functions for comments
	// //////////////////////////////////////////////

	public static void deleteComment(String commentId,
			FacebookResultsListener resultsListener) {
		// The delete is expressed through the PostBundle setting, while the HTTP verb passed down
		// stays GET.
		PostBundle pb = new PostBundle();
		pb.setAsDeleteMethod();
		request(commentId, pb.getBundle(), resultsListener, "GET");
	}

	// //////////////////////////////////////////////
	// Functions for likes
	// //////////////////////////////////////////////

	public static void postLike(String postId,
			FacebookResultsListener resultsListener) {
		// Targets "<postId>/likes" with an empty bundle.
		likeRequest(postId, new Bundle(), resultsListener, "POST");
	}

	public static void deleteLike(String postId,
			FacebookResultsListener resultsListener) {
		PostBundle pb = new PostBundle();
		pb.setAsDeleteMethod();
		likeRequest(postId, pb.getBundle(), resultsListener, "GET");
	}

	private static void likeRequest(String postId, Bundle params,
			FacebookResultsListener resultsListener, String httpMethod) {
		// When the caller passes no listener, a default one is installed. It turns errors into
		// "false" and requests a "[facebook]" data refresh only when the body is "true", ignoring
		// case.
		FacebookResultsListener listener = resultsListener;

		if (listener == null) {
			listener = new FacebookResultsListener() {

				@Override
				public void onFacebookError() {
					onFacebookResponse("false", false, false);
				}

				@Override
				public void onFacebookResponse(String response,
						boolean isDeltaResponse, boolean previousUpdateExists) {
					if (response.equalsIgnoreCase("true")) {
						// Return was true so the edit succeeded
						CustomDataManager.getInstance().requestDataUpdate(
								"[facebook]", null);
					}
				}

			};
		}
		// Appending LIKES_NODE means postId must be a bare object id, not a path that already ends
		// in a node.
		request(postId + LIKES_NODE, params, listener, httpMethod);
	}

	// //////////////////////////////////////////////
	// Functions for comments
	// //////////////////////////////////////////////

	public static void postComment(FacebookItem item, String postComment,
			FacebookResultsListener resultsListener) {
		PostBundle pb = new PostBundle();
		pb.setUserMessage(postComment);
		// The comment text travels in the bundle, and the request goes to "<itemId>/comments" with
		// POST.
		commentRequest(item.getId(), pb.getBundle(), resultsListener, "POST");
	}

	private static void commentRequest(String postId, Bundle params,
			FacebookResultsListener resultsListener, String httpMethod) {
		FacebookResultsListener listener = resultsListener;

		// Same fallback as likeRequest. Without a caller listener, only a "true" response triggers
		// a data refresh.
		if (listener == null) {
			listener = new FacebookResultsListener() {

				@Override
				public void onFacebookError() {
					onFacebookResponse("false", false, false);
				}

				@Override
				public void onFacebookResponse(String response,
						boolean isDeltaResponse, boolean previousUpdateExists) {
					if (response.equalsIgnoreCase("true")) {
						// Return was true so the edit succeeded
						CustomDataManager.getInstance().requestDataUpdate(
								"[facebook]", null);
					}
				}

			};
		}
		request(postId + COMMENTS_NODE, params, listener, httpMethod);
	}

	public static void requestAllComments(FacebookItem item,
			FacebookResultsListener listener) {
		// A limit of -1 is the sentinel for no paging, so neither limit nor offset is set and the
		// server's default applies.
		requestMoreComments(item, listener, -1, 0);
	}

	public static void requestMoreComments(FacebookItem item,
			FacebookResultsListener listener, int limit, int offset) {
		PostBundle bundle = new PostBundle();
		// The offset is only applied together with a real limit. Passing -1 ignores any offset
		// given.
		if (limit != -1) {
			bundle.setLimit(limit);
			bundle.setOffset(offset);
		}
		request(item.getId() + COMMENTS_NODE, bundle.getBundle(), listener,
				"GET");
	}

	// //////////////////////////////////////////////
	// Functions for likes
	// //////////////////////////////////////////////
	public static void requestMoreLikes(FacebookItem item,
			FacebookResultsListener listener, int limit, int offset) {
		// Uses the same -1 sentinel as requestMoreComments. For example, limit 25 and offset 50
		// request the third page of 25 likes.
		PostBundle bundle = new PostBundle();
		if (limit != -1) {
			bundle.setLimit(limit);
			bundle.setOffset(offset);
		}
		request(item.getId() + LIKES_NODE, bundle.getBundle(), listener, "GET");
	}

}
