package com.bellemex.internal.capability;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.Arrays;

/**
 * Base class that represents the mobile capabilities.
 * Checks if the capabilities are available and if they are enabled
 */
abstract class Capability {

    /**
     * Map Name
     */
    private String mapName;

    /**
     * Capability Id
     */
    private int Id;

    /**
     * Permission Request Callback for M
     */
    private PermissionRequestCallback permissionRequestCallback;

    /**
     * Getter of the Id of the capability
     *
     * @return capability id
     */
    public int getId() {
        return Id;
    }

    /**
     * Getter of the map name of the capability
     *
     * @return map name
     */
    public String getMapName() {
        // Null until a subclass constructor calls setMapName.
        String map = mapName;
        return map;
    }

    /**
     * Helper method that checks if the permission of the capability is present in the package info
     *
     * @param context Current activity context from CapabilityManager.
     * @return boolean true if mapName permission is available in package info
     * false if it is not available in package info.
     */
    protected boolean isAvailableInPackageInfo(Context context) {
        // Returns false if the package cannot be found. "Available" means declared in the
        // manifest, not granted.
        boolean isPermissionAvailableInThePackageInfo = false;

        try {
            boolean isAvailable = Arrays.asList(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).contains(getMapName());
            isPermissionAvailableInThePackageInfo = isAvailable;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return isPermissionAvailableInThePackageInfo;
    }

    /**
     * To check Extra Condition to true or false based on capability
     *
     * @param context                 context from CapabilityManager
     * @param isToPerformRequestTasks A boolean value to determine whether the implementation should perform any action related to RequestPermission checking
     * @return true if it's satisfied false if not
     */
    public abstract boolean isExtraConditionsSatisfied(Context context, boolean isToPerformRequestTasks);

    /**
     * Checks if the capability is permitted. Up to Lollipop MR1 checks if the permission for this capability
     * is available as well as extra condition such as check if location service is enabled for location capabilities.
     * On Marshmallow and above package info is checked instead of Manifest permissions checking.
     *
     * @param context
     * @return true if it is enabled, false if it is not.
     */
    public boolean isPermitted(Context context) {
        boolean isPermitted = false;
        // Up to API 22 this requires both the install-time grant and the subclass's extra
        // conditions, checked without requesting. From M only the manifest declaration is checked,
        // so a denied runtime permission still counts as permitted here.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            isPermitted =
                    context.getPackageManager().checkPermission(getMapName(), context.getPackageName()) == PackageManager.PERMISSION_GRANTED
                            && isExtraConditionsSatisfied(context, false);
        } else {
            isPermitted = isAvailableInPackageInfo(context);
        }
        return isPermitted;
    }

    /**
     * Checks if the capability is permitted using the capability's extra conditions.
     *
     * @param context
     * @return true if it is enabled, false if it is not.
     */
    public boolean isPermitted(Context context, boolean isToPerformRequestTasks) {
        // Delegates fully to the subclass, which may raise a permission dialog when
        // isToPerformRequestTasks is true.
        return isExtraConditionsSatisfied(context, isToPerformRequestTasks);
    }

    /**
     * Helper method to request permission if not present
     *
     * @param context Current activity context from CapabilityManager.
     */
    public void requestPermission(Context context) {
        // Requests only on M and above, and only while no rationale should be shown. context must
        // be an Activity or the cast throws ClassCastException. The capability id is used as the
        // request code, and the callback fires before the dialog is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, getMapName())) {
                if (permissionRequestCallback != null) {
                    permissionRequestCallback.onRequestPermission(true);
                }
                ActivityCompat.requestPermissions((Activity) context, new String[]{getMapName()}, getId());
            }
        }
    }

    /**
     * Setter of Id
     *
     * @param id Capability Id
     */
    public void setId(int id) {
        Id = id;
    }

    /**
     * Setter of the mapName of the permission
     *
     * @param mapName
     */
    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    /**
     * Setter for Permission Request Callback
     *
     * @param callback
     */
    public void setPermissionRequestCallback(PermissionRequestCallback callback) {
        this.permissionRequestCallback = callback;
    }
}
