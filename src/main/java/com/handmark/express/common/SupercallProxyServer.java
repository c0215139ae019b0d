package com.handmark.express.common;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * Sends several ISupportSupercall items in one request and splits the single response back among
 * them in list order.
 */
public class SupercallProxyServer extends ProxyServerBase {

	private final static String UNDERSCORE_P = UNDERSCORE + "p";

	public ArrayList<ISupportSupercall> Items = new ArrayList<ISupportSupercall>();
	
	private boolean isAccountMgmtCall = false;

	/**
	 * acctmgmt picks the page and turns on 1-based numbering of command names.
	 */
	public SupercallProxyServer(ISupportProgress iProgress, boolean acctmgmt) {
		super(iProgress);
		
		if ( acctmgmt )
		{
			this.mBasePage = "express30_am_sc.php?";
			isAccountMgmtCall = acctmgmt;
		}
		else
			this.mBasePage = "express30_sc.php?";
	}

	public boolean isAccountMgmt()
	{
		return isAccountMgmtCall;
	}
	/**
	 * Each item starts reading where the previous one stopped. The result is always true, and each
	 * item's outcome reaches only the progress callbacks. On a fresh object with no data the
	 * parser stays unset, so getReadPos throws EOFException.
	 */
	@Override
	public boolean ProcessResponse() throws EOFException
	{
		// process default parts of ProcessResponse
		super.ProcessResponse();
		
		// now process any supercall response specific parts
		int count = Items.size();
		for(int i = 0 ; i < count; i++)
		{

			ISupportSupercall item = Items.get(i);
			
			// process one of the supercall responses
			int begLocation = getReadPos(); 
			Diagnostics.d(TAG, "Processing supercall item " + item.getDesc() );
			boolean bSuccess = item.ProcessResponse(this);
			if(bSuccess)
				onCommandCompleted(item);
			else
				onCommandError(item);
			
			// log how much of the response the item consumed
			long bytesProcessed = getReadPos() - begLocation;
			Diagnostics.d(TAG, "bytes processed = " +  bytesProcessed);
			
			// set the appropriate end of transmission ;)
			if(i < (count - 1))
			{
                if (isAccountMgmtCall)
                    setDelimiter(String.format (EOTF2, i + 1, item.getCommand()));
                else
                    setDelimiter(String.format (EOT, item.getCommand()));
				NextToken();
			}
		}

		return true;
	}
	
	private final static String EOTF2 = "</%1$d_%2$s>";
	private final static String EOT = "</%s>";
	
	// Supercall URL helper functions
	public static void AccountMgmtURLElement(int CallNum, String sCommand, String sParam, StringBuilder sbURL)
	{
		sbURL.append(AMPERSAND);
		sbURL.append(CallNum + 1);
		sbURL.append(UNDERSCORE);
		sbURL.append(sCommand);
		sbURL.append(UNDERSCORE);
		sbURL.append(sParam);
		sbURL.append(EQUALS);		
	}
	
	/**
	 * CallNum 0, "ACC_create" and 3 give "&1_ACC_create_p3=".
	 */
	public static void AccountMgmtURLElement(int CallNum, String sCommand, int iParam, StringBuilder sbURL)
	{
		sbURL.append(AMPERSAND);
		sbURL.append(CallNum + 1);
		sbURL.append(UNDERSCORE);
		sbURL.append(sCommand);
		sbURL.append(UNDERSCORE_P);
		sbURL.append(iParam);
		sbURL.append(EQUALS);
	}
	
	
	/**
	 * The product comes first and CallNum is not shifted: ("ACC", 0, "cmd") gives "&ACC_cmd_0=".
	 */
	public static void SupercallURLElement(String ProdID, int CallNum, String sCommand, StringBuilder sbURL)
	{
		sbURL.append(AMPERSAND);
		sbURL.append(ProdID);
		sbURL.append(UNDERSCORE);
		sbURL.append(sCommand);
		sbURL.append(UNDERSCORE);
		sbURL.append(CallNum);
		sbURL.append(EQUALS);
	}
	/**
	 * ("ACC", 0, 2) gives "&ACC_p2_0=".
	 */
	public static void SupercallURLElement(String ProdID, int CallNum, int iParam, StringBuilder sbURL)
	{
		sbURL.append(AMPERSAND);
		sbURL.append(ProdID);
		sbURL.append(UNDERSCORE_P);
		sbURL.append(iParam);
		sbURL.append(UNDERSCORE);
		sbURL.append(CallNum);
		sbURL.append(EQUALS);
	}
	
	// commands can override the following (default) methods if they want to do fancy stuff with the
	// progress reporting mechanism.  e.g. override this if the response has partial success and item
	// success may not be so black/white
	protected void onCommandError(ISupportSupercall iSC)
	{
		if(mProgress != null)
			mProgress.onCommandError(iSC);
	}
	
	protected void onCommandCompleted(ISupportSupercall iSC)
	{
		if(mProgress != null)
			mProgress.onCommandCompleted(iSC);		
	}
	
	
	/**
	 * Returns "" when there are no items or no account. With account management, two items give
	 * "c=1_ACC_create,2_ACC_create", followed by each item's own part.
	 */
	@Override
	protected String ConstructURL()
	{
		// get the concatenated URL of all supercall requests
		if(Items.size() <= 0)
			return "";		// return empty string if there are no supercall commands
		
		// GENERATE THE LIST OF COMMAND NAMES
		StringBuilder sbCommand = new StringBuilder();
		for(int i = 0; i < Items.size(); i++)
		{
			if(i > 0)
				sbCommand.append(COMMA);
			
            if (isAccountMgmtCall)
            {
                sbCommand.append(i + 1);
                sbCommand.append(UNDERSCORE);
            }
            sbCommand.append(Items.get(i).getCommand());
		}
		
		StringBuilder sbURL = new StringBuilder();
		
		try
		{
		    sbURL.append(super.ConstructURL()); 
		    
			// append the base supercall portion of the request URL
			sbURL.append(super.ConstructCommonURLComponents(sbCommand.toString()));

			// append the individual supercall parts
			for(int i = 0; i < Items.size(); i++)
				Items.get(i).ConstructURL(i, sbURL);
		}
		catch(NoAccountException e)
		{
			Diagnostics.e(TAG, "No account");
			if ( mProgress != null )
				mProgress.onAccountError(this);
			// The partial URL is dropped, so the caller gets "" just as with no items.
			sbURL = new StringBuilder();
		}
		
		return sbURL.toString();
	}
	
	

}
