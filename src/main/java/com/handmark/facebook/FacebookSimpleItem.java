/*
 * Holds one Facebook entity, identified by id and name, for display lists. It lazily builds the
 * profile picture enclosure, tracks whether the author profile URL was already fetched, and writes
 * itself to and reads itself from a binary stream. Equality and hashing use the id alone, so two
 * items with the same id but different names are equal.
 */
package com.handmark.facebook;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.server.SimpleApiResponseHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class FacebookSimpleItem implements IFbBaseItem{
	
	protected String name="", id="";
	private String profileUrl="";
	/**
	 * Becomes true when a profile URL is set, or when a non-empty one is deserialized. Until then
	 * shouldRequestProfileUrl returns true.
	 */
	protected boolean requestedProfileUrl=false;
	private Enclosure profilePicture;
	private boolean isLikeItem=false;
	
	public FacebookSimpleItem() {
	}

	public FacebookSimpleItem(boolean isLike) {
		isLikeItem=isLike;
	}
	
	public String getName() {
		return name;
	}

	public String getFromId() {
		return id;
	}

	public boolean shouldRequestProfileUrl() {
		return !requestedProfileUrl;
	}
	
	public void requestAuthorProfileUrl(SimpleApiResponseHandler handler) {
		FacebookSDK.requestProfileUrl(this,handler);
	}

	public String getAuthorProfileUrl() {
		return profileUrl;
	}

	public Enclosure getProfilePicture(FacebookSDK.IMAGE_SIZE size) {
		// The first enclosure built is cached whatever size is requested later, so the first size
		// asked for wins. An empty id yields null and nothing is cached.
		if (profilePicture!=null) {
			return profilePicture;
		}
		
		//lazy constructor
		if (id!=null && id.length()>0) {
			profilePicture = new Enclosure("image-direct",FacebookSDK.constructPictureURL(id, size),"");				
		}
		return profilePicture;
	}
	
	//* S E R I A L I Z A T I O N */
	public boolean Serialize(DataOutputStream writer) throws IOException {
		// The field order must match Deserialize: name, id, profileUrl, isLikeItem.
		// requestedProfileUrl is not written and is rebuilt on read. writeUTF needs non-null
		// strings; the fields start as "", and parseJSON fills them only from getJSONString, which
		// never returns null.
		writer.writeUTF(name);
		writer.writeUTF(id);
		writer.writeUTF(profileUrl);
		writer.writeBoolean(isLikeItem);
		return true;
	}

	public boolean Deserialize(DataInputStream reader, int version)
			throws IOException {
		name = reader.readUTF();
		id = reader.readUTF();
		profileUrl = reader.readUTF();
		if (profileUrl!=null && profileUrl.length()>0)requestedProfileUrl= true;
		isLikeItem = reader.readBoolean();
		return true;
	}

	public void parseJSON(JSONObject fromObject) {
		// Missing keys give "" rather than null.
		id = FacebookUtil.getJSONString(fromObject, FacebookUtil.ID);
		name = FacebookUtil.getJSONString(fromObject, FacebookUtil.NAME);
	}

	@Override
	public String toString(){
		return  name + "(" + id + ")";
	}
	
	public void setAuthorProfileUrl(String authorUrl) {
		requestedProfileUrl = true;
		profileUrl = authorUrl;
	}
	
	@Override
	public boolean isCommentItem() {
		return false;
	}

	public boolean isLikeItem() {
		return isLikeItem;
	}
	
	@Override
	public int hashCode(){
		return getFromId().hashCode();
	}
	
	@Override
	public boolean equals(Object item){
		return (item instanceof FacebookSimpleItem && getFromId().equals(((FacebookSimpleItem)item).getFromId()));
	}
}
