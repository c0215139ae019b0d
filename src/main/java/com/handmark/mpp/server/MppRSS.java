/*
 * Sends the "rss" servlet request and applies its reply to the local caches. It runs in one of two
 * modes. With a channel id it refreshes that one channel. Without one it asks for the account's
 * favorites and feed tokens. ConstructPOST adds mode-specific parameters to the base ones.
 * ProcessResponse gunzips the reply and SAX-parses it through MppRSSHandler, then acts on the
 * handler's results: it may swap in a rebuilt favorites cache, stamp the refreshed bookmark, save
 * changed data on a background thread and notify listeners. ProcessFailure undoes the bookmark's
 * last-updated stamp so the channel can be requested again.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.FeedCache;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.debug.Diagnostics;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MppRSS extends MppRSSBase
{
	private static final String TAG = "MppRSS";
	private static final String DUPITEMS = "dupitems";
	private static final String IM = "im";
	protected static final String G = "G";

	protected GroupDataCache gCache = null;
	/**
	 * Channel id for a single-channel refresh; null means a favorites/tokens request. The handler
	 * also receives it.
	 */
	protected String mRemain = null;
	/**
	 * Token list sent with the request; set by the channel constructor or lazily filled in
	 * ConstructPOST.
	 */
	protected String mTokens = null;
	protected boolean mSendTokens = true;
	protected boolean mFavFeeds = false;
	protected int mItemsCount = -1;

	/**
	 * For a channel id "42" whose bookmark token is "abc" this builds mTokens "-1,;42,abc". The
	 * bookmark item is looked up and dereferenced, so the id must exist in ItemsDataCache.
	 */
	public MppRSS(ISupportProgress iProgress, String channelid, GroupDataCache cache)
	{
		super(iProgress);
		gCache = cache;
		if (channelid != null && channelid.length() > 0)
		{
			mRemain = channelid;
			BookmarkItem channel = ItemsDataCache.getInstance().getBookmarkItemById(channelid);
			// A channel with no stored items sends an empty token, e.g. "-1,;42,", so the server
			// does not treat the channel as already up to date.
			if (channel.getItemsCount() == 0)
				channel.setToken("");
			mTokens = "-1,;" + channelid + "," + channel.getToken();
			mSendTokens = true;
		}
	}

	/**
	 * A favorites request (favFeed true) sends no tokens. With favFeed false neither mode flag is
	 * set, so only the base parameters and the cached tokens go out.
	 */
	public MppRSS(ISupportProgress iProgress, boolean favFeed)
	{
		super(iProgress);
		if (favFeed)
			mSendTokens = false;
		mFavFeeds = favFeed;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	public String getTokens()
	{
		return mTokens;
	}

	public int getCallId()
	{
		return SuperCallConstants.MppRSS;
	}

	/**
	 * The single-channel branch takes precedence over the favorites branch; the story count and
	 * size limits apply only to that branch.
	 */
	protected String ConstructPOST()
	{
		final StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		if (mRemain != null)
		{
			addParam(strBuilder, REMAIN, mRemain);
			addParam(strBuilder, DUPITEMS, "1");
			addParam(strBuilder, TF, "1");
			addParam(strBuilder, MAXITEMS, "" + AppSettings.getInstance().getNumStories());
			addParam(strBuilder, MAXSIZE, Configuration.getMaxSize());
			addParam(strBuilder, IM, "1");
		} else if (mFavFeeds)
		{
			addParam(strBuilder, FAVFEED, "1");
			addParam(strBuilder, NOITEMS, "1");
		}
		if (mSendTokens)
		{
			// Falls back to the token list held by ItemsDataCache and keeps it in mTokens, so
			// getTokens reports what was actually sent.
			if (mTokens == null)
				mTokens = ItemsDataCache.getInstance().getTokens();
			addParam(strBuilder, TOKENS, mTokens);
		}
		return strBuilder.toString();
	}

	/**
	 * The reset applies only when a bookmark item matches mRemain.
	 */
	public void ProcessFailure()
	{
		Diagnostics.w(TAG, "Request failed.  Resetting bookmark for future update request.");
		BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mRemain);
		if (bItem != null)
			bItem.resetLastUpdated();
	}

	public boolean ProcessResponse() throws EOFException
	{
		MppRSSHandler handler = null;
		// A null cache from the favorites constructor defaults to the singleton before the handler
		// is built.
		if (gCache == null)
		{
			gCache = GroupDataCache.getInstance();
		}
		try
		{
			// The response bytes in data are expected to be gzip-compressed XML.
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			GZIPInputStream gs = new GZIPInputStream(stm);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// keep the parser from resolving external entities where supported
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e)
			{
				Diagnostics.w(TAG, "External entity features not supported by parser.");
			}
			handler = new MppRSSHandler(this, gCache, mRemain);
			xr.setContentHandler(handler);
			xr.parse(new InputSource(gs));
			stm.close();
		} catch (IOException e)
		{
			Diagnostics.e(TAG, e);
		} catch (SAXException e)
		{
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e)
		{
			Diagnostics.e(TAG, e);
		} catch (Exception e)
		{
			Diagnostics.e(TAG, e);
		}

		if (handler != null)
		{
			// The temp cache must replace the favorites instance before getInstance is read again;
			// custom handlers and the search and saved folders are then rebuilt against the new
			// cache.
			if (handler.getAccountChanged())
			{
				GroupDataCache.replaceInstance(GroupDataCache.MYFAVORITES, handler.getNewCache());
				gCache = GroupDataCache.getInstance();
				CustomDataManager.getInstance().resetHandlers();
				CustomDataManager.getInstance().initializeHandlers();
				gCache.createSearchFolder();
				gCache.createSavedFolder();
			}
			// Feeds collected during a channel refresh are persisted, and the bookmark is stamped
			// as fresh.
			if (mRemain != null && mRemain.length() > 0)
			{
				FeedCache.SaveToCache();
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mRemain);
				if (bItem != null)
					bItem.setLastUpdatedNow();
			}

			// Saving and notifying happen only when the account tree was rebuilt or at least one
			// channel carried a new token.
			if (handler.getAccountChanged() || handler.getChannelsUpdatedCount() > 0)
			{

				// Captured as a final local so the anonymous Runnable can read it.
				final boolean bSaveGroups = handler.getAccountChanged();
				// Saves run on their own thread and are not awaited, so notifyPossibleChanges
				// below can run before they finish.
				Thread saveThread = new Thread(new Runnable()
				{

					public void run()
					{
						if (mRemain != null)
						{
							BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mRemain);
							if (bItem != null)
								bItem.SaveBookmarkItem(false);
						}
						if (bSaveGroups)
							GroupDataCache.SaveToCache();
					}
				});
				saveThread.start();
				if (Diagnostics.getInstance().isEnabled(4))
					Diagnostics.d(TAG, "notifyPossibleChanges channelid=" + mRemain);
				ItemsDataCache.getInstance().notifyPossibleChanges(mRemain);
			}
		}
		// Returns true even after a parse error; failures surface only through the log and the
		// handler's state.
		return true;
	}
}
