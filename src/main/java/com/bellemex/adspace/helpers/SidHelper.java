/*
 * Holds the ad-space sid, which is set directly or read from a layout attribute under the app's
 * own package namespace.
 */
package com.bellemex.adspace.helpers;

import android.content.Context;
import android.util.AttributeSet;

public class SidHelper {

	private String sid;

	public SidHelper(String sid) {
		this.sid = sid;
	}

	public String getSid(){
		return sid;
	}
	public void parseSIDFromAttributeSet(Context context, AttributeSet attrs){
		String sid=attrs.getAttributeValue("http://schemas.android.com/apk/res/"+context.getPackageName(),"sid");
		// A missing attribute stores the placeholder "no_sid_in_xml" instead of null.
		if(sid == null){
			sid = "no_sid_in_xml";
		}
		// a value starting with "@" refers to a string resource
		if(!sid.startsWith("@")){
			this.sid = sid;
			return;
		}
		// The part after "@" must be a decimal resource id, so "@123" looks up string resource
		// 123; any other text makes Integer.valueOf throw.
		int id = Integer.valueOf(sid.substring(1));
		String realSid = context.getResources().getString(id);
		this.sid = realSid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
