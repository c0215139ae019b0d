/*
 * Subscribes the user to a channel. The POST asks the server to add the channel without items, and
 * the reply is parsed by MppRSSHandler against the live GroupDataCache. When the handler reports
 * an account change, the new cache replaces the favorites instance. The custom data handlers and
 * the search and saved folders are then rebuilt, and the cache is saved. Each time the POST is
 * built, the request is also logged as an event.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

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

public class MppChannelSub extends MppRSS
{
	private static final String CHANADD = "chanadd";

	private static final String TAG = "MppChannelSub";

	private String mChannelId = "";

	public MppChannelSub(ISupportProgress progress, String channelid)
	{
		super(progress, null, null);
		Diagnostics.d(TAG(), channelid);
		mChannelId = channelid;
		// Token sending and the inherited token state are switched off for this call.
		mSendTokens = false;
		mRemain = null;
		mTokens = null;
	}

	@Override
	protected String TAG() {
		return TAG;
	}

	@Override
	public int getCallId() {
		return SuperCallConstants.MppChannelSub;
	}		
	
	public String getChannelId() {
		return mChannelId;
	}
	
	@Override
    protected String ConstructPOST() {
		// The POST is built from scratch rather than from super.ConstructPOST. It carries
		// noitems=1 and the channel id under chanadd.
		EventLog.trackEvent(CHANADD, getChannelId());
		StringBuilder strBuilder = new StringBuilder();
        addParam(strBuilder, "pv", Configuration.getPlatformVersion());
        addParam(strBuilder, "l", Configuration.getEdition());
        addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
        addParam(strBuilder, "noitems", "1");
        addParam(strBuilder, CHANADD, mChannelId);
		return strBuilder.toString();
    }

       
	@Override
	public boolean ProcessResponse() throws EOFException {
		MppRSSHandler handler = null;
		try {
	        // Get a SAXParser from the SAXPArserFactory.
			ByteArrayInputStream stm = new ByteArrayInputStream(data);
	        GZIPInputStream gs = new GZIPInputStream(stm);
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        SAXParser sp = spf.newSAXParser();

	        // Get the XMLReader of the SAXParser we created.
	        XMLReader xr = sp.getXMLReader();
	        
	        // Create a new ContentHandler and apply it to the XML-Reader
	        handler = new MppRSSHandler(this, GroupDataCache.getInstance());
	        xr.setContentHandler(handler);
	        
	        // Parse the gzipped xml-data of the response.
	        xr.parse(new InputSource(gs));

	        stm.close();
	        
		} catch (IOException e) {
			Diagnostics.e(TAG(), e);
		} catch (SAXException e) {
			Diagnostics.e(TAG(), e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG(), e);
		} catch (Exception e) {
			Diagnostics.e(TAG(), e);
		}

		// handler is null only when setup failed before it was built, for example on a body
		// without a gzip header. In that case nothing is refreshed.
		if (handler != null) {
	        if (handler.getAccountChanged()) {
		        // replaceInstance must run before getInstance so that gCache points at the new
		        // cache. The search and saved folders are recreated on that cache before
		        // SaveToCache persists it.
		        GroupDataCache.replaceInstance(GroupDataCache.MYFAVORITES, handler.getNewCache());
				gCache = GroupDataCache.getInstance();
				CustomDataManager.getInstance().resetHandlers();
				CustomDataManager.getInstance().initializeHandlers();
				gCache.createSearchFolder();
				gCache.createSavedFolder();
				GroupDataCache.SaveToCache();
	        }
			// Item listeners are notified after any parse attempt that got as far as creating the
			// handler, even one that threw midway.
			ItemsDataCache.getInstance().notifyPossibleChanges(null);
	    }

        return true;
	}	
}
