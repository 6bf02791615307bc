package com.bellemex.internal.capability;

import android.content.Context;

/**
 * A capability the user can switch off in the device settings.
 */
public interface SettingsDependent {

    boolean isEnabled(Context context);
}
