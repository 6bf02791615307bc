/*
 * Sends one GET request to the linking endpoint on a background thread and returns the parsed JSON
 * reply to a listener on the UI thread. doInBackground copies the RequestObject's app, client,
 * identifier and device fields into query parameters and sends the object's user agent as a
 * header. It parses the body only on HTTP 200. Any other status, an I/O failure or unparsable JSON
 * yields null, which onPostExecute still passes to the listener set by setResponseListener.
 */
package com.bellemex.internal.linking;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkWeb extends AsyncTask<RequestObject, Void, JSONObject> {


    /**
     * Query parameter names; each value comes from the matching RequestObject getter.
     */
    private final static String DEVICE_MODEL = "device.model";
    private final static String DEVICE_MANUFACTURER = "device.manufacturer";
    private final static String DEVICE_OS_PLATFORM = "os.platform";
    private final static String DEVICE_OS_VERSION = "os.version";
    private final static String CLIENT_ID = "client.id";
    private final static String CLIENT_VERSION = "client.version";
    private final static String APP_ID = "app.id";
    private final static String APP_VERSION = "app.version";
    private final static String ANDROID_IDFA = "id.androidIdfa";

    /**
     * Base request URL; Uri.Builder appends each parameter with its value encoded.
     */
    private static final String LINK_ENDPOINT = "https://lid.linking.example/lid/v1/getLinkUrl?";
    private ServiceResponseListener responseListener;
    private static final String TAG = "TagApp";

    @Override
    protected JSONObject doInBackground(RequestObject... requestObjects) {
        JSONObject responseJSON = null;
        HttpURLConnection conn = null;
        BufferedReader responseReader = null;
        try {
            // Only the first request object is used, and an empty argument array throws
            // ArrayIndexOutOfBoundsException, which the IOException handler does not catch.
            RequestObject rObj = requestObjects[0];
            Uri.Builder builder = Uri.parse(LINK_ENDPOINT).buildUpon();
            builder.appendQueryParameter(APP_ID, rObj.getAppId())
                    .appendQueryParameter(APP_VERSION, rObj.getAppVersion())
                    .appendQueryParameter(CLIENT_ID, rObj.getClientId())
                    .appendQueryParameter(CLIENT_VERSION, rObj.getClientVersion())
                    .appendQueryParameter(ANDROID_IDFA, rObj.getAndroidIdfa())
                    .appendQueryParameter(DEVICE_MANUFACTURER, rObj.getDeviceManufacturer())
                    .appendQueryParameter(DEVICE_MODEL, rObj.getDeviceModel())
                    .appendQueryParameter(DEVICE_OS_PLATFORM, rObj.getDeviceOSPlatform())
                    .appendQueryParameter(DEVICE_OS_VERSION, rObj.getDeviceOSVersion());

            Uri builtUri = builder.build();

            URL url = new URL(builtUri.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Caching is off, so each call reaches the server.
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", rObj.getUserAgent());

            // getResponseCode sends the request, and a connection failure surfaces here as an
            // IOException.
            int responseCode = conn.getResponseCode();
            // Only HTTP 200 reads a body; every other code leaves responseJSON null.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:

                    responseReader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder responseBuilder = new StringBuilder();
                    String line = null;
                    while ((line = responseReader.readLine()) != null) {
                        // Lines are rejoined with newlines because readLine strips the
                        // terminators.
                        responseBuilder.append(line + "\n");
                    }
                    responseReader.close();

                    try {
                        // A malformed body is ignored and leaves the result null.
                        responseJSON = new JSONObject(responseBuilder.toString());
                    } catch (JSONException e) {

                    }

                    break;

            }

        } catch (IOException e) {
            e.printStackTrace();
            return responseJSON;
        } finally {
            // On the success path the reader is already closed; closing it again does nothing, and
            // close errors are ignored.
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseJSON;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        // Runs on the UI thread, and a null result is forwarded as well, so listeners must handle
        // null.
        if (responseListener != null)
            responseListener.onResponse(jsonObject);
    }

    public void setResponseListener(ServiceResponseListener responseListener) {
        this.responseListener = responseListener;
    }

}
