/*
 * Resolves a device identifier off the main thread. doInBackground asks Google Play services for
 * the advertising ID info. onPostExecute, on the UI thread, takes that ID and the
 * limit-ad-tracking flag, or, when the lookup gave nothing, reads the Settings.Secure Android ID
 * instead. The chosen value goes to the listener, and cleanUp drops the context and listener so a
 * late result reaches no one.
 */
package com.bellemex.internal.linking;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
    /**
     * Static, so it is shared by every task instance in the process; onPostExecute sets it
     * whenever it reads either identifier source.
     */
    private static boolean isAndroidIDAlreadyRetrieved = false;
    private AdvertisingIdStatusListener adIdListener;
    private Context mContext;
    private String androidId;
    private String advertisingId;
    private boolean dnt;

    public AdvertisingIdTask(Context context, AdvertisingIdStatusListener advertisingListener) {
        mContext = context;
        adIdListener = advertisingListener;
    }

    public void cleanUp() {
        adIdListener = null;
        mContext = null;
    }

    @Override
    protected AdvertisingIdClient.Info doInBackground(Void... voids) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Each listed lookup failure is swallowed and leaves adInfo null, which makes
            // onPostExecute fall back to the Android ID.
            if (mContext != null)
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException
                | IllegalStateException | IllegalArgumentException e) {
        }
        return adInfo;
    }

    @Override
    protected void onPostExecute(AdvertisingIdClient.Info adInfo) {
        String androidIdfa = null;

        if (adInfo != null) {
            advertisingId = adInfo.getId();
            androidIdfa = advertisingId;
            dnt = adInfo.isLimitAdTrackingEnabled();
            isAndroidIDAlreadyRetrieved = true;
        } else {
            //fallback to Android ID
            if (mContext != null) {
                androidId = Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                androidIdfa = androidId;
                isAndroidIDAlreadyRetrieved = true;
            }
        }
        // The exception argument is always null here; if cleanUp ran first, nothing is delivered
        // at all.
        if (adIdListener != null)
            adIdListener.onIdRetrieved(androidIdfa, null);
    }
}
