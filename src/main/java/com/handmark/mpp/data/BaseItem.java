/*
 * Abstract base for a feed item. It holds the item's identity, title, link, timestamp, flags,
 * attributes and enclosures, and keeps the bulky abstract and HTML bodies as files on the SD card
 * instead of in memory. Body writes and deletes are queued in a static map plus an ordered path
 * list and drained by a single background writer thread. Reads check the file first and fall back
 * to the bytes of a write that is still queued. Attribute checks consult the item's own list, then
 * the owning Feed, and cache the answer. Serialize and Deserialize share a versioned binary
 * layout, in which a dup item stores only a reference that resolveDupItem follows through the
 * bookmark cache.
 */
package com.handmark.mpp.data;

import android.text.Html;
import android.text.Spanned;

import com.handmark.mpp.data.Group.Attributes;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.util.Utils;
import com.handmark.twitter.AbsTwitterItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

public abstract class BaseItem {

	/**
	 * Written first by Serialize. Deserialize treats layouts below 4 as carrying inline body
	 * bytes, and 4 onward as carrying the two availability flags instead.
	 */
	private static final int ItemLayoutVersion = 4;
	private static final String TAG = "BaseItem";
	
	private String Id = "";				// our internal ID
	private String Channel = "";		// our internal channel id (used for lookups)
	private String FeedId = "";			// the feed we are part of (used for lookups)
	private String TitleHtml = "";		// HTML title, requires call to deal with htmlentities
	private String Link = "";
	/**
	 * While null, getTitleId falls back to Id, and equals compares on that value.
	 */
	private String TitleId = null;
	// default title id is same as Id
	private String Title = null;		// use this for the Rendered title--only if you know you need it

	// we were a DUP
	private String DupId = null;		// a DUP id will ONLY exist for a reference item
	private String DupChannel = null;	// if DupId is set then we must set DupChannel

	// possible enhancement fields
	private String Author = null;

	/**
	 * Bracketed, comma-separated attribute string such as "[a,b]". Serialize writes this form and
	 * setAttribute parses it back into attributes and cattributes.
	 */
	private String attrs = "";
	/**
	 * Parsed lazily into dtTS by getTimestampLong.
	 */
	private String Timestamp = null; // this could result in failed parsing later on ... (so watch for it)

	/**
	 * A value of zero or below makes getTimestampLong parse Timestamp again.
	 */
	private long dtTS = -1; // our parsed timestamp
	private int PositionInt = 0; // what position we should place at in the list
	private boolean Saved = false;	// have we been saved (is this item persistent)
	/**
	 * setAbstract sets this to true and a successful setHtmlText sets it to false; needsFullStory
	 * and reportViews branch on it.
	 */
	private boolean Summary = true; // do we have a card (case when we get a new item)
	private boolean HasVideo = false;
	private boolean Paid = false;
	private boolean ReadStory = false;
	private boolean mSavable = true;
	/**
	 * Set when a body has been queued for writing or restored by Deserialize; while false, the
	 * text getters return an empty string without touching the card.
	 */
	private boolean bAbstractAvailable = false;
	private boolean bHtmlAvailable = false;

	// pending file writes/deletes, handled by the abstractwriter thread
	private static HashMap<String, FileRequest> requests = new HashMap<String, FileRequest>();
	/**
	 * Paths in arrival order; popRequest takes from the front, giving first-in first-out
	 * processing.
	 */
	private static ArrayList<String> filenames = new ArrayList<String>();
	/**
	 * The writer thread waits on this monitor for up to 30 s between passes, and startNextThread
	 * notifies it to wake early.
	 */
	private static Object csLock = new Object();
	/**
	 * startNextThread starts a writer only when this is zero, and RunnableProc decrements it on
	 * exit.
	 */
	private static int mThreadCount = 0;

	/**
	 * Guards every read and change of enclosures in the accessor methods below.
	 */
	protected Object csData = new Object();
	protected ArrayList<Enclosure> enclosures = null;
	private ArrayList<Attributes> attributes = null;
	/**
	 * Keys that Group.attributeFromKey does not recognise, kept without duplicates.
	 */
	private ArrayList<String> cattributes = null;
	/**
	 * Cleared whenever a body is replaced, so the next getParsedContent parses the new bytes.
	 */
	private Object parsedContent = null;
	/**
	 * Cached source of a dup item, filled by resolveDupItem after the first successful lookup.
	 */
	private BaseItem mSource = null;
	/**
	 * Milliseconds at the last setLastUpdatedNow, or 0 before the first call; isStale measures age
	 * from it.
	 */
	private long _lastUpdated = 0;
	
	/**
	 * Free-form name/value pairs that Serialize persists after the enclosures.
	 */
	protected HashMap<String, String> mExtendedProperties;

	// our internal content parser listener. All we do here is continuously 
	// update our parsed content object so the latest is available via
	// getParsedContent
	ParsedContentListener mParsedContentListener = new ParsedContentListener() {
		@Override
		public void onContentParsed(Object result) {
			// For items that report Attributes.Twitter, the result is cast to AbsTwitterItem and
			// stamped with this item's channel, attribute string and feed id before it is cached;
			// for all other items the result is stored as it is.
			if(isTwitter()) {
				((AbsTwitterItem)result).setChannelId(getChannelId());
				((AbsTwitterItem)result).setAttribute(getAttributes());
				((AbsTwitterItem)result).setFeedId(FeedId);
			}
			
			setParsedContent(result);
		}		
	};

	protected BaseItem() {
	}

	public String getId() {
		return Id;
	}

	public String getChannelId() {
		return Channel;
	}

	public String getItemLink() {
		return Link;
	}

	/**
	 * The enclosures, attributes and cattributes lists are shared by reference, so a change made
	 * through either item shows in both. Parsed content, Saved, mSavable, mSource and extended
	 * properties are not carried over.
	 */
	protected void makecopy(BaseItem dest) {
		dest.Channel = Channel;
		dest.FeedId = FeedId;
		dest.Title = Title;
		dest.TitleHtml = TitleHtml;
		dest.bAbstractAvailable = bAbstractAvailable;
		dest.bHtmlAvailable = bHtmlAvailable;
		dest.TitleId = TitleId;
		dest.Id = Id;
		dest.Summary = Summary;
		dest.HasVideo = HasVideo;
		dest.PositionInt = PositionInt;
		dest.ReadStory = ReadStory;
		dest.Link = Link;
		dest.Timestamp = Timestamp;
		dest.dtTS = dtTS;
		dest.DupId = DupId;
		dest.DupChannel = DupChannel;
		dest.Paid = Paid;
		dest.Author = Author;
		dest.enclosures = enclosures;
		dest.attributes = attributes;
		dest.cattributes = cattributes;
		dest.attrs = attrs;
	}

