/*
 * Called only after the text has parsed as a forecast, never with a failed or unparsed answer.
 */
package com.handmark.express.data.weather;

/**
 * Receives a location's forecast text from SupercallWeather. The text is the "~"-delimited form
 * that ForecastParser reads; locationId is the location as it was requested.
 */
public interface LocationUpdatedListener
{
	public void onLocationUpdated(String locationId, String content);
}
