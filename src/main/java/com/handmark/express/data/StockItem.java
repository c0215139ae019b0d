/*
 * A stock quote read field by field from a ProxyServerBase token stream. The percent change and
 * the update time are derived at construction, and helpers format them for display.
 */
package com.handmark.express.data;

import android.content.Context;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;
import java.util.Date;

public class StockItem {

	public String Id;
	public String CompanyName;
	public String Trade;
	public String Change;
	public float PercentChange = 0.0f;
	public String DayLow;
	public String DayHigh;
	public String PreviousClose;
	public String Volume;
	public String Bid;
	public String Ask;
	public String YearRange;
	public String Open;
	public String DateString;
	public long LastUpdated = 0;
	public String RiCode;
	/**
	 * Filled on the first getLastUpdated call and reused after that, so later changes to
	 * LastUpdated are not shown.
	 */
	private String strUpdated = null;
	
	private static final String GDAXI = "GDAXI";
	private static final String FCHI = "FCHI"; 
	private static final String GDAXI_CODE = "1876534";
	private static final String FCHI_CODE = "1804546";

	public StockItem() {		
	}
	
	/**
	 * Consumes fifteen tokens in the order assigned below, discarding the first; RiCode must be
	 * non-null for the code mapping.
	 */
	public StockItem(ProxyServerBase psBase) throws EOFException
	{
		// leading token is not used
		psBase.NextToken();
		Id = psBase.NextToken();
		Trade = psBase.NextToken();
		DateString = psBase.NextToken();
		Change = psBase.NextToken();
		DayLow = psBase.NextToken();
		DayHigh = psBase.NextToken();
		PreviousClose = psBase.NextToken();
		Volume = psBase.NextToken();
		Bid = psBase.NextToken();
		Ask = psBase.NextToken();
		YearRange = psBase.NextToken();
		Open = psBase.NextToken();
		CompanyName = psBase.NextToken();
		RiCode = psBase.NextToken();
		
		// map numeric codes to their index symbols
		if (RiCode.equals(GDAXI_CODE))
		{
			RiCode = GDAXI;
		}
		else if (RiCode.equals(FCHI_CODE))
		{
			RiCode = FCHI;
		}
		
		
		// DateString must parse, since the result is used without a null check.
		Date time = Utils.ParseDateTime(DateString);
		LastUpdated = time.getTime();

		float change = Utils.ParseFloat(Change);
		float trade = Utils.ParseFloat(Trade);
	    // For Change "1.50" and Trade "30.00", PercentChange is 1.5 / 30 × 100 = 5.0. When Trade
	    // is zero or below, it stays 0, so isUp and isDown both return false.
	    if (trade > 0) {
	    	PercentChange = (change / trade) * 100f;		
		}
	}
	
	public StockItem(String symbol)
	{		
		Id = symbol;	
	}
	
	public String getSymbol()
	{
		// Returns the part after the first colon, so "X:ABC" gives "ABC"; with no colon it returns
		// the whole Id.
		int pos = Id.indexOf(":");
		if (pos != -1)
			return Id.substring(pos+1);
		else
			return Id;
	}
	
	public String getLastUpdated()
	{
		if (strUpdated == null) {
			Context ctx = Configuration.getApplicationContext();
			Date date = new Date(LastUpdated);			
			strUpdated = Utils.formatDateShort(ctx, date) + " "
				+ Utils.formatTime(ctx, date, false);
		}
		
		return strUpdated;
	}
	
	public String getChange()
	{
		// Continuing the example, this gives "1.50 (5.00%)"; String.format uses the default
		// locale's decimal mark.
		return Change + " (" + String.format("%4.2f%%", PercentChange) + ")";
	}
	
	public boolean isUp()
	{
		return PercentChange > 0;
	}
	
	public boolean isDown()
	{
		return PercentChange < 0;
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		
		result.append(Id);
		result.append(", ");
		result.append(Trade);
		result.append(", ");
		result.append(Change);
		result.append(", ");
		result.append(Volume);
		
		return result.toString();
	}
}
