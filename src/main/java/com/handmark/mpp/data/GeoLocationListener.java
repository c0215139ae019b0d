/*
 * Single callback through which a requested location is delivered.
 */
package com.handmark.mpp.data;

/**
 * Receives the device location that LocationUtils asked for.
 */
public interface GeoLocationListener
{
	public void onLocationChanged(GeoLocation location);
}
