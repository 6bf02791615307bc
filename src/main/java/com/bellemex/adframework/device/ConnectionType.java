/*
 * Turns the device's active network into a short lowercase name such as "wifi", "lte" or
 * "undetermined". getConnectionTypeName reads the active NetworkInfo and maps its connectivity
 * type to one of the constants below. For any mobile type it delegates to
 * getMobileNetworkSubTypeName, which maps the telephony subtype in the same way.
 */
package com.bellemex.adframework.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectionType {
	/**
	 * These are the names handed back to callers. The mobile ones are chosen by telephony subtype,
	 * the others by connectivity type.
	 */
	public static final String CONNECTION_TYPE_MOBILE_CDMA = "cdma";
	public static final String CONNECTION_TYPE_MOBILE_GPRS = "gprs";
	public static final String CONNECTION_TYPE_MOBILE_EDGE = "edge";
	public static final String CONNECTION_TYPE_MOBILE_UMTS = "umts";
	public static final String CONNECTION_TYPE_MOBILE_HSPA = "hspa";
	public static final String CONNECTION_TYPE_MOBILE_HSDPA = "hsdpa";
	public static final String CONNECTION_TYPE_MOBILE_HSUPA = "hsupa";
	public static final String CONNECTION_TYPE_MOBILE_HSPAP = "hspap";
	public static final String CONNECTION_TYPE_MOBILE_LTE = "lte";
	public static final String CONNECTION_TYPE_MOBILE_1xRTT = "cdma1xrtt";
	public static final String CONNECTION_TYPE_MOBILE_IDEN = "iden";
	public static final String CONNECTION_TYPE_MOBILE_EVDO_0 = "cdmaevdorev0";
	public static final String CONNECTION_TYPE_MOBILE_EVDO_A = "cdmaevdoreva";
	public static final String CONNECTION_TYPE_MOBILE_EVDO_B = "cdmaevdorevb";
	public static final String CONNECTION_TYPE_MOBILE_EHRPD = "ehrpd";
	public static final String CONNECTION_TYPE_BLUETOOTH = "bluetooth";
	public static final String CONNECTION_TYPE_ETHERNET = "ethernet";
	public static final String CONNECTION_TYPE_WIFI = "wifi";
	public static final String CONNECTION_TYPE_WIMAX = "wimax";

    public static String getConnectionTypeName(Context context){
        // Stays "undetermined" when there is no active network or when its type matches none of
        // the cases below.
        String connType = "undetermined";
        NetworkInfo connInfo = ConnectionType.getNetworkInfo(context);

        if (connInfo != null)
        {
            switch (connInfo.getType())
            {
                case ConnectivityManager.TYPE_BLUETOOTH:
                    connType = CONNECTION_TYPE_BLUETOOTH;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    connType = CONNECTION_TYPE_ETHERNET;
                    break;
                // All five mobile variants collapse onto their radio technology. For example,
                // TYPE_MOBILE_HIPRI with subtype NETWORK_TYPE_LTE yields "lte".
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    connType = getMobileNetworkSubTypeName(connInfo.getSubtype());
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    connType = CONNECTION_TYPE_WIFI;
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    connType = CONNECTION_TYPE_WIMAX;
                    break;
            }
        }
        return connType;
    }

	private static String getMobileNetworkSubTypeName(int networkSubType) {
        // Subtypes not listed here, including an unknown subtype, keep "undetermined", so a mobile
        // connection can still report that value.
        String subTypeName = "undetermined";
		switch (networkSubType) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			subTypeName = CONNECTION_TYPE_MOBILE_1xRTT;
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			subTypeName = CONNECTION_TYPE_MOBILE_CDMA;
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			subTypeName = CONNECTION_TYPE_MOBILE_EDGE;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			subTypeName = CONNECTION_TYPE_MOBILE_EVDO_0;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			subTypeName = CONNECTION_TYPE_MOBILE_EVDO_A;
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			subTypeName = CONNECTION_TYPE_MOBILE_EVDO_B;
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			subTypeName = CONNECTION_TYPE_MOBILE_GPRS;
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			subTypeName = CONNECTION_TYPE_MOBILE_HSDPA;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			subTypeName = CONNECTION_TYPE_MOBILE_HSPA;
			break;
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			subTypeName = CONNECTION_TYPE_MOBILE_HSPAP;
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			subTypeName = CONNECTION_TYPE_MOBILE_HSUPA;
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			subTypeName = CONNECTION_TYPE_MOBILE_IDEN;
			break;
		case TelephonyManager.NETWORK_TYPE_LTE:
			subTypeName = CONNECTION_TYPE_MOBILE_LTE;
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			subTypeName = CONNECTION_TYPE_MOBILE_UMTS;
			break;
		case TelephonyManager.NETWORK_TYPE_EHRPD:
			subTypeName = CONNECTION_TYPE_MOBILE_EHRPD;
			break;
		}
		return subTypeName;
	}

    /**
     * getActiveNetworkInfo returns null when no network is active, and getConnectionTypeName then
     * reports "undetermined".
     */
    private static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connInfo = cm.getActiveNetworkInfo();
        return connInfo;
    }
}
