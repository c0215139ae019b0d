/*
 * Channel is a Group that adds a bookmark id, a color and display and cache indexes. It keeps
 * further attributes as text in the inherited property store under fixed keys, and parses some of
 * them to numbers on read. Its first enclosure stands for the channel image. Serialization writes
 * the bookmark id ahead of the Group's own data.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.util.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Channel extends Group implements ISerializable
{
	public static final String LOCAL = "local";
	public static final String ONCAMPUS = "on campus";
	public static final String POP = "pop";
	public static final String INFORMED = "informed";
	public static final String LIFE = "life";
	public static final String NEWS = "news";
	public static final String HUMOR = "humor";
	public static final String SPORTS = "sports";
	public static final String ENTERTAINMENT = "entertainment";
	public static final String LOUNGE = "lounge";
	public static final String MISC = "misc";
	public static final String MYSTUFF = "my stuff";
	public static final String FEATURED = "featured";	
	
	private String mBookmarkID = Constants.EMPTY;
	
	//If the channel is not color specific its color is -1
	private int mColor = -1;
	private int mDisplayIndex = 0;
	private int mCacheIndex = -1;
	
	/**
	 * Matches case-insensitively against eleven genre names, giving 1 to 11; null, MYSTUFF,
	 * FEATURED or any other text gives 0. Example: "Sports" lowercases to sports and returns 3.
	 */
	public static int getGenreIndexFromPath(String path)
	{
		if (path != null)
		{
			String temp = path.toLowerCase();
			if (temp.equals(LOCAL))
				return 1;
			else if (temp.equals(ONCAMPUS))
				return 2;
			else if (temp.equals(SPORTS))
				return 3;
			else if (temp.equals(NEWS))
				return 4;
			else if (temp.equals(INFORMED))
				return 5;
			else if (temp.equals(ENTERTAINMENT))
				return 6;
			else if (temp.equals(POP))
				return 7;
			else if (temp.equals(HUMOR))
				return 8;
			else if (temp.equals(LIFE))
				return 9;
			else if (temp.equals(LOUNGE))
				return 10;
			else if (temp.equals(MISC))
				return 11;
		}
		
		return 0;
	}
	
	public String getBookmarkId() {
		return mBookmarkID;
	}
	
	/**
	 * Setters in this class ignore null and keep the previous value.
	 */
	public void setBookmarkId(String v) {
		if (v != null) {
			mBookmarkID = v;
		}
	}
	
	public int getColor() {
		return mColor;
	}

	@Override
	public void setColor(int color) {
		mColor = color;
	}

	public int getRatingCount() {
		return Utils.ParseInteger(getProperty("rating_count"));
	}

	public void setRatingCount(String v) {
		if (v != null) {
			setProperty("rating_count", v);
		}
	}

	public float getAvgRating() {
		return Utils.ParseFloat(getProperty("avg_rating"));
	}
	
	public void setRating(String v) {
		if (v != null) {
			setProperty("avg_rating", v);
		}
	}
	
	public boolean isTier1() {
		// True only when the stored text is exactly 1.
		return getProperty("tier1").equals("1");
	}
	
	public void setTier1(String v) {
		if (v != null) {
			setProperty("tier1", v);
		}
	}
	
	public String getAuthor() {
		return getProperty("author");
	}
	
	public void setAuthor(String v) {
		if (v != null) {
			setProperty("author", v);
		}
	}
	
	public String getDescription() {
		return getProperty("description");
	}

	public void setDescription(String v) {
		if (v != null) {
			setProperty("description", v);
		}
	}
	
	public String getNumber() {
		return getProperty("number");
	}
	
	public void setNumber(String v) {
		if (v != null) {
			setProperty("number", v);
		}
	}
	
	/**
	 * Reads the count from the public property; isPublic is true only when it parses above zero.
	 */
	public int getSubscriberCount() {
		return Utils.ParseInteger(getProperty("public"));
	}

	public boolean isPublic() {
		return getSubscriberCount() > 0;
	}
	
	public void setPublic(String v) {
		if (v != null) {
			setProperty("public", v);
		}
	}
	
	public int getDisplayIndex() {
		return mDisplayIndex;
	}
	
	public void setDisplayIndex(int index) {
		mDisplayIndex = index;
	}
	
	public int getCacheIndex() {
		return mCacheIndex;
	}
	
	public void setCacheIndex(int index) {
		mCacheIndex = index;
	}
	
	public Enclosure getChannelImage() 
	{
		return enclosures == null || enclosures.size() == 0 ? null : enclosures.get(0);
	}

	/**
	 * Clears every existing enclosure, not just the first, so a null argument leaves the channel
	 * with none.
	 */
	public void setChannelImage(Enclosure enc) 
	{
		if (enclosures != null)
			enclosures.clear();
		
		if (enc != null)
			addEnclosure(enc);
	}
	
	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException
	{
		// The bookmark id must come before the Group data, matching the read order in Deserialize,
		// or every later field would be misread.
		writer.writeUTF(mBookmarkID);
		return super.Serialize(writer);
	}

	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException
	{
		mBookmarkID = reader.readUTF();
		return super.Deserialize(reader, version);
	}
}
