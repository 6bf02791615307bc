package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;

/**
 * Sub class of the Capability class that represents a mobile capability of the Network
 */
class NetworkCapability extends Capability {

    /**
     * Default Constructor - sets "android.permission.ACCESS_NETWORK_STATE" as map name and 90 as capability id
     */
    public NetworkCapability() {
        setId(90);
        setMapName(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Always satisfied, with no runtime check and no request. Whether it is permitted comes from
     * Capability.isPermitted.
     */
    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestPermission) {
        return true;
    }
}
