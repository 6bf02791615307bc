package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Sub class of the Capability class that represents the mobile capability of the
 * coarse location capability. Checks if the coarse location capability is available and if it is enabled
 */
class CoarseLocationCapability extends Capability implements HardwareDependent, SettingsDependent {

    /**
     * Default Constructor - sets "android.permission.ACCESS_COARSE_LOCATION" as map name and 1 as capability id
     */
    public CoarseLocationCapability() {
        setId(1);
        setMapName(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Override
    public boolean isAvailable(Context context) {
        // Coarse location needs the network location feature, not GPS.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }

    @Override
    public boolean isEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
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
        // Permitted only when granted, the network location feature exists and the network
        // provider is enabled.
        return (permission && isAvailable(context) && isEnabled(context));
    }
}
