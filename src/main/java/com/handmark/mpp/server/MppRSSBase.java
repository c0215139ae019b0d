/*
 * Shared base for requests to the "rss" servlet. It holds the parameter names its subclasses use,
 * sets the servlet path and three retries, and marks an empty reply as not allowed. Its POST body
 * adds an auth token when one is stored, link=1, an "epw" value derived from the current user's
 * password via Utils.hashUnique, and the timezone offset.
 */
package com.handmark.mpp.server;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.UserCache;
import com.handmark.mpp.util.Utils;

public abstract class MppRSSBase extends MppServerBase
{
	static final String REMAIN = "remain";
	static final String LINK = "link";
	static final String FAVFEED = "favfeed";
	static final String NOITEMS = "noitems";
	static final String FEEDTYPEUPDATE = "feedtypeupdate";
	static final String ADDFEED = "feedadd";
	static final String DELETEFEED = "feeddelete";
	static final String FOLDERADD = "folderadd";
	static final String CATADD = "catadd";
	static final String CATDELETE = "catdelete";
	static final String URLADD = "urladd";
	static final String DUPITEMS = "dupitems";
	static final String TOKENS = "tokens";
	static final String TF = "tf";
	static final String MAXITEMS = "maxitems";
	static final String MAXSIZE = "maxsize";
	static final String WL = "wl";
	static final String AUTH_T = "auth_t";
	static final String TZ = "tz";

	public MppRSSBase(ISupportProgress iProgress)
	{
		super(iProgress);
		SERVLET = "rss?";
		mZeroBytesAllowed = false;
		mRetryCount = 3;
	}

	public int getCallId()
	{
		return SuperCallConstants.MppRSS;
	}

	protected String ConstructPOST()
	{
		final StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(super.ConstructPOST());
		String auth_t = AppSettings.getInstance().getAuthToken();
		// An empty stored token means no auth_t parameter is sent.
		if (auth_t.length() > 0)
		{
			addParam(strBuilder, AUTH_T, auth_t);
		}
		addParam(strBuilder, LINK, "1");
		// Requires a current user in UserCache; the raw password itself is not sent, only the
		// value Utils.hashUnique returns.
		addParam(strBuilder, "epw", Utils.hashUnique(UserCache.getInstance().getCurrentUser().getPassword()));
		addParam(strBuilder, TZ, Utils.getTimezoneOffset());
		return strBuilder.toString();
	}

}
