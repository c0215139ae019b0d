/*
 * Fetches the user's subscription list as JSON and turns each subscription into a Feed whose link
 * is the feed id without its "feed/" prefix. Category labels are stored on each Feed as numbered
 * properties and also gathered into one flat list, which repeats a label when several feeds share
 * it. Both lists are created only when the response has a subscriptions array, so otherwise the
 * getters return null.
 */
package com.handmark.google.reader;

import com.handmark.google.GoogleOAuthRequestBase;
import com.handmark.google.GoogleServiceManager;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SuperCallConstants;

import java.io.EOFException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderSubscriptionList extends GoogleOAuthRequestBase {
	private ArrayList<Feed> feeds;
	private ArrayList<String> categories;

	private final static String url = "https://www.google.com/reader/api/0/subscription/list?";
	private static final String TAG = "ReaderSubscriptionList";
	private static final String PARAM_OUTPUT = "output";

	public ReaderSubscriptionList(ISupportProgress progress) {
		super(progress);
		// Turns off gzip handling for this request; ProcessResponse parses the bytes directly as
		// JSON.
		mGzipEncoded = false;
	}

	@Override
	public GoogleServiceManager.Service getService() {
		return GoogleServiceManager.Service.Reader;
	}

	@Override
	public boolean usePost() {
		return false;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.GoogleReaderSubsList;
	}

	public ArrayList<Feed> getSubscribedFeeds() {
		return feeds;
	}

	public ArrayList<String> getCategories() {
		return categories;
	}

	@Override
	public String ConstructURL() {
		StringBuilder sb = new StringBuilder(url);
		addParam(sb, PARAM_OUTPUT, "json");
		return super.ConstructURL(sb);
	}
	
	@Override
	protected void addCustomConnectionInfo(HttpURLConnection connection) {
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			if (data != null && data.length > 0) {
				// Decodes with the platform default charset.
				String resp = new String(data);
				JSONObject response = new JSONObject(resp);
				if (response.has("subscriptions")) {
					categories = new ArrayList<String>();
					feeds = new ArrayList<Feed>();
					JSONArray subscriptions = response.getJSONArray("subscriptions");
					for (int i = 0; i < subscriptions.length(); i++) {
						JSONObject subscription = (JSONObject) subscriptions.get(i);
						// A missing id comes back as "", and the substring then throws; the outer
						// catch logs it, which ends the loop and keeps only the feeds parsed so
						// far.
						String id = getJSONString(subscription, "id");
						// strip the "feed/" prefix
						id = id.substring("feed/".length());
						String title = getJSONString(subscription, "title");

						Feed f = new Feed();
						f.setLink(id);
						f.setTitle(title);
						feeds.add(f);

						int size = 0;
						if (subscription.has("categories")) {
							JSONArray cats = subscription.getJSONArray("categories");
							size = cats.length();
							// For example, a feed labelled "News" and "Tech" gets categoryCount
							// "2", category0 "News" and category1 "Tech".
							f.setProperty("categoryCount", String.valueOf(size));
							if (size > 0) {
								for (int j = 0; j < size; j++) {
									JSONObject cat = (JSONObject) cats.get(j);
									String categoryName = getJSONString(cat, "label");
									categories.add(categoryName);
									f.setProperty("category" + j, categoryName);
									Diagnostics.w(TAG, "Found feed '" + title + "' @" + id + " in category " + categoryName);
								}
							}
						}
						
						// size stays 0 both when the categories key is absent and when the array
						// is empty.
						if (size == 0)
							Diagnostics.w(TAG, "Found feed " + title + " @" + id + " at top level");
					}
				}
			}
		} catch (Exception e) {
			// Errors are only logged and the call still reports success, keeping any partial
			// lists.
			Diagnostics.w(TAG, e);
		}
		return true;
	}

	private String getJSONString(JSONObject node, String name) {
		try {
			if (node.has(name)) {
				return new String(node.getString(name).toCharArray());
			}
		} catch (JSONException e) {
			Diagnostics.w(TAG, "getJSONString - not a string " + name);
		}
		// Returned for a missing key or a value getString cannot read, so callers never receive
		// null.
		return "";
	}

	@Override
	protected String TAG() {
		return TAG;
	}
}
