/*
 * Sends one channel rating to the rate servlet and, when the reply confirms it, copies the
 * server's new rating and vote count onto the cached channel. The constructor finds the channel in
 * the chosen group cache and logs the event. ConstructPOST adds the id, the rating and the hashed
 * password to the base parameters. ProcessResponse inflates the gzip reply and passes it to a SAX
 * handler that updates the channel and the current user's record.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Channel;
import com.handmark.mpp.data.EventLog;
import com.handmark.mpp.data.GroupDataCache;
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

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MppRateChannel extends MppServerBase{
	private static final String TAG = "MppRateChannel";
	private static final String ID = "id";
	private static final String RATING = "rating";

	protected String mChannelId = "";
	protected int mRating = 0;
	/**
	 * This is looked up once, at construction, and stays null when the cache has no such channel;
	 * the reply is then ignored.
	 */
	private Channel ratedChannel;
	
	public MppRateChannel(ISupportProgress callback, String channelid, float rating, int whichCache)
	{
		super(callback);

		SERVLET = "rate?";

		mChannelId = channelid;
		// The cast truncates toward zero, so 3.7 is sent and recorded as 3, while the event log
		// still gets "3.7".
		mRating = (int)rating;
		ratedChannel = GroupDataCache.getInstance(whichCache).getChannelById(mChannelId);
		EventLog.trackEvent("rate_channel", mChannelId, "" + rating);
	}
	
	@Override
	protected String TAG()
	{
		return TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppRateChannel;
	}
	
	@Override
	protected String ConstructPOST()
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		addParam(strBuilder, ID, mChannelId);
		addParam(strBuilder, RATING, "" + mRating);
		// This is hashed from the user who is current when the request is built.
		addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
		
		return strBuilder.toString();
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException
	{
	       /* Parse the XML returned by the server */

       	try {

       		final ByteArrayInputStream stm = new ByteArrayInputStream(data);
     		// A body that is not gzip fails here; the error is only logged.
     		final GZIPInputStream gs = new GZIPInputStream(stm);
       		
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    try {
		    	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (Exception e) {
		    	// parser does not support these features; parse with its defaults
		    }
		    SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();
		    myXmlHandler handler = new myXmlHandler();
		    xr.setContentHandler(handler);
		    
		    /* Parse file into handler structure */
		    xr.parse(new InputSource(gs));
		    
		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		
		// This returns true even when inflating or parsing failed.
		return true;
	}

	
  private class myXmlHandler extends DefaultHandler {

    @Override
    public void startElement(String uri, String name, String qName, Attributes atts) {
        /* Apply the server's rating result to the rated channel */
        if (name.equals(RATING)) {
        	String id = atts.getValue(ID);
        	// The id check keeps a reply about another channel from overwriting this one.
        	if (ratedChannel != null && id != null && ratedChannel.getId().equals(id))
        	{
	        	UserCache.getInstance().getCurrentUser().channelRated(mChannelId, mRating);
	        	ratedChannel.setRating(atts.getValue(RATING));
	        	// Both values are copied as attribute strings; a missing attribute gives null.
	        	ratedChannel.setRatingCount(atts.getValue("count"));
        	}
        }
    }
  }

}
