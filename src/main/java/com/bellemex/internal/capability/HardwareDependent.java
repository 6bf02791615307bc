package com.bellemex.internal.capability;

import android.content.Context;

/**
 * A capability that needs hardware the device may lack.
 */
public interface HardwareDependent {

    boolean isAvailable(Context context);
}
