/*
 * Fetches local ads and parses them into XadListing objects. The constructor copies the country,
 * lat, long and keyword targets from the caller's map into mParams and appends fixed query
 * settings. ConstructURL then prefixes the shared base URL, the command, the partner id and the
 * install id. ProcessResponse takes the response bytes held in data, unzipping them when they are
 * gzip, and streams them through XadHandler, which builds listings, attaches urls and attribution,
 * and records an error status. getTopListing hands the first listing to the caller.
 */
package com.handmark.xad;

import android.util.Log;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.server.MppServerBase;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

class XadRequest extends MppServerBase
{
	static final String TAG = "hmark:XadRequest";

	protected static final String PARTNERID = "k";
	protected static final String UID = "uid";
	protected static final String ACTION = "t";
	protected static final String LAT = "lat";
	protected static final String LONG = "long";
	protected static final String KEYWORDS = "i";
	protected static final String CO = "co";
	protected static final String LISTINGID = "l_id";
	protected static final String TIMESTAMP = "ts";
	
	private static final String FIXED_PARAMS = "&devid=Android&n_ad=1&auto_imp=1&l=ad&v=1.1";
	
	/**
	 * Static, so one setting serves every request and notification; until setBaseUrl is called,
	 * each URL begins with the command path.
	 */
	protected static String baseurl = "";
	protected String command = "/local?";
	protected String mPartnerId = null;
	protected StringBuilder mParams = new StringBuilder();
	
	protected ArrayList<XadListing> mListings = new ArrayList<XadListing>();
	/**
	 * Lets subclasses such as XadNotification set command and mParams themselves, without the ad
	 * query settings.
	 */
	protected XadRequest()
	{
	}
	
	public XadRequest(String partnerid, HashMap<String, String> params)
	{
		mPartnerId = partnerid;

	    // Only the four known keys are copied and any other entries are ignored; a null map leaves
	    // only the fixed settings.
	    if (null != params)
	    {
	    	if (params.containsKey(CO))
	    		addParam(mParams, CO, params.get(CO));
	    	if (params.containsKey(LAT))
	    		addParam(mParams, LAT, params.get(LAT));
	    	if (params.containsKey(LONG))
	    		addParam(mParams, LONG, params.get(LONG));
	    	if (params.containsKey(KEYWORDS))
	    		addParam(mParams, KEYWORDS, params.get(KEYWORDS));
	    }
	    
	    // add in static values
	    mParams.append(FIXED_PARAMS);
	}

	@Override
	protected String TAG() 
	{
	    return TAG;
	}

	public XadListing getTopListing()
	{
		// The first listing in response order, or null when none was parsed.
		return (mListings.size() > 0) ? mListings.get(0): null;
	}

	public void addListing(XadListing ad)
	{	
		mListings.add(ad);
	}

	public static void setBaseUrl(String baseurl)
	{
		XadRequest.baseurl = baseurl;
	}
	
	/**
	 * Every failure is printed and swallowed, and the method returns true whenever it returns.
	 * Listings parsed before a failure stay in mListings, and errors reported by the server show
	 * only through the flag the handler sets.
	 */
	public boolean ProcessResponse() throws EOFException
	{
		try
		{
		    InputStream stm;
		    
            // GZIPInputStream reads the header on construction and throws when the bytes are not
            // gzip. The fallback wraps data afresh, so the bytes read by that attempt are not
            // lost.
            try 
            {
    		    // gzip stream
                stm = new GZIPInputStream(new ByteArrayInputStream(data));
            }
            catch(IOException e) 
            {
            	// not gzipped?
            	stm =  new ByteArrayInputStream(data);
            }

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Turning off external entities keeps the parser from fetching anything the response
            // names. Parsers that lack these features throw SAXException, which is ignored so that
            // parsing still goes ahead.
            try
            {
                // do not resolve external entities from the response
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException e)
            {
                // parser does not support these features
            }
            XadHandler xadHandler = new XadHandler();

            xr.setContentHandler(xadHandler);
            xr.parse(new InputSource(stm));
    	    stm.close();
		}
	    catch (IOException e)
	    {
	        e.printStackTrace();
	    } catch (SAXException e) {
	        e.printStackTrace();
	    } catch (ParserConfigurationException e) {
	        e.printStackTrace();
	    } catch ( Exception e) {
	        e.printStackTrace();
	    }
		return true;
	}
	
	protected String ConstructURL()
	{
    	StringBuilder strBuilder = new StringBuilder();

    	strBuilder.append(baseurl);
    	strBuilder.append(command);

        addParam(strBuilder, PARTNERID, mPartnerId);
        addParam(strBuilder, UID, Configuration.getInstallID());
    	strBuilder.append(mParams);
    	
    	return strBuilder.toString();
	}
    
    protected String ConstructPOST()
    {
        return null;
    }

