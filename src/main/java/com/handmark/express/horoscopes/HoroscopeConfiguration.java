/*
 * Keeps the horoscope module's list of configuration items as a lazily created singleton, which
 * the base class restores and saves under its own preferences name. A copy constructor builds a
 * separate edit configuration from another configuration's items. The loaded daily horoscope is
 * also held here. getItem maps an item id to a value from it: the birthday message, the celebrity
 * list, or the index of the sign whose name matches.
 */
package com.handmark.express.horoscopes;

import com.handmark.express.data.DailyHoroscope;
import com.handmark.gateway.modules.BaseConfiguration;

public class HoroscopeConfiguration extends BaseConfiguration
{
	private static HoroscopeConfiguration instance = null;
	protected DailyHoroscope mHoroscope = null;
	
	private HoroscopeConfiguration()
	{
		
	}
	
	public HoroscopeConfiguration(HoroscopeConfiguration config)
	{
		// Marks the copy as an edit configuration; items go into this object's own list, so adding
		// or reordering there leaves the singleton's list alone, though both lists hold the same
		// item objects.
		isEditConfiguration = true;
		mItems.addAll(config.getItems());
	}

	public static HoroscopeConfiguration getInstance()
	{
		if (instance == null)
		{
			instance = new HoroscopeConfiguration();
			// Restoring right after construction means the first caller already gets the stored or
			// default items.
			instance.restoreConfiguration();
		}
		return instance;
	}
	
	public void setHoroscope(DailyHoroscope horo)
	{
		mHoroscope = horo;
	}
	
	public DailyHoroscope getHoroscope()
	{
		return mHoroscope;
	}
	
	@Override
	protected String getSharedPrefsName() {
		return "HOROSCOPES";
	}
	
	@Override
	public Object getItem(String id){
		// Requires setHoroscope to have been called first. Sign names are compared exactly, and
		// null is returned when no sign matches.
		if (id.equals("BIRTHDAYS"))
			return (Object)(mHoroscope.BirthdayMessage);
		if (id.equals("CELEBS"))
			return (Object)(mHoroscope.Celebs);
		else{
			int num = mHoroscope.getSignCount();
			for (int i=0;i<num;i++)
			{
				if (mHoroscope.getSign(i).Name.equals(id))
				{
					return (Integer)i;
				}
			}
		}
		return null;
	}

	@Override
	protected void restoreDefaultConfiguration()
	{
		// Defaults are birthdays enabled and celebrities plus all twelve signs disabled, in this
		// order; they are saved at once so they persist.
		mItems.add(new ConfigItem("BIRTHDAYS", true));
		mItems.add(new ConfigItem("CELEBS", false));
		
		mItems.add(new ConfigItem("ARIES", false));
		mItems.add(new ConfigItem("TAURUS", false));
		mItems.add(new ConfigItem("GEMINI", false));
		mItems.add(new ConfigItem("CANCER", false));
		mItems.add(new ConfigItem("LEO", false));
		mItems.add(new ConfigItem("VIRGO", false));
		mItems.add(new ConfigItem("LIBRA", false));
		mItems.add(new ConfigItem("SCORPIO", false));
		mItems.add(new ConfigItem("SAGITTARIUS", false));
		mItems.add(new ConfigItem("CAPRICORN", false));
		mItems.add(new ConfigItem("AQUARIUS", false));
		mItems.add(new ConfigItem("PISCES", false));

		saveConfiguration();
	}
	
}
