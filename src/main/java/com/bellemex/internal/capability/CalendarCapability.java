package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Sub class of the Capability class that represents the mobile capability of the
 * calendar. Checks if the calendar capability is available and if it is enabled
 */
public class CalendarCapability extends Capability {

    /**
     * Default Constructor - sets "android.permission.WRITE_CALENDAR" as map name and 3 as capability id
     */
    public CalendarCapability() {
        setId(3);
        setMapName(Manifest.permission.WRITE_CALENDAR);
    }

    /**
     * Reports whether WRITE_CALENDAR is granted. It asks for it only when the caller allows a
     * request, the permission is missing and it is declared in the manifest.
     */
    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestPermission) {

        boolean permission = true;

        // Up to API 22 permissions are granted at install, so a PackageManager check is enough.
        // From M the runtime grant is checked.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            permission = context.getPackageManager().checkPermission(Manifest.permission.WRITE_CALENDAR, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } else {
            permission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        }

        if ((requestPermission && !permission) && isAvailableInPackageInfo(context)) {
            requestPermission(context);
        }

        return permission;
    }
}
