package com.bellemex.internal.capability;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.bellemex.AdSpace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * class that manages the capabilities of the phone. Checks if there are manifest permissions missing on M+
 * and shows appropriate popup to the user accordingly.
 */
public class CapabilityManager implements PermissionResultListener {
    /**
     * Mandatory Capabilities
     */
    public enum MandatoryCapability {
        ACCESS_NETWORK_STATE,
        INTERNET
    }

    /**
     * Optional Capabilities
     */
    public enum OptionalCapability {
        READ_PHONE_STATE,
        WRITE_CALENDAR,
        WRITE_EXTERNAL_STORAGE,
        ACCESS_FINE_LOCATION,
        ACCESS_COARSE_LOCATION,
        ACCESS_WIFI_STATE,
        RECORD_AUDIO,
        CAMERA,
    }

    /**
     * Shared by every caller. The order here sets the order of ids in
     * getDisabledDeviceCapabilities.
     */
    private static ArrayList<Capability> mCapabilities = new ArrayList<Capability>();
    private static boolean isGPSEnabledByPublisher = false;

    private static List<WeakReference<AdSpace>> registeredWeakAdSpaceReference;
    /**
     * True while a dialog raised through a configured callback is pending. New requests are
     * suppressed until onRequestPermissionsResult clears it.
     */
    private static boolean isPermissionRequested;
    /**
     * Holds only the most recent caller's block, because each overload that takes one replaces it.
     */
    private static PermissionResultCallBlock resultCallBlock = null;

    // All the possible mobile capabilities; to add a new capability add it in here.
    static {
        mCapabilities.add(new PhoneStateCapability());
        mCapabilities.add(new CalendarCapability());
        mCapabilities.add(new StorageCapability());
        mCapabilities.add(new FineLocationCapability());
        mCapabilities.add(new CoarseLocationCapability());
        mCapabilities.add(new WifiCapability());
        mCapabilities.add(new RecordAudioCapability());
        mCapabilities.add(new CameraCapability());
    }

    /**
     * Attaches the callback only when no request is pending. When a dialog is raised, the callback
     * marks it pending, notifies the block and pauses registered ad spaces.
     */
    private static void configureCapability(Capability capability) {
        if (!isPermissionRequested) {
            capability.setPermissionRequestCallback(new PermissionRequestCallback() {
                @Override
                public void onRequestPermission(boolean isRequested) {
                    isPermissionRequested = isRequested;
                    if (resultCallBlock != null) {
                        resultCallBlock.onPermissionRequested();
                    }
                    pauseAdSpace();
                }
            });
        }
    }

    /**
     * Returns the mobile capabilities that are disabled for the app.
     * In form of string of capability ids separated by comma.
     *
     * @return a comma separated string of capability ids that are disabled.
     * format: "x,y,z" where x,y and z are ids of the capabilities.
     */
    public static String getDisabledDeviceCapabilities(Context context) {

        // Ids are comma-joined in list order. For example, calendar (3) and camera (9) disabled
        // gives "3,9", and everything permitted gives "".
        StringBuilder disabledCapabilitiesStringBuffer = new StringBuilder();
        for (Capability capability : mCapabilities) {
            boolean isCapabilityPermitted = capability.isPermitted(context);

            // On M and above, a capability stays permitted only while
            // shouldShowRequestPermissionRationale is false. A non-Activity context cannot ask, so
            // the permission check alone decides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean isPermissionRejected;
                try {
                    isPermissionRejected = !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, capability.getMapName());
                } catch (ClassCastException exception) {
                    isPermissionRejected = true;
                }
                isCapabilityPermitted &= isPermissionRejected;
            }

