package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.GroupDataCache;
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

/**
 * 
 * API call for users to search for channels or items.
 *
 */
public class MppSearch extends MppRSS {

	private static final String TAG = "MppSearch";
	private static final String FEED = "f";
	private static final String KEY = "key";
	private static final String TOKEN = "token";
	private GroupDataCache gCacheTemp = null;
	private String mOrder = "";
	
	protected String mToken = null;
	protected boolean mChannels = false;
	protected String maxItems = "50";
    /** 
     * Key to search for
     */
    protected String mKey;

    /**
     * Instantiates the MppSearch object.
     * @param key
     * 		The string to search for
     * @param channels
     * 		true = search for channels
     * 		false = search for items
     */
	public MppSearch(ISupportProgress cb, String key, boolean channels){
		super(cb, "GSEARCH", GroupDataCache.getSearchCatalog());
		
		SERVLET = "search?";
		// These settings override MppRSS defaults. This class adds its own token in ConstructPOST
		// when mToken is set.
		mRemain = null;
		mSendTokens = false;
		mChannels = channels;
		mKey = key;
		
	}
	
	public String getKeyword()
	{
		return mKey;
	}
	
	public GroupDataCache getCatalogCache()
	{
		return gCacheTemp;
	}
	
	public void setMaxItems(int max)
	{
		// Negative values are clamped, so -5 is sent as "0". Only item searches send this value.
		max = (max < 0) ? 0 : max;
		maxItems = String.valueOf(max);
	}
	
	public String getBookmarkOrder()
	{
		return mOrder;
	}
	
	@Override
	protected String TAG()
	{
		return TAG;
	}
	
	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppSearch;
	}
	
	@Override
	protected String ConstructPOST()
	{

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());

		/* Include the previous token if we have one */
		if (mToken != null && mToken.length() > 0)
			addParam(strBuilder, TOKEN, mToken);
		
		// Channel searches always ask for at most 100 and ignore maxItems. Item searches send
		// f=100 together with maxitems.
		if (mChannels)
		{
			addParam(strBuilder, "channels","1");
			addParam(strBuilder, "max", "100");
		}
		else
		{
			addParam(strBuilder, "items","1");
			addParam(strBuilder, FEED, "100");
			addParam(strBuilder, "maxitems", maxItems);
		}
		
		addParam(strBuilder, KEY, mKey);
		return strBuilder.toString();
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException
	{
		// Only channel results are parsed here; item results go through MppRSS parsing.
		if (mChannels)
		{
	       	try {
	       		
	       		final ByteArrayInputStream stm = new ByteArrayInputStream(data);
	       		final GZIPInputStream gs = new GZIPInputStream(stm);
	       		
	       		
			    /* Get a SAXParser from the SAXPArserFactory. */
			    SAXParserFactory spf = SAXParserFactory.newInstance();
			    try {
			    	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    } catch (Exception e) {
			    	// parser does not support these features; parse with its defaults
			    }
			    SAXParser sp = spf.newSAXParser();
			
			    /* Get the XMLReader of the SAXParser we created. */
			    XMLReader xr = sp.getXMLReader();
			    
			    /* Create a new ContentHandler and apply it to the XML-Reader */
			    ChannelSearchHandler handler = new ChannelSearchHandler(this);
			    xr.setContentHandler(handler);
			
			    /* Parse the xml-data from InputStream */
			    xr.parse(new InputSource(gs));
			    
			    // These are set only after a full parse. If parsing throws, they keep their
			    // earlier values, which start as null and "".
			    gCacheTemp = handler.getCatalogCache();
			    mOrder = handler.getBookmarkOrder();

			} catch (IOException e) {
				Diagnostics.e(TAG(), e);
			} catch (SAXException e) {
				Diagnostics.e(TAG(), e);
			} catch (ParserConfigurationException e) {
				Diagnostics.e(TAG(), e);
			} catch (Exception e) {
				Diagnostics.e(TAG(), e);
			}
			
			// This returns true even if parsing failed, so callers must check getCatalogCache for
			// null.
			return true;
		
		}
		else
		{
			return super.ProcessResponse();
		}		
	}
}
