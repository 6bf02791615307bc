package com.bellemex.internal.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import com.bellemex.AdInfo;
import com.bellemex.internal.capability.CapabilityManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Assorted {@link java.io} utilities.
 */
public final class IOUtils {

    /**
     * Buffer size used when reading streams.
     */
    private static final int DEFULT_BUFFER_SIZE = 16384;

    private IOUtils() {
    }

    /**
     * Returns a string from a byte[]
     *
     * @param content Contents of the input stream.
     *
     * @return String of given byte array.
     */
    public static String convertByteArraytoString(byte[] content) throws UnsupportedEncodingException {
        return new String(content, "utf-8");
    }

    /**
     * Converts a value in device pixels to MRAID measurement points. In MRAID the view is
     * not supposed to be scaled by density so we cannot do X * density.
     * Points in MRAID is actually closer to DIP but with no scaling.
     *
     * @param pixel Pixels on device.
     * @param arg   Context.
     *
     * @return Measurement point for MRAID.
     */
    public static int convertDevicePixelToMraidPoint(final int pixel, Context arg) {
        return Math.round((float) pixel / arg.getResources().getDisplayMetrics().density);
    }

    /**
     * Converts the Input stream into a byte array.
     *
     * @param is the InputStream to read from.
     *
     * @return a byte array with InputStream contents.
     *
     * @throws IOException if an error occurs.
     */
    public static byte[] convertInputStreamToByteArray(InputStream is) throws IOException {

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        byte[] buffer = new byte[16384];
        int lengthRead;
        while (true) {
            lengthRead = is.read(buffer, 0, buffer.length);
            if (lengthRead == -1) {
                break;
            }
            bo.write(buffer, 0, lengthRead);
        }
        bo.flush();
        bo.close();
        return bo.toByteArray();
    }

    /**
     * Converts the Input stream into a String.
     *
     * @param is the InputStream to read from.
     *
     * @return a string with InputStream contents.
     *
     * @throws IOException if an error occurs.
     */
    public static String convertInputStreamToString(InputStream is) throws IOException {
        StringBuilder htmlString = new StringBuilder();
        Reader reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
        int nextLetter;
        while ((nextLetter = reader.read()) != -1) {
            htmlString.append((char) nextLetter);
        }
        return htmlString.toString();
    }

