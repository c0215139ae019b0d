/*
 * Fetches extra content for the link inside a Twitter item from the "content?" servlet and writes
 * it back into that item. The constructor takes the tweeted link either from the item itself or
 * from its parsed "twitter" content. If no link is found, ConstructURL and ConstructPOST both
 * return empty strings. ProcessResponse reads the reply, gzipped or plain, through
 * ResponseHandler, which stores title, link, description and enclosure images on the item and
 * copies any server error text to mResponse. After parsing, the item's bookmark is marked dirty so
 * the changes get saved.
 */
package com.handmark.mpp.server;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;
import com.handmark.twitter.AbsTwitterItem;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/* MppTwLinkContent
 * -request additional content for Twitter posts 
 */
public class MppTwLinkContent extends MppServerBase {
	private static final String TAG = "MppTwLinkContent";
	private static final String STORYDATA = "storydata";
	private static final String URL = "url";

	/**
	 * This is the same object that ResponseHandler changes while parsing.
	 */
	public BaseItem sItem = null;
	/**
	 * Stays "" when the item is not Twitter or no tweet item can be found, which empties both the
	 * URL and the POST.
	 */
	public String sUrl = "";
	public String StoryHtml = "";

	public MppTwLinkContent(ISupportProgress ps, BaseItem item) {
		super(ps);
		SERVLET = "content?";
		sItem = item;
		
		// item must not be null, because it is dereferenced here.
		if (sItem.isTwitter()) {
			AbsTwitterItem twItem = null;
			if(sItem instanceof AbsTwitterItem) {
				twItem = (AbsTwitterItem)sItem;
			} else {
				// The object stored under "twitter" is cast straight to AbsTwitterItem, so an
				// object of another type throws ClassCastException.
				Object ob = sItem.getParsedContent("twitter");
				if(ob != null) {
					twItem = (AbsTwitterItem)ob;
				} else {
					Diagnostics.w(TAG, "Item doesn't have parsed content and isn't twitter Item; can't scrape link");
				}
			}
			
			if(twItem != null)
				sUrl = twItem.getTweetedLink();
		}
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	public String getStoryHtml() {
		return StoryHtml;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.MppTwLinkContent;
	}

	@Override
	protected String ConstructURL() {
		// An empty URL means there is nothing to request.
		if (sUrl == null || sUrl.length() == 0)
			return "";

		return super.ConstructURL();
	}

	@Override
	protected String ConstructPOST() {
		if (sUrl == null || sUrl.length() == 0)
			return "";

		WindowManager wMgr = (WindowManager) Configuration
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(dm);
		int i = Math.max(dm.widthPixels, dm.heightPixels) / 2;

		// w is the shorter screen side, raised to a floor when it is below 500. For example, a
		// 480x800 screen gives 480, which becomes 300 on a medium phone and 500 otherwise; a
		// 720x1280 screen keeps 720.
		int w = Math.min(dm.widthPixels, dm.heightPixels);
		if(w < 500) {
			if(Configuration.isMediumPhone())
				w = 300;
			else 
				w = 500;
		}
		
		StringBuilder strBuilder = new StringBuilder();
		// epw is a hash of the current user's password made with Utils.hashUnique, so a current
		// user must exist.
		addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance()
				.getCurrentUser().getPassword()));
		addParam(strBuilder, STORYDATA, "1");
		addParam(strBuilder, URL, sUrl);
		addParam(strBuilder, "w", String.valueOf(w));
		// h reuses w, so the requested size is square.
		addParam(strBuilder, "h", String.valueOf(w));

