package com.bellemex.internal.managers;

import com.bellemex.internal.logging.Logger;
import com.bellemex.internal.logging.LoggerFactory;

/**
 * Tracks how the audio or video of one ad is played (started, paused or stopped at a position,
 * played to the end). The SDK holds no tracking address, so the events are written to the SDK
 * log with the device, sid, request, ad and media they belong to; in regulated mode the device
 * is left out.
 */
public class WSNotificationManager {

	private final Logger logger = LoggerFactory.getLogger(WSNotificationManager.class);
	private final String trackingKey;

	public WSNotificationManager(String deviceUUID, String sid, String requestId, String adId, String mediaId, boolean regulatedMode) {
		this.trackingKey = "device=" + (regulatedMode ? "" : deviceUUID) + " sid=" + sid + " reqId=" + requestId
				+ " adId=" + adId + " media=" + mediaId;
	}

	private void track(String event, int positionMs) {
		logger.info("media " + event + (positionMs >= 0 ? " at " + positionMs + " ms" : "") + " " + trackingKey);
	}

	public void notifyAudioStarted() {
		track("audio started", -1);
	}

	public void notifyAudioPaused(int positionMs) {
		track("audio paused", positionMs);
	}

	public void notifyAudioPlayedToEnd(int durationMs) {
		track("audio played to end", durationMs);
	}

	public void notifyVideoStarted() {
		track("video started", -1);
	}

	public void notifyVideoStoped(int positionMs) {
		track("video stopped", positionMs);
	}

	public void notifyVideoPlayedToEnd(int durationMs) {
		track("video played to end", durationMs);
	}
}
