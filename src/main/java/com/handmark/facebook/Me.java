/*
 * Tracks the logged-in Facebook user's id and name, persists them in a private shared-preferences
 * file, and fetches them from the "me" node when the id is empty. While a fetch runs, the id holds
 * the "inProgress" marker so that only one request is sent. Friends and groups lists are rebuilt
 * from JSON responses whose "data" array holds objects with id and name. The constructor reads the
 * saved values, so the application context must already be available.
 */
package com.handmark.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.SharedPreferencesCompat;
import com.handmark.mpp.debug.Diagnostics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Manage the details of current FB user
 */
public class Me extends FacebookSimpleItem {

    private static final String PREF_MY_ID = "me_id";
    private static final String PREF_MY_NAME = "me_name";
	private static final String ME_NODE = "me";
	private static final String IN_PROGRESS = "inProgress";
	private static final String TAG = "FacebookSDK.Me";
	private static final String ME_PREFS = "fb_me_prefs";
	/**
	 * Opened once from the first context passed in and reused for every later call.
	 */
	private static SharedPreferences mSharedPrefs=null;
	
	ArrayList<FacebookSimpleItem> friends;
	ArrayList<FacebookSimpleItem> groups;
	static SharedPreferences getSharedPreferences(Context context)
	{
        if (mSharedPrefs == null) {
        	mSharedPrefs = context.getSharedPreferences(ME_PREFS, Context.MODE_PRIVATE);
        }
        return mSharedPrefs;		
	}
	
	public Me()
	{
		reloadPrefs();
	}

	private void reloadPrefs() {
        SharedPreferences prefs = getSharedPreferences(Configuration.getApplicationContext());
        id = prefs.getString(PREF_MY_ID, "");
        name = prefs.getString(PREF_MY_NAME, "");
	}

	private void savePrefs() {
        SharedPreferences.Editor editor = getSharedPreferences(Configuration.getApplicationContext()).edit();
        editor.putString(PREF_MY_ID, id);
        editor.putString(PREF_MY_NAME, name);
        SharedPreferencesCompat.apply(editor);
	}
	
	public void logout() {
		clearPrefs();
	}
	
	public void login() {
		if (isIdUpdateNeeded()) {
			requestMyId();
		}
	}

	public boolean isIdUpdateNeeded() {
		return id.length()==0;
	}

	@Override
	public String getName() {
		return name;
	}

    public String getId() {
    	//check if stale
    	if (id.equals(IN_PROGRESS)) id="";
    	return id;
    }

    private void clearPrefs() {
		id="";
		name="";
		savePrefs();
	}

	public void requestMyId() {
        // dont want more than one request in progress
        if (!id.equals(IN_PROGRESS)) {
        	// The marker is set before the request so that a second call in the meantime returns
        	// without sending another.
        	id = IN_PROGRESS;
			FacebookSDK.request(ME_NODE, new FacebookResultsListener() {
				@Override
				public void onFacebookError() {
					// A failed request empties the id and name and saves them, so the next login()
					// will ask again.
					clearPrefs();
				}
				@Override
				public void onFacebookResponse(String response, boolean isDeltaResponse, boolean previousUpdate) {
    				try {
	    				JSONObject object = new JSONObject(response);
	    				if (object.has(FacebookUtil.ID)) 
	 						id=(String)object.get(FacebookUtil.ID);
	    				if (object.has(FacebookUtil.NAME)) 
	 						name=(String)object.get(FacebookUtil.NAME);	    			
	    				FacebookSDK.getInstance().onMeDetailReady();    				
	    				Diagnostics.v(TAG, "I am  " + name + "/" + id);
    				}
    				catch(Exception e) {
    					Diagnostics.e(TAG, e);
    					// A parse failure resets only the id; the name keeps whatever it held. The
    					// save below runs in either case.
    					id="";
    				}
    				//now save to prefs    					
    				try {
    					savePrefs();
    				}
    				catch(Exception prefException) {
    					Diagnostics.e(TAG, prefException);
    				}
				}
			});
        }
	}
	
	public boolean isItemLiked(String Id)
	{
		// True only when an id is known and it equals the given one.
		return (id.length()>0 && id.equals(Id));
	}

	public void loadFriends(String fbResponse) throws Exception {
   		if (friends==null) {
			friends = new ArrayList<FacebookSimpleItem>(100);
		}
   		// The list is reused and cleared, so each call replaces earlier entries. A response that
   		// is not JSON or has no "data" array throws to the caller. For example,
   		// {"data":[{"id":"1","name":"A"}]} yields one item with id "1" and name "A".
   		friends.clear();
   		JSONArray frArray = new JSONObject(fbResponse).getJSONArray(FacebookUtil.DATA);
        for (int i=0; i<frArray.length(); i++) {
        	JSONObject node = (JSONObject) frArray.get(i);
        	FacebookSimpleItem item = new FacebookSimpleItem();
        	item.id = FacebookUtil.getJSONString(node, FacebookUtil.ID);
        	item.name = FacebookUtil.getJSONString(node, FacebookUtil.NAME);
        	friends.add(item);
        }
        friends.trimToSize();
	}

	public void loadGroups(String fbResponse) throws Exception {
   		if (groups==null) {
			groups = new ArrayList<FacebookSimpleItem>(5);
		}
   		// Same parsing as loadFriends; the initial capacity is only a sizing hint.
   		groups.clear();
   		JSONArray frArray = new JSONObject(fbResponse).getJSONArray(FacebookUtil.DATA);
        for (int i=0; i<frArray.length(); i++) {
        	JSONObject node = (JSONObject) frArray.get(i);
        	FacebookSimpleItem item = new FacebookSimpleItem();
        	item.id = FacebookUtil.getJSONString(node, FacebookUtil.ID);
        	item.name = FacebookUtil.getJSONString(node, FacebookUtil.NAME);
        	groups.add(item);
        }
        groups.trimToSize();
	}
}
