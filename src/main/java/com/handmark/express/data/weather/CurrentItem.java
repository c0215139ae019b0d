/*
 * Current conditions for one place. Temperature and comfort level are kept private as raw strings
 * and passed through LocationItem.handleCelcuis with the caller's unit flag on every read, while
 * the other fields are read and written directly.
 */
package com.handmark.express.data.weather;

public class CurrentItem
{
	public String Name;
	public String Description;
	private String Temperature;
	private String ComfortLevel;
	public int Image;
	public String Humidity;
	public String Visibility;
	public String WindSpeed;
	public String WindDirection;
	public String BarometricTendency;
	public String BarometricPressure;
	public String DewPoint;

	public void setTemperature(String temperature)
	{
		this.Temperature = temperature;
	}
	
	public String getTemperature(boolean useCelcius)
	{
		return LocationItem.handleCelcuis(useCelcius, Temperature);
	}
	
	public void setComfortLevel(String comfortLevel)
	{
		this.ComfortLevel = comfortLevel;
	}
	
	public String getComfortLevel(boolean useCelcius)
	{
		return LocationItem.handleCelcuis(useCelcius, ComfortLevel);
	}
}
