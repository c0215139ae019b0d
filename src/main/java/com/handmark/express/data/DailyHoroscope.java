/*
 * Holds one day's horoscope (header text, celebrity birthdays and per-sign entries) and converts
 * it to and from one "~"-separated string. fromString reads fields in a fixed order: Timestamp,
 * FormattedDate, BirthdayMessage, LuckyNumbers, a celebrity count, that many Name/Age pairs, then
 * Id, Name, Date, Message and Stars for each sign. toString writes the same order. An instance
 * built empty is filled through addCeleb and addSign, and isStale judges from Timestamp whether
 * the data is out of date.
 */
package com.handmark.express.data;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class DailyHoroscope {
	
	private static final String Delimiter = "~";
	
	private static final Object csLock = new Object();

	public String Timestamp;
	public ArrayList<HoroscopeItem> Signs = new ArrayList<HoroscopeItem>();
	
	public String FormattedDate;
	public String BirthdayMessage;
	public String LuckyNumbers;
	public ArrayList<Celebrity> Celebs = new ArrayList<Celebrity>();
	
	public DailyHoroscope()
	{
		
	}
	
	private DailyHoroscope(String horoscopeString)
	{
		// The lock is static, so parsing and toString are serialized across all instances;
		// addCeleb and addSign do not take it.
		synchronized(csLock)
		{
			try
			{
				// Nothing is escaped, so a "~" inside any value shifts every later field;
				// String.split also drops trailing empty tokens.
				String[] itemArray = horoscopeString.split(Delimiter);
				int Index = 0;
				Timestamp = itemArray[Index++];
				FormattedDate = itemArray[Index++];
				BirthdayMessage = itemArray[Index++];
				LuckyNumbers = itemArray[Index++];
				
				// With a count of 2, the celebrities take tokens 5 to 8 and the first sign starts
				// at token 9, so a complete string has 5 + 4 + 60 = 69 tokens.
				int count = Integer.parseInt(itemArray[Index++]);
				
				for(int x = 0; x < count; x++)
				{
					Celebrity celeb = new Celebrity();
					celeb.Name = itemArray[Index++];
					celeb.Age = itemArray[Index++];
					Celebs.add(celeb);
				}
				
				// one entry per zodiac sign
				for (int x = 0; x < 12; x++)
				{
					HoroscopeItem item = new HoroscopeItem();
					// Added before its fields are read, so a truncated string leaves a partly
					// filled last entry in Signs.
					Signs.add(item);
					item.Id = itemArray[Index++];
					item.Name = itemArray[Index++];
					item.Date = itemArray[Index++];
					item.Message = itemArray[Index++];
					item.Stars = Integer.parseInt(itemArray[Index++]);
				}
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				// Only running past the last token is caught, and the fields read so far are kept;
				// a non-numeric count or Stars throws out of fromString.
				Diagnostics.w("DailyHoroscope", e);
			}
		}
	}
	
	@Override
	public String toString()
	{
		synchronized(csLock)
		{
			StringBuilder stbReturn = new StringBuilder();
			addElement(stbReturn, Timestamp);
			addElement(stbReturn, FormattedDate);
			addElement(stbReturn, BirthdayMessage);
			addElement(stbReturn, LuckyNumbers);
			stbReturn.append(Celebs.size());
			stbReturn.append(Delimiter);
			
			for(Celebrity celebrity : Celebs)
			{
				addElement(stbReturn, celebrity.Name);
				addElement(stbReturn, celebrity.Age);
			}
			
			// Writes every entry in Signs, but the parser always reads 12, so Signs must hold 12
			// for the text to read back.
			for(HoroscopeItem horoscopeItem : Signs)
			{
				addElement(stbReturn, horoscopeItem.Id);
				addElement(stbReturn, horoscopeItem.Name);
				addElement(stbReturn, horoscopeItem.Date);
				addElement(stbReturn, horoscopeItem.Message);
				stbReturn.append(horoscopeItem.Stars);
				stbReturn.append(Delimiter);
			}
			
			return stbReturn.toString();
		}
	}
	
	public static DailyHoroscope fromString(String horoscopeString)
	{
		return new DailyHoroscope(horoscopeString);
	}
	
	public boolean isStale()
	{
		// True only when Timestamp's date is not today and a network connection is present;
		// offline, an old copy reports false.
		Date date = Utils.ParseDate(Timestamp);
		return (!Utils.isToday(date)? Utils.isNetworkConnected() : false);
	}
	
	/**
	 * Every value is followed by the delimiter, the last one included; a null value is appended as
	 * the text "null".
	 */
	private void addElement(StringBuilder stbReturn, String element)
	{
		stbReturn.append(element);
		stbReturn.append(Delimiter);
	}
	
	
	public void addCeleb(String Name, String Age)
	{
		Celebrity celeb = new Celebrity();
		celeb.Name = Name;
		celeb.Age = Age;
		Celebs.add(celeb);
	}
	
	public void addSign(HoroscopeItem item)
	{
		Signs.add(item);
	}
	
	/**
	 * Matches on Name, not Id, and returns the first hit or null; every entry must have a non-null
	 * Name.
	 */
	public HoroscopeItem getSign(String id)
	{
		for(HoroscopeItem item : Signs)
		{
			if(item.Name.equals(id))
			{
				return item;
			}
		}
		return null;
	}
	
	/**
	 * An index outside 0 to size - 1 returns null instead of throwing.
	 */
	public HoroscopeItem getSign(int index)
	{
		if(index >= 0 && index < Signs.size())
		{
			return Signs.get(index);
		}
		return null;
	}
	
	public int getSignCount()
	{
		return Signs.size();
	}

	public class Celebrity {
		
		public String Name;
		public String Age;
	}
}
