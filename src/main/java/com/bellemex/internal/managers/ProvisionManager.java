package com.bellemex.internal.managers;

import android.net.Uri;
import android.os.AsyncTask;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.interfaces.ProvisionCompletionListener;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.WSURLEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * This class abstracts all the provision logic for the SDK.
 */
public class ProvisionManager {
	public enum ProvisionState {UNPROVISIONED, IN_PROGRESS, DONE, FAILED}
	private static final String BASE_URL = "https://engine.example/map/provisioning";
	private static final String URL_PARAMETER_SDK_VERSION = "sdkVer";
	private static final String URL_PARAMETER_APP_ID = "appId";
	private static final String URL_PARAMETER_OS_PLATFORM = "platform";
	private static final String URL_PARAMETER_APP_VERSION = "appVersion";
	private static final String SDK_ENABLED = "isSDKEnabled";
	private static final String SESSION_CRYPTO_KEY = "sessionCryptoKey";
	private static final String SESSION_KEY_INDEX = "sessionKeyIndex";
	/**
	 * Each provision try is counted. After 10 tries, isMaxProvisionerTryReached returns true once
	 * and resets the count.
	 */
	private static final int MAX_PROVISION_COUNT = 10;

	private static ProvisionManager instance;
	private DeviceInfo deviceInfo;
	private ProvisionState provisionState = ProvisionState.UNPROVISIONED;
	private int provisionTryCount = 0;
	private HashMap<String, Object> provisionDataContainer;
	private HttpManager httpManager;
	private List<ProvisionCompletionListener> completeListenerList;

	private ProvisionManager(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		httpManager = new HttpManager();
		completeListenerList = new ArrayList<ProvisionCompletionListener>();
		provisionState = ProvisionState.UNPROVISIONED;
		provisionTryCount = 0;
	}

	/**
	 * This method creates the provision url that will be used to 
	 * get Provision key and determine whether the SDK is enabled or not.
	 * 
	 * @return the built provision url
	 */
	private String createProvisionUrl(){
		// appendQueryParameter percent-encodes values. encodeRFC3986ExtraCharaters then encodes
		// extra characters in the query.
		Uri.Builder builder = Uri.parse(BASE_URL).buildUpon();

		// APPID
		builder.appendQueryParameter(URL_PARAMETER_APP_ID, deviceInfo.getDeviceAppId());
		
		// APP VERSION
		builder.appendQueryParameter(URL_PARAMETER_APP_VERSION, deviceInfo.getDeviceAppVersion());
		
		// Platform
		builder.appendQueryParameter(URL_PARAMETER_OS_PLATFORM, deviceInfo.getDeviceOSPlatfrom());
		
		// SDK Version
		builder.appendQueryParameter(URL_PARAMETER_SDK_VERSION, "4.8.8");
		
		return builder.build().toString();
	}

	/**
	 * This method passes the query of the passed url to {@link WSURLEncoder#encodeRFC3986ExtraCharacters(String)} which 
	 * encodes RFC3986 extra characters 
	 * @param url
	 * @return the url with the encoded query
	 */
	private String encodeRFC3986ExtraCharaters(String url) {
		// The url must contain '?', or urlChunks[1] throws ArrayIndexOutOfBoundsException. Text
		// after a second '?' is dropped.
		String urlChunks[] = url.split("[?]");
		return urlChunks[0] + "?" +  WSURLEncoder.encodeRFC3986ExtraCharacters(urlChunks[1]);
	}

