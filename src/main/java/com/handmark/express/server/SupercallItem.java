/*
 * Base of the express supercall items: it joins the product and feed ids into the command, writes
 * the item's URL element with its URL-encoded parameter, and checks the status token before a
 * subclass reads its own tokens.
 */
package com.handmark.express.server;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.debug.Diagnostics;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * What the express modules' supercall items share: the command "PRODUCT_FEED", the one parameter
 * each adds to the batch URL, the item's description and call id, and the status token that opens
 * its part of the answer.
 */
abstract class SupercallItem implements ISupportSupercall
{
	private final static String UTF8 = "UTF8";

	private final String mTag;
	private final String mCommand;
	private final int mCallId;

	SupercallItem(String tag, String productId, String feedId, int callId)
	{
		mTag = tag;
		// For example, "STK" and "quotes" give "STK_quotes", the name used in the item's URL
		// element.
		mCommand = String.format("%1$s_%2$s", productId, feedId);
		mCallId = callId;
	}

	/**
	 * The item's parameter p1, before it is URL-encoded.
	 */
	abstract String getParameter();

	@Override
	public void ConstructURL(int CallNum, StringBuilder sb)
	{
		// SupercallURLElement writes the element's name; the parameter follows it at once,
		// URL-encoded so colons, commas and plus signs survive, as in the subclasses' examples.
		SupercallProxyServer.SupercallURLElement(getCommand(), CallNum, 1, sb);
		try
		{
			sb.append(URLEncoder.encode(getParameter(), UTF8));
		}
		catch (UnsupportedEncodingException e)
		{
			// If encoding fails, the element is left without a value.
			Diagnostics.e(mTag, e);
		}
	}

	@Override
	public String getCommand()
	{
		return mCommand;
	}

	@Override
	public String getDesc()
	{
		return mTag;
	}

	@Override
	public int getCallId()
	{
		return mCallId;
	}

	/**
	 * Reads the status token that opens the item's part of the answer: true for success. An error
	 * is handed to HandleError, any other token is logged; both give false.
	 */
	boolean readStatus(ProxyServerBase psb) throws EOFException
	{
		// Resetting the delimiter first means a delimiter left by an earlier reader cannot split
		// the status token.
		psb.setDelimiter(ProxyServerBase.TOKEN_DELIM);
		String sToken = psb.NextToken();
		// ERROR is tested first, so a token that holds both markers counts as an error.
		if (sToken.indexOf(ProxyServerBase.ERROR) >= 0)
		{
			psb.HandleError(sToken);
			return false;
		}
		if (sToken.indexOf(ProxyServerBase.SUCCESS) < 0)
		{
			Diagnostics.w(mTag, "unexpected status " + sToken);
			return false;
		}
		return true;
	}
}
