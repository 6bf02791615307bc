package com.bellemex.internal.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the activity an ad space sits in, read from the manifest.
 */
public final class WSActivityInfo {

    private WSActivityInfo() {
    }

    /**
     * True when the activity declares that it handles orientation changes itself
     * (android:configChanges with orientation), so it is not recreated on rotation.
     */
    public static boolean isActivityHandleOrientationConfigChanges(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        try {
            ActivityInfo activityInfo = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0);
            return (activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
