/*
 * EnclosureBase holds the common enclosure fields, which default to empty strings instead of null.
 * Both constructors and setType map the type "thumb" to "thumb-direct". Serialize and Deserialize
 * move only id, Type, Url and Content, in one fixed order, so ItemId, Channel and the tag are not
 * restored from a stream.
 */
package com.handmark.mpp.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class EnclosureBase {

	protected String ItemId = "";
	protected String Channel = "";
	protected String Type = "";
	protected String Content = "";
	protected String Url = "";
	protected Object mTag = null;
	protected int id = 0;
	
	public EnclosureBase() { super(); }
	public EnclosureBase(String Type, String Url, String storyId) {
		if (storyId != null) ItemId = storyId;
		// A null argument keeps the field at "". Only the exact string "thumb" is rewritten;
		// "thumb-direct" and all other types pass through unchanged.
		if (Type != null) this.Type = (Type.equals("thumb") ? "thumb-direct" : Type);
		if (Url != null) this.Url = Url;
	}
	public EnclosureBase(String Type, String Url, String Content, String storyId, String Channel) {
		if (storyId != null) ItemId = storyId;
		if (Channel != null) this.Channel = Channel;
		if (Type != null) this.Type = (Type.equals("thumb") ? "thumb-direct" : Type);
		if (Url != null) this.Url = Url;
	    if (Content != null) this.Content = Content;
	}

	public String toString() {
		return "Enclosure id=" + id + " ItemId=" + ItemId;
	}
	
    public int sizeof() {
    	int size_in_bytes = 0;
    	if (Content != null) {
    		size_in_bytes += Content.length();
    	}
    	if (Url != null) {
    		size_in_bytes += Url.length();
    	}
    	return size_in_bytes; 
    }
    
	
	public void setType(String value) {
		// value must be non-null, because equals is called on it.
		Type = (value.equals("thumb") ? "thumb-direct" : value);
	}
    public String getItemId() {
		return ItemId;
	}
	public void setItemId(String value) {
		ItemId = value;
	}
	public void setChannel(String value) {
	    Channel = value;
	}
	public int getID() { return id; }
	public void setID(int value) { id = value; }
	public void setContent(String value) {
	    Content = value;
	}
	public String getContent() {
	    return Content;
	}
	public void setUrl(String value) {
	    Url = value;
	}
	public String getUrl() {
	    return Url;
	}
	public String getType() {
	    return Type;
	}
	
	public Object getTag() { return mTag; }
	public void setTag(Object ob) { mTag = ob; }
    
    /**
     * Must read fields in the same order Serialize writes them. version is not consulted, and Type
     * is stored as read, without the "thumb" mapping.
     */
    public void Deserialize(DataInputStream reader, int version) throws IOException {
    	id = reader.readInt();
    	Type = reader.readUTF();
    	Url = reader.readUTF();
    	Content = reader.readUTF();
	}

	public void Serialize(DataOutputStream writer) throws IOException {
		writer.writeInt(id);
		writer.writeUTF(Type);
		writer.writeUTF(Url);
		writer.writeUTF(Content);
    }
}
