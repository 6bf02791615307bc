package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;

/**
 * Sub class of the Capability class that represents a mobile capability of the Internet
 */
class InternetCapability extends Capability {

    /**
     * Default Constructor - sets "android.permission.INTERNET" as map name and 91 as capability id
     */
    public InternetCapability() {
        setId(91);
        setMapName(Manifest.permission.INTERNET);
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
