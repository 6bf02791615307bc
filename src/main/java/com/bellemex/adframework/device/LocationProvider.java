/*
 * Serves the last known device location to the Wisper remote side through a static "location" call
 * on the "wisp.device.locationProvider" class. The call answers at once from cached fixes and
 * never asks for a new one. It tries GPS, then the network provider, then the best enabled coarse
 * provider. It replies with a map of coordinates, or an empty map when no location is found.
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import com.bellemex.wisper.classrepresentation.CallBlock;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Request;
import com.bellemex.wisper.messagetype.Response;

import java.util.HashMap;

public class LocationProvider {

	public static WisperClassModel registerRpcClass() {
		WisperClassModel device = new WisperClassModel(
				LocationProvider.class, "wisp.device.locationProvider");
		WisperMethod location = new WisperMethod("location",
				new LocationRetrieverBlock());
		device.addStaticMethod(location);
		return device;
	}

	private static class LocationRetrieverBlock implements CallBlock {
		@Override
		public void perform(RemoteObjectController roc,
				WisperInstanceModel instance, WisperMethod method,
				Request request) {
			String locationProviderName = null;
			Location loc = null;
			HashMap<String, Object> responseObject = new HashMap<String, Object>();
			Context context = (Context) roc.getExtra("context");
			LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// If the location service is unavailable, every lookup is skipped and the empty map is
			// still sent.
			if (lm != null) {
				boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				if(gpsEnabled){
					locationProviderName = LocationManager.GPS_PROVIDER;
					//Getting the location from gps
					loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				// The network provider is tried when GPS is off or has no cached fix. It
				// overwrites the provider name even when it also yields no location.
				if(loc == null && networkEnabled){
					locationProviderName = LocationManager.NETWORK_PROVIDER;
					//getting the location from network
					loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

				// This fallback runs only when neither GPS nor network is enabled, since either
				// one being enabled sets the name above. Passing true limits getBestProvider to
				// enabled providers, and it may return null.
				if (locationProviderName == null) {
					Criteria locationCritera = new Criteria();
					locationCritera.setAccuracy(Criteria.ACCURACY_COARSE);
					locationCritera.setPowerRequirement(Criteria.NO_REQUIREMENT);
					locationProviderName = lm.getBestProvider(locationCritera, true);
					if (locationProviderName != null) {
						loc = lm.getLastKnownLocation(locationProviderName);
					}
				}				
				// Latitude, longitude and altitude are doubles, accuracy and speed are floats, and
				// the timestamp is the fix time in milliseconds since the epoch.
				if (loc != null) {					
					responseObject.put("latitude", loc.getLatitude());
					responseObject.put("longitude", loc.getLongitude());
					responseObject.put("altitude", loc.getAltitude());
					responseObject.put("horizontalAccuracy", loc.getAccuracy());
					responseObject.put("timestamp", loc.getTime());
					responseObject.put("speed", loc.getSpeed());
				}
			}
			Response response = new Response(request);
			response.setResult(responseObject);
			request.getResponseBlock().perform(response, null);
		}
	}
}
