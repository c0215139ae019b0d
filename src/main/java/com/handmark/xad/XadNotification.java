/*
 * Builds the URL of a notify request that reports events on one listing, such as a call, a map
 * view or a click; XadView starts each one on its own thread. The constructor fills mParams once
 * with one action parameter per event type, the listing id, a millisecond timestamp and a fixed
 * version suffix. ConstructURL then puts the base URL, command, partner id and install id in front
 * of them.
 */
package com.handmark.xad;

import com.handmark.mpp.data.Configuration;

class XadNotification extends XadRequest 
{
    public static final String MAP = "map";
    public static final String CALL = "call";
    public static final String DESC = "desc";
    public static final String ARRIVAL = "arrival";
    public static final String DIRECTION = "direction";
    public static final String REVIEW = "review";
    public static final String IMP = "imp";
    public static final String CLICK = "click";
    public static final String CHECKIN = "checkin";

	private static final String FIXED_PARAMS = "&v=1.1";
    public XadNotification(String partnerid, String l_id, String[] types)
    {
    	command = "/notify?";
    	
    	mPartnerId = partnerid;

        for (String type : types)
        {
        	addParam(mParams, ACTION, type);
        }
        addParam(mParams, LISTINGID, l_id);

        // add in other values
        addParam(mParams, TIMESTAMP, "" + System.currentTimeMillis());

    	mParams.append(FIXED_PARAMS);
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
}