	@Override
	public String toString() {

		String res;

		// try to be informative
		if (isDupItem()) {
			res = "Item:" + DupId + "  " + DupChannel;
		}
		else {
			res = "Item:" + getTitleId() + "  " + getTitle();
		}
		return res;
	}

	@Override
	public boolean equals(Object nItem) {

		// Equality is by getTitleId alone, so two items with different Ids but the same TitleId
		// compare equal.
		boolean res = false;

		if (nItem instanceof BaseItem) {
			res = ((BaseItem)nItem).getTitleId().equals(getTitleId());
		}
		return res;
	}

	public long getLastUpdated() {
		return _lastUpdated;
	}
	
	public void setLastUpdatedNow() {
		_lastUpdated = new Date().getTime();
	}
	
	/**
	 * ttl is in seconds; zero or less means one hour. Example: with ttl=60 and an update 59.5 s
	 * ago, remaining is 500 ms, which is below 1000, so it becomes 0 and the item is stale. An
	 * item that was never updated measures from 0, so it is always stale.
	 */
	public boolean isStale(int ttl) {
		long expiration = 1000 * 3600;	// default 1hr
		if(ttl > 0) {
			expiration = (ttl * 1000);	
		}
		
		long remaining = expiration - (new Date().getTime() - _lastUpdated);

		// if remaining is less than a sec then lets just consider it stale
		if(remaining < 1000) {
			remaining = 0;
		}
		
		if(Diagnostics.getInstance().isEnabled(3)) {
			Diagnostics.i(TAG, "staleness check -- remaining=" + remaining);
		}
		
		return remaining == 0;
	}

	public Object getParsedContent() {

		return getParsedContent(attrs);
	}

	/**
	 * Parses at most once while a result is cached, delivering through mParsedContentListener. The
	 * parser is chosen from the given attribute string, or else from the feed's attributes, and
	 * the HTML body is preferred over the abstract. The return value is whatever the listener has
	 * stored by then, so it stays null until onContentParsed runs, and also when no parser
	 * matches.
	 */
	public Object getParsedContent(String attr) {

		if (parsedContent == null) {
				ContentParser parser = ContentParserFactory.getInstance().newInstance(attr);
				if(parser == null && FeedId.length() > 0 && FeedId.length() > 0) {
					Feed f = resolveFeed();
					if(f != null) {
						parser = ContentParserFactory.getInstance().newInstance(f.getAttributes());
					}
				}
				
				if(parser != null) {
					if (bHtmlAvailable) {
						parser.parse(getHtmlBytes(), mParsedContentListener);							
					}
					else {	
						parser.parse(getAbstractBytes(), mParsedContentListener);
					}					
				}				
		}

		return parsedContent;
	}

	public void setParsedContent(Object content) {

		parsedContent = content;
	}

	public boolean isDupItem() {

		// for now the short form would be that if we have
		// a DUP then we are a DUP
		return DupId != null;
	}

	public void setDupItemId(String id) {

		DupId = id;
	}

	public String getDupItemId() {

		return DupId;
	}

	public void setDupChannel(String id) {

		DupChannel = id;
	}

	public String getDupChannel() {

		return DupChannel;
	}

	/**
	 * Only meaningful for dup items, since DupChannel is dereferenced. The method returns the
	 * cached source, or loads the bookmark for DupChannel and looks up DupItemId inside it; on any
	 * failure it returns this.
	 */
	public BaseItem resolveDupItem() {

		BaseItem item = this;

		if (mSource != null) {
			item = mSource;
		}
		else {
			if (Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.d(TAG, "Resolving DUP " + this.toString());
			}

			// A dup whose reference points at its own channel is not followed; the item itself is
			// returned.
			if (DupChannel.equals(Channel)) {
				Diagnostics.e(TAG, "Failed to resolve DUP item, Channel=DupChannel, " + this);
			}
			else {
				// to do this we will just locate the feed
				// and then retrieve the item from it
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(getDupChannel());
				if (bItem != null) {
					bItem.LoadBookmarkItem(false);
					BaseItem dItem = bItem.getItem(getDupItemId());
					if (dItem != null) {
						mSource = dItem;	
						item = dItem;
					}
					else {
						Diagnostics.e(TAG, "Failed to resolve DUP item " + this);

						// lets pop a quick folder request to make sure the source folder is there
						// so the next request will succeed
						if(bItem.isStale()) {
							// Marking the bookmark as updated before starting the request stops
							// repeated failed lookups from starting more fetches until the
							// bookmark reports stale again.
							bItem.setLastUpdatedNow();
							if (Diagnostics.getInstance().isEnabled(4)) {
								Diagnostics.d(TAG, "Requesting SOURCE folder.");
							}
							MppRSS rss = new MppRSS(null, bItem.getId(), null);
							new Thread(rss).start();								
						}
					}
				}
			}
		}

		return item;
	}

	public boolean isShareable() {

		// Only plain http links count as shareable, so an https link returns false.
		return getItemLink().length() != 0 && getItemLink().startsWith("http://");
	}

	public boolean isSavable() {

		return mSavable;
	}

	public void setItemId(String value) {

		Id = value;
	}

	public void setChannelId(String value) {

		Channel = value;
	}

	public void setFeedId(String value) {

		FeedId = value;
	}
	
	/**
	 * For links with one of the listed prefixes, the enclosures added depend on the last
	 * character. An ending of 'j' or 'p' adds one image-direct enclosure with a suffix. An ending
	 * of 'z' or 'f' adds an image plus a video enclosure, because the media type is unknown. Other
	 * endings add nothing, and any exception is logged rather than thrown.
	 */
	protected void handleSpecialLinks(String theLink) {
		
		try {
			if (theLink != null && (theLink.startsWith("yfrog.") || theLink.startsWith("http://yfrog.") || theLink.startsWith("http://www.yfrog."))) {
				// try to handle yfrog urls by handling as enclosures
				if (theLink.endsWith("j") || theLink.endsWith("p")) {
					Enclosure e = new Enclosure("image-direct", theLink + ":iphone", Id);
					addEnclosure(e);
				}
				else if (theLink.endsWith("z") || theLink.endsWith("f")) {
					Enclosure e = new Enclosure("image-direct", theLink + ":frame", Id);
					addEnclosure(e);

					// also add it as a video since we don't know
					Enclosure videoEnclosure = new Enclosure("video/", theLink + ":iphone", Id);
					addEnclosure(videoEnclosure);
				}
			}
		}
		catch (Exception e) {
			Diagnostics.w(TAG, e);
		}
	}

