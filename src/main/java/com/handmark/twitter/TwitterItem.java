/*
 * Models one tweet with its author, text, link, pictures, and the retweets and replies fetched for
 * it. Items are filled either by loadFromStatus from a twitter4j Status or by setters such as the
 * XML parser's, and they are persisted by Serialize and Deserialize in one fixed field order.
 * Retweet and reply lists start null and are filled by requestRetweets and requestReplies
 * callbacks from TwitterSDK. The lists are also filled by addRetweet, addReply and Deserialize.
 * Separate totals track counts that may exceed what was downloaded. Equality, hashing and ordering
 * are by id and timestamp.
 */
package com.handmark.twitter;

import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SimpleApiResponseHandler;
import com.handmark.mpp.util.ContentUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import twitter4j.MediaEntity;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.URLEntity;

public class TwitterItem extends AbsTwitterItem implements Comparable<TwitterItem> {

	public final static String REQUESTED_LINK_DETAILS = "reqestedLinkDetails";
	
	private final static String TAG = "TwitterItem";
	
	private String fromScreenName;
	private String fromFullName;
	private Enclosure picture;
	private String tweet = "";
	private String tweetLink;
	private Enclosure profilePicture;
	private String profilePictureUrl;
	/**
	 * Only written and read by Serialize and Deserialize in this class.
	 */
	private long retweetsRequestedAt = -1;
	private long repliesRequestedAt = -1;
	
	/**
	 * Totals reported for the tweet, kept apart from the downloaded lists because those may hold
	 * fewer entries.
	 */
	private long totalRetweets = 0;
	private long totalReplies = 0;
	
	/**
	 * Null means nothing was downloaded yet; hasRequestedReplies relies on that for replies.
	 */
	private ArrayList<TwitterItem> retweetsDownloaded = null;
	private ArrayList<TwitterItem> repliesDownloaded = null;
	
	/**
	 * Fallback answer used by isRetweetedByMe only while no retweet list is held.
	 */
	boolean isRetweetedByMe = false;
	
	boolean isDownloadingRetweets = false;
	
	/**
	 * Holds -1 unless loadFromStatus found a retweeted original, whose id is then stored here.
	 */
	private long retweetId = -1;
	
	public void setFromScreenName (String aFromScreenName) {
		// Copies the characters into a new String, and a null argument throws before any field
		// changes.
		fromScreenName = new String(aFromScreenName.toCharArray());
	}
	
	public void setFromFullName (String aName) {
		fromFullName = new String(aName.toCharArray());
	}
	
	public String getAuthor() {
		return fromFullName;
	}
	
	public String getScreenName() {
		return fromScreenName;
	}

	public String getTweetedLink() {
		// Returns an empty string instead of null, so setTweet can test length without a null
		// check.
		return tweetLink == null ? "" : tweetLink;
	}
	
	public boolean hasTweetLink() {
		return tweetLink != null && tweetLink.length() > 0;
	}
	
