package com.handmark.flickr;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.RunnableManager;

public class FlickrUser {
	//Avatar urls are built from the icon farm, the icon server and the nsid:
	//		http://farm{iconfarm}.static.flickr.com/{iconserver}/buddyicons/{nsid}.jpg
	//A farm of "0" means Flickr's default buddy icon is used instead.
	private static final String DEFAULT_URL = "http://www.flickr.com/images/buddyicon.jpg";
	private static final String AVATAR_TEMPLATE = "http://farm%1$s.static.flickr.com/%2$s/buddyicons/%3$s.jpg";
	private String username, id, nsid, iconServer, iconFarm;
	
	public void setId(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	public String getUsername() {
		return username;
	}
	public void setNsid(String id) {
		this.nsid = id;
	}
	public String getNsid() {
		return nsid;
	}

	public void setIconServer(String iconServer) {
		this.iconServer = iconServer;
	}
	public void setIconFarm(String iconFarm) {
		this.iconFarm = iconFarm;
	}

	public boolean hasAvatar() {
		// True only once a non-empty icon server is set. From then on iconFarm must be non-null,
		// because it is compared without a null check.
		return getAvatarUrl().length() > 0;
	}
	
	public void requestAvatarUrl(ISupportProgress iSupportProgress) {
		//launch the IconQuery
		IconQuery query = new IconQuery(this, iSupportProgress);
		RunnableManager.getInstance().pushRequest(query);
	}

	public String getAvatarUrl() {
		//handle the absence of an iconserver first
		if (iconServer == null || iconServer.length() == 0) {
			return "";
		}
		//farm 0 means the default icon
		if (iconFarm.equals("0"))
		{
			return DEFAULT_URL;
		}
		//let's do a string format to fit our string in the suggested format
		return String.format(AVATAR_TEMPLATE, iconFarm, iconServer, nsid);
	}
	
	@Override
	public String toString() {
		return this.username + " @ " + this.nsid;
	}
}
