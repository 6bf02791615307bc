package com.bellemex.internal.managers;

import com.bellemex.internal.entity.PerfReq;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is responsible for managing all performance requests
 * as well as selecting which requests should be sent to the server.
 */
public class PerformanceMeasurementManager {

	private List<PerfReq> activeRequests = new CopyOnWriteArrayList<PerfReq>();
	
	private void addActivePerfReq(PerfReq pr) {
		activeRequests.add(pr);
	}
	
	/**
	 * Removes and returns the first request whose status is no longer UNKNOWN, or null if there is
	 * none. Copy-on-write allows removal during iteration.
	 */
	public PerfReq getFinishedRequest() {
		Iterator<PerfReq> iterator = activeRequests.iterator();
		while (iterator.hasNext()) {
			PerfReq pr = iterator.next();
			if (pr.getStatus() != PerfReq.PerformanceStatus.UNKNOWN) {
				activeRequests.remove(pr);
				return pr;
			}
		}
		return null;
	}
	
	public PerfReq getNewPerfRequest() {
		PerfReq newRequest = new PerfReq();
		// Started before it is tracked, so timing begins at creation.
		newRequest.start();
		addActivePerfReq(newRequest);
		return newRequest;
	}
}
