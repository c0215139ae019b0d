/*
 * Queues account-create calls on a supercall proxy and tells registered listeners how they ended.
 * RequestAccountCreate adds an AccountCreate item to the proxy's Items, and the proxy later runs
 * the item's ProcessResponse on its part of the reply. On failure the item clears the in-process
 * flag and calls onCreateFailed. On success it stores any returned AUID, keeps the preference
 * lines for the requested channel and calls onCreateSucceeded.
 */
package com.handmark.express.common;

import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.io.EOFException;
import java.util.ArrayList;

public class SuperCallAccountMgmt 
{
	// SINGLETON
	private static SuperCallAccountMgmt mInstance = null;
	private static Object csLock = new Object();
	/**
	 * Creates the shared instance on first use; every AccountCreate reads its listener list.
	 */
	private static SuperCallAccountMgmt getInstance()
	{
		if(mInstance == null)
			mInstance = new SuperCallAccountMgmt();
		return mInstance;
	}
	public SuperCallAccountMgmt() {}
	
	private ArrayList<OnAccountCreateListener> mListeners = null;
	public static void setOnAccountCreateListener(OnAccountCreateListener listener)
	{
		synchronized(csLock)
		{
			SuperCallAccountMgmt instance = getInstance();
			if(instance.mListeners == null)
				instance.mListeners = new ArrayList<OnAccountCreateListener>();
			// Listeners are only ever added, so a listener registered twice is notified twice.
			instance.mListeners.add(listener);
		}
	}
	
	
	// helper class
	private class AccountCreate implements ISupportSupercall {
		private static final String PREF = "pref";
		private final static String ProductID = "ACC";
		private final static String FeedID = "create";
		private static final String TAG = "express:AccountCreate";
		
		private ArrayList<String> prefs = new ArrayList<String>();
		private String mChannel = "";
		
		public AccountCreate (String channel) {			
			mChannel = channel;
		}

		@Override
		public void ConstructURL(int CallNum, StringBuilder sb) 
		{
			// For call 0 this writes &1_ACC_create_api_ver= and then 8.0.
			SupercallProxyServer.AccountMgmtURLElement(CallNum, getCommand(), ProxyServerBase.SERVER_PARAM, sb);
			sb.append ("8.0");
		}

		@Override
		public String getCommand() 
		{
			return String.format ("%1$s_%2$s", ProductID, FeedID);
		}

		@Override
		public Object getResponseContent() {
			return prefs;
		}

		@Override
		public String getDesc() {
			return TAG;
		}

		@Override
		public int getCallId() {
			return SuperCallConstants.AccountCreate;
		}

		@Override
		public boolean ProcessResponse(MppServerBase ps) throws EOFException 
		{
			boolean bSuccess = false;
			Diagnostics.d(TAG, "ProcessResponse");
			ProxyServerBase psb = (ProxyServerBase)ps;
			String sToken = "";
			
			// set the read buffer delimiter
			psb.setDelimiter(ProxyServerBase.TOKEN_DELIM);
			
			// read the response page
			sToken = psb.NextToken();
			// A first token containing error means failure and returns false. A token with neither
			// error nor success returns true without reading further.
			if(sToken.indexOf(ProxyServerBase.ERROR) >= 0)
			{
				// something went wrong
				ExpressSettings.getInstance().setAccountCreateInProcess(false);
				psb.HandleError (sToken);
				
				// notify if listening
				if(mListeners != null)
				{
					for(OnAccountCreateListener listener : mListeners)
						listener.onCreateFailed();
				}
			}
			else
			{
				if(sToken.indexOf(ProxyServerBase.SUCCESS) >= 0)
				{
					int position = 0;
					String channel_alias = "";
					String channel = mChannel.toLowerCase();	

				    // The loop ends only through the prefcnt branch, or through an EOFException
				    // when tokens run out; any other token is skipped.
				    do {

				    	sToken = psb.NextToken();
				    	
						// if it's auid, save and move on.
						if(sToken.indexOf("auid:=") == 0)
						{
							// Six characters is the length of auid:=, so auid:=123 stores 123; an
							// empty value is not stored.
							String auid = sToken.substring(6);
							if(auid.length() != 0)
							{
							    Diagnostics.i(TAG, "AUID=" + auid);
								ExpressSettings.getInstance().setAUID(auid);
							}
							continue;
						}
	 					if (sToken.indexOf("prefcnt:=") == 0)
	 					{
	 						sToken = psb.NextToken();
	 						while (true)
	 						{
	 								// Each pref header sets the alias for the lines that follow.
	 								// The first header met after some lines were kept ends the
	 								// list, so only the first matching block is returned.
	 								if (sToken.indexOf(PREF) == 0)
	 								{
	 									// only the first preference header is used
	 									if (prefs.size() > 0)
	 										break;
	 							 		String[]chans = sToken.split(":=");
	 									// The alias is compared as sent against the lower-cased
	 									// channel, so channel News matches alias news but not
	 									// NEWS.
	 									channel_alias = chans[1];
	 									
	 								}
	 								else
	 								{
										// check for end of element
										if(sToken.indexOf(ProxyServerBase.EOC_DELIM) == 0)
										{
											// Rewinds to the start of the closing tag so the next
											// token read returns it again.
											psb.setReadPos (position);
											break;
										}
										
										// keep the prefs that belong to the requested channel
										if(channel_alias.equals(channel))
											prefs.add(sToken);
		 							}
	 									position = psb.getReadPos();  
	 							sToken = psb.NextToken();
	 						}

			 				if(mListeners != null)
			 				{
			 					for(OnAccountCreateListener listener : mListeners)
			 						listener.onCreateSucceeded();
			 				}
	 						break;
	 					} 						
				    } while (true);
				}
			    
			    bSuccess = true;
			}
			
	    return bSuccess;	
		}
		
	}
	
	
	public static void RequestAccountCreate(SupercallProxyServer proxy, String channel) 
	{
	    // The item is an inner instance bound to the singleton, so its ProcessResponse sees the
	    // listeners registered there.
	    proxy.Items.add(getInstance().new AccountCreate(channel));
	}
}
