/*
 * Reports whether the app may record audio. The capability has id 4 and maps to the RECORD_AUDIO
 * permission, and it is satisfied only when that permission is granted and the device has a
 * microphone. A missing grant can trigger a request as a side effect before false is returned.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

class RecordAudioCapability extends Capability implements HardwareDependent {

	public RecordAudioCapability() {
		setId(4);
		setMapName(Manifest.permission.RECORD_AUDIO);
	}

	@Override
	public boolean isAvailable(Context context) {

		return context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_MICROPHONE);
	}

	@Override
	public boolean isExtraConditionsSatisfied(final Context context, final boolean isPermissionRequestNeeded) {

		boolean result = false;

		// API 22 and below reads the grant from the package manager, while API 23 and up uses the
		// runtime check, so between them the two branches cover every version.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			
			if (context.getPackageManager().checkPermission(getMapName(),
					context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				
				result = true;
			}			
		} 
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			if (ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED) {
				
				result = true;
			} 			
		}
		
		// Ask for the permission when it is declared but not granted
		if(isPermissionRequestNeeded && !result && isAvailableInPackageInfo(context)){
			
			requestPermission(context);
		}

		// The microphone is checked only after the request step, so a request can be issued on a
		// device without one.
		return result && isAvailable(context);
	}
}
