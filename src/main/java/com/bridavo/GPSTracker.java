/*
 * Reads the phone's last known position without requesting updates: getLocation takes the GPS
 * provider's cached fix and falls back to the network provider's only when GPS is off or has none.
 * It stores the result in location, so getLatitude and getLongitude report the fix from the latest
 * getLocation call, or 0 when that call found none or was never made.
 */
package com.bridavo;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class GPSTracker
{

	Context context;
	LocationManager locationManager;
	Location location;
	boolean isGPSEnabled = false;
	boolean canGetLocation = false;
	Logger log;

	public GPSTracker ( Context contextsrc )
	{
		context = contextsrc;
		locationManager = ( LocationManager ) context.getSystemService ( Context.LOCATION_SERVICE );
		log = new Logger ( "GPSTracker" );
	}

	/**
	 * Takes the latest fix of the GPS, else of the network; needs no Looper, so it works from any thread.
	 */
	public Location getLocation ( )
	{
		location = null;
		isGPSEnabled = locationManager.isProviderEnabled ( LocationManager.GPS_PROVIDER );
		if ( isGPSEnabled )
		{
			location = locationManager.getLastKnownLocation ( LocationManager.GPS_PROVIDER );
		}
		if ( location == null && locationManager.isProviderEnabled ( LocationManager.NETWORK_PROVIDER ) )
		{
			location = locationManager.getLastKnownLocation ( LocationManager.NETWORK_PROVIDER );
		}
		// Recomputed on every call, so one call that finds no fix sets it back to false.
		canGetLocation = location != null;
		log.addLog ( "Location " + location );
		return location;
	}

	public double getLatitude ( )
	{
		return location == null ? 0 : location.getLatitude ( );
	}

	public double getLongitude ( )
	{
		return location == null ? 0 : location.getLongitude ( );
	}

}
