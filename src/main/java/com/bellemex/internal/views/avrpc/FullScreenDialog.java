/*
 * Shows a video view in a full-screen dialog and imitates device rotation by rotating its own
 * layout while the host activity's orientation is locked. The constructor locks the activity
 * through OrientationHandler and keeps the orientation it got. The first window-focus event moves
 * the video view into the dialog's root layout and, if system auto-rotate is on, starts
 * accelerometer updates. Sensor readings that cross the tilt threshold call setOrientation, which
 * rotates the root layout and resizes it through changeLayoutForOrientation using the display size
 * measured on focus. onStop stops the sensor, restores the activity's orientation and reports to
 * the DialogCallback.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class FullScreenDialog extends Dialog implements SensorEventListener
{
	private WsVideoView videoView ;
	private int displayWidth;
	private int displayHeight;
	RelativeLayout mainLayout;
	/**
	 * Orientation constant the activity was locked to in the constructor; it is never reassigned
	 * afterwards and is the reference frame for every rotation in setOrientation.
	 */
	private int orientation;
	/**
	 * Tracks the presentation state that onSensorChanged last switched to, so a run of similar
	 * readings rotates the layout once rather than on every event.
	 */
	private boolean inLandscape;
	private Context context;
	private SensorManager sensorManager=null;
	/**
	 * Guards the one-time reparenting and sensor registration in onWindowFocusChanged, which runs
	 * on every focus change.
	 */
	private boolean intitiated=false;
	/**
	 * Passed to onDialogClose when the dialog stops; only setCloseFlag sets it.
	 */
	boolean shouldPauseAllPlayers = false ;
	/**
	 * Read once in the constructor; the same value decides both registering and unregistering the
	 * sensor listener, so the two stay paired.
	 */
	private boolean isDeviceAutoRotationEnabled = true;
	private DialogCallback callback ;

	/**
	 * Initial method to set up callback's and events
	 * @param context
	 * @param videoView
	 * @param fullScreen
	 * @param callbacks
	 * @param avCallback
	 * @param listener
	 */
	public FullScreenDialog(Context context , WsVideoView videoView, boolean fullScreen ,final WsVideoView.VideoViewCallbacks callbacks, AvController avCallback, DialogCallback listener)
	{
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.videoView = videoView;
		this.videoView.setVideoHeight(0);
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// context must be an Activity, because it is cast here and again in onStop; the activity
		// is pinned so that only this dialog's layout appears to turn.
		orientation = OrientationHandler.lockRotation((Activity) context);
		// Auto-rotate counts as on only when the setting reads 1; a missing setting falls back to
		// 0, and then the sensor is never used.
		isDeviceAutoRotationEnabled = Settings.System.getInt(context.getContentResolver(),Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
		inLandscape =  (orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ? false : true; 

		this.context = context;
		callback = listener ;
		mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundColor(Color.GREEN);
		mainLayout.setBackgroundColor(Color.BLACK);
		setContentView(mainLayout);
	}

	/**
	 * This method will change the video player
	 * dimensions when rotating the device
	 */
	private void changeLayoutForOrientation(boolean state){
		// When true, the layout keeps the measured display size with no offset. When false, width
		// and height are swapped and the layout is shifted so its centre, which it rotates about,
		// stays on the screen centre. Example on a 1080x1920 display: the layout becomes 1920x1080
		// with translation (-420, 420), centred at (540, 960), so after a 90-degree turn it covers
		// the screen exactly.
		if(state){
			mainLayout.setTranslationX(0);
			mainLayout.setTranslationY(0);
			if(videoView!=null){
				videoView.updateVideoSize(displayWidth, displayHeight);
				videoView.requestLayout();
			}
			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth,displayHeight));
		}else{
			mainLayout.setTranslationX((displayWidth-displayHeight)/2);
			mainLayout.setTranslationY((displayHeight-displayWidth)/2);

			if(videoView!=null){
				videoView.updateVideoSize(displayHeight, displayWidth);
				videoView.requestLayout();
			}
			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(displayHeight,displayWidth));
		}
	}

	/**
	 * This method will refresh the Height and Width of the display 
	 */
	private void getDisplayMeasurment()
	{
		// Must run before changeLayoutForOrientation, since both sizes are 0 until then;
		// onWindowFocusChanged calls it before the sensor is registered.
		WindowManager wm = (WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		displayWidth = size.x;
		displayHeight = size.y;
	}

	/**
	 * Turns the root layout relative to the locked orientation. If the target lies on the other
	 * axis, the layout rotates by 90 or -90 and its size is swapped. If the target shares the
	 * locked axis, it rotates by 0 or 180 and keeps its size. Example: locked PORTRAIT, going
	 * landscape, gives 90 when not reversed and -90 when reversed.
	 */
	@SuppressLint("NewApi")
	private void setOrientation(boolean setLandscape,boolean reversed){
		if(setLandscape){							//Going Landscape 
			if(orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
				// For PORTRAIT a reversed target picks -90; for REVERSE_PORTRAIT the meaning
				// flips, so a non-reversed target picks -90.
				if(reversed == (orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)){
					mainLayout.setRotation(-90);
				}else{
					mainLayout.setRotation(90);
				}
				changeLayoutForOrientation(false);

			}else if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
				if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
					if(reversed){
						mainLayout.setRotation(180);
					}else{
						mainLayout.setRotation(0);
					}
				}else{
					if(reversed){
						mainLayout.setRotation(0);
					}else{
						mainLayout.setRotation(180);
					}
				}
				changeLayoutForOrientation(true);

			}
		}else{												//Going Portrait
			if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ){
				if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
					if(reversed){
						mainLayout.setRotation(-90);
					}else{
						mainLayout.setRotation(90);
					}
				}else{
					if(reversed){
						mainLayout.setRotation(90);
					}else{
						mainLayout.setRotation(-90);
					}
				}
				changeLayoutForOrientation(false);

			}else if(orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
				if(reversed){
					mainLayout.setRotation(180);
				}else{
					mainLayout.setRotation(0);
				}
				changeLayoutForOrientation(true);

			}
		}
		mainLayout.requestLayout();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Compares the absolute values of the first two accelerometer readings; if they differ by less
	 * than 4 the reading is treated as ambiguous and nothing changes. Example: (7, 6) differ by 1
	 * and are ignored. (9, 2) differ by 7 with the first larger, so the sideways branch runs,
	 * reversed when values[0] is negative.
	 */
	@Override
	public void onSensorChanged(SensorEvent evt) {
		if(evt.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
			float z = evt.values[0];
			float y = evt.values[1];
			if(z<0)z*=-1f;
			if(y<0)y*=-1f;
			float pit = z-y;
			if(pit<0)pit*=-1f;
			// Locked portrait: a sideways tilt switches to landscape once, and an upright tilt
			// switches back once.
			if(orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
				if(pit<4f){
				}else if(z>y){
					if(!inLandscape){
						inLandscape=true;
						if(evt.values[0]<0){
							setOrientation(true,true);
						}else{
							setOrientation(true,false);
						}
					}
				}else{
					if(inLandscape){
						inLandscape=false;
						if(evt.values[1]<0){
							setOrientation(false,true);
						}else{
							setOrientation(false,false);
						}
					}		
				}
			}else{
				// For any other locked orientation, the flag tests and the reversed argument of
				// the portrait case are inverted relative to the branch above.
				if(pit<4){
				}else if(z>y){
					if(inLandscape){
						inLandscape=false;
						if(evt.values[0]<0){
							setOrientation(true,true);
						}else{
							setOrientation(true,false);
						}
					}
				}else{
					if(!inLandscape){
						inLandscape=true;
						if(evt.values[1]<0){
							setOrientation(false,false);
						}else{
							setOrientation(false,true);
						}
					}		
				}	
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		getWindow().setBackgroundDrawableResource(android.R.color.black);
	}

	@Override
	protected void onStop() {
		// Unregisters only under the same condition that registration used in
		// onWindowFocusChanged.
		if(isDeviceAutoRotationEnabled){
			sensorManager.unregisterListener(this);
		}
		// Restores the requested orientation that lockRotation saved in the constructor.
		OrientationHandler.unlockOrientation((Activity) context);
		// callback must be non-null; it receives whether setCloseFlag was called.
		callback.onDialogClose(shouldPauseAllPlayers);
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-measures the display on every focus change; the layout sizing and the texture
		// callback both read these sizes.
		getDisplayMeasurment();
		isShowing();
		// A new listener is installed on each focus change, replacing the last one. A close
		// request from the video view cancels this dialog, and a newly created texture is sized to
		// the full display.
		videoView.setDialogCloseListener(new WsVideoView.CloseDialogListener() {
			@Override
			public void onDialogClosed() {
				cancel();
			}

			@Override
			public void onTextureCreated() {
				videoView.updateVideoSize(displayWidth, displayHeight);
			}
		});
		try
		{
			// Runs once per dialog; the flag is set first, so if setup throws it is not retried on
			// the next focus change.
			if(!intitiated)
			{
				intitiated = true;
				ViewGroup parent = (ViewGroup)videoView.getParent();
				if(parent != null)
				{
					// A view can have only one parent, and addView throws IllegalStateException if
					// the video view is still attached elsewhere.
					parent.removeView(videoView); 
				}
				mainLayout.addView(videoView); 
				videoView.initiate();
				if(isDeviceAutoRotationEnabled){
					// Accelerometer updates at normal rate drive onSensorChanged until onStop
					// unregisters them.
					sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
				}
				callback.onDialogCreated();
			}
		}
		catch(IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Makes the next onStop report shouldPause as true; nothing in this class resets it.
	 */
	public void setCloseFlag()
	{
		this.shouldPauseAllPlayers = true ;
	}

	/**
	 * Implemented by the dialog's owner: onDialogClose is called from onStop, and onDialogCreated
	 * after the first focus-change setup.
	 */
	public interface DialogCallback
	{
		public void onDialogClose(boolean shouldPause);
		public void onDialogCreated();
	}
}
