/*
 * Sends setUser requests to the secure endpoint and loads the reply into the current user held by
 * UserCache. Before run(), the caller picks one mode: setLoginMode() for sign-in,
 * setPasswordReminder() for a reminder, or neither for a profile update; the setters fill the
 * fields that mode sends. ConstructURL() and ConstructPOST() build the request for the chosen
 * mode. ProcessResponse() then unzips data and walks the XML with myXmlHandler, whose callbacks
 * write user, password, email, bio and icon back into the cached user and pass an error element to
 * setErrorResponse().
 */
package com.handmark.mpp.server;

import android.os.Build;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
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

public class MppSetUser extends MppServerBase {

	private static final String NEWPW = "newpw";
	private static final String NEWUSER = "newuser";
	private static final String BIO = "bio";
	private static final String EMAIL = "email";
	private static final String ICON = "icon";
	private static final String SEND = "send";
	private static final String TAG = "MppSetUser";

	private String mBio = "";
	private String mIcon = "";
	private String mEmail = "";
	private String mNewUser = "";
	private String mNewPw = "";
	private boolean mSendPassword = false;
	private boolean mLoginMode = false;

	public MppSetUser(ISupportProgress iprogress) 
	{
		super(iprogress);
	    SERVLET = "setUser?";
		// Affects the URL built by the base class outside login; the login URL picks the secure
		// endpoint itself.
		mUseSecureConnection = true;
	}
	
	public boolean isLoginMode() {
		return mLoginMode;
	}

	/**
	 * Login takes precedence over setPasswordReminder() in both the URL and the body.
	 */
	public void setLoginMode() {
		this.mLoginMode = true;
	}

	public void setPasswordReminder()
	{
		mSendPassword = true;
	}

	public void setUsername(String value)
	{
		mNewUser = value;
	}

	public void setPassword(String value)
	{
		mNewPw = value;
	}

	public void setEmailaddress(String value)
	{
		mEmail = value;
	}

	public void setDescription(String value)
	{
		mBio = value;
	}

	public void setIconUrl(String value)
	{
		mIcon = value;
	}

	@Override
	protected String TAG()
	{
		return TAG;
	}

	@Override
	public int getCallId()
	{
		return SuperCallConstants.MppSetUser;  
	}
	
	protected String ConstructURL()
	{
		// Outside login the base URL is used, and it is cached in mUrl after the first build.
		if (!mLoginMode) 
		{
			return super.ConstructURL();
		}
		
		// Rebuilt on every call, unlike the base version. It leaves out spv, tablet and dist, and
		// sends the typed mNewUser as user rather than the cached current user.
		StringBuilder strBuilder = new StringBuilder();
	
		strBuilder.append(getSecureServerEndpoint());
		
		if (mAppendClient) {
			if (!strBuilder.toString().endsWith(SLASH))
				strBuilder.append(SLASH);
			
			strBuilder.append(Configuration.getProperty(CLIENT));
		}
	
		if (!strBuilder.toString().endsWith(SLASH))
			strBuilder.append(SLASH);
	
		strBuilder.append(SERVLET);
		
		addParam(strBuilder, DEVICE, Build.MODEL);
		addParam(strBuilder, "v", Configuration.getMppVersion());
		
		String br = Configuration.getProperty(BRANDING);
		if (br.length() > 0)
			addParam(strBuilder, "br", br);
		
		addParam(strBuilder, "gw", "1");			
		addParam(strBuilder, "pl", "and");
		addParam(strBuilder, "user", mNewUser);
	
		return strBuilder.toString();
	}

	protected String ConstructPOST()
	{
		// Always rebuilt and never taken from mPostParams, so the body follows the current mode
		// and fields on each attempt.
		StringBuilder strBuilder = new StringBuilder();

		addParam(strBuilder, "pv", Configuration.getPlatformVersion());
		
		if (mLoginMode) 
		{
			// Login sends only pv and the hash of the typed password.
			addParam(strBuilder, EPW, Utils.hashUnique(mNewPw));
		}
		else if (mSendPassword)
		{
			// Reminder: newuser and email are sent only when non-empty, followed by send=1 and the
			// hash of the cached user's password.
			if (mNewUser.length() > 0)
				addParam(strBuilder, "newuser", mNewUser);

			if (mEmail.length() > 0)
				addParam(strBuilder, "email", mEmail);
			
			addParam(strBuilder, SEND, "1");
			addParam(strBuilder, EPW, Utils.hashUnique(
					UserCache.getInstance().getCurrentUser().getPassword()));
		}
		else
		{
			// Profile update: email, bio and icon are always sent, even when empty, while newuser
			// and newpw are sent only when set. newpw is sent as entered, and epw is the hash of
			// the cached password.
			if (mNewUser.length() > 0)
				addParam(strBuilder, "newuser", mNewUser);

			if (mNewPw.length() > 0)
				addParam(strBuilder, "newpw", mNewPw);

			addParam(strBuilder, EMAIL, mEmail);
			addParam(strBuilder, BIO, mBio);
			addParam(strBuilder, ICON, mIcon);
			addParam(strBuilder, EPW, Utils.hashUnique(
					UserCache.getInstance().getCurrentUser().getPassword()));
		}
		
		return strBuilder.toString();
	}


