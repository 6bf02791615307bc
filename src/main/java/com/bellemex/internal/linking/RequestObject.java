/*
 * Mutable holder for the app, client, device and identifier strings that LinkWeb turns into query
 * parameters and a User-Agent header. Fields start null and are filled through setters with no
 * validation. WSUserLinking fills every field before it starts the request.
 */
package com.bellemex.internal.linking;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestObject {

    /**
     * Sent as id.androidIdfa; WSUserLinking passes its constructor id here, which may be null.
     */
    private String androidIdfa;
    private String appId;
    /**
     * Taken from PackageInfo.versionName, which can be null.
     */
    private String appVersion;
    private String clientId;
    private String clientVersion;
    /**
     * WSUserLinking turns null Build values into empty strings for the three device fields.
     */
    private String deviceManufacturer;
    private String deviceModel;
    private String deviceOSPlatform;
    private String deviceOSVersion;
    /**
     * Sent as the User-Agent header rather than as a query parameter.
     */
    private String userAgent;

    public String getAndroidIdfa() {
        return androidIdfa;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getDeviceManufacturer() {
        return deviceManufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOSPlatform() {
        return deviceOSPlatform;
    }

    public String getDeviceOSVersion() {
        return deviceOSVersion;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setAndroidIdfa(String androidIdfa) {
        this.androidIdfa = androidIdfa;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDeviceManufacturer(String deviceManufacturer) {
        this.deviceManufacturer = deviceManufacturer;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setDeviceOSPlatform(String deviceOSPlatform) {
        this.deviceOSPlatform = deviceOSPlatform;
    }

    public void setDeviceOSVersion(String deviceOSVersion) {
        this.deviceOSVersion = deviceOSVersion;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public JSONObject toJSON() {
        JSONObject jObject = null;
        try {
            jObject = new JSONObject("");
        } catch (JSONException e) {

        }
        return jObject;
    }
}
