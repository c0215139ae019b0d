/*
 * Fetches a page of reading-list entries as a gzip-compressed Atom feed and turns each entry into
 * a BaseItem. ConstructURL builds the query from the request type, and ProcessResponse unzips the
 * body and hands it to a ReaderItemResponseHandler, which calls back into the IAtomDataHandler
 * methods here. Each entry starts in currentEntry as a clone of the template item, the setters
 * fill it while it is open, and entryComplete moves it into itemsReturned. setTemplateItem must be
 * called before the response is parsed, because entryStart clones the template.
 */
package com.handmark.google.reader;

import android.graphics.drawable.Drawable;
import android.text.Html;

import com.handmark.google.GoogleOAuthRequestBase;
import com.handmark.google.GoogleServiceManager;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.BaseItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ReaderItemRequest extends GoogleOAuthRequestBase implements IAtomDataHandler {
	/**
	 * Selects both the extra query parameter added in ConstructURL and the call id.
	 */
	public enum RequestType {
		UnreadReadingList, DeltaReadingList, OlderItems
	};

	private static final String TAG = "ReaderItemRequest";
	private final static String url = "https://www.google.com/reader/atom/";
	private final static String CURRENT_USER = "user/-/";
	private final static String STATE_SELECTOR = "state/com.google/";
	private final static String READLIST_STATE = "reading-list";
	private final static String READ_STATE = "read";
	private final static String START_TIME = "ot";
	private final static String PAGE_PARAM = "c";

	private ArrayList<BaseItem> itemsReturned;
	private BaseItem currentEntry = null;
	private BaseItem templateItem;
	private RequestType requestType;
	/**
	 * Starts from the app's story count setting; it is also sent as the "n" parameter and used as
	 * the result list's initial capacity.
	 */
	private int maxItems = AppSettings.getInstance().getNumStories();
	/**
	 * Held in seconds, not milliseconds; see setStartTime.
	 */
	private long startTime = 0;
	private String requestPage = "";
	/**
	 * Filled by the parser from the feed's continuation element, and stays empty if the feed has
	 * none.
	 */
	private String returnedContinuation = "";

	public ReaderItemRequest(ISupportProgress progress, RequestType type) {
		super(progress);
		requestType = type;
	}

	public ArrayList<BaseItem> getItemsReturned() {
		return itemsReturned;
	}

	public String getReturnedContinuation() {
		return returnedContinuation;
	}
	
	public void setMaxItems(int max) {
		// Zero or negative values are ignored, so the setting's default stays in effect.
		if (max > 0)
			maxItems = max;
	}

	public void setRequestPage(String page) {
		requestPage = page;
	}
	
	@Override
	public void setContinuation(String continuation) {
		returnedContinuation = continuation;
	}
	
	public void setStartTime(long time) {
		// Converts milliseconds to the seconds sent as "ot", e.g. 1500999 becomes 1500, and the
		// remainder is dropped.
		startTime = time/1000;
	}
	
	public void setTemplateItem(BaseItem templateBaseItem) {
		templateItem = templateBaseItem;
	}

	@Override
	public int getCallId() {
		// A null request type matches none of the branches and yields -1.
		return requestType == RequestType.DeltaReadingList ? SuperCallConstants.GoogleReaderFresh
				: (requestType == RequestType.UnreadReadingList ? SuperCallConstants.GoogleReaderReadList
						: (requestType == RequestType.OlderItems ? SuperCallConstants.GoogleReaderOlderItems : -1));
	}

	@Override
	public String ConstructURL() {
		StringBuilder sb = new StringBuilder(url);
		sb.append(CURRENT_USER).append(STATE_SELECTOR).append(READLIST_STATE).append("?");
		// Every request excludes items in the read state; delta requests add the start time and
		// older-item requests add the page token.
		addParam(sb, "xt", CURRENT_USER + STATE_SELECTOR + READ_STATE);
		if (requestType == RequestType.UnreadReadingList)
			addParam(sb, "xt", CURRENT_USER+STATE_SELECTOR+READ_STATE);
		else if (requestType == RequestType.DeltaReadingList)
			addParam(sb, START_TIME, String.valueOf(startTime));
		else if (requestType == RequestType.OlderItems)
			addParam(sb, PAGE_PARAM, requestPage);
		addParam(sb, "n", String.valueOf(maxItems));
		return super.ConstructURL(sb);
	}

	@Override
	public boolean ProcessResponse() throws EOFException {
		try {
			// A null or empty body leaves itemsReturned null, so callers of getItemsReturned must
			// handle null.
			if (data != null && data.length > 0) {
				itemsReturned = new ArrayList<BaseItem>(maxItems);
				ByteArrayInputStream stm = new ByteArrayInputStream(data);
				// The body is expected to be gzip-compressed; a plain body throws here and is only
				// logged.
				GZIPInputStream gs = new GZIPInputStream(stm);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();

				ReaderItemResponseHandler readerHandler = new ReaderItemResponseHandler(this);
				xr.setContentHandler(readerHandler);
				// Parsing is synchronous, so every complete entry has been added through
				// entryComplete by the time this returns.
				xr.parse(new InputSource(gs));
			}
		} catch (Exception e) {
			Diagnostics.w(TAG, "ProcessResponse - " + e);
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public void entryComplete() {
		if (currentEntry != null) {
			Diagnostics.i(TAG, "completed parsing item - " + currentEntry.getTitle());
			itemsReturned.add(currentEntry);
			// Clearing currentEntry makes the setters below do nothing until the next entryStart,
			// and stops the same entry from being added twice.
			currentEntry = null;
		}
	}

	@Override
	public void entryStart() {
		// Fields set on the template carry over to every entry; a null template throws here.
		currentEntry = templateItem.clone();
	}

	@Override
	public void setAuthor(String author) {
		if (currentEntry != null)
			currentEntry.setAuthor(author);
	}

	@Override
	public void setTitle(String title) {
		// Only the first title is kept, and a template with a non-empty title keeps that title
		// over the feed's.
		if (currentEntry != null && currentEntry.getTitle().length() == 0)
			currentEntry.setTitleRaw(title);
	}

	@Override
	public GoogleServiceManager.Service getService() {
		return GoogleServiceManager.Service.Reader;
	}

	@Override
	public boolean usePost() {
		return false;
	}

	@Override
	public void setContent(String content) {
		// Content and summary both write the abstract, so whichever element closes later wins.
		if (currentEntry != null)
			currentEntry.setAbstract(massageSummary(content));
	}

	@Override
	public void setSummary(String summary) {
		if (currentEntry != null)
			currentEntry.setAbstract(massageSummary(summary));
	}

	private String massageSummary(String html) {
		// fromHtml reduces the markup to plain text; the image getter runs for each image tag, and
		// returning null means no drawable is embedded.
		return Html.fromHtml(html, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {
				// the first image in the text becomes the entry's enclosure
				if (!currentEntry.hasImages()) {
					currentEntry.addEnclosure(new Enclosure("image/",source,currentEntry.getId()));
				}
				return null;
			}
			
		}, null).toString();
	}
	
	@Override
	public void setId(String id) {
		if (currentEntry != null) {
			// The raw id is kept under "origId", while the item id replaces each character outside
			// A-Z, a-z and 0-9 with a dot, e.g. "tag:x/1" becomes "tag.x.1".
			currentEntry.addExtendedProperty("origId", id);
			currentEntry.setItemId(id.replaceAll("[^A-Za-z0-9]", "\\."));
		}
	}

	@Override
	public void setSourceFeed(String source) {
		if (currentEntry != null)
			currentEntry.addExtendedProperty("source", source);
	}

	@Override
	public void setLink(String link) {
		if (currentEntry != null)
			currentEntry.setItemLink(link);
	}

	@Override
	public void setTime(long ts) {
		if (currentEntry != null)
			currentEntry.setTimestamp(ts);
	}

	@Override
	public void setPubDate(String date) {
		// Applies only while no positive timestamp is set, for example when the entry's crawl
		// timestamp was missing; published and updated follow the same rule, so whichever arrives
		// first wins, capped at the current time so future dates never sort ahead of now.
		if (currentEntry != null && currentEntry.getTimestampLong() <= 0) {
			long ts = Utils.ParseTimestamp(date).getTime();
			currentEntry.setTimestamp(Math.min(System.currentTimeMillis(), ts));
		}
	}

	@Override
	public void setUpdatedDate(String date) {
		if (currentEntry != null && currentEntry.getTimestampLong() <= 0) {
			long ts = Utils.ParseTimestamp(date).getTime();
			currentEntry.setTimestamp(Math.min(System.currentTimeMillis(), ts));
		}
	}
}
