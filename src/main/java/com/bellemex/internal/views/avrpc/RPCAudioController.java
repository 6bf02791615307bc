/*
 * Exposes an audio player to the remote side of the Wisper bridge as wisp.ai.Audio, with play,
 * pause and stop methods and src, currentTime and volume properties. Every call is logged with the
 * instance id and handed to an AvController. The controller's events come back through onEvent and
 * are forwarded to the remote object while one is attached. setRemoteObjectController must be
 * called before setSource, because it supplies the context, ad state and player listener that
 * initialization uses.
 */
package com.bellemex.internal.views.avrpc;

import android.content.Context;
import android.util.Log;

import com.bellemex.AdSpace;
import com.bellemex.adspace.models.AdState;
import com.bellemex.internal.views.WSWebView;
import com.bellemex.wisper.base.Wisper;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;

import java.util.Random;

public class RPCAudioController implements AvController.InstanceEventCallback, Wisper
{

	private static final String TAG = "RPCAudioController";
	protected Context context;
	protected AdState adState;
	protected AvController controller;
	protected RemoteObjectController remoteObjectController;
	protected int mediaInstanceId = 0;
	private AdSpace adSpace;

	public RPCAudioController()
	{
		this.controller = new AvController(this);
		// nextInt(1000) gives 0 to 999, so ids run from 1 to 1000; two instances can share an id,
		// and it is also passed to the ad space when requesting the listener.
		this.mediaInstanceId = new Random().nextInt(1000) + 1;
		Log.d(TAG, "New instance created: " + mediaInstanceId);
	}

	public static WisperClassModel registerRpcClass()
	{
		// Each remote property is paired with a setter name and a value type; only the methods and
		// properties added here are listed in the model.
		WisperClassModel audioAvClassModel = new WisperClassModel(RPCAudioController.class, "wisp.ai.Audio");
		WisperMethod wisperMethod;

		wisperMethod = new WisperMethod("play", "play");
		audioAvClassModel.addInstanceMethod(wisperMethod);

		wisperMethod = new WisperMethod("pause", "pause");
		audioAvClassModel.addInstanceMethod(wisperMethod);

		wisperMethod = new WisperMethod("stop", "stop");
		audioAvClassModel.addInstanceMethod(wisperMethod);

		WisperProperty wisperProperty;

		wisperProperty = new WisperProperty("src", WisperPropertyAccess.READ_WRITE, "setSource",
				WisperParameterType.STRING);
		audioAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("currentTime", WisperPropertyAccess.READ_WRITE, "setCurrentTime",
				WisperParameterType.NUMBER);
		audioAvClassModel.addProperty(wisperProperty);

		wisperProperty = new WisperProperty("volume", WisperPropertyAccess.READ_WRITE, "setMediaVolume",
				WisperParameterType.NUMBER);
		audioAvClassModel.addProperty(wisperProperty);

		return audioAvClassModel;
	}

	public void adSpacePaused()
	{
		Log.e(TAG, "Method called: adSpacePaused() " + mediaInstanceId);
		controller.adSpacePaused();
	}

	public void adSpaceResumed()
	{
		Log.d(TAG, "Method called: adSpaceResumed() " + mediaInstanceId);
		controller.adSpaceResumed();
	}

	@Override
	public void destruct()
	{
		Log.e(TAG, "Method called: destruct() " + mediaInstanceId);
		// The remote object is detached before the player is torn down, so any event raised during
		// destruction is dropped by the null check in onEvent.
		remoteObjectController = null;
		controller.destruct();
	}

	public Number getCurrentTime()
	{
		return controller.getCurrentTime();
	}

	public Number getMediaVolume()
	{
		return controller.getMediaVolume();
	}

	public String getSource()
	{
		return controller.getSource();
	}

	@Override
	public void onEvent(String eventName, Object eventValue)
	{
		Log.d(TAG, "Sending event: " + eventName + ", Value: " + eventValue + ", Id: " + mediaInstanceId);
		// Events raised before setRemoteObjectController or after destruct are dropped.
		if (remoteObjectController != null)
		{
			remoteObjectController.sendInstanceEvent(this, eventName, eventValue);
		}
	}

	public void onPause()
	{
		controller.onPause();
		// adState records the host lifecycle; RPCVideoController.setSource reads it to decide
		// whether to attach a view.
		adState = AdState.PAUSED;
	}

	public void onResume()
	{
		controller.adSpaceActivityResumed();
		adState = AdState.RESUMED;
	}

	public void pause()
	{
		Log.d(TAG, "Method called: pause() " + mediaInstanceId);
		controller.pause();
	}

	public void play()
	{
		Log.d(TAG, "Method called: play() " + mediaInstanceId);
		controller.play();
	}

	public void setCurrentTime(Number time)
	{
		Log.d(TAG, "Method called: setCurrentTime() " + mediaInstanceId);
		// A null value would throw NullPointerException on floatValue.
		controller.setCurrentTime(time.floatValue());
	}

	protected void setMediaEventListener(AvPlayerStateHandler listener)
	{
		controller.setAvListener(listener);
	}

	public void setMediaVolume(Number volume)
	{
		Log.d(TAG, "Method called: setMediaVolume() " + mediaInstanceId);
		controller.setMediaVolume(volume.floatValue());
	}

	@Override
	public void setRemoteObjectController(RemoteObjectController controller)
	{
		this.remoteObjectController = controller;
		// Both extras must be present with these types, otherwise the casts or the calls below
		// throw.
		this.adSpace = (AdSpace) controller.getExtra("adspace");
		WSWebView webview = (WSWebView) controller.getExtra("webview");
		adState = adSpace.getProvidedAdState();
		setMediaEventListener(adSpace.getAvListenerInstance(this, mediaInstanceId));
		context = webview.getContext();
	}

	public void setSource(String src)
	{
		Log.d(TAG, "Method called: setSource(), src:" + src + " " + mediaInstanceId);
		controller.setSource(src);
		// Audio has no view, so initialization gets no container and -1 for both sizes; context
		// must already have been set by setRemoteObjectController.
		controller.initialize(context, null, -1, -1);
	}

	public void stop()
	{
		Log.d(TAG, "Method called: stop() " + mediaInstanceId);
		controller.stop();
	}
}
