/*
 * Fetches the advertising ID from Google Play services on a background thread and reports it to a
 * callback once the task finishes. The callback gets either the ID with a null error, or a null ID
 * with a non-null exception.
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisementIdFetchTask extends AsyncTask<Void, Void, String> {

	interface AdvertisementIdFetcherCallback{
		void didReceiveAdvertisementId(String advertisementId, Exception error);
	}

	AdvertisementIdFetcherCallback callback;
	private Context context;
	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute. It stays null when
	 * the lookup completed but gave no ID.
	 */
	private Exception fetchError;

	public AdvertisementIdFetchTask(AdvertisementIdFetcherCallback callback, Context context){
		this.callback = callback;;
		this.context = context;
	}

	private void returnError(Exception e){
		callback.didReceiveAdvertisementId(null, e);
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			if(AdvertisingIdClient.getAdvertisingIdInfo(context) != null){
				return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
			}
		} catch (GooglePlayServicesRepairableException |
				GooglePlayServicesNotAvailableException | IOException e) {
			fetchError = e;
		}
		// Reached both when one of the caught exceptions occurred and when no ID info came back.
		return null;
	}

	@Override
	protected void onPostExecute(String advertisementId) {
		super.onPostExecute(advertisementId);
		if(advertisementId != null){
			callback.didReceiveAdvertisementId(advertisementId, null);
		}else{
			// With no ID and no caught exception, a new IllegalStateException is passed, so the
			// error branch never reports a null error.
			returnError(fetchError != null ? fetchError : new IllegalStateException("Illegal state, Advertising ID returned null"));
		}
	}
}
