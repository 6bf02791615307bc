/*
 * Wraps the platform LocationManager in a lazily created singleton that checks location
 * permission, registers a listener on the GPS or network provider, and answers queries for the
 * last known position and its country code. requestLocation must run first, since it stores the
 * context and the shared LocationManager that getLastLocation, getCountryCode2 and
 * stopLocationUpdates read. The listener only logs: each fix triggers a reverse geocode through
 * getCountryCode2 and logs whole-degree coordinates. isBetterLocation compares two fixes by age,
 * accuracy and provider on its own.
 */
package com.ralnovio.battleshipsworld.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationHelper {

    private static LocationHelper instance = null;
    /**
     * Static, and replaced on each requestLocation call.
     */
    private static LocationManager locationManager;

    /**
     * Window within which two fixes are compared by accuracy rather than by age alone.
     */
    private static final int TWO_MINUTES_MS = 1000 * 60 * 2;

    private int mode = 0;

    private Location lastLocation;
    private Context context;

    private static final String TAG = "Utilities";

    private LocationHelper(){
    }

    /**
     * Created on the first call and reused afterwards.
     */
    public static LocationHelper getInstance(){
        if (instance == null) {
            instance = new LocationHelper();
        }
        return instance;
    }

    private LocationListener listener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            try {
                // getCountryCode2 queries the Geocoder on the thread that delivers the fix; its
                // IOException is caught below and only printed.
                Log.d(TAG, "onLocationChanged!  " + getCountryCode2());
                // The cast truncates toward zero, e.g. 52.9 becomes 52 and -0.7 becomes 0.
                int lat = (int) location.getLatitude();
                int lng = (int) location.getLongitude();
                Log.d(TAG, "lat:  " + lat);
                Log.d(TAG, "lng:  " + lng);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }



        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled!");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled!");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d(TAG, "onStatusChanged!");




        }
    };


    /**
     * True when both are null or both hold equal text.
     */
    private boolean equalsNullSafe(final String s1, final String s2){
        return (s1 == null) ? s2 == null : s1.equals(s2);
    }

    /**
     * Returns true only when a location permission is granted and the provider chosen by priority
     * is enabled; any other priority value, or a disabled provider, returns false without
     * registering anything.
     */
    public boolean requestLocation(Activity activity, int priority) {

        this.mode = priority;

        this.context = activity.getBaseContext();
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = null;


            if (activity.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || activity.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {


                // 0 = GPS provider, 1 = network provider
                switch (priority) {
                    case 1:
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            // The provider checked above is the one asked.
                            String bestAvailableProvider = LocationManager.NETWORK_PROVIDER;
                            lastKnownLocation =
                                    locationManager.getLastKnownLocation(bestAvailableProvider);

                            if (lastKnownLocation != null) {
                                // The cached fix goes through the listener at once, so a position
                                // is logged before the first update arrives.
                                listener.onLocationChanged(lastKnownLocation);
                            }

                            // Updates come at most every 3,600,000 ms (one hour) and only after a
                            // move of at least 5 metres.
                            locationManager.requestLocationUpdates(bestAvailableProvider, 3600000, 5, listener);

                            // we successfully located a provider at this moment
                            return true;
                        }
                        break;
                    case 0:
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            String bestAvailableProvider = LocationManager.GPS_PROVIDER;
                            lastKnownLocation =
                                    locationManager.getLastKnownLocation(bestAvailableProvider);

                            if (lastKnownLocation != null) {
                                listener.onLocationChanged(lastKnownLocation);
                            }

                            locationManager.requestLocationUpdates(bestAvailableProvider, 3600000, 5, listener);

                            // we successfully located a provider at this moment
                            return true;
                        }
                        break;
                }
        }
        return false;
    }


    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Starts true, so a null current fix, or any branch below left empty, accepts the new fix.
        boolean result = true;
        if (currentBestLocation != null) {
            // A new location is always better than no location
            final long timeDelta = location.getTime() - currentBestLocation.getTime();
            final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES_MS;
            final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES_MS;
            final boolean isNewer = timeDelta > 0;
            if (isSignificantlyNewer) {
                // If it's been more than two minutes since the current location, use the new location
            } else if (isSignificantlyOlder) {
                result = false;
            } else {
                // The int cast drops fractional metres, so a reading 0.5 m worse counts as equally
                // accurate.
                final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                final boolean isLessAccurate = accuracyDelta > 0;
                final boolean isMoreAccurate = accuracyDelta < 0;
                final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
                final boolean isFromSameProvider = equalsNullSafe(location.getProvider(), currentBestLocation.getProvider());
                // Worked case: a new fix 90 s newer with accuracy 50 m against 20 m gives a delta
                // of 30, so it is less accurate but not by more than 200, and it is accepted only
                // if both fixes share a provider.
                if (isMoreAccurate) {

                } else if (isNewer && !isLessAccurate) {

                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {

                } else
                {
                    result = false;
                }
            }
        }
        return result;
    }

	/**
	 * Gives "XX" when there is no last location or no address, otherwise the country code of the
	 * single address requested; geocoding can block and throws IOException when the lookup fails.
	 */
	public String getCountryCode2() throws IOException {
		
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		
		Location location = getLastLocation();
		
		if (location == null)  {
			
			return "XX";
		}
		
		List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), 
				location.getLongitude(), 1);
		
		if (addresses == null || addresses.isEmpty()) {
			return "XX";
		}
		
		return addresses.get(0).getCountryCode();
	}


    public Location getLastLocation() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // Only enabled providers are considered; a null result, like missing permission, makes the
        // method return null.
        String best = locationManager.getBestProvider(criteria, true);
        // Local variable; the field of the same name is not changed.
        Location lastLocation = null;

        if ((context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION")
                == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
                == PackageManager.PERMISSION_GRANTED) && best != null) {

            lastLocation = locationManager.getLastKnownLocation(best);
        }

        return lastLocation;
    }
	
	public void stopLocationUpdates() {

        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // Unregisters the listener added by requestLocation; skipped when no location
            // permission is held.
            locationManager.removeUpdates(listener);
        }
	}
}
