/*
 * Base request for the express proxy. Its URL is the protocol, base path and page, followed by
 * query parameters for the command and for account and device details. When a response arrives,
 * ProcessResponse wraps the raw data in a TokenParser. Subclasses and supercall items then pull
 * tokens with NextToken, changing the delimiter and saving or rewinding the read position as they
 * go. HandleError turns error text into the error response, and the static factories choose which
 * page variant to build.
 */
package com.handmark.express.common;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

public class ProxyServerBase extends MppServerBase 
{
	public final static String AUTOUPDATE_PARAM = "autoupdate";
	public final static String CLIENT_PARAM = "pg_ver";
	public final static String LANGUAGE_PARAM = "l";
	public final static String COUNTRY_PARAM = "co";
	public final static String CARRIER_PARAM = "carrier";
	public final static String P3_PARAM = "p3";
	public final static String P4_PARAM = "p4";
	public final static String P1_PARAM = "p1";
	public final static String P2_PARAM = "p2";
	public final static String OPTIMAL_PARAM = "optimal";
	public final static String COMMAND_PARAM = "c";
    public final static String REF_PARAM = "ref";
    public final static String PHONE_PARAM = "phn";
    public final static String LBS_PARAM = "lbs";
	public final static String SERVER_PARAM = "api_ver";
	public final static String PROPERTY_APIVER = "api_ver";
	public final static String NAI_PARAM = "pNAI";
	public final static String IMEI_PARAM = "imei";
	public final static String IMS_PARAM = "ims";
	public final static String IMF_PARAM = "imf";
	public final static String ESN_PARAM = "esn";
	public final static String ZIP_PARAM = "zip";
	public final static String SERIALNUM_PARAM = "sn";
	public final static String DEVICEID_PARAM = "did";
	public final static String DEVICENAME_PARAM = "dn";
	public static final String TOKEN_PAIR_DELIM = ":=";
    public static final String TOKEN_DELIM = "!@~";
    public static final String COMMA = ",";
    public static final String EQUALS = "=";
    public static final String UNDERSCORE = "_";
    public static final String AMPERSAND = "&";
    public static final String DASH  = "-";
	public static final String ERROR = "error";
	public static final String SUCCESS = "success";
	public static final String ERRORCOLON  = "error:"; 
	public final static String NODE_START = "NodeStart";
	public static final String START = "start";
	public static final String NULL = "null";
	public final static String EOC_DELIM = "</";
	public final static String JPEGFORMAT = "jpeg";
	public final static String PNGFORMAT = "png";
	public static final int KEY = 0;
	public static final int VALUE = 1;
	
    protected String  mProtocolNormal;
    protected String  mProtocolSecure;
	protected String  mBaseURL = "/pexna/";
    protected String  mBasePage = "entry.php?";
    protected boolean mIncludeSep = false;
    protected boolean mAllowNoAccount = false;
	
	protected TokenParser tParser = null;

	public ProxyServerBase( ISupportProgress iProgress ) 
	{
		super(iProgress);
		disableGzipEncoding();
	}
	
	// FACTORY functions which create an initialize the appropriate flavor
	public static SupercallProxyServer InitializeAcctMgmtRequest(ISupportProgress iProgress)
	{
		// create and initialize
		return new SupercallProxyServer(iProgress, true);
	}
	
	public static SupercallProxyServer InitializeContentRequest(ISupportProgress iProgress)
	{
		// create and initialize
		return new SupercallProxyServer(iProgress, false);
	}
	
	public static ProxyServerBase InitializeRequest(ISupportProgress iProgress)
	{
		// create and initialize
		return new ProxyServerBase(iProgress);
	}

	public void setAllowNoAccount( boolean bAllow )
	{
		mAllowNoAccount = bAllow;
	}
	
	/**
	 * Handles three error shapes, checked in this order. The last two read further tokens, so the
	 * parser must sit just after the error token.
	 */
	public void HandleError( String sError ) throws EOFException
	{
		Diagnostics.w(TAG, "HandleError, " + sError);
		if(sError.indexOf(ERRORCOLON) >= 0)
		{
			// Example: for "error: Bad id</x>", the text between the prefix and "</" trims to "Bad
			// id"; with no "</", the rest of the string is taken. It is set only when it differs
			// from the current response string.
			int iStart  = sError.indexOf(ERRORCOLON) + ERRORCOLON.length();
			int iEnd = sError.indexOf(EOC_DELIM,iStart + 1);
			String err;
			if (iEnd != -1) 
				err = sError.substring(iStart, iEnd).trim();
			else
				err  = sError.substring(iStart).trim();
			if (!getResponeString().equals(err))
				setErrorResponse (err);
		}
		else
		if(sError.indexOf("status:=error") >= 0)
		{
			// Skips two tokens and takes the third as the message, with its msg:= prefix removed.
			NextToken();
			NextToken();
			String err = NextToken().replace("msg:=", "");
			setErrorResponse (err);
		}
		else
		if(sError.indexOf(ERROR) >= 0)
		{
			// In the plain error form, the next token is the numeric response code and the one
			// after it is the description.
			mResponseCode = Utils.ParseInteger(NextToken().trim());
			String err_desc = NextToken().trim();
			if (!getResponeString().equals(err_desc))
				setErrorResponse (err_desc);
		}
	}
	
