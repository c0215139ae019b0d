/*
 * SAX handler that turns an rss reply into cache updates. startElement creates objects for the
 * current element and opens a fresh sbToken for text-bearing elements. characters appends text to
 * it, and endElement consumes the text and clears it. The currentBookmark, currentChannel,
 * currentFeed and currentItem fields track nesting. A full refresh (no channel id) builds the
 * bookmark tree into a temp GroupDataCache, which MppRSS adopts when getAccountChanged is true.
 * Channels with a token attribute load their BookmarkItem and receive items. Feeds go to
 * FeedCache, and auth results go to AppSettings.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Feed;
import com.handmark.mpp.data.FeedCache;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.RssItem;
import com.handmark.mpp.data.saxAttributesWrapper;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MppRSSHandler extends DefaultHandler
{
	private static final String TAG = "MppRSSHandler";
	private static final String tagItem = "item";
	private static final String tagTitle = "title";
	private static final String tagLink = "link";
	private static final String tagDesc = "description";
	private static final String tagEnclosure = "enclosure";
	private static final String tagDate = "date";
	private static final String tagAuthor = "author";
	private static final String tagChannel = "channel";
	private static final String tagError = "error";
	private static final String tagAuth = "authorization";
	private static final String tagToken = "token";
	private static final String tagBehavior = "behavior";
	private static final String tagFreenews = "freenews";
	private static final String tagBookmarks = "bookmarks";
	private static final String tagBookmark = "bookmark";
	private static final String tagArticles = "articles";
	private static final String tagRemain = "remain";
	private static final String token = "token";
	private static final String UVALUE = "u";
	private static final String TVALUE = "t";
	private static final String FVALUE = "f";
	private static final String HVALUE = "h";
	private static final String attr_tier1 = "tier1";
	private static final String attr_rcount = "rcount";
	private static final String attr_rating = "rating";
	private static final String timestamp = "t";
	private static final String paid = "paid";
	private static final String feed = "feed";
	private static final String display = "display";
	private static final String id = "id";
	private static final String auth = "auth";
	private static final String tagFeed = "feed";
	private static final String grpPrfx = "G";
	private static final String HTTPVALUE = "http://";

	private Channel currentChannel = null;
	private RssItem currentItem = null;
	private Feed currentFeed = null;
	private Enclosure currentEnclosure = null;
	private StringBuilder sbToken = null;
	private String mChannelId = null;
	private ItemsDataCache iCache = null;
	private GroupDataCache gCache = null;
	/**
	 * Temp cache of the same type as gCache; bookmarks and, after an account change, channels are
	 * built here instead of in the live cache.
	 */
	private GroupDataCache gCacheTemp = null;
	private MppRSS mMppRSS = null;
	private Bookmark currentBookmark = null;
	private BookmarkItem bookmarkItem = null;
	/**
	 * Set by a bookmarks element; makes channels resolve against the temp cache.
	 */
	private boolean accountChanged = false;
	private boolean inAuth = false;
	private int mChannelsUpdated = 0;
	/**
	 * Items added to the current channel. Past 200, the rest of that channel is skipped until its
	 * end tag resets the count.
	 */
	private int mChannelItems = 0;
	/**
	 * Behavior attributes seen outside any feed, channel or bookmark, held until freenews ends.
	 */
	private saxAttributesWrapper behaviorAttributes = null;

	public GroupDataCache getNewCache()
	{
		return gCacheTemp;
	}

	public boolean getAccountChanged()
	{
		return accountChanged;
	}

	public int getChannelsUpdatedCount()
	{
		return mChannelsUpdated;
	}

	/**
	 * A null cache falls back to the singleton. For a search-type cache, channel "100" from the
	 * main singleton is preselected so feeds arriving without a channel element still get an
	 * owner.
	 */
	public MppRSSHandler(MppRSS ps, GroupDataCache cache, String channelid)
	{
		gCache = cache;
		mChannelId = channelid;
		if (gCache == null)
			gCache = GroupDataCache.getInstance();
		if (cache != null && cache.getCacheType() == GroupDataCache.SEARCH)
			currentChannel = GroupDataCache.getInstance().getChannelById("100");
		iCache = ItemsDataCache.getInstance();
		gCacheTemp = GroupDataCache.getTempInstance(gCache.getCacheType());
		mMppRSS = ps;
	}

	public MppRSSHandler(MppRSS ps, GroupDataCache cache)
	{
		this(ps, cache, null);
	}

	/**
	 * Elements are matched by the local-name argument, not qName.
	 */
	public void startElement(String uri, String name, String qName, Attributes atts)
	{
		// Once more than 200 items are added, e.g. the 201st, every start tag is ignored until the
		// channel closes.
		if (mChannelItems > 200)
			return;
		if (name.equals(tagFreenews))
		{
			// Root token and bookmark tree are only taken from a full refresh; a single-channel
			// reply ignores them.
			if (mChannelId == null)
			{
				String rootToken = atts.getValue(token);
				if (rootToken != null)
					AppSettings.getInstance().setRootToken(rootToken);
			}
		} else if (name.equals(tagBookmarks))
		{
			if (mChannelId == null)
			{
				// Root bookmark "G000" becomes the parent for top-level bookmark elements, and
				// accountChanged tells MppRSS to replace its favorites cache.
				Bookmark rootBookmark = new Bookmark();
				rootBookmark.setId(grpPrfx + "000");
				gCacheTemp.addBookmark(rootBookmark);
				currentBookmark = rootBookmark;
				accountChanged = true;
			}
		} else if (name.equals(tagBookmark))
		{
			if (mChannelId == null)
			{
				// Bookmark ids get the "G" prefix, e.g. id="12" becomes "G12". The f image is only
				// read when a u image is present.
				String bID = grpPrfx + atts.getValue(id);
				String url = atts.getValue(UVALUE);
				Bookmark bookmark = new Bookmark();
				bookmark.setId(bID);
				if (url != null && !url.equals(""))
				{
					bookmark.addImageEnclosure(url);
					url = atts.getValue(FVALUE);
					if (url != null && !url.equals(""))
					{
						bookmark.addImageEnclosure(url);
					}
				}
				// Requires an enclosing bookmarks or bookmark element. The new bookmark becomes
				// the current one until its end tag pops back to the parent.
				bookmark.setParentId(currentBookmark.getId());
				currentBookmark.addElement(bID);
				currentBookmark = bookmark;
				gCacheTemp.addBookmark(bookmark);
			}
		} else if (name.equals(tagFeed))
		{
			if (mChannelId != null)
			{
				currentFeed = new Feed();
				// Feed ids combine the channel id and the feed id, e.g. "42" and "7" give "42.7".
				// Without a channel id or current channel, no feed is created.
				StringBuilder sb = new StringBuilder(mChannelId);
				sb.append('.');
				sb.append(atts.getValue(id));
				currentFeed.setId(sb.toString());

			} else if (currentChannel != null)
			{
				currentFeed = new Feed();
				StringBuilder sb = new StringBuilder(currentChannel.getId());
				sb.append('.');
				sb.append(atts.getValue(id));
				currentFeed.setId(sb.toString());
			}
		} else if (name.equals(tagChannel))
		{
			String cID = atts.getValue(id);
			String cToken = atts.getValue(token);
			if (accountChanged)
			{
				// During an account rebuild, a channel already added to the temp cache is reused,
				// so bookmarks that share a channel share one Channel object.
				currentChannel = gCacheTemp.getChannelById(cID);
				if (currentChannel == null)
				{
					currentChannel = new Channel();
					currentChannel.setId(cID);
					currentChannel.setNumber(atts.getValue(display));
					currentChannel.setRatingCount(atts.getValue(attr_rcount));
					currentChannel.setRating(atts.getValue(attr_rating));
					currentChannel.setTier1(atts.getValue(attr_tier1));
					gCacheTemp.addChannel(currentChannel);
				}
			} else if (gCache != null)
			{
				currentChannel = gCache.getChannelById(cID);
			}
			// A token attribute marks a channel with new content. Its bookmark item is loaded,
			// takes the token and counts toward getChannelsUpdatedCount. The item must exist,
			// since it is dereferenced.
			if (cToken != null)
			{
				bookmarkItem = iCache.getBookmarkItemById(cID);
				if (Diagnostics.getInstance().isEnabled(4))
					Diagnostics.d(TAG, "Current Channel : " + bookmarkItem.getId());
				bookmarkItem.setToken(cToken);
				bookmarkItem.LoadBookmarkItem(false);
				mChannelsUpdated++;
			}
		} else if (name.equals(tagItem))
		{
			// Items are only built inside a channel that carried a token; others are dropped.
			if (bookmarkItem != null)
			{
				currentItem = new RssItem();
				if (currentChannel != null)
					currentItem.setAttribute(currentChannel.getAttributes());
				currentItem.setChannelId(bookmarkItem.getId());
				String str;
				String itemid = atts.getValue(id);
				currentItem.setItemId(itemid);
				str = atts.getValue(paid);
				if (str != null && str.equals("1"))
					currentItem.setPaid(true);
				str = atts.getValue(feed);
				if (str != null)
				{
					StringBuilder sb = new StringBuilder(bookmarkItem.getId());
					sb.append('.');
					sb.append(str);
					currentItem.setFeedId(sb.toString());
				}
				str = atts.getValue(timestamp);
				if (str != null)
				{
					// Timestamps come in seconds and are stored in milliseconds, e.g. "90" becomes
					// 90000.
					currentItem.setTimestamp(Utils.ParseLong(str) * 1000L);
				}
			}
		} else if (name.equals(tagEnclosure))
		{
			String url = atts.getValue(UVALUE);
			if (url == null)
				url = "";
			// The enclosure's text, gathered here, later decides between URL and content.
			sbToken = new StringBuilder();
			if (currentItem != null)
				currentEnclosure = new Enclosure(atts.getValue(TVALUE), url, currentItem.getId());
			else
				currentEnclosure = new Enclosure(atts.getValue(TVALUE), url, "");
		} else if (name.equals(tagTitle))
		{
			sbToken = new StringBuilder();
			if (bookmarkItem != null && currentItem != null)
			{
				// The title hash from h is only used as the title id for bookmark items that are
				// not exact.
				if (!bookmarkItem.isExact())
				{
					String hash = atts.getValue(HVALUE);
					if (hash != null)
					{
						currentItem.setTitleId(hash);
					}
				}
			}
		} else if (name.equals(tagError))
		{
			String sauth = atts.getValue(auth);
			// An error with auth="1" clears the stored auth token, so the next request omits
			// auth_t.
			if (sauth != null && sauth.equals("1"))
			{
				AppSettings.getInstance().setAuthToken("");
			}
			sbToken = new StringBuilder();
		} else if (name.equals(tagBehavior))
		{
			// Behavior attributes go to the innermost open feed, channel or bookmark; otherwise
			// they are deferred to the end of freenews.
			if (currentFeed != null)
			{
				currentFeed.handleBehaviorAttributes(atts);
			} else if (currentChannel != null)
			{
				currentChannel.handleBehaviorAttributes(atts);
			} else if (currentBookmark != null)
			{
				currentBookmark.handleBehaviorAttributes(atts);
			} else
				behaviorAttributes = new saxAttributesWrapper(atts);
		} else if (name.equals(tagAuth))
		{
			sbToken = new StringBuilder();
			// inAuth is not reset during the parse, so any error after an authorization element
			// sets the auth WL flag to "0".
			inAuth = true;
		} else if (name.equals(tagDesc))
		{
			sbToken = new StringBuilder();
		} else if (name.equals(tagAuthor))
		{
			sbToken = new StringBuilder();
		} else if (name.equals(tagLink))
		{
			sbToken = new StringBuilder();
		} else if (name.equals(tagDate))
		{
			sbToken = new StringBuilder();
		} else if (name.equals(tagToken))
		{
			sbToken = new StringBuilder();
		} else if (name.equals(tagArticles))
		{
			sbToken = new StringBuilder();
		} else if (name.equals(tagRemain))
		{
			sbToken = new StringBuilder();
		}
	}

	public void endElement(String uri, String name, String qName) throws SAXException
	{
		// While over the item cap, only the channel end tag is processed, so the count and channel
		// state can reset.
		if (mChannelItems > 200 && !name.equals(tagChannel))
			return;
		if (name.equals(tagError))
		{
			if (sbToken != null)
			{
				Diagnostics.e(TAG, sbToken.toString());
				// Error text is both logged and handed to the request as its error response.
				if (mMppRSS != null)
					mMppRSS.setErrorResponse(sbToken);
			}
			if (inAuth)
				AppSettings.getInstance().setAuthWL("0");
		} else if (name.equals(tagToken))
		{
			if (sbToken != null)
			{
				// A received token marks WL as "1" and replaces the stored auth token.
				AppSettings.getInstance().setAuthWL("1");
				AppSettings.getInstance().setAuthToken(sbToken.toString());
			}
		} else if (name.equals(tagBookmarks))
		{
			currentBookmark = null;
		} else if (name.equals(tagBookmark))
		{
			if (currentBookmark != null)
			{
				if (Diagnostics.getInstance().isEnabled(4))
					Diagnostics.d(TAG, "End Bookmark:" + currentBookmark);
				// Pops back to the parent bookmark by looking up the parent id in the temp cache.
				currentBookmark = gCacheTemp.getBookmarkById(currentBookmark.getParentId());
			}
		} else if (name.equals(tagFeed))
		{
			if (currentFeed != null)
			{
				FeedCache.getInstance().addFeed(currentFeed);
			}
			currentFeed = null;
		} else if (name.equals(tagChannel))
		{
			if (bookmarkItem != null)
			{
				// The channel's item list is stamped and sorted once, after all its items arrive;
				// clearing bookmarkItem stops later items from attaching to it.
				bookmarkItem.setLastUpdatedNow();
				bookmarkItem.Sort();
				bookmarkItem = null;
			}
			if (currentBookmark != null)
			{
				// currentBookmark here is the enclosing bookmark, which gets linked to the channel
				// both ways. This requires a channel to have been resolved for this element.
				currentBookmark.setChannelId(currentChannel.getId());
				currentChannel.setBookmarkId(currentBookmark.getId());
				currentBookmark.setTitle(currentChannel.getTitle());
				currentBookmark.setAttributes(currentChannel.getAttributes());
			}
			currentChannel = null;
			mChannelItems = 0;
		} else if (name.equals(tagItem))
		{
			if (bookmarkItem != null && currentItem != null)
			{
				// A duplicate item that points back to its own channel is rejected and not
				// counted.
				if (currentItem.isDupItem() && currentItem.getChannelId().equals(currentItem.getDupChannel()))
				{
					Diagnostics.e(TAG, "INVALID DUP item, Bookmark=DupChannel, " + currentItem.toString());
				} else
				{
					if (Diagnostics.getInstance().isEnabled(5))
						Diagnostics.v(TAG, bookmarkItem.toString() + " - AddItem " + currentItem.toString());
					bookmarkItem.AddItem(currentItem);
					mChannelItems++;
				}
			}
			currentItem = null;
		} else if (name.equals(tagEnclosure))
		{
			if (currentEnclosure != null)
			{
				String content = sbToken.toString();
				if (content.startsWith(HTTPVALUE))
				{
					currentEnclosure.setUrl(content);
				} else
				{
					currentEnclosure.setContent(content);
				}
				// Outside an item, an enclosure inside a channel becomes the channel image.
				if (currentItem != null)
				{
					currentEnclosure.setChannel(currentItem.getChannelId());
					currentItem.addEnclosure(currentEnclosure);
				} else if (currentChannel != null)
				{
					currentEnclosure.setChannel(currentChannel.getId());
					currentChannel.setChannelImage(currentEnclosure);
				}
				currentEnclosure = null;
			}
		} else if (name.equals(tagTitle))
		{
			if (sbToken != null)
			{
				if (currentItem != null)
				{
					currentItem.setTitleRaw(sbToken.toString());
				} else if (currentChannel != null && currentBookmark != null)
				{
					currentChannel.setTitle(sbToken.toString().trim());
				} else if (currentBookmark != null && currentChannel == null)
				{
					currentBookmark.setTitle(sbToken.toString().trim());
				}
			}
		} else if (name.equals(tagLink))
		{
			if (sbToken != null && currentItem != null)
			{
				currentItem.setItemLink(sbToken.toString());
			}
		} else if (name.equals(tagDesc))
		{
			if (sbToken != null)
			{
				if (currentItem != null)
				{
					// The abstract receives the builder itself, not a String copy.
					currentItem.setAbstract(sbToken);
				} else if (currentChannel != null)
				{
					currentChannel.setDescription(sbToken.toString());
				} else if (currentBookmark != null)
				{
					currentBookmark.setDescription(sbToken.toString());
				}
			}
		} else if (name.equals(tagAuthor))
		{
			if (currentItem != null && sbToken != null)
			{
				currentItem.setAuthor(sbToken.toString().trim());
			} else if (currentChannel != null)
			{
				currentChannel.setAuthor(sbToken.toString().trim());
			}
		} else if (name.equals(tagDate))
		{
			if (currentItem != null && sbToken != null)
			{
				currentItem.setTimestamp(sbToken.toString());
			}
		} else if (name.equals(tagArticles))
		{
			if (bookmarkItem != null)
			{
				// The articles text lists what the bookmark item should keep; items it marks
				// invalid are purged.
				bookmarkItem.purgeInvalidArticles(sbToken.toString());
			}
		} else if (name.equals(tagRemain))
		{
			if (mMppRSS != null)
				mMppRSS.setResponeString(sbToken);
		} else if (name.equals(tagFreenews))
		{
			// Deferred root behavior attributes are applied with the temp cache once the whole
			// reply has been read.
			if (behaviorAttributes != null)
				AppSettings.getInstance().handleBehaviorAttributes(gCacheTemp, behaviorAttributes);
		}

		// Clearing here drops any text between elements until the next text-bearing start tag.
		sbToken = null;
	}

	/**
	 * SAX can split one element's text across several calls, so the chunks are appended rather
	 * than replaced.
	 */
	public void characters(char[] ch, int start, int length)
	{
		if (sbToken != null)
			sbToken.append(ch, start, length);
	}
}
