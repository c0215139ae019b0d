/*
 * Turns a date into the horoscope request parameter and reads the answer into a DailyHoroscope,
 * which the listener receives and getResponseContent returns afterwards. Tokens are read strictly
 * in answer order, so every read must follow the layout; one read too many or too few shifts all
 * later fields, including the 12 sign records.
 */
package com.handmark.express.server;

import android.content.Context;
import android.text.format.DateFormat;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.data.DailyHoroscope;
import com.handmark.express.data.HoroscopeItem;
import com.handmark.express.data.HoroscopeUpdateListener;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.server.SuperCallConstants;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Supercall item fetching the daily horoscope of one date. Its part of the answer is a status
 * token, the horoscope's date, the birthday message, the lucky numbers, a celebrity count with a
 * name and an age per celebrity, then 12 HoroscopeItem records, one per sign.
 */
public class SupercallHoroscope extends SupercallItem
{
	private static final String TAG = "express:SupercallHoroscope";
	private final static String DATE_FORMAT = "yyyy-MM-dd";
	private final static int SIGNS = 12;

	private Context mContext;
	private Date mDate;
	private HoroscopeUpdateListener mListener;
	/**
	 * Null until a successful ProcessResponse; a bad status leaves it null.
	 */
	private DailyHoroscope mHoroscope = null;

	public SupercallHoroscope(Context context, Date date, HoroscopeUpdateListener listener)
	{
		super(TAG, "HOR", "daily", SuperCallConstants.Horoscopes);
		mContext = context;
		mDate = date;
		mListener = listener;
	}

	/**
	 * CallNum 0 and 5 March 2012 give "&HOR_daily_p1_0=2012-03-05".
	 */
	@Override
	String getParameter()
	{
		// Locale.US keeps the digits and format fixed whatever the device's locale, so the
		// parameter always has the yyyy-MM-dd shape.
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(mDate);
	}

	@Override
	public Object getResponseContent()
	{
		return mHoroscope;
	}

	/**
	 * The date token becomes Timestamp, which DailyHoroscope.isStale reads back; FormattedDate is
	 * the requested date in the device's date format.
	 */
	@Override
	public boolean ProcessResponse(MppServerBase ps) throws EOFException
	{
		Diagnostics.d(TAG, "ProcessResponse");
		ProxyServerBase psb = (ProxyServerBase)ps;

		// On a bad status nothing past it is read, mHoroscope stays null and the listener is not
		// called.
		if (!readStatus(psb))
			return false;

		DailyHoroscope horoscope = new DailyHoroscope();
		horoscope.Timestamp = psb.NextToken();
		horoscope.FormattedDate = DateFormat.getMediumDateFormat(mContext).format(mDate);
		horoscope.BirthdayMessage = psb.NextToken();
		horoscope.LuckyNumbers = psb.NextToken();

		// The count token is turned into the number of celebrity entries that follow; each entry
		// takes two tokens, a name and then an age.
		int count = Utils.ParseInteger(psb.NextToken());
		for (int i = 0; i < count; i++)
		{
			String name = psb.NextToken();
			String age = psb.NextToken();
			horoscope.addCeleb(name, age);
		}

		// Each HoroscopeItem reads its own tokens from psb, so the signs are added in the order
		// the answer gives them.
		for (int i = 0; i < SIGNS; i++)
			horoscope.addSign(new HoroscopeItem(psb));

		// Set before the listener is called, so getResponseContent returns the same object the
		// listener got.
		mHoroscope = horoscope;
		mListener.onHoroscopeUpdated(horoscope);
		return true;
	}
}