	public void setItemLink(String value) {
		
		// Enclosures are derived before Link is stored and on every call, so setting the same link
		// again adds them again.
		handleSpecialLinks(value);
		Link = value;
	}

	public void setTitleRaw(String value) {

		TitleHtml = value;
	}

	public String getTitleRaw() {

		return TitleHtml;
	}

	public String getTitle() {

		// Renders TitleHtml through Html.fromHtml and caches the plain text. A cached empty string
		// is rendered again on each call.
		if (Title == null || Title.length() == 0) {
			Spanned spanned = Html.fromHtml(TitleHtml);
			Title = spanned.toString();
		}

		return Title;
	}

	public String getTitleId() {

		return (TitleId == null ? Id : TitleId);
	}

	public void setTitleId(String titleId) {

		TitleId = titleId;
	}

	public String getAuthor() {

		return Author;
	}

	public void setAuthor(String author) {

		Spanned spanned = Html.fromHtml(author);
		Author = spanned.toString();
	}

	public void setPaid(boolean paid) {

		Paid = paid;
	}

	public boolean isPaid() {

		return Paid;
	}

	public void setSaved(boolean saved) {

		Saved = saved;
	}

	public void setSaveable(boolean saveable) {

		mSavable = saveable;
	}

	public boolean isSaved() {

		return Saved;
	}

	public String getFullStoryLink() {

		// A full-story enclosure takes priority over Link. If its URL is empty the result is null,
		// with no fallback to Link.
		String enclUrl = null;
		Enclosure encl = getFSEnclosure();
		if (encl == null) {
			enclUrl = getItemLink();
		}
		else {
			enclUrl = encl.getUrl();
			if (enclUrl.length() <= 0) {
				enclUrl = null;
			}
		}

		return enclUrl;
	}

	public String getStoryText() {
		
		String text;

		// HTML is preferred over the abstract; when neither is available the result is an empty
		// string.
		if(bHtmlAvailable) {
			text = getHtmlText();			
		}
		else if(bAbstractAvailable) {
			text = getAbstractText();
		}
		else {
			text = "";
		}
		return text;
	}
	
	protected Spanned mAbstractSpanned = null;

	/**
	 * The result is built once and cached in mAbstractSpanned. An abstract at or above the limit
	 * is cut to len-1 characters: for a 300-character abstract on a normal layout, characters 0 to
	 * 254 are rendered, and on extra-large layouts 599 are kept.
	 */
	public Spanned getAbstractTextPartial() {
		
		if(mAbstractSpanned == null) {
			int len = 256;
			if(Configuration.isXLargeLayout() == true) {
				len = 600;
			}

			String storyabstract = getAbstractText();
			if(storyabstract.length() < len) {
				mAbstractSpanned = Html.fromHtml(storyabstract);
			}
			else {
				mAbstractSpanned = Html.fromHtml(storyabstract.substring(0, len-1));
			}
		}

		return mAbstractSpanned;
	}
	
	public String getAbstractText() {
		
		// Decodes with the platform default charset.
		return bAbstractAvailable ? new String(getAbstractBytes()) : "";
	}

	private byte[] getAbstractBytes() {
		return getFileBytes(".txt");
	}

	public String getHtmlText() {
		
		return bHtmlAvailable ? new String(getHtmlBytes()) : "";
	}
	
	/**
	 * Saved items keep their files. Otherwise a delete is queued for each body marked available.
	 */
	public void removeContent() {

		if (!isSaved()) {
			Diagnostics.d(TAG, "removeContent Id=" + Id);
			if(bAbstractAvailable) {
				putDeleteRequest(".txt");
			}
			if(bHtmlAvailable) {
				putDeleteRequest(".html");			
			}
		}
	}
	
	private byte[] getHtmlBytes() {
		
		return getFileBytes(".html");
	}

