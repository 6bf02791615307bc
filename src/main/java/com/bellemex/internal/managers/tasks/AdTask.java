package com.bellemex.internal.managers.tasks;

import com.bellemex.AdInfo;

/**
 * An ad fetch task; the ad manager hands it the ad that passed its checks to do the task's work.
 */
public interface AdTask {

	void execute(AdInfo adInfo);
}