	public boolean ProcessResponse() throws EOFException
	{
		boolean success = false;
		try
		{
			// Cleared first, so fields missing from the reply end up empty rather than stale.
			UserCache.getInstance().getCurrentUser().setIconUrl("");
			UserCache.getInstance().getCurrentUser().setBio("");
			UserCache.getInstance().getCurrentUser().setEmail("");

			ByteArrayInputStream stm = new ByteArrayInputStream(data);
			// Assumes data is gzip; any other body fails here with an IOException, and the call
			// reports failure.
			GZIPInputStream gs = new GZIPInputStream(stm);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			// keep external entities out of the parse where the parser allows it
			try
			{
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				Diagnostics.w(TAG, e);
			}

			myXmlHandler myXMLHandler = new myXmlHandler();
			xr.setContentHandler(myXMLHandler);
			
			xr.parse(new InputSource(gs));
			// Set after a full parse even when an error element was found; that case is flagged
			// separately through isError by setErrorResponse().
			success = true;
			
		} catch (IOException e) {
			Diagnostics.e(TAG, e);
		} catch (SAXException e) {
			Diagnostics.e(TAG, e);
		} catch (ParserConfigurationException e) {
			Diagnostics.e(TAG, e);
		} catch (Exception e) {
			Diagnostics.e(TAG, e);
		}
		
		if (!success)
			isError = true;
		return success;
	}

	/**
	 * Collects text only for the six listed elements; sbToken is null everywhere else, so other
	 * text is ignored.
	 */
	private class myXmlHandler extends DefaultHandler
	{
		private final static String tagUserName = "user";   // mpp username
		private final static String tagPassword = "password";
		private final static String tagEmail = "email";	// email address
		private final static String tagBio = "bio";		// user bio text
		private final static String tagIcon = "icon";		// user photo url
		private final static String tagError = "error";		// error message

		StringBuilder sbToken = null;

		@Override
		public void startElement(String uri, String name, String qName, Attributes atts)
		{
			// Each tracked tag starts a fresh buffer, discarding any text gathered so far.
			if (name.equals(tagUserName))
			{
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagPassword))
			{
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagEmail))
			{
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagBio))
			{
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagIcon))
			{
				sbToken = new StringBuilder();
			}
			else if (name.equals(tagError))
			{
				sbToken = new StringBuilder();
			}
		}

		public void endElement(String uri, String name, String qName) throws SAXException
		{
			if (name.equals(tagUserName))
			{
				if (sbToken != null)
					UserCache.getInstance().getCurrentUser().setUser(sbToken.toString());
			}
			else if (name.equals(tagPassword))
			{
				if (sbToken != null)
					UserCache.getInstance().getCurrentUser().setPassword(sbToken.toString());
			}
			else if (name.equals(tagEmail))
			{
				if (sbToken != null)
					UserCache.getInstance().getCurrentUser().setEmail(sbToken.toString());
			}
			else if (name.equals(tagBio))
			{
				if (sbToken != null)
					UserCache.getInstance().getCurrentUser().setBio(sbToken.toString());
			}
			else if (name.equals(tagIcon))
			{
				if (sbToken != null)
					UserCache.getInstance().getCurrentUser().setIconUrl(sbToken.toString());
			}
			else if (name.equals(tagError))
			{
				if (sbToken != null)
				{
					Diagnostics.e(TAG, sbToken.toString());
					// Stores the message as mResponse and sets isError.
					setErrorResponse(sbToken);
				}
			}

			// clear token buffer
			sbToken = null;
		}

		@Override
		public void characters(char[] ch, int start, int length)
		{
			// An element's text may arrive across several calls, and each piece is appended.
			if (sbToken != null)
			sbToken.append(ch, start, length);
		}
	}
}
