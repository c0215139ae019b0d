/*
 * Forecast for one segment of a day, named by DaySegment and DayOfWeek. The high temperature and
 * comfort value stay private and are returned through LocationItem.handleCelcuis in the unit the
 * caller chooses; the other fields are public.
 */
package com.handmark.express.data.weather;

public class DetailItem
{
	public String DaySegment;
	public String DayOfWeek;
	public String Precip_Probability;
	public String Snowfall;
	public String Rainfall;
	public String WindSpeed;
	public String WindDirection;
	public String Humidity;
	public String Visibility;
	public String Description;
	public int Image;
	private String HighTemp;
	private String Comfort;
	public String DewPoint;
	
	public void setHighTemp(String highTemp)
	{
		this.HighTemp = highTemp;
	}
	
	public String getHighTemp(boolean useCelcius)
	{
		return LocationItem.handleCelcuis(useCelcius, HighTemp);
		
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
