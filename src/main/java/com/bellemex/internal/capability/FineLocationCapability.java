package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Sub class of the Capability class that represents the mobile capability of the
 * fine location capability. Checks if the fine location capability is available and if it is enabled
 */

class FineLocationCapability extends Capability implements HardwareDependent, SettingsDependent {

    /**
     * Default Constructor - sets "android.permission.ACCESS_FINE_LOCATION" as map name and 2 as capability id
     */
    public FineLocationCapability() {
        setId(2);
        setMapName(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean isAvailable(Context context) {
        // Fine location needs the GPS hardware feature.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    @Override
    public boolean isEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestPermission) {
        boolean permission;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            permission = context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } else {
            permission = ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
        }

        // The request is made before hardware and provider are checked, so it can be raised even
        // when the result is false.
        if ((requestPermission && !permission) && isAvailableInPackageInfo(context)) {
            requestPermission(context);
        }

        // Permitted only when granted, GPS hardware exists and the GPS provider is enabled. The
        // publisher's GPS flag is applied separately by CapabilityManager.
        return (permission && isAvailable(context) && isEnabled(context));
    }
}
