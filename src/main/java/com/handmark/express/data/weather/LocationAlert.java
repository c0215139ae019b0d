/*
 * Plain holder of one alert's text; all fields are public strings that stay null until set.
 */
package com.handmark.express.data.weather;

/**
 * One weather watch or warning, filled by ForecastParser.
 */
public class LocationAlert
{
	public String Title;
	public String IssuingOffice;
	public String IssueTime;
	public String ExpirationTime;
	public String Description;
}
