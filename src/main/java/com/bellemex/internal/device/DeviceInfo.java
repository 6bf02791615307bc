/*
 * Most getters ask Android for a fresh value on each call. Three groups are cached: the user
 * agent, read once in the constructor; the advertising id and tracking flag, fetched once under a
 * lock; and the cell and Wi-Fi lists, kept until cleared. setRegulatedMode empties both lists, so
 * the next read rebuilds them under the new mode, which gives empty strings in regulated mode.
 * Getters that need a system service or a package lookup fall back to empty text or locale values
 * when these are missing.
 */
package com.bellemex.internal.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.bellemex.adframework.device.ConnectionType;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * What the SDK tells the ad server about the device: application, system, screen, network and
 * identifiers. Screen values are read when asked, so they follow rotation. The advertising id is
 * looked up on first use, which must be off the main thread (the ad request's worker does it).
 */
public class DeviceInfo {

    private static final String OS_PLATFORM = "Android";

    private final Context context;
    private final String userAgent;
    /**
     * Starts false; while true the cell and Wi-Fi getters skip collection and cache empty strings.
     */
    private boolean regulatedMode;

    /**
     * Set before the lookup is tried, so a failed or empty lookup is never repeated and
     * advertisingId stays null.
     */
    private boolean advertisingIdLookedUp;
    private String advertisingId;
    private boolean limitAdTracking;

    /**
     * Null means not yet built; an empty string is a built result with nothing found and stays
     * cached.
     */
    private String availableCellInfo;
    private String availableWifiInfo;

    public DeviceInfo(Context context) {
        this.context = context;
        this.userAgent = readUserAgent(context);
    }

    /**
     * The WebView's user agent, so ad requests look like the ad's own page loads. Read once, on
     * the thread that builds the ad space.
     */
    private static String readUserAgent(Context context) {
        // If WebSettings throws a RuntimeException, the JVM's http.agent property is used instead.
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            return System.getProperty("http.agent");
        }
    }

    private boolean isPermitted(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Asks Google Play services once for the advertising id and the user's limit-tracking choice.
     */
    private synchronized void lookUpAdvertisingId() {
        // The method is synchronized, so concurrent first callers wait for a single Play services
        // call.
        if (!advertisingIdLookedUp) {
            advertisingIdLookedUp = true;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                if (info != null) {
                    advertisingId = info.getId();
                    limitAdTracking = info.isLimitAdTrackingEnabled();
                }
            } catch (Exception e) {
                // Any failure leaves no id, so isGooglePlayAvailable reports false and
                // limitAdTracking keeps its default of false.
                advertisingId = null;
            }
        }
    }

    public String getDeviceUserAgent() {
        return userAgent;
    }

    public String getDeviceAppId() {
        return context.getPackageName();
    }

    public String getDeviceAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version rather than an exception.
            return "";
        }
    }

    public String getDeviceOSPlatfrom() {
        return OS_PLATFORM;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDeviceVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceLocale() {
        return Locale.getDefault().toString();
    }

    public String getDeviceOperator() {
        TelephonyManager telephonyManager = getTelephonyManager();
        return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : "";
    }

    public String getDeviceCountryCode() {
        TelephonyManager telephonyManager = getTelephonyManager();
        // The SIM's country wins; with no telephony service or an empty value the default locale's
        // country is used.
        String countryCode = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        if (countryCode == null || countryCode.length() == 0) {
            countryCode = Locale.getDefault().getCountry();
        }
        // English locale rules keep the upper-casing the same on every device: SIM "de" gives
        // "DE", and no SIM with locale en_US gives "US".
        return countryCode.toUpperCase(Locale.ENGLISH);
    }

    public String getDeviceConnectionType() {
        return ConnectionType.getConnectionTypeName(context);
    }

    /**
     * The Android id of this device and user.
     */
    public String getDevicePlatformID() {
        // This can be null; getDeviceUUID turns null into an empty string.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A stable UUID made from the Android id, for media tracking.
     */
    public String getDeviceUUID() {
        String platformId = getDevicePlatformID();
        // nameUUIDFromBytes builds a name-based UUID, so the same Android id always gives the same
        // UUID.
        return platformId == null ? "" : UUID.nameUUIDFromBytes(platformId.getBytes()).toString();
    }

    public boolean isGooglePlayAvailable() {
        // Availability is judged only by whether an id came back, not by checking the Play
        // services package.
        lookUpAdvertisingId();
        return advertisingId != null;
    }

    public String getAdvertisingId() {
        lookUpAdvertisingId();
        return advertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        lookUpAdvertisingId();
        return limitAdTracking;
    }

    public String getDeviceWidth() {
        return String.valueOf(getDeviceWidthInInteger());
    }

    public String getDeviceHeight() {
        return String.valueOf(getDeviceHeightInInteger());
    }

    public int getDeviceWidthInInteger() {
        return getDisplayMetrics().widthPixels;
    }

    public int getDeviceHeightInInteger() {
        return getDisplayMetrics().heightPixels;
    }

    public int getStatusBarHeight() {
        // The status bar height is read from the platform's own dimension resource; an identifier
        // of 0 means not found, and the height is then 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * The screen area below the status bar, in pixels.
     */
    public int getContentDisplayWidth() {
        // The status bar takes height only, so the full width is kept.
        return getDeviceWidthInInteger();
    }

    public int getContentDisplayHeight() {
        // For example, a 1920 pixel high screen with a 63 pixel status bar gives 1857.
        return getDeviceHeightInInteger() - getStatusBarHeight();
    }

    public float getDeviceScalingFactorForDIP() {
        return getDisplayMetrics().density;
    }

    /**
     * The screen size in density independent pixels, under the keys width and height.
     */
    public HashMap<String, Integer> getViewPortSizeInDIP() {
        HashMap<String, Integer> viewPort = new HashMap<String, Integer>();
        // For example, 1080 pixels at density 3.0 gives 360, and at 2.625 gives 411.43, rounded to
        // 411.
        viewPort.put("width", Math.round(getDeviceWidthInInteger() / getDeviceScalingFactorForDIP()));
        viewPort.put("height", Math.round(getDeviceHeightInInteger() / getDeviceScalingFactorForDIP()));
        return viewPort;
    }

    /**
     * The cells the device sees, as mcc:mnc:lac:cid separated by commas. Needs a location
     * permission; empty in regulated mode. Cached until cleared.
     */
    public String getAvailableCellInfo() {
        if (availableCellInfo == null) {
            StringBuilder cells = new StringBuilder();
            TelephonyManager telephonyManager = getTelephonyManager();
            // If any of the three conditions fails, the empty builder is what gets cached.
            if (!regulatedMode && telephonyManager != null && isPermitted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // A null list from the telephony service yields an empty result instead of an
                // exception.
                List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                if (cellInfos != null) {
                    for (CellInfo cellInfo : cellInfos) {
                        // Cell types other than GSM, WCDMA and LTE leave cell null and are
                        // skipped.
                        String cell = null;
                        if (cellInfo instanceof CellInfoGsm) {
                            CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
                            cell = id.getMcc() + ":" + id.getMnc() + ":" + id.getLac() + ":" + id.getCid();
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            CellIdentityWcdma id = ((CellInfoWcdma) cellInfo).getCellIdentity();
                            cell = id.getMcc() + ":" + id.getMnc() + ":" + id.getLac() + ":" + id.getCid();
                        } else if (cellInfo instanceof CellInfoLte) {
                            CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();
                            // LTE has no LAC or CID, so its tracking area code and cell identity
                            // fill those two places.
                            cell = id.getMcc() + ":" + id.getMnc() + ":" + id.getTac() + ":" + id.getCi();
                        }
                        if (cell != null) {
                            // A comma goes only between entries, so cells a and b give "a,b" with
                            // no trailing comma.
                            cells.append(cells.length() > 0 ? "," : "").append(cell);
                        }
                    }
                }
            }
            // Cached even when empty, so a permission granted later shows only after
            // clearAvailableCellInfo.
            availableCellInfo = cells.toString();
        }
        return availableCellInfo;
    }

    /**
     * The Wi-Fi access points of the last scan, as their BSSIDs separated by commas. Needs
     * ACCESS_WIFI_STATE; empty in regulated mode. Cached until cleared.
     */
    public String getAvailableWifiInfo() {
        if (availableWifiInfo == null) {
            StringBuilder wifis = new StringBuilder();
            if (!regulatedMode && isPermitted(Manifest.permission.ACCESS_WIFI_STATE)) {
                // The Wi-Fi service is taken from the application context; a null service yields
                // no scan results.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                List<ScanResult> scanResults = wifiManager != null ? wifiManager.getScanResults() : null;
                if (scanResults != null) {
                    for (ScanResult scanResult : scanResults) {
                        // Only results of a scan already done are read; no new scan is started
                        // here.
                        wifis.append(wifis.length() > 0 ? "," : "").append(scanResult.BSSID);
                    }
                }
            }
            availableWifiInfo = wifis.toString();
        }
        return availableWifiInfo;
    }

    public void clearAvailableCellInfo() {
        availableCellInfo = null;
    }

    public void clearAvailableWifiInfo() {
        availableWifiInfo = null;
    }

    /**
     * In regulated mode no cell or Wi-Fi information is collected.
     */
    public void setRegulatedMode(boolean regulatedMode) {
        this.regulatedMode = regulatedMode;
        // Both caches are dropped so the new mode applies at the next read of either list.
        clearAvailableCellInfo();
        clearAvailableWifiInfo();
    }
}
