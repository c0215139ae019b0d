/*
 * One day's forecast. The high, low and comfort values are private raw strings, and each getter
 * passes its value through LocationItem.handleCelcuis with the caller's unit flag, so no getter
 * changes the stored field.
 */
package com.handmark.express.data.weather;

public class DayOfWeekItem
{
	public String DayOfWeek;
	public String Precip_Probability;
	public String Rainfall;
	public String Snowfall;
	public String Description;
	public int Image;
	/**
	 * Set only through the setters below, and read back in whichever unit the caller asks for.
	 */
	private String HighTemp;
	private String LowTemp;
	private String Comfort;
	public String Humidity;
	public String WindSpeed;
	public String WindDirection;
	public String Date;
	public String DewPoint;
	public String UV_Index;
	public String UV_Description;
	
	public void setHighTemp(String highTemp)
	{
		this.HighTemp = highTemp;
	}
	
	public String getHighTemp(boolean useCelcius)
	{
		return LocationItem.handleCelcuis(useCelcius, HighTemp);
		
	}
	
	public void setLowTemp(String lowTemp)
	{
		this.LowTemp = lowTemp;
	}
	
	public String getLowTemp(boolean useCelcius)
	{
		return LocationItem.handleCelcuis(useCelcius, LowTemp);
	}
	
	public void setComfort(String comfort)
	{
		this.Comfort = comfort;
	}
	
	public String getComfort(boolean useCelcius)
	{
		return LocationItem.handleCelcuis(useCelcius, Comfort);
	}
	
}
