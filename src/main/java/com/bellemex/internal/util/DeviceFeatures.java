/*
 * Answers each feature query afresh, with no caching: features backed by an intent ask the package
 * manager whether any activity accepts a matching intent, picture storage depends only on the
 * capability manager, and inline video is always reported.
 */
package com.bellemex.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.mraid.WSMraid;

/**
 * Which MRAID features this device offers an ad: an app for SMS, phone calls and calendar events,
 * storage for pictures, and inline video.
 */
public class DeviceFeatures {

    private final Context context;

    public DeviceFeatures(Context context) {
        this.context = context;
    }

    /**
     * True when at least one activity resolves the intent under the default category; the intent
     * is never launched.
     */
    private boolean canHandle(Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public boolean isFeatureSupported(WSMraid.FEATURES feature) {
        switch (feature) {
            case SMS:
                return canHandle(new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")));
            case PHONE:
                return canHandle(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
            // Either an app that edits event items or the calendar capability is enough on its
            // own.
            case CALENDAR:
                return canHandle(new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event"))
                        || CapabilityManager.isCalendarCapabilityPermitted(context);
            case STORE_PICTURE:
                return CapabilityManager.isStorageCapabilityPermitted(context);
            case INLINE_VIDEO:
                return true;
            // Features with no case above are reported unsupported.
            default:
                return false;
        }
    }
}
