/*
 * Warms up the shared ad framework controller as the application process starts.
 */
package com.bellemex;

import android.app.Application;

public class WSApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AdSpace.warmUp(getApplicationContext());
    }
}
