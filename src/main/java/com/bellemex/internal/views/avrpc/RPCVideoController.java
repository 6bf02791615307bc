/*
 * Extends the audio bridge object into a video player registered as wisp.ai.Video. It adds close
 * plus properties for controls, the close and fullscreen buttons, icon, closable delay, title,
 * frame and individual control elements. Getters and setters pass straight through to the
 * inherited AvController. setRemoteObjectController is replaced so this class keeps its own
 * AdSpace reference, which setFullscreen needs. setSource places the player in the page only while
 * the ad is resumed or its state is undefined.
 */
package com.bellemex.internal.views.avrpc;

import android.util.Log;
import android.widget.RelativeLayout;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdState;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.HashMap;

public class RPCVideoController extends RPCAudioController
{
	private static final String TAG = "RPCVideoController";
	/**
	 * Separate from the parent's private field of the same name; for video instances only this one
	 * is set, by the override of setRemoteObjectController.
	 */
	private AdSpace adSpace;

	public static WisperClassModel registerRpcClass()
	{
		// Built from scratch rather than from the audio model, so play, pause, stop, src,
		// currentTime and volume are repeated here, and changes to them must be made in both
		// places.
		WisperClassModel videoAvClassModel = new WisperClassModel(RPCVideoController.class, "wisp.ai.Video");
		WisperMethod wisperMethod;
		WisperProperty wisperProperty;

		wisperMethod = new WisperMethod("play", "play");
		videoAvClassModel.addInstanceMethod(wisperMethod);

		wisperMethod = new WisperMethod("pause", "pause");
		videoAvClassModel.addInstanceMethod(wisperMethod);

		wisperMethod = new WisperMethod("stop", "stop");
		videoAvClassModel.addInstanceMethod(wisperMethod);

		wisperProperty = new WisperProperty("src", WisperPropertyAccess.READ_WRITE, "setSource",
				WisperParameterType.STRING);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("currentTime", WisperPropertyAccess.READ_WRITE, "setCurrentTime",
				WisperParameterType.NUMBER);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("controls", WisperPropertyAccess.READ_WRITE, "setControls",
				WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("closeButton", WisperPropertyAccess.READ_WRITE, "setCloseButton",
				WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("fullscreen", WisperPropertyAccess.READ_WRITE, "setFullscreen",
				WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("fullscreenButton", WisperPropertyAccess.READ_WRITE, "setFullscreenButton",
				WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("iconPath", WisperPropertyAccess.READ_WRITE, "setProvicerIcon",
				WisperParameterType.STRING);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("closableDelay", WisperPropertyAccess.READ_WRITE, "setClosableDelay",
				WisperParameterType.NUMBER);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("volume", WisperPropertyAccess.READ_WRITE, "setMediaVolume",
				WisperParameterType.NUMBER);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("title", WisperPropertyAccess.READ_WRITE, "setTitle",
				WisperParameterType.STRING);
		videoAvClassModel.addProperty(wisperProperty);

		wisperMethod = new WisperMethod("close", "close");
		videoAvClassModel.addInstanceMethod(wisperMethod);

		// frame arrives as a map of numbers, which setVideoFrame hands to the controller
		// unchanged.
		wisperProperty = new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setVideoFrame",
				WisperParameterType.HASHMAP);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("playPauseButton", WisperPropertyAccess.READ_WRITE, "setPlayPauseButton",
				WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("timeLabel", WisperPropertyAccess.READ_WRITE, "setVideoTimeLabel",
				WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("bufferingIndicator", WisperPropertyAccess.READ_WRITE,
				"setBufferingIndicator", WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("progressBar", WisperPropertyAccess.READ_WRITE, "setProgressBar",
				WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("controlsContainer", WisperPropertyAccess.READ_WRITE,
				"setControlsContainer", WisperParameterType.BOOLEAN);
		videoAvClassModel.addProperty(wisperProperty);

		return videoAvClassModel;
	}

	/**
	 * The implicit super call creates the AvController and the instance id.
	 */
	public RPCVideoController()
	{

	}

	public void close()
	{
		Log.d(TAG, "Method called: close() " + mediaInstanceId);
		controller.close();
	}

	public boolean getBufferingIndicator()
	{
		return controller.isBufferingIndicatorVisible();
	}

	public int getClosableDelay()
	{
		return controller.getClosableDelay();
	}

	public boolean getCloseButton()
	{
		return controller.getCloseButton();
	}

	public boolean getControls()
	{
		return controller.getControlsVisibility();
	}

	public boolean getControlsContainer()
	{
		return controller.getControlsContainer();
	}

	public boolean getFullscreen()
	{
		return controller.getFullscreen();
	}

	public boolean getFullscreenButton()
	{
		return controller.getFullscreenButton();
	}

	public boolean getPlayPauseButton()
	{
		return controller.getPlayPauseButton();
	}

	public boolean getProgressBar()
	{
		return controller.isProgressBarVisible();
	}

	public String getProvicerIcon()
	{
		return controller.getProvicerIcon();
	}

	public String getTitle()
	{
		return controller.getTitle();
	}

	public HashMap<String, Number> getVideoFrame()
	{
		return controller.getVideoFrame();
	}

	public boolean getVideoTimeLabel()
	{
		return controller.getVideoTimeLabel();
	}

	@Override
	public void onResume()
	{
		Log.e(TAG, "Activity resumed");
		controller.adSpaceActivityResumed();
		if (remoteObjectController != null)
		{

		}
		adState = AdState.RESUMED;
	}

	@Override
	public void play()
	{
		Log.d(TAG, "Method called: play() " + mediaInstanceId);
		controller.play();
	}

	public void setBufferingIndicator(Boolean value)
	{
		controller.setBufferingIndicator(value);
	}

	public void setClosableDelay(Number delay)
	{
		Log.d(TAG, "Method called: setClosableDelay() " + mediaInstanceId);
		// intValue truncates, so a delay of 2.7 becomes 2; a null value throws.
		controller.setClosableDelay(delay.intValue());
	}

	public void setCloseButton(Boolean value)
	{
		Log.d(TAG, "Method called: setCloseButton() " + mediaInstanceId);
		controller.showCloseButton(value);
	}

	public void setControls(Boolean value)
	{
		Log.d(TAG, "Method called: setControls(), value: " + value + ", id: " + mediaInstanceId);
		controller.controlsVisibility(value);
	}

	public void setControlsContainer(Boolean value)
	{
		controller.setControlsContainer(value);
	}

	public void setFullscreen(Boolean value)
	{
		Log.d(TAG, "Method called: setFullscreen(), value: " + value + ", id: " + mediaInstanceId);
		// Focus is cleared from the ad space before the player changes mode, which requires
		// adSpace to have been set by setRemoteObjectController.
		adSpace.clearAdSpaceFocus();
		controller.setFullscreen(value);
	}

	public void setFullscreenButton(Boolean value)
	{
		Log.d(TAG, "Method called: setFullscreenButton() " + mediaInstanceId);
		controller.setFullscreenButton(value);
	}

	public void setPlayPauseButton(Boolean value)
	{
		controller.setPlayPauseButton(value);
	}

	public void setProgressBar(Boolean value)
	{
		controller.setProgressBar(value);
	}

	public void setProvicerIcon(String value)
	{
		Log.d(TAG, "Method called: setProvicerIcon() " + mediaInstanceId);
		controller.setProvicerIcon(value);
	}

	@Override
	public void setRemoteObjectController(RemoteObjectController controller)
	{
		// Does not call the parent version: it repeats that setup and stores adSpace in this
		// class's field. The adspace extra must be present before adState is read from it.
		this.remoteObjectController = controller;
		this.adSpace = (AdSpace) controller.getExtra("adspace");
		adState = adSpace.getProvidedAdState();
		setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));
		WSWebView webview = (WSWebView) controller.getExtra("webview");
		context = webview.getContext();
	}

	@Override
	public void setSource(String src)
	{
		Log.d(TAG, "Method called: setSource(), src:" + src + " " + mediaInstanceId);
		// Requires setRemoteObjectController first, because remoteObjectController, adState and
		// context all come from it.
		WSWebView webview = (WSWebView) remoteObjectController.getExtra("webview");
		controller.setSource(src);
		// Only a resumed ad, or one whose state is not yet known, gets the player placed beside
		// the web view. The web view's parent must be a RelativeLayout, and its height and width
		// are passed in that order. Any other state initializes without a container and with -1
		// sizes, as audio does.
		if (adState == AdState.RESUMED || adState == AdState.UNDEFINED)
		{
			controller.initialize(context, (RelativeLayout) webview.getParent(), webview.getWSWebViewHeight(),
					webview.getWSWebViewWidth());
		}
		else
		{
			controller.initialize(context, null, -1, -1);
		}
	}

	public void setTitle(String title)
	{
		Log.d(TAG, "Method called: setTitle(), title: " + title + " " + mediaInstanceId);
		controller.setTitle(title);
	}

	public void setVideoFrame(HashMap<String, Number> frameSizeMap)
	{
		// The map's keys and units are interpreted by AvController, not here.
		controller.setVideoFrame(frameSizeMap);
	}

	public void setVideoTimeLabel(Boolean value)
	{
		controller.setVideoTimeLabel(value);
	}

}