    /**
     * An attribution seen before any listing is kept in mListingsAttribution and given to each
     * later listing, while one inside a listing replaces it for that listing only. sbToken is
     * non-null only while an element's text is being collected.
     */
    class XadHandler extends DefaultHandler
    {
    	// Elements
    	static final String attribution = "attribution";
    	static final String listing = "listing";
    	static final String text = "text";
    	static final String display = "display";
    	static final String image_url = "image_url";
    	static final String url = "url";
    	static final String click = "click";
    	static final String results = "results";
    	static final String e_code = "e_code";
    	static final String e_desc = "e_desc";
    	static final String status = "status";

    	XadListing mCurListing = null;
    	XadAttribution mCurAttribution = null;
    	XadAttribution mListingsAttribution = null;
    	XadUrl mCurUrl = null;
        StringBuilder sbToken = null;
        
    	@Override 
    	public void startElement(String uri, String name, String qName, Attributes atts)
    	{
    		// The order of tests matters. The four text elements start a buffer anywhere, any
    		// other element inside a listing starts one for setProperty, and results is checked
    		// only outside a listing.
    		if (name.equals(listing))
    		{
    			mCurListing = new XadListing(atts);
    			if (mListingsAttribution != null)
    			{
    				mCurListing.setAttribution(mListingsAttribution);
    			}
    		}
    		else if (name.equals(attribution))
    		{
    			mCurAttribution = new XadAttribution(atts);
    			if (mCurListing == null)
    			{
    				mListingsAttribution = mCurAttribution;
    			}
    			else
    			{
    				mCurListing.setAttribution(mCurAttribution);
    			}
    		}
    		else if (name.equals(url))
    		{
    			mCurUrl = new XadUrl(atts);
    		}
    		else if (name.equals(text))
    		{
	            sbToken = new StringBuilder();
    		}
    		else if (name.equals(image_url))
    		{
	            sbToken = new StringBuilder();
    		}
    		else if (name.equals(display))
    		{
	            sbToken = new StringBuilder();
    		}
    		else if (name.equals(click))
    		{
	            sbToken = new StringBuilder();
    		}
    		else if (mCurListing != null)
    		{
	            sbToken = new StringBuilder();
    		}
    		else if (name.equals(results))
    		{
    			StringBuilder sb = new StringBuilder();;

    			String str = atts.getValue(status);
    			if (str != null)
    			{
    				sb.append("status=" + str);
    				// Status 1 marks an error: the e_code becomes the response code and the
    				// request is flagged, while any other status is only logged. A non-numeric
    				// status or code throws, which ends the parse in ProcessResponse's catch.
    				if (Integer.parseInt(str) == 1)
    				{
    					str = atts.getValue(e_code);
    					if (str != null)
    					{
    						mResponseCode = Integer.parseInt(str);
    						sb.append(" e_code=" + str);
    					}
    					str = atts.getValue(e_desc);
    					if (str != null)
    					{
    						sb.append(" e_desc=" + str);
    					}
    					
    	    	        Log.w(TAG, sb.toString());

    	    	        isError = true;
    				}
    				else
    				{
    					Log.d(TAG, sb.toString());
    				}
    			}
    		}
    	}
   
        @Override
        public void endElement(String uri, String name, String qName) throws SAXException
        {
        	if (name.equals(listing))
        	{
    	    	// A listing is stored only when its closing tag arrives; the current listing then
    	    	// resets so that later elements are not taken as its properties.
    	    	if (mCurListing != null)
    	    	{
        	    	XadRequest.this.addListing(mCurListing);
    	    	}
    	    	mCurListing = null;
        	}
        	else if (name.equals(attribution))
        	{
        		mCurAttribution = null;
        	}
        	else if (name.equals(url))
        	{
    	    	// A url outside any listing is dropped.
    	    	if (mCurListing != null)
    	    	{
        	    	mCurListing.addUrl(mCurUrl);
    	    	}
        		mCurUrl = null;
        	}
            else if (sbToken != null)
            {
            	if (name.equals(text))
            	{
            		if (mCurAttribution != null)
            		{
            			mCurAttribution.setText(sbToken.toString());
            		}
            	}
            	else if (name.equals(image_url))
            	{
            		if (mCurAttribution != null)
            		{
            			mCurAttribution.setImageUrl(sbToken.toString());
            			Log.d(TAG, "image_url=" + sbToken.toString());
            		}
            	}
            	else if (name.equals(display))
        		{
        			if (mCurUrl != null)
        			{
        				mCurUrl.setDisplay(sbToken.toString());
        			}
        		}
        		else if (name.equals(click))
        		{
        			if (mCurUrl != null)
        			{
	        			mCurUrl.setClick(sbToken.toString());
	        		}
        		}
            	else if (mCurListing != null)
            	{
            		// Any other element inside a listing becomes a property under its local name,
            		// e.g. <name>Main St Cafe</name> stores "Main St Cafe" under "name".
            		mCurListing.setProperty(name, sbToken.toString());
            	}
            }
            
            // Cleared after every end tag, and each start tag replaces it, so only the text of an
            // innermost element is kept.
            sbToken = null;
        }

        @Override
        public void characters(char[] ch, int start, int length)
        {
            if (sbToken != null)
            {
                sbToken.append(ch, start, length);
            }
        }
    }
}
