package com.bellemex.internal.views.avrpc;

/**
 * Which controls a Wisper video player shows; the page switches each one through the player's
 * properties. All are shown at first.
 */
public class VideoControlPanel {
	public boolean showCloseButton = true;
	public boolean showControlsContainer = true;
	public boolean showFullscreenButton = true;
	public boolean showPlayPauseButton = true;
	public boolean showVideoTimeLabel = true;
	public boolean showBufferingIndicator = true;
	public boolean showProgressBar = true;
}
