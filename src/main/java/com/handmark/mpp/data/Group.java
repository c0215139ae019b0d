package com.handmark.mpp.data;

import android.graphics.Color;

import com.handmark.mpp.debug.Diagnostics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class Group {

	private static final String TAG = "Group";

	public static final String rootGroupID = "G000"; // root group
	public static final String searchChannelId = "100";
	public static final String savedChannelId = "FSAVED";
	public static final String createChannelId = "CREATE";
	public static final String savedBookmarkId = "GSAVED";
	public static final String searchBookmarkId = "GSEARCH";

	/**
	 * Each value except Color is reached through an attributeFromKey key; Color is added only by
	 * parseColor.
	 */
	public enum Attributes {
		MyLineup, MyCreations, Local, OnCampus, Sports, News, Entertainment, Humor, Life, Misc, Recent, Social, SocialFacebook, Profile, Facebook, Twitter, Flickr, Services, Photo, Saved, Video, Alert, Color, YouTube, Search, FullStoryDirect, GoogleReadList, OpenWebView, OpenExternalBrowser, Default, Custom, Featured, Billboard, UseThumb, Combined, ItemsV8, ItemsV10,ItemsV11
	};

	protected static final String prop_channelid = "channelid";
	protected static final String prop_iconurl = "iconurl";
	protected static final String prop_description = "description";
	protected static final String prop_tier1 = "tier1";
	protected static final String prop_key = "key";
	protected static final String prop_param1 = "param1";
	protected static final String prop_param2 = "param2";
	protected static final String prop_link = "link";
	protected static final String prop_author = "author";
	protected static final String prop_public = "public";
	protected static final String prop_number = "number";
	protected static final String prop_avg_rating = "avg_rating";
	protected static final String prop_rating_count = "rating_count";

	/**
	 * Filled on the first call to attributeFromKey, then reused.
	 */
	private static HashMap<String, Attributes> attrMap = null;

	public final static String misc = "misc";
	public final static String recent = "recent";
	public final static String local = "local";
	public final static String oncampus = "oncampus";
	public final static String sports = "sports";
	public final static String news = "news";
	public final static String life = "life";
	public final static String humor = "humor";
	public final static String entertainment = "entertainment";
	public final static String mylineup = "mylineup";
	public final static String mycreations = "mycreations";
	public final static String social = "social";
	public final static String social_fb = "social_fb";
	public final static String services = "services";
	public final static String mystuff = "mystuff";
	public final static String profile = "profile";
	public final static String photo = "photo";
	public final static String video = "video";
	public final static String saved = "saved";
	public final static String alert = "alert";
	public final static String facebook = "facebook";
	public final static String twitter = "twitter";
	public final static String flickr = "flickr";
	public final static String google = "google-readlist";
	public final static String instapaper = "instapaper";
	public static final String youtube = "youtube";
	public static final String featured = "featured";
	public static final String search = "search";
	public static final String fs_direct = "fs_direct";
	public static final String open_web = "open_web";
	public static final String open_externalbrowser = "open_externalbrowser";
	public static final String dflt = "default";
	public static final String custom = "custom";
	public static final String combined = "combined";
	public static final String billboard = "billboard";
	public static final String upgrade = "upgrade";
	public static final String optional = "optional";
	public static final String required = "required";
	public static final String use_thumb = "usethumb";
	public static final String color = "clr"; // followed by an RGB or RRGGBB hex value


	/**
	 * Starts as "" rather than null.
	 */
	protected String mId = "";
	protected String mTitle = null;
	/**
	 * Kept in bracketed form with spaces removed, for example "[news,photo]".
	 */
	protected String mAttrs = null;
	/**
	 * Comma-joined element ids, kept in step with the elements list by the element methods.
	 */
	private String mContent = null;
	
	/**
	 * Parsed form of mAttrs. Null means no attributes, and every check below treats null as false.
	 */
	protected ArrayList<Attributes> attributes = null;
	protected ArrayList<String> elements = null;
	protected HashMap<String, String> properties = null;
	protected ArrayList<Enclosure> enclosures = null;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getTitle() {
		return (mTitle != null) ? mTitle : "";
	}

	public void setTitle(String title) {
		// Null or empty input is ignored and the previous title is kept; getTitle returns "" when
		// no title was ever set.
		if (title != null && title.length() > 0) {
			mTitle = title;
		}
	}

	public String getContent() {
		return (mContent != null) ? mContent : "";
	}

	public void setContent(String content) {
		if (content != null && content.length() > 0) {
			mContent = content;
		}
	}

	/**
	 * Splits on commas and drops empty pieces: "a,,b," gives [a, b], while mContent keeps the raw
	 * "a,,b,". Null or empty input sets both fields to null.
	 */
	protected void setElements(String content) {
		if (content != null && content.length() > 0) {
			mContent = content;
			if (elements != null) {
				elements.clear();
			}
			else {
				elements = new ArrayList<String>();
			}
			String[] ele = content.split(",");
			for (String str : ele) {
				if (str.length() > 0) {
					elements.add(str);
				}
			}
		}
		else {
			mContent = null;
			elements = null;
		}
	}

	public void clearElements() {
		setElements("");
	}

	/**
	 * A duplicate id is ignored. A new id is appended to mContent with a comma, or becomes
	 * mContent when that is empty.
	 */
	public void addElement(String elementId) {
		if (elements == null) {
			elements = new ArrayList<String>();
		}
		if (!elements.contains(elementId)) {
			elements.add(elementId);
			if (mContent != null && mContent.length() > 0) {
				mContent += ",";
				mContent += elementId;
			} else {
				mContent = elementId;
			}
		}

	}

	/**
	 * After removal, mContent is rebuilt from the remaining list: [a, b, c] without b gives "a,c",
	 * and an empty list gives "".
	 */
	public void removeElement(String elementId) {
		if (elements != null) {
			if (elements.contains(elementId)) {
				elements.remove(elementId);
				// rebuild content
				mContent = "";
				int count = elements.size();
				for (int i = 0; i < count; ++i) {
					if (mContent.length() > 0) {
						mContent += ",";
					}
					mContent += elements.get(i);
				}
			}
		}
	}

	/**
	 * Returns "" when there are no elements.
	 */
	public String getFirstElement() {
		if (elements != null && elements.size() > 0) {
			return elements.get(0);
		}
		return "";
	}
	
	public void addImageEnclosure(String url) {
		Diagnostics.d(TAG,"addImageEnclosure id=" + mId + "  url=" + url);
		// Builds an enclosure of type "image/" for the URL and tags it with this group's id.
		Enclosure enclosure = new Enclosure("image/", url, "", "", mId);
		enclosure.setItemId(mId);
		addEnclosure(enclosure);
	}
	
	public void addEnclosure(Enclosure enclosure) {
		if (enclosure != null) {
			if (enclosures == null) {
				enclosures = new ArrayList<Enclosure>();
			}
			enclosures.add(enclosure);
		}
	}
	
	/**
	 * Returns null for a negative or too-large index, or when there are no enclosures.
	 */
	public Enclosure getEnclouserAt(int idx) {
		if (enclosures != null && idx >=0 && idx < enclosures.size()) {
			return enclosures.get(idx);
		}
		return null;
	}

	public String getAttributes() {
		return  (mAttrs != null) ? mAttrs : "";
	}
	
	/**
	 * Works on the raw string, not the enum list. It drops the first and last characters (the
	 * brackets) and compares whole tokens, so for "[news,clrF80]", "news" and "clrF80" match but
	 * "clr" does not.
	 */
	public boolean containsAttribute(String attr) {
		boolean contains = false;
		
		if (mAttrs != null && mAttrs.length() > 0) {
			String[] arr = mAttrs.substring(1,mAttrs.length()-1).split(",");
			ArrayList<String> attrs = new ArrayList<String>();
			for (String att : arr) {
				attrs.add(att);
			}
			contains = attrs.contains(attr);
		}
		
		return contains;
	}

	/**
	 * Unknown keys return null, including "clr" colour tokens, which setAttributes handles
	 * separately.
	 */
	public static Attributes attributeFromKey(String key) {

		if (attrMap == null) {
			attrMap = new HashMap<String, Group.Attributes>();
			
			attrMap.put(open_web, Group.Attributes.OpenWebView);
			attrMap.put(open_externalbrowser, Group.Attributes.OpenExternalBrowser);

			attrMap.put(social,Group.Attributes.Social);
			attrMap.put(social_fb,Group.Attributes.SocialFacebook);
			attrMap.put(google,Group.Attributes.GoogleReadList);
			attrMap.put(alert, Group.Attributes.Alert);
			attrMap.put(billboard, Group.Attributes.Billboard);
			attrMap.put(photo,Group.Attributes.Photo);
			attrMap.put(saved,Group.Attributes.Saved);
			attrMap.put(video,Group.Attributes.Video);
			attrMap.put(twitter,Group.Attributes.Twitter);
			attrMap.put(facebook,Group.Attributes.Facebook);
			attrMap.put(flickr,Group.Attributes.Flickr);
			attrMap.put(profile,Group.Attributes.Profile);
			attrMap.put(dflt,Group.Attributes.Default);
			attrMap.put(custom,Group.Attributes.Custom);
			attrMap.put(youtube,Group.Attributes.YouTube);
			attrMap.put(featured,Group.Attributes.Featured);
			attrMap.put(search,Group.Attributes.Search);
			attrMap.put(fs_direct,Group.Attributes.FullStoryDirect);
			
			attrMap.put(mylineup, Group.Attributes.MyLineup);
			attrMap.put(mycreations, Group.Attributes.MyCreations);
			attrMap.put(services, Group.Attributes.Services);
			attrMap.put(sports, Group.Attributes.Sports);
			attrMap.put(life, Group.Attributes.Life);
			attrMap.put(humor, Group.Attributes.Humor);
			attrMap.put(oncampus, Group.Attributes.OnCampus);
			attrMap.put(entertainment, Group.Attributes.Entertainment);
			attrMap.put(news, Group.Attributes.News);
			attrMap.put(local, Group.Attributes.Local);
			attrMap.put(misc, Group.Attributes.Misc);
			attrMap.put(recent, Group.Attributes.Recent);
			attrMap.put(use_thumb, Group.Attributes.UseThumb);
            attrMap.put(combined, Group.Attributes.Combined);
            
			// These three keys are written as literals with no named constant.
			attrMap.put("itemsv8", Group.Attributes.ItemsV8);
			attrMap.put("itemsv10", Group.Attributes.ItemsV10);
			attrMap.put("itemsv11", Group.Attributes.ItemsV11);			
		}

		return (attrMap.containsKey(key)) ? attrMap.get(key) : null; 
	}
	
	/**
	 * Spaces are removed first: "[news, clrF80]" becomes "[news,clrF80]", giving News plus
	 * parseColor("F80"). The first and last characters are taken to be brackets. Non-empty input
	 * appends to any existing enum list; only null or empty input clears it.
	 */
	public void setAttributes(String attr) {
		if (attr != null && attr.length() > 0) {
			mAttrs = attr.replace(" ", "");
			
			String[] arr = mAttrs.substring(1,mAttrs.length()-1).split(",");
			
			for (String ele : arr) {
				Attributes a = attributeFromKey(ele);
				if (a != null) {
					if (attributes == null) {
						attributes = new ArrayList<Attributes>();
					}
					attributes.add(a);
				}
				else {
					if (ele.startsWith(color)) {
						parseColor(ele.substring(3));
					}
					
				}
			}
		}
		else {
			mAttrs = null;
			attributes = null;
		}
	}
	
	/**
	 * For XML attributes news="1", photo="1" and key="abc", this gives "[news,photo]" plus the
	 * property key=abc. Values other than "1", including "0", become properties, and empty values
	 * are skipped. If no value is "1", setAttributes is not called and the current attributes are
	 * kept.
	 */
	public void handleBehaviorAttributes(org.xml.sax.Attributes atts) {

		if (atts != null) {
			StringBuilder localAttributes = new StringBuilder();
			int count = atts.getLength();
			for (int i = 0; i < count; ++i) {
				String value = atts.getValue(i);
				if (value != null && value.length() > 0) {
					String key = atts.getLocalName(i);
					if (value.equals("1")) {
						if (localAttributes.length() == 0) {
							localAttributes.append("[");
						} else {
							localAttributes.append(",");
						}
						localAttributes.append(key);
					} else {
						setProperty(key, value);
					}
				}
			}

			if (localAttributes.length() > 0) {
				localAttributes.append("]");
				setAttributes(localAttributes.toString());
			}
		}
	}
	
	public String getProperty(String key) {
		// Returns "" for a missing key.
		return (properties != null && properties.containsKey(key)) ? properties.get(key) : "";
	}
	
	public void setProperty(String key, String value) {
		// Null values are ignored; empty strings are stored.
		if (value != null) {
			if (properties == null) {
				properties = new HashMap<String, String>();
			}
			properties.put(key, value);
		}
	}
	
	/**
	 * A three-digit value doubles each digit: "F80" gives FF, 88, 00, that is 255, 136, 0. A
	 * six-digit value "0A1B2C" gives 10, 27, 44. Any other length leaves all three at 0, so black.
	 * Non-hex digits throw NumberFormatException. Only the three-digit branch adds
	 * Attributes.Color.
	 */
	public void parseColor(String rgb) {
		int red = 0;
		int green = 0;
		int blue = 0;
		if (rgb.length() == 3) {
			if (attributes==null) {
				attributes = new ArrayList<Group.Attributes>();
			}
			attributes.add(Attributes.Color);

			red = Integer.parseInt("" + rgb.charAt(0) + rgb.charAt(0), 16);
			green = Integer.parseInt("" + rgb.charAt(1) + rgb.charAt(1), 16);
			blue = Integer.parseInt("" + rgb.charAt(2) + rgb.charAt(2), 16);
		}
		else if (rgb.length() == 6) {
			red = Integer.parseInt(rgb.substring(0, 2), 16);
			green = Integer.parseInt(rgb.substring(2, 4), 16);
			blue = Integer.parseInt(rgb.substring(4, 6), 16);
		}
		
		setColor(Color.rgb(red, green, blue));
	}
	
	public void setColor(int color) {
		
	}
	
	public boolean hasColor() {
		return (attributes == null) ? false : attributes.contains(Attributes.Color);
	}
	
	/**
	 * General form of the fixed checks that follow; each one looks for a single value in the
	 * parsed list.
	 */
	public boolean hasAttribute(Attributes attr) {
		return (attributes == null) ? false : attributes.contains(attr);
	}
	
	public boolean isGoogle() {
		return (attributes == null) ? false : attributes.contains(Attributes.GoogleReadList) ;
	}
	
	public boolean isFullStoryDirect() {
		return (attributes == null) ? false : attributes.contains(Attributes.FullStoryDirect) ;
	}
	
	public boolean isFeatured() {
		return (attributes == null) ? false : attributes.contains(Attributes.Featured) ;
	}
	
	public boolean isRecent() {
		return (attributes == null) ? false : attributes.contains(Attributes.Recent) ;
	}
	
	public boolean isYouTube() {
		return (attributes == null) ? false : attributes.contains(Attributes.YouTube) ;
	}

	public boolean isAlert() {
		return (attributes == null) ? false : attributes.contains(Attributes.Alert);
	}
	
	public boolean isCustom() {
		return (attributes == null) ? false : attributes.contains(Attributes.Custom);
	}
	
	public boolean isDefault() {
		return (attributes == null) ? false : attributes.contains(Attributes.Default);
	}
	
	public boolean isTwitter() {
		return (attributes == null) ? false : attributes.contains(Attributes.Twitter);
	}
	
	public boolean isFacebook() {
		return (attributes == null) ? false : attributes.contains(Attributes.Facebook);
	}
	
	public boolean isSaved() {
		return (attributes == null) ? false : attributes.contains(Attributes.Saved);
	}
	
	public boolean isSearch() {
		return (attributes == null) ? false : attributes.contains(Attributes.Search);
	}
	
	public boolean isVideo() {
		return (attributes == null) ? false : attributes.contains(Attributes.Video);
	}
	
	public boolean isPhoto() {
		return (attributes == null) ? false : attributes.contains(Attributes.Photo) ;
	}


	/**
	 * Reads in the same order Serialize writes: id, title, content, attribute string, enclosures,
	 * then properties. Empty strings written for null fields pass through the setters, which
	 * either ignore them or reset the field to null.
	 */
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
		mId = reader.readUTF();
		setTitle(reader.readUTF());
		setElements(reader.readUTF());
		setAttributes(reader.readUTF());
		
		int count = reader.readInt();
		if (count > 0) {
			enclosures = new ArrayList<Enclosure>();
			for (int i=0;i<count;++i) {
				Enclosure item = new Enclosure();
				// The item id is set before each enclosure reads its own fields.
				item.setItemId(mId);
				item.Deserialize(reader, version);
				if (item != null) {
					enclosures.add(item);
				}
			}
		}
		
		count = reader.readInt();
		if (count > 0) {
			for (int i=0;i<count;++i) {
				String key = reader.readUTF();
				String value = reader.readUTF();
				// Every pair is stored as a property. A key that names a known attribute with the
				// value "1" also adds that attribute to the enum list.
				Attributes a = attributeFromKey(key);
				if (a != null) {
					if (value.equals("1")) {
						if (attributes== null) {
							attributes = new ArrayList<Group.Attributes>();
						}
						attributes.add(a);
					}
				}
				setProperty(key, value);
			}
		}
		return true;
	}

	public boolean Serialize(DataOutputStream writer) throws IOException {
		int count;
		
		// writeUTF stores each string as a two-byte length followed by modified UTF-8, which
		// limits it to 65535 encoded bytes.
		writer.writeUTF(mId);
		if (mTitle != null) {
			writer.writeUTF(mTitle);
		}
		else {
			writer.writeUTF("");
		}
		
		if (mContent != null) {
			writer.writeUTF(mContent);
		}
		else {
			writer.writeUTF("");
		}
		
		if (mAttrs != null) {
			writer.writeUTF(mAttrs);
		}
		else {
			writer.writeUTF("");
		}
		
		// A null enclosure list or property map is written as a count of 0, which Deserialize
		// reads as "none".
		if (enclosures != null) {
			count = enclosures.size();
			writer.writeInt(count);
			for (int i = 0; i < count; ++i) {
				enclosures.get(i).Serialize(writer);
			}
		} else {
			writer.writeInt(0);
		}
		
		if (properties != null) {
			Set<String> set = properties.keySet();
			Iterator<String> itr = set.iterator();
			
			writer.writeInt(set.size());

			while (itr.hasNext()) {
				String key = itr.next();
				writer.writeUTF(key);
				writer.writeUTF(properties.get(key));
			}			
		}
		else {
			writer.writeInt(0);
		}
		
		return true;
	}
}