	public Enclosure getPicture() {
		try {
			if (picture != null)
				return picture;
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		
		return null;
	}
	
	/**
	 * Built lazily and cached. A missing URL is only logged, and the enclosure is still created
	 * with it, so later calls return that same object.
	 */
	public Enclosure getProfilePicture() {
		if (profilePicture != null) {
			return profilePicture;
		}
		
		if (profilePictureUrl == null || profilePictureUrl.length() == 0) {
			Diagnostics.e(TAG, "no url for " + getAuthor());
		}
		
		profilePicture = new Enclosure("image-direct", profilePictureUrl, getId());
		return profilePicture;
	}
	
	public void setProfilePictureUrl(String aProfilePictureUrl) {
		profilePictureUrl = aProfilePictureUrl;
	}

	public String getTweet() {
		return tweet;
	}
	
	@Override
	public String getTitle() {
		return getTweet();
	}
	
	/**
	 * Derives tweetLink from the text only when no link is known yet, so a URL already set by
	 * loadFromStatus is kept.
	 */
	public void setTweet (String aTweet) {
		tweet = aTweet;
		
		if (getTweetedLink().length() == 0) {
			tweetLink = ContentUtils.extractUrl(aTweet);
		}
	}
	
	@Override
	public String getAbstractText() {
		return "";
	}
	
	@Override
	public String getStoryText() {
		return getAbstractText();
	}

	/**
	 * Returns 0 when the id is missing or not numeric, after logging the error.
	 */
	public long getLongId() {
		long result = 0;
		try {
			result = Long.parseLong(getId());
		}
		catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		
		return result;
	}
	
	public ArrayList<String> extractMentions() {
		ArrayList<String> result = new ArrayList<String>(2);
		
		 try {
			// search for a @ symbol
			 int iLength = tweet.length();
			 StringBuilder sbToken = new StringBuilder();
			 boolean bFoundAt = false;
			 
			 // A mention ends at the first character that is not a letter, digit or underscore.
			 for (int i = 0; i < iLength; i++) {
				 char currentChar = tweet.charAt(i);
				 
				 if (bFoundAt) {
					 
					 if (Character.isLetterOrDigit(currentChar) || currentChar == '_') {
						 sbToken.append(currentChar);
					 }
					 else {
						 result.add(sbToken.toString());
						 sbToken.setLength(0);
						 bFoundAt = false;
					 }
					 
				 }
				 else if (currentChar == '@') {
					 bFoundAt = true;
					 sbToken.append(tweet.charAt(i));
				 }
				 
			 }
			 
			 // Catches a mention that runs to the very end of the text, where no terminating
			 // character triggered the add.
			 if (bFoundAt && sbToken.length() > 0) {
				 result.add(sbToken.toString());
			 }
			 
		 } catch (Exception e) {
			 Diagnostics.e(TAG, e);
		 }
		
		return result;
	}
	
	public ArrayList<String> extractUrls() {
		ArrayList<String> result = new ArrayList<String>(2);

		try {
			// search for "http" occurrences
			String linkinDicator = "http";
			int startIndex = tweet.indexOf(linkinDicator);
			int endIndex = 0;
			int linkinDicatorLength = linkinDicator.length();
			int iLength = tweet.length();

			while (startIndex != -1) {
				boolean bDecided = false;
				
				// Scanning starts after "http" because those four letters are known to match.
				for (int i = (startIndex + linkinDicatorLength); i < iLength; i++) {
					char currentChar = tweet.charAt(i);

					if (Character.isLetterOrDigit(currentChar) || currentChar == ':' ||
							currentChar == '/' || currentChar == '?' || currentChar == '.') {
						continue;
					}
					else {
						// A run lacking "://", such as "httpx", leaves bDecided false. The
						// fallback below then adds the rest of the tweet from startIndex and the
						// scan stops.
						String detectedLink = tweet.substring(startIndex, i);
						
						// verify it is indeed a valid url
						if (detectedLink.indexOf("://") != -1) {
							endIndex = i;
							result.add(detectedLink);
							bDecided = true;
						}
						
						break;
					}

				}
				
				// no complete url found: take the rest of the tweet and stop
				if (!bDecided) {
					// Also reached when the link runs to the end of the tweet, because the loop
					// ended without meeting a terminator.
					result.add(tweet.substring(startIndex));
					startIndex = -1;
				}
				else {
					startIndex = tweet.indexOf(linkinDicator, endIndex);
				}
				
			}

		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		
		return result;
	}
	
	public void setRetweetCount(long retweetCount) {
		totalRetweets = retweetCount;
	}
	
	public long getRetweetCount() {
		return totalRetweets;
	}
	
	/**
	 * For a retweet this is the original tweet's id; otherwise it is this item's numeric id, with
	 * 0 for an unparseable id.
	 */
	public long getRetweetId() {
		// if retweetId has not been set used items id (not retweet item)
		return retweetId != -1 ? retweetId : getLongId();
	}
	
	public boolean hasRetweets() {
		return totalRetweets > 0;
	}
	
	public ArrayList<TwitterItem> getRetweets() {
		return retweetsDownloaded;
	}
	
	public int getDownloadedRetweetCount() {
		return retweetsDownloaded == null ? 0 : retweetsDownloaded.size();
	}
	
	public void setRetweetedByMe(boolean b) {
		isRetweetedByMe = b;
	}
	
	public boolean canUndoRetweet() {
		return getRetweetId() != -1;
	}
	
	/**
	 * Once retweets are downloaded, the answer comes from whether the logged-in screen name
	 * appears among them, and the stored flag is ignored.
	 */
	public boolean isRetweetedByMe() {
		if (retweetsDownloaded != null) {
			String myScreenName = TwitterSDK.getLoggedInScreenName();
			
			for (TwitterItem currentRetweet : retweetsDownloaded) {
				if (currentRetweet.getScreenName().equals(myScreenName)) {
					return true;
				}
			}
			
			return false;
		}
		else {
			return isRetweetedByMe;
		}
	}
	
	public long getReplyCount() {
		return repliesDownloaded == null ? 0 : repliesDownloaded.size();
	}
	
	public ArrayList<TwitterItem> getReplies() {
		return repliesDownloaded;
	}
	
	public boolean hasReplies() {
		return totalReplies > 0;
	}
	
	/**
	 * Fills the item from a Status. Media entities become image enclosures; failing that, the
	 * first URL entity becomes the tweet link. Display URLs replace the raw links in the text. Any
	 * exception is logged as a warning and leaves the item partly filled.
	 */
	public void loadFromStatus(Status s) {
		try {
			setFromFullName(s.getUser().getName());
			setFromScreenName(s.getUser().getScreenName());
			setItemId(String.valueOf(s.getId()));
			setTimestamp(s.getCreatedAt().getTime());
			setProfilePictureUrl(s.getUser().getProfileImageURL().toString());
			setRetweetedByMe(s.isRetweetedByMe());
			setRetweetCount(s.getRetweetCount());
			
			StringBuilder tweet= new StringBuilder(s.getText());
			URLEntity[] urls = s.getURLEntities();
			MediaEntity[] mediaUrls = s.getMediaEntities();
			
			// each media url becomes an image enclosure
			if (mediaUrls != null && mediaUrls.length > 0) {
				for (MediaEntity currentMediaUrl : mediaUrls) {
				    String tmpLink = currentMediaUrl.getMediaURL().toString();
				    if (tmpLink != null) {
				    	if (!tmpLink.startsWith("http")) {
				    		tmpLink = "http://" + tmpLink;
				    	}
				    	// Each media URL gets ":large" appended in percent-encoded form and is
				    	// tied to this item's id.
				    	Enclosure e = new Enclosure("image/", tmpLink + "%3Alarge", getId());
				    	addEnclosure(e);
				    }
				}
			}
			else if (urls != null && urls.length > 0) {
			    // Only the first URL entity is used as the link, and only when the status carries
			    // no media.
			    URLEntity tmpLink = urls[0];
			    if (tmpLink != null) {
			    	tweetLink = tmpLink.getURL().toString();
			    	setItemLink(tweetLink);
			    	handleSpecialLinks(tweetLink);
			    }
			}

			// replace links with display urls
			if (urls != null && urls.length > 0) {			
				// Replacing from the last entity backwards keeps the start and end offsets of
				// earlier entities valid while the text changes length.
				for (int i = urls.length - 1; i >= 0; i--) {
					URLEntity currentUrl = urls[i];
					
					if (currentUrl != null && currentUrl.getDisplayURL() != null) {
					    tweet.replace(currentUrl.getStart(), currentUrl.getEnd(), currentUrl.getDisplayURL());
					}
				}
			}
			
			Status originalTweet = s.getRetweetedStatus();
			if (originalTweet != null) {
				// Setting text to not lose the RT @xx tag
				setTweet("RT @" + originalTweet.getUser().getScreenName() + " " + originalTweet.getText());
				retweetId = originalTweet.getId();
			}
			else {
				setTweet(tweet.toString());
			}
			
		} catch (Exception e) {
			Diagnostics.w(TAG, e);
		}
	}
	
	public void retweet(final SimpleApiResponseHandler responseHandler) {
		TwitterSDK.retweet(this, responseHandler);
	}
	
	/**
	 * Each added retweet raises the total by one, and a retweet by the logged-in user also sets
	 * the stored flag.
	 */
	public void addRetweet(TwitterItem retweetToAdd) {
		if (retweetsDownloaded == null) {
			retweetsDownloaded = new ArrayList<TwitterItem>();
		}
		
		retweetsDownloaded.add(retweetToAdd);
		
		// if the retweet has been made by me update isRetweetedByMeFlag
		if (retweetToAdd.getScreenName().equals(TwitterSDK.getLoggedInScreenName())) {
			isRetweetedByMe = true;
		}
		
		totalRetweets++;
	}
	
	/**
	 * Does nothing, and never calls the handler, when no retweets were downloaded. On success it
	 * removes all of the user's retweets, lowers the total by at most one and marks the channel's
	 * bookmark dirty.
	 */
	public void deleteRetweet(final SimpleApiResponseHandler responseHandler) {
		if (retweetsDownloaded != null) {
			Runnable suc = new Runnable() {
				public void run() {
					for (Iterator<TwitterItem> it = retweetsDownloaded.iterator(); it.hasNext();) {
						TwitterItem currentRetweet = it.next();
						if (currentRetweet.getScreenName().equals(TwitterSDK.getLoggedInScreenName())) {
							it.remove();
						}
					}
					
					if (totalRetweets > 0)
						totalRetweets--;
					
					isRetweetedByMe = false;
					
					ItemsDataCache.getInstance().getBookmarkItemById(getChannelId()).SetDirty();
					
					if (responseHandler != null) {
						responseHandler.onSuccess();
					}
				}
			};
			
			Runnable err = null; 
			if (responseHandler != null) {
				err = responseHandler.getErrorRunnable();
			}
			
			SimpleApiResponseHandler dataHandler = new SimpleApiResponseHandler(suc, err);
			// The success work mutates this item's list and counters on the callback's own thread,
			// not the UI thread.
			dataHandler.setRunSuccessOnUiThread(false);
			TwitterSDK.undoRetweet(this, dataHandler);
		}
	}
	
	/**
	 * Unlike addRetweet, the reply total is reset to the list size instead of being incremented.
	 */
	public void addReply(TwitterItem replyToAdd) {
		if (repliesDownloaded == null) {
			repliesDownloaded = new ArrayList<TwitterItem>();
		}
		
		repliesDownloaded.add(replyToAdd);
		
		totalReplies = repliesDownloaded.size();
	}
	
	/**
	 * Success only signals the data cache that the channel may have changed; the reply is not
	 * added to this item.
	 */
	public void reply(String replyMessage, final SimpleApiResponseHandler responseHandler) {
		TwitterSDK.reply(this, replyMessage, new TwitterResponseHandler() {
			
			@Override
			public void onTwitterError(TwitterException error) {
				Diagnostics.e(TAG, error);
				if (responseHandler != null) {
					responseHandler.onError(error);
				}
			}
			
			@Override
			public void onTwitterResponse(ResponseList<?> response, boolean bMoreItemsAvailable, boolean bPrevPage) {
				// notify possible changes
				ItemsDataCache.getInstance().notifyPossibleChanges(getChannelId());
				if (responseHandler != null) {
					responseHandler.onSuccess();
				}
			}
		});
	}
	
	public boolean hasRequestedReplies() {
		return repliesDownloaded != null;
	}
	
	/**
	 * On success the reply list is rebuilt from scratch. Only Status entries are kept, and each is
	 * given this item's channel.
	 */
	public void requestReplies(final SimpleApiResponseHandler responseHandler) {
		TwitterSDK.getReplies(getLongId(), new TwitterResponseHandler() {
			
			@Override
			public void onTwitterError(TwitterException error) {
				if (responseHandler != null) {
					responseHandler.onError(error);
				}
			}
			
			@Override
			public void onTwitterResponse(ResponseList<?> response, boolean bMoreItemsAvailable, boolean bPrevPage) {
				repliesDownloaded = new ArrayList<TwitterItem>(response.size());
				
				for (Object resp : response) {
					if (resp instanceof Status) {
						TwitterItem post = new TwitterItem();
						post.loadFromStatus((Status)resp);
						post.setChannelId(getChannelId());
						repliesDownloaded.add(post);
					}
				}
				
				totalReplies = repliesDownloaded.size();
				
				if (responseHandler != null) {
					responseHandler.onSuccess();
				}
			}
		});
	}
	
	/**
	 * isDownloadingRetweets stays true from this call until either callback clears it.
	 */
	public void requestRetweets(final SimpleApiResponseHandler responseHandler) {
		isDownloadingRetweets = true;
		
		TwitterSDK.getRetweets(getRetweetId(), new TwitterResponseHandler() {
			
			@Override
			public void onTwitterError(TwitterException error) {
				isDownloadingRetweets = false;
				if (responseHandler != null) {
					responseHandler.onError(error);
				}
			}
			
			@Override
			public void onTwitterResponse(ResponseList<?> response, boolean bMoreItemsAvailable, boolean bPrevPage) {
				isDownloadingRetweets = false;
				retweetsDownloaded = new ArrayList<TwitterItem>(response.size());
				
				for (Object resp : response) {
					if (resp instanceof Status) {
						TwitterItem post = new TwitterItem();
						post.loadFromStatus((Status)resp);
						post.setChannelId(getChannelId());
						retweetsDownloaded.add(post);
					}
				}
				
				// keep the total in sync with what was downloaded
				if (retweetsDownloaded.size() > totalRetweets) {
					// The total is only ever raised here, for example from 3 to 5 when five
					// retweets arrive. When that happens, the bookmark is marked dirty and
					// listeners are told of the change.
					totalRetweets = retweetsDownloaded.size();
					ItemsDataCache.getInstance().getBookmarkItemById(getChannelId()).SetDirty();
					ItemsDataCache.getInstance().notifyPossibleChanges(getChannelId());
				}
				
				if (responseHandler != null) {
					responseHandler.onSuccess();
				}
			}
		});
	}
	
	/**
	 * The write order must match Deserialize exactly, and nested retweets and replies reuse this
	 * same layout recursively. writeUTF throws on null strings, so the tweet, link, names and
	 * picture URL must be set.
	 */
	@Override
	public boolean Serialize(DataOutputStream writer) throws IOException {
		writer.writeUTF(getId());
		writer.writeUTF(getChannelId());
		writer.writeLong(getTimestampLong());
		if (getHtmlText().length() > 0)
		{
			// Encoded with the platform default charset, and the matching read in Deserialize
			// decodes with that same default.
			byte[] bytes = getHtmlText().getBytes();
			writer.writeInt(bytes.length);
			writer.write(bytes);
		}
		else
		{
			writer.writeInt(0);
		}

		if (enclosures != null)
		{
			int count = enclosures.size();
			writer.writeInt(count);
			for (int i = 0; i < count; i++)
			{
				enclosures.get(i).Serialize(writer);
			}
		}
		else
		{
			writer.writeInt(0);
		}
		
		writer.writeUTF(tweet);
		writer.writeUTF(getItemLink());
		writer.writeUTF(fromScreenName);
		writer.writeUTF(fromFullName);
		writer.writeLong(retweetsRequestedAt);
		writer.writeLong(repliesRequestedAt);
		writer.writeBoolean(isRetweetedByMe);
		writer.writeUTF(profilePictureUrl);
		
		if (retweetsDownloaded != null) {
			writer.writeInt(retweetsDownloaded.size());
			
			for (TwitterItem currentRetweet : retweetsDownloaded) {
				currentRetweet.Serialize(writer);
			}
		}
		else {
			writer.writeInt(0);
		}
		
		if (repliesDownloaded != null) {
			writer.writeInt(repliesDownloaded.size());
			
			for (TwitterItem currentReply : repliesDownloaded) {
				currentReply.Serialize(writer);
			}
		}
		else {
			writer.writeInt(0);
		}
		
		if (mExtendedProperties == null) {
			writer.writeInt(0);
		}
		else {
			writer.writeInt(mExtendedProperties.size());
			for (String key : mExtendedProperties.keySet()) {
				writer.writeUTF(key);
				writer.writeUTF(mExtendedProperties.get(key));
			}
		}
		
		writer.writeLong(totalReplies);
		writer.writeLong(totalRetweets);	
		writer.writeLong(retweetId);
        
		return true;
	}
	
	/**
	 * Reads fields in the order Serialize writes them; any exception is logged, returns false and
	 * leaves the item partly filled. Zero counts leave the lists null.
	 */
	@Override
	public boolean Deserialize(DataInputStream reader, int version) throws IOException {
	
		try {
			super.setItemId(reader.readUTF());
			setChannelId(reader.readUTF());
			setTimestamp(reader.readLong());
			
			int bytecount = reader.readInt();

			if (bytecount > 0)
			{
				byte[] buffer = new byte[bytecount];
				reader.read(buffer);
				String htmlText = new String(buffer);
				setHtmlText(htmlText);
			}

			int count = reader.readInt();
			if (count > 0)
			{
				enclosures = new ArrayList<Enclosure>();
				for (int i = 0; i < count; i++)
				{
					Enclosure item = new Enclosure();
					item.Deserialize(reader, version);
					item.setChannel(getChannelId());
					addEnclosure(item);
				}
			}
			
			// Because tweetLink starts null in a fresh item, setTweet re-extracts it from the
			// stored text.
			setTweet(reader.readUTF());
			setItemLink(reader.readUTF());
			fromScreenName = reader.readUTF();
			fromFullName = reader.readUTF();
			retweetsRequestedAt = reader.readLong();
			repliesRequestedAt = reader.readLong();
			isRetweetedByMe = reader.readBoolean();
			profilePictureUrl = reader.readUTF();
			
			int retweetCount = reader.readInt();
			
			if (retweetCount > 0) {
				retweetsDownloaded = new ArrayList<TwitterItem>(retweetCount);
				
				for (int i = 0; i < retweetCount; i++) {
					TwitterItem currentRetweet = new TwitterItem();
					currentRetweet.Deserialize(reader, version);
					retweetsDownloaded.add(currentRetweet);
				}
			}
			
			int replyCount = reader.readInt();
			
			if (replyCount > 0) {
				repliesDownloaded = new ArrayList<TwitterItem>(replyCount);
				
				for (int i = 0; i < replyCount; i++) {
					TwitterItem currentReply = new TwitterItem();
					currentReply.Deserialize(reader, version);
					repliesDownloaded.add(currentReply);
				}
			}
			
			count = reader.readInt();
			
			if (count > 0) {
				mExtendedProperties = new HashMap<String, String>();
				while (count > 0) {
					mExtendedProperties.put(reader.readUTF(), reader.readUTF());
					count--;
				}
			}
			
			totalReplies = reader.readLong();
			totalRetweets = reader.readLong();
			retweetId = reader.readLong();
			
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
			return false;
		}

		return true;
	}
	
	/**
	 * Builds a TwitterItem, and makecopy then copies the base fields and this class's id, link,
	 * channel, text and lists.
	 */
	@Override
	public BaseItem clone() {
		TwitterItem theClone = new TwitterItem();
		makecopy(theClone);
		return theClone;
	}
	
	@Override
	protected void makecopy(BaseItem dest) {
		// The retweet and reply lists are shared with the copy, not duplicated, so adding to one
		// item's list shows in the other.
		super.makecopy(dest);

		TwitterItem destTW = (TwitterItem) dest;
		
		destTW.setItemId(getId());
		destTW.setItemLink(getItemLink());
		destTW.setChannelId(getChannelId());
		destTW.repliesDownloaded = repliesDownloaded;
		destTW.retweetsDownloaded = retweetsDownloaded;
		destTW.tweet = tweet;  
		
	}


	/**
	 * Returns -1 when the other item is older, so an ascending sort puts the newest items first.
	 */
	@Override
	public int compareTo(TwitterItem obj1) {
		int result = -1;
		long itemUpdated1 = obj1.getTimestampLong();
		
		if (itemUpdated1 < getTimestampLong()) {
			result = -1;
		}
		else if (itemUpdated1 > getTimestampLong()) {
			result = 1;
		}
		else {		
			result = 0;
		}

		return result;
	}
	
	/**
	 * Two items are equal when their ids match, which is consistent with hashCode below.
	 */
	@Override
	public boolean equals(Object otherObj) {
		return otherObj instanceof TwitterItem && getId().equals(((TwitterItem)otherObj).getId());
	}
	
	@Override
	public int hashCode() {
		return getId().hashCode();
	}
	
	@Override
	public boolean isTwitter() {
		return true;
	}
	
	@Override
	public String getClassName() {
		return TwitterItem.class.getName();
	}

	@Override
	public String toString() {
		return getTitle();
	}
	
	public String getProfileUrl() {
		return "http://twitter.com/" + getScreenName();
	}
	
	public boolean isDownloadingMoreRetweets() {
		return isDownloadingRetweets;
	}
	
	/**
	 * True when retweets exist but none are downloaded, or when only one is downloaded and it is
	 * the user's own. For example, a total of 5 with just the user's retweet held gives true.
	 */
	public boolean shouldDownloadMoreRetweets() {
		return totalRetweets == 0 ? false : ((retweetsDownloaded == null || retweetsDownloaded.size() <= 0 || (retweetsDownloaded.size() <= 1 && isRetweetedByMe())) ? true : false);
	}
	
	/**
	 * Returns the id of the first downloaded retweet by the logged-in user, or -1 when there is
	 * none or no list.
	 */
	public long getMyRetweetId() {
		if (retweetsDownloaded != null) {
			for (TwitterItem currentRetweet : retweetsDownloaded) {
				if (currentRetweet.getScreenName().equals(TwitterSDK.getLoggedInScreenName())) {
					return currentRetweet.getLongId();
				}
			}
		}
		
		return -1;
	}
}
