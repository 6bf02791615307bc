/*
 * Holds at most one screen wake lock for the whole app in a static field: acquiring releases any
 * earlier lock first, and releasing drops the reference so a second release does nothing.
 */
package com.ralnovio.battleshipsworld.utils;

import android.content.Context;
import android.os.PowerManager;

public abstract class WakeLockHelper
{
    private static PowerManager.WakeLock wakeLock;

    public static void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            wakeLock.release();
        }

        wakeLock = null;
    }

    public static void acquireWakeLock(Context context)
    {
        if (wakeLock != null)
        {
            wakeLock.release();
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A full wake lock keeps the screen on; the flags also wake the screen on acquire and
        // leave it on briefly after release.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "WakeLock");

        // No timeout, so the lock is held until releaseWakeLock or the next acquire.
        wakeLock.acquire();
    }
}
