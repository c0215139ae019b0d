/*
 * Sends a symbol list as its parameter and turns the answer into StockItem objects. These are kept
 * for getResponseContent and passed one by one to the listener between the begin and end calls.
 * Afterwards the request is compared with the records to name the symbols the server could not
 * quote.
 */
package com.handmark.express.server;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.data.StockItem;
import com.handmark.express.data.StockUpdateListener;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.io.EOFException;
import java.util.ArrayList;

/**
 * Supercall item fetching quotes for a comma-separated symbol list, e.g. "US:IBM,X:DJI". Its part
 * of the answer is a status token followed by one 15-token StockItem record per symbol, up to the
 * item's closing tag; a symbol the server does not know has no company name in its record.
 */
public class SupercallStocks extends SupercallItem
{
	private static final String TAG = "express:SupercallStocks";

	private String mSymbols;
	private StockUpdateListener mListener;
	/**
	 * Every record read, in answer order; getResponseContent hands out this same list.
	 */
	private ArrayList<StockItem> mItems = new ArrayList<StockItem>();

	public SupercallStocks(String symbols, StockUpdateListener listener)
	{
		super(TAG, "STK", "quotes", SuperCallConstants.Stocks);
		mSymbols = symbols;
		mListener = listener;
	}

	/**
	 * CallNum 0 and "US:IBM,X:DJI" give "&STK_quotes_p1_0=US%3AIBM%2CX%3ADJI".
	 */
	@Override
	String getParameter()
	{
		return mSymbols;
	}

	@Override
	public Object getResponseContent()
	{
		return mItems;
	}

	/**
	 * Records are read until a token starting with the closing tag, which is given back for
	 * SupercallProxyServer. The listener hears nothing when the answer is an error.
	 */
	@Override
	public boolean ProcessResponse(MppServerBase ps) throws EOFException
	{
		Diagnostics.d(TAG, "ProcessResponse " + mSymbols);
		ProxyServerBase psb = (ProxyServerBase)ps;

		if (!readStatus(psb))
			return false;

		// a listener gets one batch at a time, as it gathers a batch in one place
		// (ModuleAdapterStocks.mTemp) while other requests may be answered
		synchronized (mListener)
		{
			mListener.onBeginItemsUpdate();

			while (true)
			{
				// look at the record's leading token, then read the record from its start
				int position = psb.getReadPos();
				String sToken = psb.NextToken();
				psb.setReadPos(position);
				// Only a token that begins with the closing tag ends the loop; a token that merely
				// contains it further on is read as the start of a record.
				if (sToken.indexOf(ProxyServerBase.EOC_DELIM) == 0)
					break;

				StockItem item = new StockItem(psb);
				mItems.add(item);
				mListener.onStockItemUpdated(item);
			}

			mListener.onEndItemsUpdate(getInvalidSymbols());
		}
		return true;
	}

	/**
	 * The requested symbols that came back without a company name or not at all, joined with
	 * commas in request order, e.g. "US:XXX,US:YYY".
	 */
	private String getInvalidSymbols()
	{
		StringBuilder sb = new StringBuilder();
		// Each requested symbol is matched case-insensitively against the records' ids. For a
		// request of "US:IBM,US:XXX" with a named US:IBM record and a US:XXX record without a
		// company name, the result is "US:XXX". A symbol requested twice is checked twice, so it
		// is listed twice when it has no quote.
		for (String symbol : mSymbols.split(ProxyServerBase.COMMA))
		{
			boolean found = false;
			for (StockItem item : mItems)
			{
				if (symbol.equalsIgnoreCase(item.Id)
						&& item.CompanyName.length() > 0)
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				if (sb.length() > 0)
					sb.append(ProxyServerBase.COMMA);
				sb.append(symbol);
			}
		}
		return sb.toString();
	}
}