    /**
     * Converts MRAID measurement point to device-specific pixel (px) value for given context
     *
     * @param measPoint the MRAID measurement point value
     *
     * @return Device pixel value.
     */
    public static int convertMraidPointToDevicePixel(final int measPoint, final Context context) {
        return Math.round(measPoint * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Generates byte array from hexadecimal string
     *
     * @param cipherBytes : String to be converted to byte[]
     *
     * @return Converted byte[] .
     */
    public static byte[] getBytesFromHexString(String cipherBytes) {
        byte[] ret = null;
        boolean blank = StringUtils.isBlank(cipherBytes);
        try {
            if (!blank) {
                int len = cipherBytes.length();
                boolean canBeDividedByTwo = len % 2 == 0;
                if (canBeDividedByTwo) {
                    ret = new byte[len / 2];
                    for (int i = 0; i < len; i += 2) {
                        ret[i / 2] = (byte) ((Character.digit(cipherBytes.charAt(i), 16) << 4)
                                + Character.digit(cipherBytes.charAt(i + 1), 16));
                    }
                }
            }
        } catch (Exception ignore) {

        }
        return ret;
    }

    /**
     * Generates byte array from string
     *
     * @param cipherBytes : String to be converted to byte[]
     *
     * @return Converted byte[] .
     */
    public static byte[] getBytesFromString(String cipherBytes) {
        byte[] testBytes = null;
        if (!StringUtils.isBlank(cipherBytes)) {
            try {
                testBytes = cipherBytes.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {

            }
        }
        return testBytes;
    }

    /**
     * Returns the cache file for the given url.
     *
     * @param context Context, never {@code null}.
     * @param url     Url, never {@code null}.
     *
     * @return Cache file.
     */
    public static File getCachedFile(Context context, String url) {
        File cacheDir = getMediaCacheDir(context);
        return new File(cacheDir, getHashedUrl(url));

    }

    /**
     * Converts the DP to Pixels
     *
     * @param arg Context
     * @param dp  int
     *
     * @return int
     */
    public static int getDpToPix(Context arg, int dp)
    {
            Resources r = arg.getResources();
            return (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics() );
    }

    /**
     * Gets the location on SD card where cache files are to be stored.
     *
     * @return The public cache directory (files are not deleted on application uninstall).
     */
    @TargetApi(8)
    public static File getExternalStoragePublicCacheDir() {
        File cacheDir = null;
        try {
            cacheDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "//ws-sdk");
            if (cacheDir != null && !cacheDir.exists()) {
                cacheDir.mkdir();
            }
        } catch (Exception e) {
        }
        return cacheDir;
    }

    /**
     * Hashes the url given
     *
     * @param url The string that needs to be hashed
     *
     * @return The hashed string
     */
    public static String getHashedUrl(String url) {
        return Integer.toHexString(url.hashCode());
    }

    /**
     * Gets the location on SD card where cache files are to be stored.
     *
     * @return The media cache directory
     */
    public static File getMediaCacheDir(Context context) {
        File cacheDir = null;
        try {
            if (Build.VERSION.SDK_INT >= 8) {
                File baseCacheDir = context.getExternalCacheDir();
                if (baseCacheDir == null) {
                    baseCacheDir = context.getCacheDir();
                }
                cacheDir = new File(baseCacheDir.getAbsolutePath() + "//ws-sdk");
                if (cacheDir != null && !cacheDir.exists()) {
                    cacheDir.mkdir();
                }

            } else {
                cacheDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "//ws-sdk");
                if (cacheDir != null && !cacheDir.exists()) {
                    cacheDir.mkdir();
                }
            }
        } catch (Exception e) {
        }
        return cacheDir;
    }

    /**
     * Checks if a local storage is both writeable and write permission is granted.
     *
     * @return true if a local storage is writeable and write permission is granted, false otherwise.
     */
    public static boolean isLocalStorageAccessible(Context context) {
        return isLocalStorageWritable() && isWritePermissionGranted(context);
    }

    /**
     * Checks if a local storage is writeable.
     *
     * @return True if external storage is mounted, false otherwise.
     */
    public static boolean isLocalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * @param urlParam Set with URL Parameters
     *
     * @return true if <code>urlParam</code> is reserved or false is passed in <code>urlParam</code>
     *         is not reserved.
     */
    public static boolean isReservedUrlParameter(final String urlParam) {
        final List<String> reservedParams = new ArrayList<String>();
        reservedParams.add("sid");
        reservedParams.add("ver");
        reservedParams.add("openUdid");
        reservedParams.add("openUdid.sha1");
        reservedParams.add("deviceManufacturer");
        reservedParams.add("deviceModel");
        reservedParams.add("deviceVersion");
        reservedParams.add("deviceOsPlatform");
        reservedParams.add("deviceLocale");
        reservedParams.add("operator");
        reservedParams.add("countryCode");
        reservedParams.add("screenWidthPx");
        reservedParams.add("screenHeightPx");
        reservedParams.add("connectionType");
        reservedParams.add("coordinates");
        reservedParams.add("bssid");
        reservedParams.add("ssid");
        reservedParams.add("cellid");
        reservedParams.add("celllac");
        reservedParams.add("cellpsc");
        reservedParams.add("androidId");
        reservedParams.add("androidId.sha1");
        reservedParams.add("perf_ms");
        reservedParams.add("perf_reqid");
        reservedParams.add("perf_status");
        reservedParams.add("format");
        reservedParams.add("callback");
        reservedParams.add("mode");
        reservedParams.add("expandDirection");
        return reservedParams.contains(urlParam);
    }

    /**
     * Convenience method to check the device's capability and the capabilities required for a
     * particular ad and returns true if the device is capable of supporting the given ad and
     * returns false otherwise.
     *
     * @param adInfo   - AdInfo of the ad
     * @param activity - Context instance
     *
     * @return true/false respectively
     */
    public static boolean isValidAdInfo(AdInfo adInfo, Context activity) {
        boolean validAd = true;
        final boolean speechKitCapabilityPermitted =
                (adInfo.getSpeechKitInfo() != null) ? CapabilityManager.isRecordAudioCapabilityPermitted(activity) : true;

        final boolean calendarCapability = (adInfo.getCode().contains("/*SDK Calendar ")) ? (speechKitCapabilityPermitted &&
                CapabilityManager.isCalendarCapabilityPermitted(
                        activity)) : speechKitCapabilityPermitted;

        if (!calendarCapability) {
            validAd = false;
        }

        return validAd;
    }

    /**
     * Checks if Write access (to the memory card) capability has been granted.
     *
     * @return True if write access has been granted, false otherwise.
     */
    public static boolean isWritePermissionGranted(Context context) {
        return CapabilityManager.isStorageCapabilityPermitted(context);
    }

    /**
     * Parses text value with pixel units to integer value
     *
     * @param value Text value to convert to integer
     *
     * @return Integer value
     */
    public static int parsePixelString(String value) {
        int noOfPixels = 0;
        if (value != null && value.trim().length() > 0 && !value.equalsIgnoreCase("auto")) {
            try {
                String temp = value.replace("px", "");
                noOfPixels = Integer.parseInt(temp);
            } catch (NumberFormatException e) {

            }
        }
        return noOfPixels;
    }
}