	/**
	 * Builds the path from SD root, sdlocation, Channel, ".dir/", Id and ext, then reads the whole
	 * file. If the file does not exist yet, it takes the bytes of a write still in the queue. It
	 * shares the lock on this with setAbstract and setHtmlText.
	 */
	private byte[] getFileBytes(String ext) {

	    byte[] bytes = null;

		synchronized (this) {
			StringBuilder sb = new StringBuilder();

			if (Configuration.getSDCardStatus()) {
				try {
					sb.append(Configuration.getSDCardRoot());
					sb.append(Configuration.sdlocation());
					sb.append(Channel);
					sb.append(".dir/");
					sb.append(Id);
					sb.append(ext);
					
					File sdFile = new File(sb.toString());

					if (sdFile.exists()) {

						int byte_count = (int) sdFile.length();
						bytes = new byte[byte_count];
						DataInputStream reader = new DataInputStream(new FileInputStream(sdFile));
						reader.read(bytes);
						reader.close();
					}
					else {
						// lets try to get the data from memory
						// in case the IO didn't finish yet
						bytes = getRequestBytes(sb.toString());
					}
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (OutOfMemoryError e) {
					e.printStackTrace();
					Utils.tryMemoryRecovery();
				}
			}
			
			// Callers never receive null: an absent card, a read failure or a pending delete all
			// yield one space. With no card, sb is empty and the log shows an empty path.
			if (bytes == null) {
				Diagnostics.e(TAG, "getFileBytes failed, " + sb.toString());
				bytes = new byte[]{' '};
			}
		}

		return bytes;
	}

	/**
	 * Only queues the write, so callers set their availability flags before the bytes reach the
	 * card. Reads in between are served by getRequestBytes.
	 */
	private boolean putFileBytes(byte[] text, String ext) {
		putRequest(new FileRequest(Configuration.getSDCardRoot() + Configuration.sdlocation() + Channel + ".dir/" + Id
		                + ext, text, true));

		return true;
	}
	
	private void putDeleteRequest(String ext) {
	
		// A delete carries null bytes, so a read of that path while the delete is pending ends in
		// the single-space fallback.
		putRequest(new FileRequest(Configuration.getSDCardRoot() + Configuration.sdlocation() + Channel + ".dir/" + Id + ext, null,
		                false));		
	}

	/**
	 * Non-empty bytes are queued and mark the abstract available; null or empty bytes clear that
	 * flag. In both cases the HTML flag is cleared, the parsed content is dropped and Summary
	 * becomes true, but no HTML file is deleted.
	 */
	public void setAbstract(byte[] text) {
		
		synchronized (this) {
			if(text != null && text.length > 0) {
				if(putFileBytes(text, ".txt")) {
					bAbstractAvailable = true;
				}
			}
			else {
				bAbstractAvailable = false;
			}
			
			// hmm...do we clear the html content here?
			bHtmlAvailable = false;
			parsedContent = null;
			Summary = true;
		}
	}

	public void setAbstract(String text) {

		// text must be non-null; the bytes use the default charset.
		setAbstract(text.getBytes());
	}

	public void setAbstract(StringBuilder text) {

		setAbstract(text.toString());
	}

	/**
	 * Non-empty bytes are queued, mark HTML available, drop the parsed content and set Summary to
	 * false. Empty input only clears the HTML flag and leaves Summary and parsedContent untouched.
	 * The abstract flag never changes here.
	 */
	public void setHtmlText(byte[] text) {
		
		synchronized (this) {

			if(text != null && text.length > 0) {
				if(putFileBytes(text, ".html")) {
					bHtmlAvailable = true;

					// hmm...do we clear the abstract here?
					parsedContent = null;
					Summary = false;
				}
			}
			else {
				bHtmlAvailable = false;
			}
		}
	}
	
	public void setHtmlText(String text) {

		// we want to make sure to convert wap --> http
		
		setHtmlText(text.replaceAll("wap://", "http://").getBytes());
	}

	public void setHtmlText(StringBuilder text) {

		setHtmlText(text.toString());
	}

	public void setTimestamp(String ts) {

		Timestamp = ts;
	}

	public void setTimestamp(long ts) {

		dtTS = ts;
	}

	public long getTimestampLong() {

		// A ten-character string goes to Utils.ParseDate and any other length to
		// Utils.ParseTimestamp. A null Timestamp leaves dtTS unchanged, which is -1 by default.
		if (dtTS <= 0) {
			if (Timestamp != null) {
				if (Timestamp.length() == 10) {
					dtTS = Utils.ParseDate(Timestamp).getTime();
				}
				else {
					dtTS = Utils.ParseTimestamp(Timestamp).getTime();
				}
			}
		}

		return dtTS;
	}

	public boolean needsFullStory() {

		// Items with Attributes.YouTube never ask for a full story; all others follow Summary.
		if(isYouTube()) {
			return false;
		}
		
		return Summary;
	}

	public boolean isStoryRead() {

		return ReadStory;
	}

	public void setStoryRead(boolean value) {

		// Acts only on a change, marking the owning bookmark dirty so the read state is saved with
		// it.
		if (ReadStory != value) {
			ReadStory = value;

			// tell the bookmark item so it gets saved
			BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(Channel);
			if(bItem != null) {
				bItem.SetDirty();				
			}
		}
	}

	public String getAttributes() {
		return attrs;
	}

	private boolean setSingleAttribute(Attributes attribute) {

		if (attributes == null) {
			attributes = new ArrayList<Attributes>();
		}

		// Appends without checking for duplicates. ArrayList.add returns true, which is why the
		// isX checks can return this call as their answer.
		return attributes.add(attribute);
	}

	/**
	 * Replaces the known-attribute list and rebuilds attrs; cattributes is left as it was.
	 * Example: ("a","b") builds "[a,b,", and setLength drops the trailing comma before "]" is
	 * appended.
	 */
	public void setAttributes(String... atts) {

		if (attributes == null) {
			attributes = new ArrayList<Attributes>();
			cattributes = new ArrayList<String>();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("[");
		attributes.clear();
		for (String att : atts) {
			attributes.add(Group.attributeFromKey(att));
			sb.append(att).append(",");
		}
		sb.setLength(sb.length() - 1);
		sb.append("]");
		attrs = sb.toString();
	}

	/**
	 * Expects a bracketed string such as "[k1, zz]": spaces are removed, the outer brackets are
	 * stripped and the rest is split on commas. Recognised keys are appended to attributes, which
	 * is not cleared, so repeated calls accumulate entries. Unrecognised non-empty keys refill
	 * cattributes, which is cleared first: "[k1, zz]" with zz unknown gives attrs "[k1,zz]" and
	 * cattributes ["zz"].
	 */
	public void setAttribute(String attr) {

		if (attributes == null) {
			attributes = new ArrayList<Attributes>();
			cattributes = new ArrayList<String>();
		}

		attrs = attr;
		if (attrs.length() > 0) {
			attrs = attrs.replace(" ", "");
			String[] arr = attrs.substring(1, attrs.length() - 1).split(",");
			cattributes.clear();

			for (String ele : arr) {
				Attributes a = Group.attributeFromKey(ele);
				if (a != null) {
					attributes.add(a);
				}
				else {
					if (ele.length() > 0 && !cattributes.contains(ele)) {
						cattributes.add(ele);
					}
				}
			}
		}
	}

	/**
	 * The first custom attribute goes through setAttribute as "[attr]". Later ones are spliced in
	 * before the closing bracket, so attrs "[a]" plus "b" becomes "[a,b]". Keys already present
	 * are ignored.
	 */
	public void setCustomAttribute(String attr) {

		if (cattributes == null) {
			setAttribute("[" + attr + "]");
		}
		else if (!cattributes.contains(attr)) {
			if (attrs.length() > 0) {
				attrs = attrs.substring(0, attrs.length() - 1) + "," + attr + "]";
			}
			else {
				attrs = "[" + attr + "]";
			}

			cattributes.add(attr);
		}
	}

	public void removeCustomAttribute(String attr) {

		// Edits attrs textually, first removing ",attr" and then any remaining attr; for example,
		// "[a,b]" without "b" becomes "[a]".
		if (cattributes != null) {
			if (cattributes.contains(attr)) {

				cattributes.remove(attr);
				attrs = attrs.replace("," + attr, "");
				attrs = attrs.replace(attr, "");
			}
		}
	}

	public boolean isCustomAttribute(String attr) {

		return cattributes == null ? false : cattributes.contains(attr);
	}

	public boolean isCustom() {

		return attributes == null ? false : attributes.contains(Attributes.Custom);
	}

	public boolean isFacebook() {

		// facebook has to be implemented and is the pathologial case
		// that we need to do special handling for
		return false;
	}

	/**
	 * Looks up the owning Feed in FeedCache by FeedId.
	 */
	private Feed resolveFeed() {
		return FeedCache.getInstance().getFeedById(FeedId);
	}

	/**
	 * Tri-state cache in which null means the feed has not been asked yet. A negative answer is
	 * cached here, while a positive one is cached by adding the attribute to the list. When the
	 * feed cannot be found nothing is cached, so the lookup repeats on the next call.
	 */
	private Boolean bUseThumb = null;
	public boolean isUseThumb() {
		
		boolean result = false;
		
		if ((attributes != null && attributes.contains(Attributes.UseThumb)) == true) {
			result = true;
		}
		else {
			if(bUseThumb == null) {
				if(FeedId.length() > 0) {
					Feed f = resolveFeed();
					if(f != null) {
						if(f.hasAttribute(Attributes.UseThumb) == true) {
							return setSingleAttribute(Attributes.UseThumb);
						}
						else {
							bUseThumb = false;
						}
					}
					return result;
				}
				else {
					bUseThumb = false;
				}
			}

			result = bUseThumb;
		}
		
		return result;
	}
	
	private Boolean bGoogle = null;
	/**
	 * Same lookup and caching pattern as isUseThumb, for Attributes.GoogleReadList.
	 */
	public boolean isGoogle() {

		boolean result = false;

		if ((attributes != null && attributes.contains(Attributes.GoogleReadList)) == true) {
			result = true;
		}
		else {
			if(bGoogle == null) {
				if(FeedId.length() > 0) {
					Feed f = resolveFeed();
					if(f != null) {
						if(f.hasAttribute(Attributes.GoogleReadList) == true) {
							return setSingleAttribute(Attributes.GoogleReadList);
						}
						else {
							bGoogle = false;
						}
					}
					return result;
				}
				else {
					bGoogle = false;
				}
			}

			result = bGoogle;
		}
		
		return result;
	}

	private Boolean bTwitter = null;
	/**
	 * Same lookup and caching pattern as isUseThumb, for Attributes.Twitter.
	 */
	public boolean isTwitter() {
		
		boolean result = false;

		if ((attributes != null && attributes.contains(Attributes.Twitter)) == true) {
			result = true;
		}
		else {
			if(bTwitter == null) {
				if(FeedId.length() > 0) {
					Feed f = resolveFeed();
					if(f != null) {
						if(f.hasAttribute(Attributes.Twitter) == true) {
							return setSingleAttribute(Attributes.Twitter);
						}
						else {
							bTwitter = false;
						}
					}
					return result;
				}
				else {
					bTwitter = false;
				}
			}

			result = bTwitter;
		}
		
		return result;
	}

	private Boolean bPhoto = null;
	/**
	 * A feed carrying either Attributes.Photo or Attributes.Flickr marks this item as
	 * Attributes.Photo.
	 */
	public boolean isPhoto() {

		boolean result = false;

		if ((attributes != null && attributes.contains(Attributes.Photo)) == true) {
			result = true;
		}
		else {
			if(bPhoto == null) {
				if(FeedId.length() > 0) {
					Feed f = resolveFeed();
					if(f != null) {
						if(f.hasAttribute(Attributes.Photo) == true || f.hasAttribute(Attributes.Flickr) == true) {
							result = setSingleAttribute(Attributes.Photo);
						}
						else {
							bPhoto = false;
						}
					}
					return result;
				}
				else {
					bPhoto = false;
				}
			}

			result = bPhoto;
		}
		
		return result;
	}

	private Boolean bBillboard = null;
	/**
	 * Same lookup and caching pattern as isUseThumb, for Attributes.Billboard.
	 */
	public boolean isBillboard() {
		
		boolean result = false;

		if ((attributes != null && attributes.contains(Attributes.Billboard)) == true) {
			result = true;
		}
		else {
			if(bBillboard == null) {
				if(FeedId.length() > 0) {
					Feed f = resolveFeed();
					if(f != null) {
						if(f.hasAttribute(Attributes.Billboard) == true) {
							return setSingleAttribute(Attributes.Billboard);
						}
						else {
							bBillboard = false;
						}
					}
					return result;
				}
				else {
					bBillboard = false;
				}
			}

			result = bBillboard;
		}
		
		return result;
	}

	public boolean isVideo() {
		
		return HasVideo;
	}

	private Boolean bYoutube = null;
	/**
	 * Same lookup and caching pattern as isUseThumb, for Attributes.YouTube.
	 */
	public boolean isYouTube() {

		boolean result = false;
		
		if ((attributes != null && attributes.contains(Attributes.YouTube)) == true) {
			result = true;
		}
		else {
			if(bYoutube == null) {
				if(FeedId.length() > 0) {
					Feed f = resolveFeed();
					if(f != null) {
						if(f.hasAttribute(Attributes.YouTube) == true) {
							return setSingleAttribute(Attributes.YouTube);
						}
						else {
							bYoutube = false;
						}
					}
					return result;
				}
				else {
					bYoutube = false;
				}
			}

			result = bYoutube;
		}
		
		return result;
	}

	private Boolean bDirect = null;
	/**
	 * Items for which isFacebook or isTwitter holds always gain FullStoryDirect; since isFacebook
	 * returns false, only the Twitter case applies. A feed carrying FullStoryDirect or Flickr also
	 * qualifies.
	 */
	public boolean isFullStoryDirect() {
		
		boolean result = false;

		if ((attributes != null && attributes.contains(Attributes.FullStoryDirect)) == true) {
			result = true;
		}
		else if(isFacebook() || isTwitter()) {
			result = setSingleAttribute(Attributes.FullStoryDirect);
		}
		else {
			if(bDirect == null) {
				if(FeedId.length() > 0) {
					Feed f = resolveFeed();
					if(f != null) {
						if(f.hasAttribute(Attributes.FullStoryDirect) == true || f.hasAttribute(Attributes.Flickr) == true) {
							result = setSingleAttribute(Attributes.FullStoryDirect);
						}
						else {
							bDirect = false;
						}
					}
					return result;
				}
				else {
					bDirect = false;
				}
			}

			result = bDirect;
		}
		
		return result;
	}
	
	/**
	 * There is no negative cache here, so every false answer for an item with a FeedId looks up
	 * the feed again.
	 */
	public boolean isOpenExternalBrowser() {
		
		if ((attributes != null && attributes.contains(Attributes.OpenExternalBrowser)) == true) {
			return true;
		}
		else {
			if(FeedId.length() > 0) {
				Feed f = resolveFeed();
				if(f != null) {
					if(f.hasAttribute(Attributes.OpenExternalBrowser) == true) {
						return setSingleAttribute(Attributes.OpenExternalBrowser);
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Same pattern as isOpenExternalBrowser, for Attributes.OpenWebView.
	 */
	public boolean isOpenWebView() {
		
		if ((attributes != null && attributes.contains(Attributes.OpenWebView)) == true) {
			return true;
		}
		else {
			if(FeedId.length() > 0) {
				Feed f = resolveFeed();
				if(f != null) {
					if(f.hasAttribute(Attributes.OpenWebView) == true) {
						return setSingleAttribute(Attributes.OpenWebView);
					}
				}
			}
		}
		
		return false;
	}

	public boolean hasImages() {

		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isImage()) {
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Thumbnails count as images only while isUseThumb holds, which matches the rule getImages and
	 * getArticleImage use.
	 */
	public int getImageCount() {

		synchronized (csData) {
			int count = 0;
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if(item.isImage()
					        || (item.isThumb() && isUseThumb())) {
						++count;
					}
				}
			}

			return count;
		}
	}

	public int getEnclosureCount() {

		synchronized (csData) {
			int res = 0;
			if (enclosures != null) {
				res = enclosures.size();
			}
			else {
				res = 0;
			}

			return res;
		}
	}

	public Enclosure getEnclosureAt(int idx) {

		synchronized (csData) {
			Enclosure enclosure = null;
			if (enclosures != null) {
				if (idx >= 0 && idx < enclosures.size()) {
					enclosure = enclosures.get(idx);
				}
			}

			return enclosure;
		}
	}

	public Enclosure getEnclosureWithType(String type) {

		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.getType().equals(type)) {
						return item;
					}
				}
			}

			return null;
		}
	}
	
	public Enclosure getEnclosureWithUrl(String url) {

		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.getUrl().equals(url)) {
						return item;
					}
				}
			}

