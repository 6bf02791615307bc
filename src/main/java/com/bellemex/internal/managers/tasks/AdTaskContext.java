package com.bellemex.internal.managers.tasks;

import android.content.Context;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.managers.AdManager;
import com.bellemex.internal.managers.FileCacheManager;
import com.bellemex.internal.managers.PerformanceMeasurementManager;

/**
 * What the ad tasks of one ad manager share: the manager, its context (the ad space's
 * activity), the device info, the request measurements and the media cache.
 */
public class AdTaskContext {

	private final AdManager adManager;
	private final Context context;
	private final DeviceInfo deviceInfo;
	private final PerformanceMeasurementManager performanceMeasurer;
	private FileCacheManager fileCacheManager;

	public AdTaskContext(AdManager adManager, Context context, DeviceInfo deviceInfo) {
		this.adManager = adManager;
		this.context = context;
		this.deviceInfo = deviceInfo;
		this.performanceMeasurer = new PerformanceMeasurementManager();
	}

	public AdManager getAdManager() {
		return adManager;
	}

	public Context getAdManagerContext() {
		return context;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public PerformanceMeasurementManager getPerformanceMeasurer() {
		return performanceMeasurer;
	}

	/**
	 * Made on first use, so an ad space that never prefetches opens no cache folder.
	 */
	public synchronized FileCacheManager getFileCacheManager() {
		if (fileCacheManager == null) {
			fileCacheManager = new FileCacheManager(context, deviceInfo);
		}
		return fileCacheManager;
	}
}
