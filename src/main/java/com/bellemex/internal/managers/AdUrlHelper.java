/*
 * Builds the ad request URL in two layers. A cached part holds scheme, host, path, sid and device
 * values and is built once by cacheRequestUrl. Each prepareRequestUrl call then appends extra
 * parameters, disabled capabilities, ad space width and scale, the last finished performance
 * measurement and, outside regulated mode, the location and geo data. Regulated mode also swaps
 * the platform ID for its SHA-1 hash and drops the cache so the swap takes effect.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Build;

import com.bellemex.internal.capability.CapabilityManager;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.util.EncryptionUtil;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdUrlHelper
{
    /**
     * Query parameter names; setExtraURLParameter checks names through
     * IOUtils.isReservedUrlParameter, not against these constants directly.
     */
    public static final String URL_PARAMETER_SID = "sid";
    public static final String URL_PARAMETER_VER = "ver";
    public static final String URL_PARAMETER_APP_ID = "appId";
    public static final String URL_PARAMETER_APP_VERSION = "appVersion";
    public static final String URL_PARAMETER_SCREEN_WIDTH = "screenWidthPx";
    public static final String URL_PARAMETER_SCREEN_HEIGHT = "screenHeightPx";
    public static final String URL_PARAMETER_DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String URL_PARAMETER_DEVICE_OS_PLATFORM = "deviceOsPlatform";
    public static final String URL_PARAMETER_OPAERATOR = "operator";
    public static final String URL_PARAMETER_COUNTRY_CODE = "countryCode";
    public static final String URL_PARAMETER_PLATFROM_DEVICE_ID = "androidId";
    public static final String URL_PARAMETER_PLATFROM_DEVICE_ID_REGULATED_MODE = "androidId.sha1";
    public static final String URL_PARAMETER_ADVERTISING_ID = "androidIdfa";
    public static final String URL_PARAMETER_DNT = "dnt";
    public static final String URL_PARAMETER_OPEN_UDID = "openUdid";
    public static final String URL_PARAMETER_OPEN_UDID_REGULATED_MODE = "openUdid.sha1";
    public static final String URL_PARAMETER_PREFETCH = "prefetch";
    public static final String URL_PARAMETER_CONNECTION_TYPE = "connectionType";
    public static final String URL_PARAMETER_DEVICE_MODEL = "deviceModel";
    public static final String URL_PARAMETER_DEVICE_VERSION = "deviceVersion";
    public static final String URL_PARAMETER_DEVICE_LOCALE = "deviceLocale";
    public static final String URL_PARAMETER_NEIGHBOUR_WIFIS = "nwifis";
    public static final String URL_PARAMETER_BSSID = "bssid";
    public static final String URL_PARAMETER_SSID = "ssid";
    public static final String URL_PARAMETER_COORDINATES = "coordinates";
    public static final String URL_PARAMETER_CELLID = "cellid";
    public static final String URL_PARAMETER_CELLLAC = "celllac";
    public static final String URL_PARAMETER_CELLPSC = "cellpsc";
    public static final String URL_PARAMETER_NEIGHBOUR_CELLS = "ncells";
    public static final String URL_PARAMETER_DISABLED_DEVICE_CAPABILITIES = "ddc";
    public static final String URL_PARAMETER_REQUIRES_HTTPS = "requireshttps";
    public static final String URL_PARAMETER_PERFORMANCE_REQUEST_ID = "perf_reqid";
    public static final String URL_PARAMETER_PERFORMANCE_MEASUREMENT = "perf_ms";
    public static final String URL_PARAMETER_PERFORMANCE_STATUS = "perf_status";
    public static final String URL_PARAMETER_ADSPACE_WIDTH = "adSpaceWidth";
    public static final String URL_PARAMETER_ADSPACE_WIDTH_SCALE_FACTOR = "adSpaceWidthScale";

    private static final String URL_AUTHORITY = "adserver.example";
    private static final String URL_PATH = "map/engine/sdk";
    private static final String URL_SCHEME = "https";

    private final DeviceInfo deviceInfo;
    private String sid;
    private final PerformanceMeasurementManager performanceMeasurer;
    /**
     * Sent on every request, as "0" until setAdSpaceWidthInDIP is called.
     */
    private int adSpaceWidthInDIP = 0;
    /**
     * Null until the first setExtraURLParameter call, and any caller treats null as no extras.
     */
    private Map<String, String> extraURLParams;
    private Location currentUserLocation = null;
    private boolean isRegulatedModeEnabled;
    private GeoInformationManager geoManager;
    /**
     * Empty and null both mean not built yet, because prepareRequestUrl tests the trimmed length.
     */
    private String preCachedRequestUrl = "";

    public AdUrlHelper(PerformanceMeasurementManager performanceMeasurementManager,
                       DeviceInfo deviceInfo, String sid)
    {
        this.performanceMeasurer = performanceMeasurementManager;
        this.deviceInfo = deviceInfo;
        this.sid = sid;
        this.geoManager = new GeoInformationManager(deviceInfo);
    }

    /**
     * Blank values are skipped, so a missing device value leaves the parameter out rather than
     * sending it empty.
     */
    private void addNonEmptyUrlParameter(Uri.Builder builder, String parameterName, String
            parameterValue)
    {
        if (!StringUtils.isBlank(parameterValue))
        {
            builder.appendQueryParameter(parameterName, parameterValue);
        }
    }

    /**
     * Built once and cached in preCachedRequestUrl. Changes to sid or device values reach the
     * URL only after clearRequestCache; setRegulatedMode drops the cache itself.
     */
    private String cacheRequestUrl()
    {
        Uri.Builder builder = new Uri.Builder();
        // Only values that are fixed for the session go here; anything that changes per request is
        // added in prepareDynamicRequestValues.
        builder.scheme(URL_SCHEME).authority(URL_AUTHORITY).path(URL_PATH);

        addNonEmptyUrlParameter(builder, URL_PARAMETER_SID, sid);
        addNonEmptyUrlParameter(builder, URL_PARAMETER_VER, "4.8.8");
        addNonEmptyUrlParameter(builder, URL_PARAMETER_APP_ID, deviceInfo.getDeviceAppId());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_APP_VERSION, deviceInfo.getDeviceAppVersion());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_SCREEN_WIDTH, deviceInfo.getDeviceWidth());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_SCREEN_HEIGHT, deviceInfo.getDeviceHeight());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_DEVICE_MANUFACTURER, deviceInfo.getDeviceManufacturer());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_DEVICE_OS_PLATFORM, deviceInfo.getDeviceOSPlatfrom());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_OPAERATOR, deviceInfo.getDeviceOperator());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_COUNTRY_CODE, deviceInfo.getDeviceCountryCode());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_DEVICE_MODEL, deviceInfo.getDeviceModel());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_DEVICE_VERSION, deviceInfo.getDeviceVersion());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_DEVICE_LOCALE, deviceInfo.getDeviceLocale());
        addNonEmptyUrlParameter(builder, URL_PARAMETER_CONNECTION_TYPE, deviceInfo.getDeviceConnectionType());

        // Exactly one ID scheme is sent: the platform ID when isGooglePlayAvailable is false,
        // otherwise the advertising ID with its dnt flag.
        if (!deviceInfo.isGooglePlayAvailable())
        {
            if (!StringUtils.isBlank(deviceInfo.getDevicePlatformID()))
            {
                // In regulated mode only the SHA-1 of the platform ID is sent, under the
                // androidId.sha1 name.
                if (isRegulatedModeEnabled)
                {
                    addNonEmptyUrlParameter(builder, URL_PARAMETER_PLATFROM_DEVICE_ID_REGULATED_MODE, EncryptionUtil.convertToSha1(deviceInfo.getDevicePlatformID()));
                }
                else
                {
                    addNonEmptyUrlParameter(builder, URL_PARAMETER_PLATFROM_DEVICE_ID, deviceInfo.getDevicePlatformID());
                }
            }
        }
        else
        {
            addNonEmptyUrlParameter(builder, URL_PARAMETER_ADVERTISING_ID, deviceInfo.getAdvertisingId());
            // The value is always "true" or "false", so dnt is present whenever this branch runs,
            // even if the advertising ID is blank.
            addNonEmptyUrlParameter(builder, URL_PARAMETER_DNT, (deviceInfo.isLimitAdTrackingEnabled()) ? "true" : "false");
        }

        return builder.build().toString();
    }

    private String getUserLocationAsString(Location userLocation)
    {
        // Locale.ENGLISH keeps the decimal point a dot, so commas only separate fields: latitude
        // 52.5, longitude 13.4, accuracy 20 give "52.500000,13.400000,20.000000".
        return String.format(Locale.ENGLISH, "%f,%f,%f", userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getAccuracy());
    }

    private void prepareDynamicRequestValues(Uri.Builder builder, Context context)
    {
        // The capabilities list is read on every request, so changes reach the next URL without a
        // cache reset.
        String disabledCapabilities = CapabilityManager.getDisabledDeviceCapabilities(context);
        if (!disabledCapabilities.equalsIgnoreCase(""))
        {
            builder.appendQueryParameter(URL_PARAMETER_DISABLED_DEVICE_CAPABILITIES, disabledCapabilities);
        }

        // Below API level 21 the server is asked to require HTTPS with requireshttps=1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            builder.appendQueryParameter(URL_PARAMETER_REQUIRES_HTTPS, "1");
        }

        // Always appended, which guarantees the URL has a query part for the split in AdManager.
        builder.appendQueryParameter(URL_PARAMETER_ADSPACE_WIDTH, "" + adSpaceWidthInDIP);
        builder.appendQueryParameter(URL_PARAMETER_ADSPACE_WIDTH_SCALE_FACTOR, "" + deviceInfo.getDeviceScalingFactorForDIP());

        preparePerformanceRequestValues(builder);
        // In regulated mode, coordinates and geo data are left out entirely.
        if (!isRegulatedModeEnabled)
        {
            if (builder != null)
            {
                if (currentUserLocation != null)
                {
                    builder.appendQueryParameter(URL_PARAMETER_COORDINATES, getUserLocationAsString(currentUserLocation));
                }
                geoManager.appendGEOInformationIntoURL(builder);
            }
        }
    }

    private void preparePerformanceRequestValues(Uri.Builder builder)
    {
        // Reports the last finished measurement, if any, with the next request.
        PerfReq perReq = performanceMeasurer.getFinishedRequest();
        if (perReq != null)
        {
            // An RTT of zero or less is not sent.
            if (perReq.getRTT() > 0)
            {
                builder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_MEASUREMENT, String.valueOf(perReq.getRTT()));
            }
            if (!StringUtils.isBlank(perReq.getRequestId()))
            {
                builder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_REQUEST_ID, perReq.getRequestId());
            }
            // The status is sent whenever a finished measurement exists, even without an RTT or
            // request ID.
            builder.appendQueryParameter(URL_PARAMETER_PERFORMANCE_STATUS, perReq.getStatus().toString());
        }
    }

    public void clearExtraURLParameters()
    {
        if (this.extraURLParams != null)
        {
            this.extraURLParams.clear();
        }
    }

    /**
     * Null is allowed as sid; the next build then omits the sid parameter.
     */
    public void clearRequestCache(String sid)
    {
        this.preCachedRequestUrl = null;
        this.sid = sid;
    }

    /**
     * Returns the live map rather than a copy, so changes by the caller affect later requests; it
     * is null before the first set.
     */
    public Map<String, String> getExtraURLParameters()
    {
        return extraURLParams;
    }

    public String prepareRequestUrl(Context context)
    {
        // The cache is rebuilt lazily here after clearRequestCache or setRegulatedMode blank it.
        if (this.preCachedRequestUrl == null || this.preCachedRequestUrl.trim().length() < 1)
        {
            this.preCachedRequestUrl = cacheRequestUrl();
        }

        Uri.Builder basicURLBuilder = Uri.parse(this.preCachedRequestUrl).buildUpon();

        // Extras are appended in HashMap order, which is unspecified, after the cached part and
        // before the per-request values.
        if (this.extraURLParams != null)
        {
            for (String key : this.extraURLParams.keySet())
            {
                basicURLBuilder.appendQueryParameter(key, this.extraURLParams.get(key));
            }
        }

        prepareDynamicRequestValues(basicURLBuilder, context);
        return basicURLBuilder.build().toString();
    }

    /**
     * True only if the key existed and is gone afterwards; a blank name or an absent key gives
     * false without changing the map.
     */
    public boolean removeExtraURLParameter(String parameterName)
    {
        boolean isRemoved = false;
        if (this.extraURLParams != null && !StringUtils.isBlank(parameterName) && extraURLParams.containsKey(parameterName))
        {
            this.extraURLParams.remove(parameterName);
            isRemoved = !extraURLParams.containsKey(parameterName);
        }
        return isRemoved;
    }

    public void setAdSpaceWidthInDIP(int adSpaceWidthInDIP)
    {
        this.adSpaceWidthInDIP = adSpaceWidthInDIP;
    }

    public void setCurrentUserLocation(Location currentLocation)
    {
        currentUserLocation = currentLocation;
    }

    /**
     * The map is created even when the name is then rejected; blank or reserved names return
     * false, and an existing name is overwritten.
     */
    public boolean setExtraURLParameter(String parameterName, String parameterValue)
    {
        boolean isSet = false;
        if (this.extraURLParams == null)
        {
            extraURLParams = new HashMap<String, String>();
        }
        if (!StringUtils.isBlank(parameterName) && !IOUtils.isReservedUrlParameter(parameterName))
        {
            this.extraURLParams.put(parameterName, parameterValue);
            isSet = true;
        }

        return isSet;
    }

    /**
     * Updates the flag and deviceInfo, and drops the cached URL so the next prepareRequestUrl
     * rebuilds its ID parameter.
     */
    public void setRegulatedMode(boolean isRegulatedMode)
    {
        this.isRegulatedModeEnabled = isRegulatedMode;
        this.preCachedRequestUrl = null;
        if (deviceInfo != null)
        {
            deviceInfo.setRegulatedMode(this.isRegulatedModeEnabled);
        }
    }

    /**
     * Pairs each mode with a numeric code that getStatus returns: 1 for PREFETCH, 0 for DIRECT.
     */
    public enum URLPrefetchStatus
    {
        PREFETCH(1), DIRECT(0);

        private int status;

        private URLPrefetchStatus(int status)
        {
            this.status = status;
        }

        public int getStatus()
        {
            return status;
        }

    }

}