	public void setDelimiter(String sDelim)
	{
		if(tParser != null)
		{
			tParser.SetDelimiter(sDelim);
		}
	}

	public int getReadPos() throws EOFException
	{
	    // Before any response has been processed there is no parser, so reads report end of input.
	    if (tParser == null)
	        throw new EOFException();
	    return tParser.readPos;
	}
	
	/**
	 * Does nothing when no parser exists yet.
	 */
	public void  setReadPos (int pos)
	{
	    if (tParser != null)
	        tParser.readPos = pos;
	}
	
	public String NextToken() throws EOFException
	{
	    if (tParser == null)
	        throw new EOFException();
		return tParser.NextToken();
	}

    @Override
    protected void initialize_proxy()
    {
        mProtocolNormal = "http://express.vendor.example";
        mProtocolSecure = "https://store.vendor.example";
    }
    
	@Override
    protected String ConstructURL() 
	{
        return getProtocol() + mBaseURL + mBasePage;
	}
	
	@Override
    protected String ConstructPOST()
	{
		return null;
	}
	
	@Override
	public boolean ProcessResponse() throws EOFException
    {
		boolean bSuccess = false;
		
        if(data != null)
		{
			// Each call starts a new parser at the beginning of the data. With no data it returns
			// false and keeps any earlier parser.
			tParser = new TokenParser(data);
			bSuccess = true;
		}
		
		return bSuccess;
	}

	protected String getProtocol() {
        return mUseSecureConnection ? mProtocolSecure : mProtocolNormal;
    }
    
	protected String ConstructCommonURLComponents(String sCommand) throws NoAccountException
	{
	    // Uses api version 6.0 when the caller gives none.
	    return ConstructCommonURLComponents (sCommand, "6.0");
	}
	
	protected String ConstructCommonURLComponents(String sCommand, String api_ver) throws NoAccountException
	{
		// The command parameter is left out when no command is given.
		StringBuilder sbCommon = new StringBuilder();
		
		// queue specific command
		if (sCommand != null)
			addParam(sbCommon, COMMAND_PARAM, sCommand);
		
		// add authentication information
		sbCommon.append(GetProxyAuthenticationString(api_ver));
		
		return sbCommon.toString();
	}
	
	
	protected String GetProxyAuthenticationString(String api_ver) throws NoAccountException
	{
		ExpressSettings exprSettings = ExpressSettings.getInstance();
		
        // An empty AUID raises NoAccountException unless setAllowNoAccount(true) was called. In
        // that case the empty value still goes out as the phone parameter.
        String phoneNumber = exprSettings.getAUID();

		// require we have some sort of authentication parameter
        if (phoneNumber.equals(""))
    		if (! mAllowNoAccount )
    		{    			
				throw new NoAccountException();
    		}
		
		// Parameters go out in this order: phone (the AUID), country, language, device name,
		// carrier, ref, client version and api version.
		StringBuilder sbAuth = new StringBuilder();
		
		// add common parameters
		addParam(sbAuth, PHONE_PARAM, phoneNumber);
		addParam(sbAuth, COUNTRY_PARAM, Configuration.getCountry());
		addParam(sbAuth, LANGUAGE_PARAM, getServerSupportedLang());
		addParam(sbAuth, DEVICENAME_PARAM, Configuration.getOEMInfo());
		addParam(sbAuth, CARRIER_PARAM, Configuration.carrier());
		addParam(sbAuth, REF_PARAM, Configuration.refid());
        addParam(sbAuth, CLIENT_PARAM, Configuration.getVersionName());
		addParam(sbAuth, SERVER_PARAM, api_ver);
		
		return sbAuth.toString();
	}
	private static String[]serverSupportedLangs = {"en", "es", "de", "fr", "it", "pt","sv", "fi"};
	private String getServerSupportedLang ()
	{
		String clientLanguage;

		// Matches the list exactly, so "FR" gives fr, while "ja" or a regional form such as
		// "pt_br" falls back to en.
		clientLanguage = Configuration.getLanguage().toLowerCase() ;
		for (String lang : serverSupportedLangs)
			if (clientLanguage.equals(lang))
				return clientLanguage;
		return "en";
	}
	public boolean ParseLBSTranslation (String str) throws EOFException
	{
		// Needs a parser from ProcessResponse. Switches to the ~ delimiter and puts the caller's
		// delimiter back before each return.
		String delim = tParser.getDelimiter();
		tParser.SetDelimiter ("~");
		
			if (str.startsWith ("<lbsTranslation>"))
			{
				str = str.substring ("<lbsTranslation>".length());
				// Skips six tokens; the seventh must start with the closing tag, or the method
				// returns false. Input without the opening tag returns true and reads nothing.
				NextToken();
				NextToken();
				NextToken();
				NextToken();
				NextToken();
				NextToken();
				str = NextToken();
							
				if (!str.startsWith("</lbsTranslation>"))
				{
					tParser.SetDelimiter(delim);
					return false;
				}
				str = str.substring ("</lbsTranslation>".length());
			}
		tParser.SetDelimiter(delim);
		return true;
	}
	
	@Override
	protected String TAG() {
	    return TAG;
	}
	
	protected static final String TAG = "ProxyServerBase";
}
