package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Sub class of the Capability class that represents the mobile capability of the
 * phone state. Checks if the phone state capability is available and if it is enabled
 */
class PhoneStateCapability extends Capability {

    /**
     * Default Constructor - sets "android.permission.READ_PHONE_STATE" as map name and 6 as capability id
     */
    public PhoneStateCapability() {
        setId(6);
        setMapName(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Checks READ_PHONE_STATE only, with no hardware check. A request is raised only when allowed,
     * missing and declared in the manifest.
     */
    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestPermission) {
        boolean permission;

        // Up to API 22 the grant is fixed at install, so a PackageManager check suffices. From M
        // the runtime grant is checked.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            permission = context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } else {
            permission = ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
        }

        if ((requestPermission && !permission) && isAvailableInPackageInfo(context)) {
            requestPermission(context);
        }

        return permission;
    }
}
