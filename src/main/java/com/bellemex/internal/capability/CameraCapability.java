/*
 * Reports the camera capability with id 9 and the CAMERA permission. It counts as satisfied only
 * when the permission is granted and the device has at least one camera.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class CameraCapability extends Capability implements HardwareDependent {
    public CameraCapability() {
        setId(9);
        setMapName(Manifest.permission.CAMERA);
    }

    @Override
    public boolean isAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    @Override
    public boolean isExtraConditionsSatisfied(Context context, boolean requestPermission) {
        boolean permission;

        // Up to API 22, permissions are granted at install and checked through PackageManager.
        // Newer versions check the runtime grant instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            permission = context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } else {
            permission = ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED;
        }

        // Prompts only when the caller asked for it, the permission is missing and the manifest
        // declares it.
        if ((requestPermission && !permission) && isAvailableInPackageInfo(context)) {
            requestPermission(context);
        }

        // Even with the permission granted, the result is false on a device without any camera.
        return (permission && isAvailable(context));
    }
}
