/*
 * Reports whether the app can use external storage. The capability has id 5 and maps to
 * WRITE_EXTERNAL_STORAGE, and it is satisfied only when that permission is granted and the storage
 * is mounted. A missing grant can be requested before false is returned.
 */
package com.bellemex.internal.capability;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

public class StorageCapability extends Capability implements HardwareDependent {

	public StorageCapability() {
		setId(5);
		setMapName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
	
	@Override
	public boolean isAvailable(Context context) {

		String state = Environment.getExternalStorageState();
		
		// Both mounted and read-only mounted count as available, so a card mounted read-only still
		// passes this check.
		if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			
			return true;
		}
		return false;
	}

	@Override
	public boolean isExtraConditionsSatisfied(Context context, boolean isPermissionRequestNeeded) {
		
		boolean result = false;

		// Both grant checks compare against the same mapped permission name returned by
		// getMapName.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
			
			if (context.getPackageManager().checkPermission(getMapName(),
					context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				
				result = true;
			}			
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			
			if (ContextCompat.checkSelfPermission(context, getMapName()) == PackageManager.PERMISSION_GRANTED) {
				
				result = true;
			}
		}
		
		// Ask for the permission when it is declared but not granted
		if(isPermissionRequestNeeded && !result && isAvailableInPackageInfo(context)){
			
			requestPermission(context);
		}

		// Both conditions must hold: a granted permission with a state of MEDIA_REMOVED gives
		// false.
		return result && isAvailable(context);
	}
}
