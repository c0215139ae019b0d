/*
 * A Feed is a Group identified by an id and attributes. It stores link, key, param1, param2 and
 * the icon URL as named entries in the property store inherited from Group. Its setters ignore
 * null, so a null leaves the previous value in place. getIcon lazily builds one Enclosure from the
 * icon URL and keeps it. Serialization is left entirely to Group, so the icon object is not
 * written and is rebuilt from the stored URL.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Feed extends Group implements ISerializable {

    private Enclosure icon = null;

    // types
    public static final String type_flickrsearch = "flickr.public.images";
    public static final String type_keywordsearch = "search";
    public static final String type_twittersearch = "twitter.search";
    public static final String type_youtubesearch = "youtube.video.channel";
	
	public Feed() { super(); }

    public Feed(String feedId, String attributes) {
        // Runs the Group no-argument constructor first, then assigns the id directly and parses
        // the attributes.
        this();
        this.mId = feedId;
        this.setAttributes(attributes);
    }
	
	/**
	 * Always shows the id and attributes. The property count, content and title appear only when
	 * non-empty.
	 */
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append(getId());
		out.append(' ');
		out.append(this.getAttributes());
		if (properties != null && properties.size() > 0) {
			out.append(' ');
			out.append("properties.size()=");
			out.append(properties.size());
		}
		if (getContent().length() > 0) {
			out.append(' ');
			out.append("getContent()=");
			out.append(getContent());
		}
		if (getTitle().length() > 0) {
			out.append(' ');
			out.append("getTitle()=");
			out.append(getTitle());
		}
		return out.toString();
	}
	
    public String getLink() {
        return getProperty("link");
    }
    public void setLink(String value) {
        if (value != null) setProperty("link", value);
    }
    public String getKey() {
        return getProperty("key");
    }
    public void setKey(String value) {
        if (value != null) setProperty("key", value);
    }
    public String getParam1() {
        return getProperty("param1");
    }
    public void setParam1(String value) {
        if (value != null) setProperty("param1", value);
    }
    public String getParam2() {
        return getProperty("param2");
    }
    public void setParam2(String value) {
        if (value != null) setProperty("param2", value);
    }
    public void setIconUrl(String value) {
        if (value != null) setProperty("iconurl", value);
    }
    public String getIconUrl() {
        return getProperty("iconurl");
    }

    public Enclosure getIcon() {
        String url = getIconUrl();

        // The icon is built once, at the first call that finds a non-empty URL; a later setIconUrl
        // does not replace it. getIconUrl must return non-null here. The type "image-direct" makes
        // isImage true, and the story id is "".
        if (this.icon == null && url.length() > 0) {
            this.icon = new Enclosure("image-direct", url, "");
        }

        return this.icon;
    }

    /**
     * The cached icon is not cleared here, so an icon built before deserializing keeps its old
     * URL.
     */
    public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		return super.Deserialize(reader, version);
	}
	
	public boolean Serialize(DataOutputStream writer) throws IOException {
		return super.Serialize(writer);
	}
}
