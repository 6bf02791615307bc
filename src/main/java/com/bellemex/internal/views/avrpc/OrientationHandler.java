/*
 * Pins an activity to the orientation it is currently showing, and later restores the orientation
 * it had requested before. lockRotation saves the activity's requested orientation in a single
 * static field, requests the portrait or landscape variant that matches the current configuration
 * and display rotation, and returns that constant. unlockOrientation writes the saved value back,
 * so calls must come in lock-then-unlock pairs; a second lock before unlocking replaces the saved
 * value.
 */
package com.bellemex.internal.views.avrpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;

public class OrientationHandler {

	private static int savedOrientation;
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@SuppressWarnings("deprecation")
	public static int lockRotation(Activity activity){
		int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		savedOrientation = activity.getRequestedOrientation();
	    switch (activity.getResources().getConfiguration().orientation)
	    {
	    case Configuration.ORIENTATION_PORTRAIT:
	        // Display.getRotation exists only from API level 8, so older versions fall back to
	        // plain portrait or landscape.
	        if(Build.VERSION.SDK_INT < 8){
	        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }else{
	        	int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		        // In a portrait configuration, rotation 90 or 180 maps to reverse portrait and
		        // anything else to portrait.
		        if (rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_180)
	            {
		        	currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	            }
	            else  
	            {
	            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            }
	        }
	        break;
	    case Configuration.ORIENTATION_LANDSCAPE:
	    	if(Build.VERSION.SDK_INT < 8){
	    		currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    	}else{
	    		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		        // Rotation 0 or 90 maps to landscape; 180 or 270 maps to reverse landscape.
		        if (rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_90)
	            {
		        	currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            }
	            else  
	            {
	            	currentOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	            }
	    	}
	        break;
	    }
	    // A configuration that is neither portrait nor landscape requests nothing and returns
	    // PORTRAIT.
	    return currentOrientation;
	}
	
	@SuppressLint("WrongConstant")
	public static void unlockOrientation(Activity activity){
		activity.setRequestedOrientation(savedOrientation);
	}
	
}
