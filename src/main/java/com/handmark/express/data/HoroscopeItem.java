/*
 * One horoscope entry (Id, Name, Date, Message, Stars), created empty for DailyHoroscope's string
 * parser or read from a ProxyServerBase token stream. Static lookups map the upper-case sign ids,
 * plus the BIRTHDAYS and CELEBS ids, to Android drawable and string resource ids.
 */
package com.handmark.express.data;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.dev.R;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

public class HoroscopeItem {
	
	/**
	 * The lookups compare ids against these constants with equals, so matching is case-sensitive.
	 */
	public static final String ARIES = "ARIES";
	public static final String TAURUS = "TAURUS";
	public static final String GEMINI = "GEMINI";
	public static final String LEO = "LEO";
	public static final String VIRGO = "VIRGO";
	public static final String LIBRA = "LIBRA";
	public static final String CANCER = "CANCER";
	public static final String SCORPIO = "SCORPIO";
	public static final String SAGITTARIUS = "SAGITTARIUS";
	public static final String CAPRICORN = "CAPRICORN";
	public static final String AQUARIUS = "AQUARIUS";
	public static final String PISCES = "PISCES";
	public static final String BIRTHDAYS = "BIRTHDAYS";
	public static final String CELEBS = "CELEBS";
	
	public String Id;
	public String Name;
	public String Date;
	public String Message;
	public int Stars = 0;
	
	public HoroscopeItem()
	{
		
	}
	
	/**
	 * Reads six tokens in order. The third and fourth are joined with a hyphen, so "Mar 21" and
	 * "Apr 19" give the Date "Mar 21-Apr 19", and the message is trimmed. An EOFException from
	 * NextToken passes out of the constructor.
	 */
	public HoroscopeItem(ProxyServerBase psBase) throws EOFException
	{
		Id = psBase.NextToken();
		Name = psBase.NextToken();
		Date = psBase.NextToken() + "-" + psBase.NextToken();
		Message = psBase.NextToken().trim();
		Stars = Utils.ParseInteger(psBase.NextToken());
	}
	
	/**
	 * id must be non-null. BIRTHDAYS and CELEBS share one image, and any unmatched id returns 0,
	 * which is not a valid resource id.
	 */
	public static int getDrawableId(String id)
	{
		if(id.equals(ARIES))
		{
			return R.drawable.aries;
		}
		else if (id.equals(TAURUS))
		{
			return R.drawable.taurus;
		}
		else if(id.equals(GEMINI))
		{
			return R.drawable.gemini;
		}
		else if (id.equals(LEO))
		{
			return R.drawable.leo;
		}
		else if (id.equals(VIRGO))
		{
			return R.drawable.virgo;
		}
		else if (id.equals(LIBRA))
		{
			return R.drawable.libra;
		}
		else if (id.equals(CANCER))
		{
			return R.drawable.cancer;
		}
		else if (id.equals(SCORPIO))
		{
			return R.drawable.scorpio;
		}
		else if (id.equals(SAGITTARIUS))
		{
			return R.drawable.sagittarius;
		}
		else if (id.equals(CAPRICORN))
		{
			return R.drawable.capricorn;
		}
		else if (id.equals(AQUARIUS))
		{
			return R.drawable.aquarius;
		}
		else if (id.equals(PISCES))
		{
			return R.drawable.pisces;
		}
		else if(id.equals(BIRTHDAYS) || id.equals(CELEBS))
		{
			return R.drawable.birthday;
		}
		return 0;
	}
	
	/**
	 * Unlike getDrawableId, BIRTHDAYS and CELEBS map to different strings; an unmatched id returns
	 * 0, and a null id throws.
	 */
	public static int getStringId(String id)
	{
		if(id.equals(ARIES))
		{
			return R.string.aries;
		}
		else if (id.equals(TAURUS))
		{
			return R.string.taurus;
		}
		else if(id.equals(GEMINI))
		{
			return R.string.gemini;
		}
		else if (id.equals(LEO))
		{
			return R.string.leo;
		}
		else if (id.equals(VIRGO))
		{
			return R.string.virgo;
		}
		else if (id.equals(LIBRA))
		{
			return R.string.libra;
		}
		else if (id.equals(CANCER))
		{
			return R.string.cancer;
		}
		else if (id.equals(SCORPIO))
		{
			return R.string.scorpio;
		}
		else if (id.equals(SAGITTARIUS))
		{
			return R.string.sagittarius;
		}
		else if (id.equals(CAPRICORN))
		{
			return R.string.capricorn;
		}
		else if (id.equals(AQUARIUS))
		{
			return R.string.aquarius;
		}
		else if (id.equals(PISCES))
		{
			return R.string.pisces;
		}
		else if(id.equals(BIRTHDAYS))
		{
			return R.string.happy_birthday_caps;
		}
		else if(id.equals(CELEBS))
		{
			return R.string.celebrity_birthdays;
		}
		return 0;
	}
}
