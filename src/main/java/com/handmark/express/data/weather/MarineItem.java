/*
 * A plain data holder whose fields are all strings, null until ForecastParser sets them. Numeric
 * values such as wind speed or wave height are kept as text, so a reader parses them itself and
 * must handle null.
 */
package com.handmark.express.data.weather;

/**
 * One segment of the marine forecast, filled by ForecastParser. DaySegment and DayOfWeek hold the
 * digit strings of ParseDaySegment and ParseDayOfWeek when the names were recognised.
 */
public class MarineItem
{
	public String DaySegment;
	public String DayOfWeek;
	public String WindDescription;
	public String SeaState;
	public String WaveDescription;
	public String SurfDescription;
	public String WindSpeed;
	public String WindDirection;
	public String WaveHeight;
	public String MeanWaveDirection;
	public String MeanWavePeriod;
	public String WindWaveDirection;
	public String WindWavePeriod;
	public String PeakWaveDirection;
	public String PeakWavePeriod;
	public String SeaSurfaceTemp;
	public String WaveImage;
	public String WindImage;
}