			return null;
		}
	}
	
	/**
	 * Returns the item's index among image enclosures, matched by URL, or -1 when indexOf does not
	 * find the item. Example: for [thumb, imgA, video, imgB], imgB gives 1.
	 */
	public int getImageEnclosurePosition(Enclosure item) {

		int position = -1;

		synchronized (csData) {
			if (enclosures != null) {
				int pos = enclosures.indexOf(item);
				if (pos != -1) {
					position = 0;
					for (Enclosure enc : enclosures) {
						if (enc.isImage()) {
							if (!enc.getUrl().equals(item.getUrl())) {
								position++;
							}
							else {
								break;
							}
						}
					}
				}
			}

			return position;
		}
	}

	public Enclosure getFSEnclosure() {
		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isFullstory()) {
						return item;
					}
				}
			}

			return null;
		}
	}

	public String getVideoUrl() {
		
		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isVideo()) {
						return item.getUrl();
					}
				}
			}

			return null;
		}
	}

	public String getApplicationUrl() {

		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isApplication()) {
						return item.getUrl();
					}
				}
			}
			
			return null;
		}
	}

	/**
	 * With no audio enclosure, the item link is returned instead of null.
	 */
	public String getAudioUrl() {

		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isAudio()) {
						return item.getUrl();
					}
				}
			}
			
			return Link;
		}
	}

	/**
	 * Stamps each returned enclosure with this item's Id. The list is new, but its entries are the
	 * live enclosures.
	 */
	public ArrayList<Enclosure> getImages() {

		synchronized (csData) {
			ArrayList<Enclosure> images = new ArrayList<Enclosure>();
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isImage() || (item.isThumb() && isUseThumb())) {
						item.setItemId(Id);
						images.add(item);
					}
				}
			}

			return images;
		}
	}

	/**
	 * Images, thumbs and tiny images are collected first and removed in a second pass, so the list
	 * is not changed while being iterated. The bookmark is marked dirty only when something was
	 * removed.
	 */
	public void removeAllImages() {

		synchronized (csData) {
			if (enclosures != null) {
				ArrayList<Enclosure> images = new ArrayList<Enclosure>();
				for (Enclosure item : enclosures) {
					if(item.isImage()) {
						images.add(item);
					}
					else if(item.isThumb()) {
						images.add(item);
					}
					else if(item.isTinyImage()) {
						images.add(item);
					}
				}
				
				if(images.size() > 0) {
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.e(TAG, "before enclosures.size()=" + enclosures.size());
					}					

					for(Enclosure item : images) {
						enclosures.remove(item);
					}
					
					if (Diagnostics.getInstance().isEnabled(4)) {
						Diagnostics.e(TAG, "after enclosures.size()=" + enclosures.size());
					}					
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(Channel);
					if(bItem != null) {
						bItem.SetDirty();
					}
				}
			}
		}
	}
	
	/**
	 * When no tiny images exist, one "image-tiny" enclosure is made per image enclosure and
	 * appended directly rather than through addEnclosure, so these receive no setID index. The
	 * bookmark is then marked dirty so they persist.
	 */
	public ArrayList<Enclosure> getTinyImages() {

		synchronized (csData) {
			ArrayList<Enclosure> images = new ArrayList<Enclosure>();
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isTinyImage()) {
						item.setItemId(getId());
						images.add(item);
					}
				}
				
				// if we didn't find any then we'll create tiny ones
				if(images.size() == 0) {
					for (Enclosure item : enclosures) {
						if (item.isImage()) {
							images.add(new Enclosure("image-tiny", item.getUrl(), getId()));
						}
					}

					for(Enclosure item : images) {
						enclosures.add(item);
					}
					
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(Channel);
					if(bItem != null) {
						bItem.SetDirty();
					}
				}				
			}

			return images;
		}
	}

	/**
	 * Null is ignored, and Twitter items drop URLs containing "igen=". A video enclosure sets
	 * HasVideo. Each enclosure's ID is the list size at insertion, so the third enclosure added
	 * gets ID 2.
	 */
	public void addEnclosure(Enclosure encl) {

		synchronized (csData) {
			if (encl != null) {
				// drop igen enclosures for all twitter items
				if(isTwitter() == true && encl.getUrl().indexOf("igen=") != -1) {
					Diagnostics.w(TAG, "dropping igen encl for twitter" + getTitle().substring(0, Math.min(getTitle().length(), 20)));
				}
				else {
					if (encl.isVideo()) {
						HasVideo = true;
					}
	
					if (enclosures == null) {
						enclosures = new ArrayList<Enclosure>();
					}
					encl.setID(enclosures.size());
					enclosures.add(encl);
				}
			}
		}
	}

	/**
	 * Returns the first thumb. If there is none, one is created from getArticleImage, inserted at
	 * index 0 and the bookmark marked dirty. The result is null when there are no enclosures or no
	 * image.
	 */
	public Enclosure getThumbnail() {

		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if (item.isThumb()) {
						return item;
					}
				}
				
				// if we get here then lets check the image set for an initial image
				Enclosure image = getArticleImage();
				if(image != null) {
					// lets create one
					Enclosure thumb = new Enclosure("thumb", image.getUrl(), Id);
					thumb.setChannel(Channel);
					enclosures.add(0, thumb); // add at top
					
					BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(Channel);
					if(bItem != null) {
						bItem.SetDirty();
					}
					return thumb;					
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns the first image, or the first thumb while isUseThumb holds. That thumb's type is
	 * permanently rewritten to "image/".
	 */
	public Enclosure getArticleImage() {

		synchronized (csData) {
			if (enclosures != null) {
				for (Enclosure item : enclosures) {
					if(item.isImage() || (item.isThumb() && isUseThumb())) {
						// in case we wanna load the thumb but its not a image in the first place
						if(item.isThumb()) {
							item.setType("image/");
						}
						
						return item;
					}
				}
			}

			return null;
		}
	}

	public String getStoryUrl() {

		// Host, Id and Channel are joined with no separator.
		return Configuration.getShortUrlHost() + Id + Channel;
	}

	/**
	 * Summary decides which event is reported; both report methods send the same event name. Items
	 * with Attributes.GoogleReadList are also marked read.
	 */
	public void reportViews() {
		if (!Summary) {
			reportFullStoryView();
		}
		else {
			reportAbstractView();
		}

		if(isGoogle()) {
			// for google on item access lets make its state read
			setStoryRead(true);
		}
	}

	public void reportAbstractView() {
		EventLog.trackEvent(item_detail_view, Channel, getItemLink());
	}

	public void reportFullStoryView() {
		EventLog.trackEvent(item_detail_view, Channel, getItemLink());
	}

	private static final String item_detail_view = "item_detail_view";

	@Override
	public abstract BaseItem clone();
	
	public abstract String getClassName();

	/**
	 * Drains the queue in passes. After a pass that handled at least one request, the writer waits
	 * up to 30 s on csLock, and startNextThread's notify ends the wait early. A pass that finds
	 * nothing ends the thread. A notify sent before the wait begins is not remembered, so such a
	 * request is picked up when the wait times out.
	 */
	static class RunnableProc implements Runnable {				
		
		@Override
		public void run() {
			if(Diagnostics.getInstance().isEnabled(4)) {
				Diagnostics.e(TAG, "abstractwriter thread starting");
			}
			
			try {
				boolean anythingRan = true; // just to insure at least 1 pass through
				while(anythingRan == true) {
					anythingRan = false;
					for(FileRequest req = popRequest(); req != null; req = popRequest()) {
						try {
							
							File sdFile = new File(req.filename);
							// A write replaces the whole file. If the directory is missing,
							// FileOutputStream throws FileNotFoundException, which is logged and
							// the request is dropped.
							if(req.bWrite == true) {
								DataOutputStream writer = new DataOutputStream(new FileOutputStream(sdFile));					
								writer.write(req.bytes);
								writer.flush();
								writer.close();								
							}
							else {
								// this may not always work if they write
								if(sdFile.exists()) {
									sdFile.delete();
								}
							}
						}
						catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						catch (IOException e) {
							e.printStackTrace();
						}
							
						anythingRan = true;
					}
					
					if(anythingRan == false) {
						break;
					}
					
					synchronized (csLock) {
						csLock.wait(30 * 1000);						
					}
				}
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			// getting here means no more requests are waiting
			Diagnostics.d(TAG, "---------- abstractwriter EXIT ---------------");
			// Dropping back to zero lets the next putRequest start a fresh writer.
			mThreadCount--;
		}		
	}
	
	/**
	 * bytes is null for delete requests.
	 */
	class FileRequest {
		String filename;
		boolean bWrite = true;
		byte[] bytes;

		public FileRequest(String filename, byte[] bytes, boolean bWrite) {
			this.filename = filename;
			this.bytes = bytes;
			this.bWrite = bWrite;
		}
	}

	/**
	 * Returns the bytes of a request still queued for this exact path, or null once it has been
	 * written or if it was never queued.
	 */
	private static byte[] getRequestBytes(String filename) {
		
		byte[] bytes;

		synchronized (requests) {
			if(requests.containsKey(filename)) {
				bytes = requests.get(filename).bytes;
			}
			else {
				bytes = null;
			}
		}
		
		return bytes;
	}

	/**
	 * Replacing any pending request for the same path makes readers see the latest bytes. The
	 * writer is started or woken while the requests lock is still held.
	 */
	private static void putRequest(FileRequest req) {
		synchronized (requests) {
			requests.put(req.filename, req);
			filenames.add(req.filename);

			startNextThread();
		}
	}
	
	private static FileRequest popRequest() {

		FileRequest request;
		synchronized (requests) {
			if(filenames.size() > 0) {
				String filename = filenames.remove(0);
				request = requests.remove(filename);
			}
			else {
				request = null;
			}
		}
		
		return request;
	}

	/**
	 * Called with the requests lock held. The count check starts at most one writer per putRequest
	 * call, and the notify wakes a writer that is already waiting.
	 */
	private static void startNextThread() {

		if (mThreadCount == 0) {

			mThreadCount++;
			Thread thread = new Thread(new RunnableProc());
			thread.setName("abstractwriter");
			thread.start();
		}
		
		synchronized (csLock) {
			csLock.notify();
		}
	}
	
	/**
	 * Reads the layout that Serialize writes, passing version through to each enclosure. A
	 * non-empty first string marks a dup record, which carries only the reference, Id, timestamp
	 * and position. Otherwise the full record follows in Serialize's order, and empty Author or
	 * TitleId strings leave those fields unset.
	 */
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {

		int layoutversion = reader.readInt();
		
		String text = reader.readUTF();
		if (text.length() > 0) {

			// skip to the dupid
			int idx = text.indexOf(",");
			if (idx != -1) {
				DupId = text.substring(0, idx);
				DupChannel = text.substring(idx + 1);
			}

			Id = reader.readUTF();
			dtTS = reader.readLong();
			PositionInt = reader.readInt();
		}
		else {

			Id = reader.readUTF();
			dtTS = reader.readLong();
			PositionInt = reader.readInt();

			text = reader.readUTF();
			if (text.length() > 0) {
				Author = text;
			}

			Channel = reader.readUTF();
			FeedId = reader.readUTF();

			// Layouts before 4 stored the body inline; setAbstract and setHtmlText move it to the
			// card queue and set the flags.
			if(layoutversion < 4) {
				int bytecount = reader.readInt();
				if(bytecount > 0) {
					byte[] buffer = new byte[bytecount];
					reader.read(buffer);
					setAbstract(buffer);
				}
			}
			
			text = reader.readUTF();
			if (text.length() > 0) {
				TitleId = text;
			}
			TitleHtml = reader.readUTF();

			if(layoutversion < 4) {
				int bytecount = reader.readInt();
				if(bytecount > 0) {
					byte[] buffer = new byte[bytecount];
					reader.read(buffer);
					setHtmlText(buffer);
				}
			}
			
			Link = reader.readUTF();
			setAttribute(reader.readUTF());
			// Read after the inline bodies, so this value overwrites the Summary that setAbstract
			// or setHtmlText set above.
			Summary = reader.readBoolean();
			ReadStory = reader.readBoolean();
			Saved = reader.readBoolean();
			Paid = reader.readBoolean();
			
			if(layoutversion >= 4) {
				bAbstractAvailable = reader.readBoolean();
				bHtmlAvailable = reader.readBoolean();				
			}
			
			// Enclosures go through addEnclosure, so their IDs are renumbered and the "igen="
			// filter runs again, using the attributes parsed just above.
			int count = reader.readInt();
			if (count > 0) {
				enclosures = new ArrayList<Enclosure>();
				for (int i = 0; i < count; i++) {
					Enclosure item = new Enclosure();
					item.Deserialize(reader, version);
					item.setChannel(Channel);
					item.setItemId(Id);
					addEnclosure(item);
				}
			}

			count = reader.readInt();
			if(count > 0) {
				mExtendedProperties = new HashMap<String, String>();
				while(count > 0) {
					mExtendedProperties.put(reader.readUTF(), reader.readUTF());
					count--;
				}
			}
		}

		return true;
	}

	/**
	 * Parses the timestamp first if needed, then writes layout 4 in exactly the order Deserialize
	 * reads it. Null Author and TitleId are written as empty strings. writeUTF rejects any string
	 * whose encoded form exceeds 65535 bytes.
	 */
	public boolean Serialize(DataOutputStream writer) throws IOException {

		if (dtTS <= 0) {
			dtTS = getTimestampLong();
		}

		writer.writeInt(ItemLayoutVersion);
		
		// A dup record stores only what is needed to find and order the source; its content comes
		// from resolveDupItem.
		if (DupId != null) {
			writer.writeUTF(DupId + "," + DupChannel);
			writer.writeUTF(Id);
			writer.writeLong(dtTS);
			writer.writeInt(PositionInt);
		}
		else {

			// place holder where a the dupid resides
			writer.writeUTF("");
			writer.writeUTF(Id);
			writer.writeLong(dtTS);
			writer.writeInt(PositionInt);

			if (Author != null) {
				writer.writeUTF(Author);
			}
			else {
				writer.writeUTF("");
			}

			writer.writeUTF(Channel);
			writer.writeUTF(FeedId);

			if(TitleId != null) {
				writer.writeUTF(TitleId);
			}
			else {
				writer.writeUTF("");
			}
			writer.writeUTF(TitleHtml);									
			writer.writeUTF(Link);
			writer.writeUTF(attrs);

			writer.writeBoolean(Summary);
			writer.writeBoolean(ReadStory);
			writer.writeBoolean(Saved);
			writer.writeBoolean(Paid);

			writer.writeBoolean(bAbstractAvailable);
			writer.writeBoolean(bHtmlAvailable);
			
			if (enclosures != null) {
				int count = enclosures.size();
				writer.writeInt(count);
				for (int i = 0; i < count; i++) {
					enclosures.get(i).Serialize(writer);
				}
			}
			else {
				writer.writeInt(0);
			}
			
			if(mExtendedProperties == null) {
				writer.writeInt(0);
			}
			else {
				int count = mExtendedProperties.size();
				writer.writeInt(count);
				// The order of the pairs does not matter, because Deserialize reads them back into
				// a map.
				for(String key : mExtendedProperties.keySet()) {
					writer.writeUTF(key);
					writer.writeUTF(mExtendedProperties.get(key));
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Overwrites any existing value and marks the owning bookmark dirty so the change is saved.
	 */
	public void addExtendedProperty(String name, String value) {

		if(mExtendedProperties == null) {
			mExtendedProperties = new HashMap<String, String>();
		}
		
		mExtendedProperties.put(name, value);

		// update our bookmark item so it gets saved
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(Channel);
		if(bItem != null) {
			bItem.SetDirty();				
		}
	}
	
	/**
	 * A missing name, or having no properties at all, gives an empty string, never null.
	 */
	public String getExtendedProperty(String name) {
		
		String s;
		
		if(mExtendedProperties == null) {
			s = "";
		}
		else {
			s = mExtendedProperties.get(name);
			if(s == null) {
				s = "";
			}
		}
		
		return s;
	}
	
	public Set<String> getExtendedPropertyKeys() {
		
		// Returns null, not an empty set, when no property has ever been added.
		return mExtendedProperties == null ? null : mExtendedProperties.keySet();
	}
}
