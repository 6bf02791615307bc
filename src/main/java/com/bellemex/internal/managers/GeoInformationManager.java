package com.bellemex.internal.managers;

import android.net.Uri;

import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.util.StringUtils;

import java.util.Date;

/**
 * Geo Information Manager is responsible for all Geo location related functions.
 * <p>
 * This adds cell tower and Wifi Access Point information to the AdRequests.  
 * 
 */

public class GeoInformationManager {
	
	private static final long GEO_UPDATE_WAIT_TIME = 1000*60*30; // 30 Minutes ( In milli seconds )
	private DeviceInfo deviceInfo;
	private long lastUpadateTime = 0; 
	
	/**
	 * Constructor
	 * 
	 * @param deviceInfo DeviceInfo Instance
	 */
	
	public GeoInformationManager(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	/**
	 * This function clears the cell tower and access point information when it is
	 * outdated and appends the available information to the URL.
	 * 
	 * @param urlBuilder URL builder reference
	 */
	public void appendGEOInformationIntoURL(Uri.Builder urlBuilder) {
		Date date = new Date();
		long currentTime = date.getTime();
		// lastUpadateTime starts at 0, so the first call always clears. After that, cell and Wi-Fi
		// info are refreshed at most once every 30 minutes.
		if ( currentTime - lastUpadateTime > GEO_UPDATE_WAIT_TIME) {
			deviceInfo.clearAvailableCellInfo();
			deviceInfo.clearAvailableWifiInfo();
			lastUpadateTime = (new Date()).getTime();
		}
		String networks = deviceInfo.getAvailableCellInfo();
		// A blank value is left out of the query rather than sent empty.
		if (!StringUtils.isBlank(networks))
				urlBuilder.appendQueryParameter("ncells", networks);
		String wifis = deviceInfo.getAvailableWifiInfo();
		if (!StringUtils.isBlank(wifis))
				urlBuilder.appendQueryParameter("nwifis", wifis);
	}
	
}
