/*
 * Requests one location's forecast, reads the single forecast token and checks it by running
 * ForecastParser over it. Only when the parser reports content is the text kept and given to the
 * listener; otherwise the server object is given an error response.
 */
package com.handmark.express.server;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.data.weather.ForecastParser;
import com.handmark.express.data.weather.LocationUpdatedListener;
import com.handmark.mpp.data.ParsedContentListener;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;

import java.io.EOFException;

/**
 * Supercall item fetching the forecast of one location. Its part of the answer is a status token
 * followed by one token holding the "~"-delimited forecast text that ForecastParser reads. The
 * text is handed to the listener only when it parses as a forecast.
 */
public class SupercallWeather extends SupercallItem
{
	private static final String TAG = "express:SupercallWeather";

	private String mLocation;
	private LocationUpdatedListener mListener;
	/**
	 * Set only from the parser's callback, so it stays null when parsing produced nothing. The
	 * parsed object itself is dropped and only the raw text is kept.
	 */
	private String mContent = null;

	/**
	 * location is the location key, e.g. "Springfield+IL+US" or "10115+DE".
	 */
	public SupercallWeather(String location, LocationUpdatedListener listener)
	{
		super(TAG, "WEA", "forecast", SuperCallConstants.Weather);
		mLocation = location;
		mListener = listener;
	}

	/**
	 * CallNum 0 and "Springfield+IL+US" give "&WEA_forecast_p1_0=Springfield%2BIL%2BUS".
	 */
	@Override
	String getParameter()
	{
		return mLocation;
	}

	/**
	 * The accepted forecast text, or null.
	 */
	@Override
	public Object getResponseContent()
	{
		return mContent;
	}

	/**
	 * An error answer is handed to HandleError. A forecast that does not parse (a "mismatches-"
	 * answer for an unknown location, or a "*" current temperature) marks the request as failed,
	 * so a screen waiting for this location can report it. The closing tag is left unread for
	 * SupercallProxyServer.
	 */
	@Override
	public boolean ProcessResponse(MppServerBase ps) throws EOFException
	{
		Diagnostics.d(TAG, "ProcessResponse " + mLocation);
		ProxyServerBase psb = (ProxyServerBase)ps;

		if (!readStatus(psb))
			return false;

		// The whole forecast arrives as one token, as its lone "~" delimiters do not match the
		// three-byte token delimiter.
		final String content = psb.NextToken();
		ForecastParser parser = new ForecastParser(true);
		parser.setItemId(mLocation);
		// The test of mContent right after this call relies on the callback having run before
		// parse returns. getBytes encodes with the platform default charset.
		parser.parse(content.getBytes(), new ParsedContentListener() {
			public void onContentParsed(Object obj)
			{
				mContent = content;
			}
		});

		if (mContent == null)
		{
			Diagnostics.w(TAG, "no forecast for " + mLocation);
			psb.setErrorResponse("no forecast for " + mLocation);
			return false;
		}

		mListener.onLocationUpdated(mLocation, mContent);
		return true;
	}
}
