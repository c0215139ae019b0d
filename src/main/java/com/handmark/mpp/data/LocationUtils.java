/*
 * Gets a coarse location from the network provider and keeps the latest fix in the static
 * mLocation. requestGeoLocation queues listeners and registers the single locationListenerNetwork
 * object for updates on the main looper. Its first fix unregisters it, stores mLocation, calls
 * every queued listener once and empties the queue. That same listener object is the lock for the
 * queue and the stored location. getGeoLocation returns the stored value at once and starts a
 * refresh when it is missing or stale.
 */
package com.handmark.mpp.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.dev.R;

import java.util.ArrayList;

/**
 * Utility class for getting the GeoLocation of the device
 */
public class LocationUtils {
    private static final String TAG = "LocationUtils";
    /**
     * Listeners waiting for one fix each. The field is null when none are waiting and is reset to
     * null after each delivered fix.
     */
    private static ArrayList<GeoLocationListener> mLocationListeners = null;
    private static GeoLocation mLocation = null;
    
    public static void setGeoLocationListener(GeoLocationListener listener){
    	// Locks on locationListenerNetwork, the same monitor onLocationChanged uses, so a listener
    	// is never added while the list is being delivered and cleared.
    	synchronized(locationListenerNetwork ){
    		if(listener != null){
    			if(mLocationListeners == null){
    				mLocationListeners = new ArrayList<GeoLocationListener>();
    			}
    			mLocationListeners.add(listener);
    		}
    	}
    }
    
    /**
     * Requests a one-shot GeoLocation update from the network provider.
     * The listener fires on the main thread; in airplane mode it gets an empty GeoLocation right away.
     */
    public static void requestGeoLocation( Context context, GeoLocationListener listener){
    	Diagnostics.i(TAG,"requestGeoLocation");

        // Airplane mode means the system setting equals 1, and a missing setting counts as off. In
        // airplane mode a listener gets an empty GeoLocation right away and is not queued. A null
        // listener, as passed by getGeoLocation, takes the else branch even in airplane mode.
        final boolean airplaneMode = context != null && Settings.System.getInt(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0) == 1 ;
    	if(airplaneMode && listener != null){
    		listener.onLocationChanged(new GeoLocation());
    	}else{
    		setGeoLocationListener(listener);
    	    
			synchronized(locationListenerNetwork ){
				if(context != null){
					LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					// Updates are requested only while the network provider is enabled, with zero
					// minimum time and distance so the first available fix arrives. Otherwise
					// queued listeners keep waiting for a later request.
					if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork, Looper.getMainLooper());
					}
				}
			}
    	}
    }
    
    /**
     * True only when the network provider is enabled. A null context gives false.
     */
    public static boolean canRequestLocation(Context context){
    	Diagnostics.i(TAG,"canRequestLocation");

    	if(context != null){
    		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
    			return true;
            }
    	}
    	return false;
    }
    
    /**
     * Scans the system feature list for the location feature. Any exception, for example from a
     * null context, gives false.
     */
    public static boolean isLocationHardwareAvailable(Context context){
    	try{
            FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
    		for(FeatureInfo fi : features){
    			if(fi.name.equals(PackageManager.FEATURE_LOCATION)){
    				return true;
    			}
    		}
    	}catch (Exception e) {
    		Diagnostics.w(TAG,e);
		}
    	
    	return false;
    }
    
    /**
     * Shows the dialog only when the network provider is off and the context is an Activity, and
     * the positive button opens the system location settings. Other contexts get no prompt.
     */
    public static void promptToEnableGeoLocation(Context context){
    	

    	if(!canRequestLocation(context)){
    		if(context instanceof Activity){
    			final Context cx = context;
    			((Activity) context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
			    		
			            LayoutInflater factory = LayoutInflater.from(cx);
			            final View textEntryView = factory.inflate(R.layout.simple_white_text, null);
			            final TextView tView = (TextView) textEntryView.findViewById(R.id.simple_text);
			        	
			        	tView.setText(R.string.open_location_setttings);
			    		
			    		new AlertDialog.Builder(cx)
			                .setTitle(R.string.location_settings_disabled)
			                .setIcon(android.R.drawable.ic_dialog_info)
			                .setView(textEntryView)
			                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			                    public void onClick(DialogInterface dialog, int whichButton) {

			                    	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			                    	cx.startActivity(intent);
			                    }
			                })
			                .setNegativeButton(android.R.string.no, null)
			                .create().show();
					}
				});
    		}
    	}
    }
    
    /**
     * Shared one-shot listener that also serves as the lock. On each fix it stops further updates
     * before notifying anyone.
     */
    private static LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
        	Diagnostics.i(TAG,"onLocationChanged");
        	synchronized (locationListenerNetwork) {
				LocationManager locationManager = (LocationManager) Configuration.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(this);
				mLocation = new GeoLocation( location.getLatitude(), location.getLongitude());
				if(mLocationListeners != null ){
					for(GeoLocationListener listener : mLocationListeners){
						try{
							// An exception from one listener is ignored, so the remaining
							// listeners are still notified and the list is still cleared.
							listener.onLocationChanged(mLocation);
						} catch(Exception e){}
					}
					mLocationListeners.clear();
					mLocationListeners = null;
				}
			}
        }
        
        public void onProviderDisabled(String provider) {
          System.out.println("onProviderDisabled");
        }
        
        public void onProviderEnabled(String provider) {
          System.out.println("onProviderEnabled");
        }
        
        public void onStatusChanged(String provider, int status, Bundle extras) {
          System.out.println("onStatusChanged");
        }
    };
    /**
     * Returns true if the GeoLocation is available, false otherwise
     *
     */
    public static boolean isGeoLocationAvailable(){
    	Diagnostics.i(TAG,"isGeoLocationAvailable");

    	// Uses the stored fix if there is one. Otherwise it copies the network provider's last
    	// known location into mLocation, so a later getGeoLocation can return it.
    	if(mLocation == null){
        	LocationManager locationManager = (LocationManager) Configuration.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        	if(locationManager != null){
        		Location l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        		if(l != null){
        			mLocation = new GeoLocation( l.getLatitude(), l.getLongitude());
        		}
        	}
        }
        return mLocation != null;
    }
    
    /**
     * Returns the GeoLocation
     * If mLocation is null or stale, it will request it, but return the current value right away.
     */
    public static GeoLocation getGeoLocation(Context context){
    	Diagnostics.i(TAG,"getGeoLocation");
    	
    	// The refresh is asynchronous, so this call can return null or the stale value, and the
    	// new fix reaches mLocation later.
    	if(mLocation == null || mLocation.isStale() ){
    		requestGeoLocation(context,null);
    	}
    	return mLocation;
    }
    
    /**
     * Replaces the stored fix under the same lock as the listener. Queued listeners are not
     * notified.
     */
    public static void setGeoLocation(GeoLocation location){
    	Diagnostics.i(TAG,"setGeoLocation");
    	
    	synchronized(locationListenerNetwork ){
    		mLocation = location;
    	}
    }
}