		return strBuilder.toString();
	}

	@Override
	public boolean ProcessResponse() throws EOFException {

		try {
			InputStream stream;
			try {
				// The fallback wraps `data` in a new stream, so reading starts again from the
				// first byte the failed gzip attempt may have consumed.
				stream = new GZIPInputStream(new ByteArrayInputStream(data));
			} catch (IOException e) { // In case we didn't get gzipped data
				stream = new ByteArrayInputStream(data);
			}

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();

			ResponseHandler handler = new ResponseHandler(this);
			xr.setContentHandler(handler);

			xr.parse(new InputSource(stream));
			stream.close();
			
			// update bookmark item so things are saved 
			String channelId = sItem.getChannelId();
			// A missing or empty channel id, or a channel with no bookmark, only logs a warning.
			// The parsed changes stay in the item, but no save is flagged.
			if(channelId != null && channelId.length() > 0) {
				BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(channelId);
				if(bItem != null) {
					bItem.SetDirty();
				} else {
					Diagnostics.w(TAG, "Unable to save item after twlink call - Unable to locate bookmarkItem: " + channelId);
				}
			}
			else {
				Diagnostics.w(TAG, "Unable to save item after twlink call - channelId is not set in baseitem");
			}

		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		} catch (Exception e) {
			// This catches anything else, such as runtime errors thrown from the handler. The
			// method returns true and, unlike MppShare, never sets isError.
			Diagnostics.e(TAG, e);
		}
		
		return true;
	}

	public class ResponseHandler extends DefaultHandler {
		private static final String tagError = "error";
		private static final String tagTitle = "title";
		private static final String tagLink = "link";
		private static final String tagDesc = "description";
		private static final String tagEnclosure = "enclosure";

		BaseItem item;

		/**
		 * A single buffer is shared by every tracked element; while it is non-null, characters()
		 * collects text into it.
		 */
		StringBuilder sbToken;

		public ResponseHandler(MppTwLinkContent ps) {
			super();

			item = ps.sItem;
		}

		@Override
		public void startElement(String uri, String name, String qName,
				Attributes atts) {
			if (name.equals(tagTitle)) {
				sbToken = new StringBuilder();
			} else if (name.equals(tagLink)) {
				sbToken = new StringBuilder();
			} else if (name.equals(tagDesc)) {
				sbToken = new StringBuilder();
			} else if (name.equals(tagEnclosure)) {
				// Only the u attribute is read, and enclosure tags without it are ignored.
				String url = atts.getValue("u");
				if (url != null) {
					Enclosure enc = new Enclosure("image/", url, item.getId());// default
																				// type
					item.addEnclosure(enc);

					// set image on channel also
					if (GroupDataCache.getInstance().channelIsSubscribed(
							item.getChannelId())) {
						BookmarkItem bitem = ItemsDataCache.getInstance()
								.getBookmarkItemById(item.getChannelId());

						Channel channel = GroupDataCache.getInstance()
								.getChannelById(item.getChannelId());
						if (channel != null) {
							Enclosure bookmarkEnc = bitem
									.getFirstArticleImage();

							if (bookmarkEnc != null) {
								Enclosure chanEnc = channel.getChannelImage();

								if (chanEnc == null
										|| !chanEnc.getUrl().equals(
												bookmarkEnc.getUrl())) {
									channel.setChannelImage(bitem
											.getFirstArticleImage());
								}
							}
						}
					}
				}

			}else if(name.equals(tagError)) {
				sbToken = new StringBuilder();
			}
		}

		@Override
		public void endElement(String uri, String name, String qName)
				throws SAXException {
			if (name.equals(tagTitle)) {
				// The title is trimmed and stored as link_title; the link is stored untrimmed.
				item.addExtendedProperty("link_title", sbToken.toString()
						.trim());
				sbToken = new StringBuilder();
			} else if (name.equals(tagLink)) {
				item.setItemLink(sbToken.toString());
				sbToken = new StringBuilder();
			} else if (name.equals(tagDesc)) {
				item.addExtendedProperty("link_abstract", sbToken.toString());
				// Title and link leave a fresh buffer behind, so later stray text keeps collecting
				// into it. Description and error set the buffer to null, which stops collection
				// until the next tracked start tag.
				sbToken = null;
			}
			 else if (name.equals(tagError)) {
            // The error text is logged and also stored as the enclosing call's mResponse.
            Diagnostics.w(TAG, "server returned error: " + sbToken.toString());
            MppTwLinkContent.this.mResponse = sbToken.toString();
            sbToken = null;
        }
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text that arrives before the first tracked start tag is dropped.
			if (sbToken != null)
				sbToken.append(ch, start, length);
		}
	}
}
