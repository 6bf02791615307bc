package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bellemex.internal.capability.CapabilityManager;

/**
 * Gets the device's location for an ad space: the last known fix at once, then one fresh update
 * per request, handed to the listener. Nothing is asked while no listener is set or the location
 * permission is missing.
 */
public class WSLocationManager {

	private Context context;
	private LocationManager locationManager;
	private WSLocationListener locationListener;

	public WSLocationManager(Context context) {
		this.context = context;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Replaces the listener; null stops the updates.
	 */
	public void setLocationListener(WSLocationListener locationListener) {
		cancelLocationUpdates();
		this.locationListener = locationListener;
	}

	public void requestLocationUpdate() {
		if (locationManager == null || locationListener == null
				|| !CapabilityManager.isFineLocationCapabilityPermitted(context)) {
			return;
		}
		try {
			String provider = locationManager.getBestProvider(new Criteria(), true);
			if (provider != null) {
				Location lastKnown = locationManager.getLastKnownLocation(provider);
				if (lastKnown != null) {
					locationListener.onLocationChanged(lastKnown);
				}
				locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			// the permission was taken back meanwhile
		}
	}

	public void cancelLocationUpdates() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	public void cleanUp() {
		setLocationListener(null);
		locationManager = null;
		context = null;
	}
}
