/*
 * Reads ad-space settings from a layout's attribute set under the res-auto namespace and applies
 * them to the controller.
 */
package com.bellemex.adspace.helpers;

import android.content.Context;
import android.util.AttributeSet;

import com.bellemex.adspace.AdSpaceController;
import com.bellemex.internal.util.StringUtils;

public class AttributesParseHelper {
	
	private AdSpaceController adSpaceController;

	public AttributesParseHelper(AdSpaceController adSpaceController) {
		this.adSpaceController = adSpaceController;
	}
	
	public void parseAttributeSet(Context context, AttributeSet attrs) {
		// With null attributes the controller is left unchanged.
		if (attrs != null) {
			String xmlUrl = "http://schemas.android.com/apk/res-auto";
			final String sid = attrs.getAttributeValue(xmlUrl, "sid");
			// autostart and autoupdate default to true only when a non-blank sid is given, so a
			// layout with no sid gets false unless it sets them; gpsenabled defaults to true.
			boolean defaultValue = sid != null && !StringUtils.isBlank(sid);
			boolean autoStart = attrs.getAttributeBooleanValue(xmlUrl,
					"autostart", defaultValue);
			this.adSpaceController.setAutoStart(autoStart);
			boolean autoUpdate = attrs.getAttributeBooleanValue(xmlUrl,
					"autoupdate", defaultValue);
			this.adSpaceController.setAutoUpdate(autoUpdate);
			boolean gpsEnabled = attrs.getAttributeBooleanValue(xmlUrl,
					"gpsenabled", true);
			this.adSpaceController.setGPSEnabled(gpsEnabled);
			// The sid is applied even when null.
			this.adSpaceController.setSID(sid);
		}

	}
}
