/*
 * Holds a Twitter user's name and icon URL and gathers that user's lists as Feed entries, page by
 * page. requestMorePlayLists hands this user to TwitterSDK.requestUserPlayLists, and addToPlayList
 * turns each UserList in a returned page into a Feed and records the page's next cursor for the
 * following request. playlists stays null until the first page arrives, which lets
 * hasRequestedPlayList tell "never fetched" from "fetched but empty".
 */
package com.handmark.twitter;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SimpleApiResponseHandler;

import java.util.ArrayList;

import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.UserList;

/**
 * class to store twitter user
 * 
 */
public class TwUser {
	private static final String TAG = "TwUser";
	private String name;
	private String iconUrl;
	private Enclosure icon;
	private ArrayList<Feed> playlists;
	/**
	 * Stays -1 until a pageable response supplies the next cursor.
	 */
	private long playListCursor = -1;

	public Enclosure getIcon() {
		// Built once from the URL at first call; a later setIconUrl does not rebuild an icon that
		// already exists.
		if (icon == null) {
			if (iconUrl != null && iconUrl.length() > 0) {
				icon = new Enclosure("image-direct", iconUrl, "");
			}
		}
		return icon;
	}

	public int getPlayListCount() {
		return playlists == null ? 0 : playlists.size();
	}

	public long getPlayListCursor() {
		return playListCursor;
	}

	public ArrayList<Feed> getPlayLists() {
		return playlists;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

    public Feed getUsersFeed() {
		Feed source = new Feed();
		source.setIconUrl(iconUrl);
        source.setTitle(this.name);
        // The link is a fixed prefix and the user name joined by the same %0d separator used for
        // list links.
        source.setLink("twitter.TBD%0d" + this.name);
        source.setAttributes("twitter");
        return source;
    }

	public void addToPlayList(ResponseList<?> moreLists) {
		if (moreLists != null) {
			if (playlists == null) {
				// Sized to the first page only; later pages grow the same list.
				playlists = new ArrayList<Feed>(moreLists.size());
			}
			// Only pageable responses move the cursor; a plain ResponseList leaves the previous
			// value.
			if (moreLists instanceof PagableResponseList) {
				playListCursor = ((PagableResponseList) moreLists).getNextCursor();
			}
			// An exception stops the rest of the page, but Feeds already added stay in the list.
			try {
				for (Object feed : moreLists) {
					if (feed instanceof UserList) {
						UserList list = (UserList) feed;
                        Feed source = new Feed();
                        source.setTitle(list.getName());
                        // For user "bob" and slug "news" this gives "twitter.list%0dbob%0dnews".
                        source.setLink("twitter.list%0d" + this.name + "%0d" + list.getSlug());
                        source.setIconUrl(list.getUser().getProfileImageURL().toString());
						playlists.add(source);
					}
				}
			} catch (Exception ex) {
				Diagnostics.e(TAG, ex);
			}
		}
	}

	@Override
	public String toString() {
		return name + " @ " + iconUrl;
	}

	public boolean hasRequestedPlayList() {
		return playlists != null;
	}

	public void requestMorePlayLists(SimpleApiResponseHandler callback) {
		TwitterSDK.requestUserPlayLists(this, callback);
	}
}
