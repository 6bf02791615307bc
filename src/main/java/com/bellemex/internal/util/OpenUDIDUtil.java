/*
 * Builds a persistent device identifier and keeps it in the static openUdid field, which every
 * instance shares. The constructor reads a stored value from shared preferences, in another
 * package's context when that package exists or else in the caller's. Only when nothing is stored
 * does it run the fallback chain and save the result. The chain tries the Wi-Fi MAC, Android ID,
 * IMEI, Bluetooth MAC, then a random UUID, each but the last prefixed with its source.
 */
package com.bellemex.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class OpenUDIDUtil {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static final boolean USE_BLUETOOH_FAIL_BACK = true;
    private static final boolean USE_IMEI_FAIL_BACK = true;
    private static String openUdid;
    /**
     * When true, getOpenUDIDInContext returns the SHA-1 hex of the identifier instead of the raw
     * value.
     */
    private boolean isRegulatedModeEnabled = false;

    public OpenUDIDUtil(Context context, boolean isRegulatedModeEnabled) {
        this.isRegulatedModeEnabled = isRegulatedModeEnabled;
        Context openUDIDContext = null;
        try {
            // NameNotFoundException means that package is absent, so the caller's own context and
            // its preferences are used instead.
            openUDIDContext = context.createPackageContext("net.openudid.android", Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            openUDIDContext = context;
        }

        final SharedPreferences preferences = openUDIDContext.getSharedPreferences(OpenUDIDUtil.PREFS_NAME, Context.MODE_PRIVATE);
        final String storedUdid = preferences.getString(OpenUDIDUtil.PREF_KEY, null);
        if (storedUdid == null) {
            // Reached only when this preferences store holds no value; a stored value skips
            // generation entirely.
            saveKeysInPreferences(openUDIDContext, preferences);
        } else {
            openUdid = storedUdid;
        }
    }

    private void generateBluetoothId() {
        try {
            final BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            final String m_szBTMAC = m_BluetoothAdapter.getAddress();
            if (m_szBTMAC != null) {
                openUdid = "BTMAC:" + m_szBTMAC;
            }
        } catch (final Exception ignored) {

        }
    }

    private void generateImeiId(Context context) {
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            final String tmSerial = tm.getDeviceId();
            // A serial starting with "000" is rejected; a serial shorter than three characters
            // makes substring throw, which the catch swallows, leaving openUdid unchanged.
            if (tmSerial != null && !tmSerial.substring(0, 3).equals("000")) {
                openUdid = "IMEI:" + tmSerial;
            }
        } catch (final Exception ignored) {

        }
    }

    private void generateOpenUDIDInContext(Context context) {
        // The Wi-Fi MAC is tried only below API level M; on newer levels the chain starts at the
        // Android ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            generateWifiId(context);
        }
        if (openUdid == null) {
            // Try to get the ANDROID ID
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                androidId = androidId.toLowerCase();
            }
            // The Android ID is rejected when missing, no longer than 14 characters, or equal to
            // this one listed value; otherwise it is used lowercased.
            if (androidId == null || androidId.length() <= 14 || "9774d56d682e549c".equals(androidId)) { // The ANDROID ID is
                // null, faulty
                // or just a bad
                // one

                openUdid = null;

                if (USE_IMEI_FAIL_BACK) { // Try to get the IMEI instead
                    generateImeiId(context);
                }

                if (openUdid == null) {

                    openUdid = null;

                    if (USE_BLUETOOH_FAIL_BACK && Build.VERSION.SDK_INT >= 7) {
                        // Try to get the BT MAC
                        generateBluetoothId();
                    }

                    if (openUdid == null) {
                        // Last resort, so the chain ends with a non-null value; with no Android
                        // ID, IMEI or Bluetooth address the result is a bare UUID with no prefix.
                        generateRandomNumber();
                    }
                }
            } else {
                openUdid = "ANDROID:" + androidId;
            }
        }
    }

    private void generateRandomNumber() {
        openUdid = UUID.randomUUID().toString();
    }

    private void generateWifiId(Context context) {
        try {
            final WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = manager.getConnectionInfo();
            final String szWifiMAC = info.getMacAddress();

            if (szWifiMAC != null) {
                openUdid = "WIFIMAC:" + szWifiMAC;
            }
        } catch (final Exception ignored) {

        }
    }

    private void saveKeysInPreferences(Context openUDIDContext, final SharedPreferences preferences) {
        // Generate a new OpenUDID
        generateOpenUDIDInContext(openUDIDContext);

        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(OpenUDIDUtil.PREF_KEY, openUdid);
        // commit writes synchronously, so the value is stored before the constructor returns.
        editor.commit();
    }

    public String getOpenUDIDInContext() {
        // convertToSha1 hashes the UTF-8 bytes into 40 uppercase hex digits, so regulated callers
        // get the hash rather than the raw source value.
        return this.isRegulatedModeEnabled ? EncryptionUtil.convertToSha1(this.openUdid) : this.openUdid;
    }
}
