/*
 * Turns player events into ad-space events and media-session bookkeeping. Starting opens a session
 * before the listener is told, while completing and stopping tell the listener first and then
 * finish the session. The listener is optional and can be set at any time; the session handler is
 * called on each event without a null check, so it must be supplied.
 */
package com.bellemex.internal.views.avrpc;

import com.bellemex.AdSpace;
import com.bellemex.adspace.handlers.AdMediaSessionHandler;
import com.bellemex.adspace.models.MediaType;
import com.bellemex.interfaces.AdMediaEventListener;
import com.bellemex.internal.interfaces.AvPlayerStateListener;

public class AvPlayerStateHandler implements AvPlayerStateListener {

	private AdSpace adSpace;
	private AdMediaSessionHandler adMediaSessionHandler;
	/**
	 * Null until setAdMediaEventListener is called; events then only update the session.
	 */
	private AdMediaEventListener adEventListener;

	public AvPlayerStateHandler(AdSpace adSpace,
			AdMediaSessionHandler adMediaSessionHandler) {
		this.adSpace = adSpace;
		this.adMediaSessionHandler = adMediaSessionHandler;
	}

	@Override
	public void onMediaCompleted(MediaType mediaType) {
		if (adEventListener != null) {
			adEventListener.onMediaCompleted(adSpace, mediaType);
		}
		adMediaSessionHandler.finishMediaSession();
	}

	@Override
	public void onMediaStarting(MediaType mediaType) {
		adMediaSessionHandler.startMediaSession();
		if (adEventListener != null) {
			adEventListener.onMediaStarting(adSpace, mediaType);
		}

	}

	@Override
	public void onMediaStopped(MediaType mediaType) {
		if (adEventListener != null) {
			adEventListener.onMediaStopped(adSpace, mediaType);
		}
		adMediaSessionHandler.finishMediaSession();
	}

	public void setAdMediaEventListener(AdMediaEventListener adMediaEventListener) {
		adEventListener = adMediaEventListener;

	}

}