	/**
	 * This method parses the passed JSON string and stores the values in an key-value data structure. 
	 * @param jsonString
	 */
	private void parseJson(String jsonString) {

		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// optString returns an empty string for a missing key, which isSdkEnabled reads as
			// false.
			String sdkEnabled = jsonObject.optString("sdkEnabled");
			if (sdkEnabled != null){
				storeKey(SDK_ENABLED, sdkEnabled);
			}

			JSONObject sessionInfo = jsonObject.optJSONObject("sessionInfo");
			if (sessionInfo != null){
				String cryptokeyValue = sessionInfo.optString("key");
				if (cryptokeyValue != null) {
					storeKey(SESSION_CRYPTO_KEY , cryptokeyValue);
				}
				String keyIndex = sessionInfo.optString("keyIndex");
				if (keyIndex != null) {
					storeKey(SESSION_KEY_INDEX , keyIndex);
				}
			}
			// DONE is set only after the whole response parses. A JSON error leaves FAILED, so
			// provision can try again.
			provisionState = ProvisionState.DONE;

		} catch (Exception e) {
			provisionState = ProvisionState.FAILED;
		}
	}

	/**
	 * This method calls the {@link ProvisionCompletionListener#onProvisionComplete()} 
	 * method of the added listeners.
	 */
	private void provisionCompleted() {
		// Listeners are called from a copy so one can remove itself during the callback. Only the
		// copy is emptied, so listeners stay registered.
		List<ProvisionCompletionListener> tempList = new ArrayList<ProvisionCompletionListener>();
		tempList.addAll(completeListenerList);
		Iterator<ProvisionCompletionListener> iterator = tempList.iterator();
		while(iterator.hasNext()){
			ProvisionCompletionListener listener = iterator.next();
			listener.onProvisionComplete();
			iterator.remove();
		}
	}

	/**
	 * This method returns the ProvisionManager Instance
	 * @param deviceInfo
	 */
	public static ProvisionManager sharedInstance(DeviceInfo deviceInfo) {
		// The DeviceInfo from the first call is kept, and later arguments are ignored.
		if (instance == null) {
			instance = new ProvisionManager(deviceInfo);
		}
		return instance;
	}

	/**
	 * This method stores the passed key-data pair in its internal data structure
	 * @param key
	 * @param data
	 */

	private void storeKey(String key, Object data) {
		if (provisionDataContainer == null) {
			provisionDataContainer = new HashMap<String, Object>();
		}
		provisionDataContainer.put(key, data);
	}

	/**
	 * This method adds the passed {@link ProvisionCompletionListener} instance to the listenerList
	 * @param listener
	 */
	public synchronized void addProvisionCompleteListener (ProvisionCompletionListener listener) {
		if (completeListenerList != null) {
			completeListenerList.add(listener);
		}
	}

	/**
	 * Returns the Provision State of the SDK
	 */
	public ProvisionState getProvisionState() {
		return provisionState;
	}

	/**
	 * Returns the session crypto key used by the token encryption mechanism
	 */
	public String getSessionCryptoKey() {
		return (String)readKey(SESSION_CRYPTO_KEY);
	}

	/**
	 * Returns the session key index used by the token encryption mechanism
	 */
	public String getSessionKeyIndex() {
		return (String)readKey(SESSION_KEY_INDEX);
	}

	/**
	 * Returns whether SDK has reached max. provision count, resetting the count when it has
	 */
	public boolean isMaxProvisionerTryReached() {
		// Reaching the limit resets the count, so the following calls return false until ten more
		// tries are made.
		if (provisionTryCount >= MAX_PROVISION_COUNT) {
			provisionTryCount = 0;
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the SDK is provisioned successfully or not
	 */
	public boolean isProvisioned() {
		return provisionState == ProvisionState.DONE;
	}

	/**
	 * Returns the state(enabled/disabled) of the SDK
	 */
	public boolean isSdkEnabled() {
		Object object = (Object)readKey(SDK_ENABLED);
		// Only the text "true", in any case, enables the SDK. A missing key gives false.
		return object != null && Boolean.valueOf(object.toString());
	}

	/**
	 * This method provisions the SDK.<br>
	 * It downloads the provisioning parameters from the server on a background 
	 * task and parses them. A new try is only started when the SDK is not 
	 * provisioned yet or the previous try failed, and every try is counted.
	 */
	public void provision() {
		// IN_PROGRESS and DONE block new tries, so this method starts at most one task at a time.
		if (provisionState == ProvisionState.UNPROVISIONED ||  provisionState == ProvisionState.FAILED) {
			provisionState = ProvisionState.IN_PROGRESS;
			new ProvisionSDKTask().execute(encodeRFC3986ExtraCharaters(createProvisionUrl()));
			// A try is counted when the task starts, not when it finishes.
			provisionTryCount++;
		}
	}

	/**
	 * This method returns value for the passed key from its key-value data structure
	 * @param key
	 */
	public Object readKey(String key) {
		return provisionDataContainer != null ? provisionDataContainer.get(key) : null;
	}

	/**
	 * This method removes the passed {@link ProvisionCompletionListener} instance from the listenerList
	 * @param listener
	 */
	public synchronized void removeProvisionCompleteListener(ProvisionCompletionListener listener) {
		if (completeListenerList != null && !completeListenerList.isEmpty()) {
			completeListenerList.remove(listener);
		}
	}

	/**
	 * This class extends AsyncTask and performs following tasks on background thread:<br>
	 * <p>
	 * 1. downloads  the provisioning params<br>
	 * 2. parses the JSON for the params and stores them <br>
	 * </p>
	 *
	 */
	private class ProvisionSDKTask extends  AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				// This runs on a background thread, and provisionState written here is read from
				// other threads.
				byte[] responseBytes = httpManager.getResponseFromHttpRequest(params[0], null);
				if (responseBytes != null) {
					parseJson(IOUtils.convertByteArraytoString(responseBytes));
				}
			} catch (Exception e) {
				// A network, status or parsing failure marks FAILED. Listeners are not notified of
				// failures.
				provisionState = ProvisionState.FAILED;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the main thread, so listeners are called there, and only after
			// a successful parse.
			if (provisionState == ProvisionState.DONE) {
				provisionCompleted();
			}
		}
	}
}
