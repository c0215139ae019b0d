/*
 * Called once per successful horoscope answer, never when the status is bad.
 */
package com.handmark.express.data;

/**
 * Receives the daily horoscope read by SupercallHoroscope.
 */
public interface HoroscopeUpdateListener
{
	public void onHoroscopeUpdated(DailyHoroscope item);
}
