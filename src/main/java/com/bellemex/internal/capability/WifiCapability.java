/*
 * Reports Wi-Fi as usable only when the device has the Wi-Fi feature and the radio is switched on.
 * The capability has id 7 and maps to ACCESS_WIFI_STATE.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

class WifiCapability extends Capability implements HardwareDependent,
		SettingsDependent {

	public WifiCapability() {
		setId(7);
		setMapName(Manifest.permission.ACCESS_WIFI_STATE);
	}

	@Override
	public boolean isAvailable(Context context) {
		
		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_WIFI);
	}

	@Override
	public boolean isEnabled(Context context) {

		return (((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
				.isWifiEnabled());
	}

	@Override
	public boolean isExtraConditionsSatisfied(Context context, boolean isPermissionRequestNeeded) {
		
		// No grant is checked here and the request flag is unused, and the && skips the
		// WifiManager query on devices that lack the feature.
		return  isAvailable(context) && isEnabled(context);
	}

}
