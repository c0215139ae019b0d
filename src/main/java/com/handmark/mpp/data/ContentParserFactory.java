/*
 * Maps attribute strings to registered ContentParser objects, with one shared factory instance
 * guarded by csLock. registerParser fills the map. newInstance returns the registered object
 * itself, not a new one.
 */
package com.handmark.mpp.data;

import com.handmark.mpp.debug.Diagnostics;

import java.util.HashMap;

public class ContentParserFactory 
{
	private static final String TAG = "ContentParserFactory";
	
	private static ContentParserFactory singleInstance = null;
	private static Object csLock = new Object();
	private HashMap<String, ContentParser> mParsers = null;
	
    private ContentParserFactory() 
    {    	
    }

    public static ContentParserFactory getInstance() 
    {
    	synchronized (csLock) 
    	{
    		if (singleInstance == null) 
    		{
    			singleInstance = new ContentParserFactory();
    		}
            return singleInstance;
    	}
    }

    public void registerParser(String attr, ContentParser parser)
    {
    	synchronized (csLock) 
    	{
    		if (mParsers == null)
    			mParsers = new HashMap<String, ContentParser>();
    		
    		// A second registration for the same attribute replaces the first.
    		mParsers.put(attr, parser);
    	}
    }
    
    public ContentParser newInstance(String attrs) 
    {
    	if (Diagnostics.getInstance().isEnabled(4))
    		Diagnostics.d(TAG, "newInstance " + attrs);
    	
        ContentParser parser = null;
        
        // A bracketed list such as "[a, b]" has its spaces removed and brackets stripped, then is
        // split on commas; the first entry with a parser wins, in list order. Any other value is
        // looked up whole.
        if (attrs != null && attrs.startsWith(Constants.OPEN_BRACKET) && attrs.endsWith(Constants.CLOSE_BRACKET))
        {
        	if (mParsers != null)
        	{
        		String temp = attrs.replace(Constants.SPACE, Constants.EMPTY);
        		temp = temp.substring(1, temp.length() - 1);
        		String[] arr = temp.split(Constants.COMMA);
        		
        		for (String ar : arr)
        		{
        			if (mParsers.containsKey(ar))
        			{
        				parser = mParsers.get(ar);
        				break;
        			}
        		}
        	}
        }
        else if (mParsers != null)
        {
        	if (mParsers.containsKey(attrs))
        		parser = mParsers.get(attrs);
        }
        
        return parser;
    }	
}