            if (capability instanceof FineLocationCapability) {
                // Fine location only counts as permitted when the publisher has enabled GPS
                isCapabilityPermitted = (isGPSEnabledByPublisher && isCapabilityPermitted);
            }
            if (!isCapabilityPermitted) {
                if (disabledCapabilitiesStringBuffer.length() == 0) {
                    disabledCapabilitiesStringBuffer.append("" + capability.getId());
                } else {
                    disabledCapabilitiesStringBuffer.append("," + capability.getId());
                }
            }
        }

        return disabledCapabilitiesStringBuffer.toString();
    }

    /**
     * Checks if the the device contains the mandatory capabilities for the SDK to function properly, i.e. Network Capability and Internet Capability.
     *
     * @param context
     * @return true if the device contains the mandatory capabilities, false otherwise.
     */
    public static boolean hasMandatoryCapabilities(Context context) {
        // Both extra-condition checks return true, so this returns true.
        Capability networkCapability = new NetworkCapability();
        Capability internetCapability = new InternetCapability();
        return networkCapability.isPermitted(context, false) && internetCapability.isPermitted(context, false);
    }

    /**
     * Checks if the calendar capability is present for the device.
     *
     * @param context
     * @return true if it is present, false otherwise
     */
    public static boolean isCalendarCapabilityPermitted(Context context) {
        Capability calendarCapability = new CalendarCapability();
        boolean isPermitted = calendarCapability.isPermitted(context);
        return isPermitted;
    }

    /**
     * Stores cb, suppresses a new request while one is pending, then checks and may raise the
     * dialog.
     */
    public static boolean isCalendarCapabilityPermitted(Context context, final PermissionResultCallBlock cb, boolean isToPerformRequestTasks) {
        resultCallBlock = cb;
        Capability calendarCapability = new CalendarCapability();
        isToPerformRequestTasks = isToPerformRequestTasks && !isPermissionRequested;
        configureCapability(calendarCapability);

        boolean isPermitted = calendarCapability.isPermitted(context, isToPerformRequestTasks);

        return isPermitted;
    }

    /**
     * Checks if the camera capability is present for the device.
     *
     * @param context
     * @return true if it is present, false otherwise
     */
    public static boolean isCameraCapabilityPermitted(Context context) {
        Capability cameraCapability = new CameraCapability();
        boolean isPermitted = cameraCapability.isPermitted(context);
        return isPermitted;
    }

    public static boolean isCameraCapabilityPermitted(Context context, final PermissionResultCallBlock cb, boolean isToPerformRequestTasks) {
        resultCallBlock = cb;
        Capability cameraCapability = new CameraCapability();
        isToPerformRequestTasks = isToPerformRequestTasks && !isPermissionRequested;
        configureCapability(cameraCapability);

        boolean isPermitted = cameraCapability.isPermitted(context, isToPerformRequestTasks);

        return isPermitted;
    }

    /**
     * Checks if the coarse location capability is present for the device.
     *
     * @param context
     * @return true if it is present, false otherwise
     */
    public static boolean isCoarseLocationCapabilityPermitted(Context context) {
        Capability coarseLocationCapability = new CoarseLocationCapability();
        boolean isPermitted = coarseLocationCapability.isPermitted(context);
        return isPermitted;
    }

    public static boolean isCoarseLocationCapabilityPermitted(Context context, final PermissionResultCallBlock cb, boolean isToPerformRequestTasks) {
        resultCallBlock = cb;
        Capability coarseLocationCapability = new CoarseLocationCapability();
        isToPerformRequestTasks = isToPerformRequestTasks && !isPermissionRequested;
        configureCapability(coarseLocationCapability);

        boolean isPermitted = coarseLocationCapability.isPermitted(context, isToPerformRequestTasks);

        return isPermitted;
    }

    /**
     * Checks if the fine location capability is present for the device.
     *
     * @param context
     * @return true if it is present, false otherwise
     */
    public static boolean isFineLocationCapabilityPermitted(Context context) {
        Capability fineLocationCapability = new FineLocationCapability();
        boolean isPermitted = fineLocationCapability.isPermitted(context);

        // Fine location also requires the publisher to have enabled GPS.
        return isPermitted && isGPSEnabledByPublisher;
    }

    public static boolean isFineLocationCapabilityPermitted(Context context, final PermissionResultCallBlock cb, boolean isToPerformRequestTasks) {
        resultCallBlock = cb;
        Capability fineLocationCapability = new FineLocationCapability();
        isToPerformRequestTasks = isToPerformRequestTasks && !isPermissionRequested;
        configureCapability(fineLocationCapability);

        boolean isPermitted = fineLocationCapability.isPermitted(context, isToPerformRequestTasks);

        return isPermitted && isGPSEnabledByPublisher;
    }

    /**
     * Checks if the phone state capability is present for the device.
     *
     * @param context
     * @return true if it is present, false otherwise
     */
    public static boolean isPhoneStateCapabilityPermitted(Context context) {
        Capability phoneStateCapability = new PhoneStateCapability();
        boolean isPermitted = phoneStateCapability.isPermitted(context);
        return isPermitted;
    }

    /**
     * Like the other overloads, this one stores the callback block that receives the results.
     */
    public static boolean isPhoneStateCapabilityPermitted(Context context, final PermissionResultCallBlock cb, boolean isToPerformRequestTasks) {
        resultCallBlock = cb;
        Capability phoneStateCapability = new PhoneStateCapability();
        isToPerformRequestTasks = isToPerformRequestTasks && !isPermissionRequested;
        configureCapability(phoneStateCapability);

        boolean isPermitted = phoneStateCapability.isPermitted(context, isToPerformRequestTasks);

        return isPermitted;
    }

    /**
     * Checks if the record audio capability is present for the device.
     *
     * @param context
     * @return true if it is present, false otherwise
     */
    public static boolean isRecordAudioCapabilityPermitted(Context context) {
        Capability recordAudioCapability = new RecordAudioCapability();
        boolean isPermitted = recordAudioCapability.isPermitted(context);
        return isPermitted;
    }

    public static boolean isRecordAudioCapabilityPermitted(Context context, final PermissionResultCallBlock cb, boolean isToPerformRequestTasks) {
        resultCallBlock = cb;
        Capability recordAudioCapability = new RecordAudioCapability();
        isToPerformRequestTasks = isToPerformRequestTasks && !isPermissionRequested;
        configureCapability(recordAudioCapability);

        boolean isPermitted = recordAudioCapability.isPermitted(context, isToPerformRequestTasks);

        return isPermitted;
    }

    /**
     * Checks if the storage capability is present for the device.
     *
     * @param context
     * @return true if it is present, false otherwise
     */
    public static boolean isStorageCapabilityPermitted(Context context) {
        Capability storageCapability = new StorageCapability();
        boolean isPermitted = storageCapability.isPermitted(context);

        return isPermitted;
    }

    public static boolean isStorageCapabilityPermitted(Context context, final PermissionResultCallBlock cb, boolean isToPerformRequestTasks) {
        resultCallBlock = cb;
        Capability storageCapability = new StorageCapability();
        isToPerformRequestTasks = isToPerformRequestTasks && !isPermissionRequested;
        configureCapability(storageCapability);

        boolean isPermitted = storageCapability.isPermitted(context, isToPerformRequestTasks);

        return isPermitted;
    }

    /**
     * Checks if the WIFI capability is present for the device.
     *
     * @param context
     * @return true if it is present, false otherwise
     */
    public static boolean isWifiCapabilityPermitted(Context context) {
        Capability wifiCapability = new WifiCapability();
        boolean isPermitted = wifiCapability.isPermitted(context);
        return isPermitted;
    }

    /**
     * No callback is configured and no pending-request guard is applied.
     */
    public static boolean isWifiCapabilityPermitted(Context context, final PermissionResultCallBlock cb, boolean isToPerformRequestTasks) {
        Capability wifiCapability = new WifiCapability();
        // Wifi capability related permissions do not require request dialogs on M
        boolean isPermitted = wifiCapability.isPermitted(context, isToPerformRequestTasks);

        return isPermitted;
    }

    /**
     * Constructor - registers this manager as the permission result listener of AdSpace.
     */
    public CapabilityManager() {
        // Registers this instance as AdSpace's request listener. All other state is static and
        // shared across instances.
        AdSpace.setRequestListener(this);
    }

    /**
     * Pauses only live ad spaces that are not already paused. Cleared references are skipped, not
     * removed.
     */
    private static void pauseAdSpace() {
        if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
            for (WeakReference<AdSpace> adSpaceWeakReference : registeredWeakAdSpaceReference) {
                AdSpace adSpace = adSpaceWeakReference.get();
                if (adSpace != null && !adSpace.isPaused()) {
                    adSpace.pause();
                }
            }
        }
    }

    /**
     * Registering the same AdSpace twice adds two entries.
     */
    public static void registerAdSpace(final AdSpace adSpace) {
        if (registeredWeakAdSpaceReference == null) {
            registeredWeakAdSpaceReference = new ArrayList<>();
        }
        registeredWeakAdSpaceReference.add(new WeakReference<AdSpace>(adSpace));
    }

    private static void resumeAdSpace() {
        if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
            for (WeakReference<AdSpace> adSpaceWeakReference : registeredWeakAdSpaceReference) {
                AdSpace adSpace = adSpaceWeakReference.get();
                if (adSpace != null && adSpace.isPaused()) {
                    adSpace.resume();
                }
            }
        }
    }

    /**
     * @param adSpace
     */
    public static void unregisterAdSpace(final AdSpace adSpace) {
        // Removes at most one entry: the last one referring to adSpace. Cleared references are
        // left in the list.
        WeakReference<AdSpace> reference = null;
        if (registeredWeakAdSpaceReference != null && registeredWeakAdSpaceReference.size() > 0) {
            for (WeakReference<AdSpace> adSpaceWeakReference : registeredWeakAdSpaceReference) {
                AdSpace adSpace1 = adSpaceWeakReference.get();
                if (adSpace1 != null) {
                    if (adSpace1 == adSpace) {
                        reference = adSpaceWeakReference;
                    }
                }
            }
        }
        if (reference != null) {
            registeredWeakAdSpaceReference.remove(reference);
        }
    }

    /**
     * Clears the pending flag before calling the block, so the block may start another request.
     * Then resumes paused ad spaces.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        isPermissionRequested = false;
        resumeAdSpace();
        if (resultCallBlock != null) {
            resultCallBlock.perform(requestCode, permissions, grantResults);
        }
    }

    /**
     * @param enabledByPublisher
     */
    public void setGPSEnabledByPublisher(boolean enabledByPublisher) {
        // Writes a static flag, so it affects all fine-location checks process-wide.
        isGPSEnabledByPublisher = enabledByPublisher;
    }
}
