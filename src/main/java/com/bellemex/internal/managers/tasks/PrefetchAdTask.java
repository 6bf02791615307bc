package com.bellemex.internal.managers.tasks;

import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.NetworkException;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.managers.FileCacheManager;

/**
 * Fetches the next ad in the background and, when it plays audio or video, stores its media in
 * the file cache. After the ad manager's checks, {@link #execute(AdInfo)} puts it in the ad queue
 * and reports the prefetch.
 */
public class PrefetchAdTask extends AsyncTask<Void, Void, AdInfo> implements AdTask {

	private final AdTaskContext adTaskContext;
	private PerfReq perfReq;
	private PrefetchStatus prefetchStatus = PrefetchStatus.SUCCESS;

	public PrefetchAdTask(AdTaskContext adTaskContext) {
		this.adTaskContext = adTaskContext;
	}

	@Override
	protected AdInfo doInBackground(Void... params) {
		perfReq = adTaskContext.getPerformanceMeasurer().getNewPerfRequest();
		AdInfo adInfo = adTaskContext.getAdManager().requestAd(perfReq);
		if (adInfo != null && adInfo.getStatus() == AdInfo.AdStatus.OK && adInfo.hasMediaContent()) {
			FileCacheManager fileCacheManager = adTaskContext.getFileCacheManager();
			try {
				fileCacheManager.insert(adInfo);
				fileCacheManager.downloadMediaFiles(adInfo);
				adInfo.setCached(true);
			} catch (NetworkException e) {
				prefetchStatus = PrefetchStatus.FAILED;
			}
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
		adTaskContext.getAdManager().getAdQueueHandler().addElement(adInfo);
		adTaskContext.getAdManager().publishPrefetchAd(prefetchStatus);
	}
}
