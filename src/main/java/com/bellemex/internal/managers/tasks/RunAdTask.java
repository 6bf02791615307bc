package com.bellemex.internal.managers.tasks;

import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.adspace.handlers.AdQueueTTLHandler;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.managers.AdManager;

/**
 * Gets the ad to run: the next prefetched ad whose time to live has not run out, else a new one
 * from the ad server (in the background). The result goes through the ad manager's checks, and
 * {@link #execute(AdInfo)} then runs it.
 */
public class RunAdTask extends AsyncTask<Void, Void, AdInfo> implements AdTask {

	private final AdTaskContext adTaskContext;
	private PerfReq perfReq;

	public RunAdTask(AdTaskContext adTaskContext) {
		this.adTaskContext = adTaskContext;
	}

	@Override
	protected AdInfo doInBackground(Void... params) {
		AdManager adManager = adTaskContext.getAdManager();
		AdInfo adInfo = new AdQueueTTLHandler(adManager.getAdQueueHandler()).getAdInfo();
		if (adInfo == null) {
			perfReq = adTaskContext.getPerformanceMeasurer().getNewPerfRequest();
			adInfo = adManager.requestAd(perfReq);
		}
		return adInfo;
	}

	/**
	 * A null ad was already reported by requestAd (throttled or failed), so only an answer goes on.
	 */
	@Override
	protected void onPostExecute(AdInfo adInfo) {
		if (adInfo != null) {
			adTaskContext.getAdManager().processResultData(this, adInfo, perfReq);
		}
	}

	@Override
	public void execute(AdInfo adInfo) {
		AdManager adManager = adTaskContext.getAdManager();
		adManager.getAdQueueHandler().addElement(adInfo);
		adManager.onRunAd();
	}
}
