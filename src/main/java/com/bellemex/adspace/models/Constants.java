/*
 * Shared literal values: the SDK version string, several waiting times, a seconds-to-milliseconds
 * factor, direction keywords, media type and error strings, and a default error message and style
 * value.
 */
package com.bellemex.adspace.models;

public class Constants {
	
	public static final String VERSION = "4.8.8";
	
	public static final int DEFAULT_WAITING_TIME = 500; 
	
	/**
	 * Multiply a seconds value by this to get milliseconds; for example, 3 seconds becomes 3000.
	 */
	public static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;
	
	public static final int PROVISIONER_FAILED_WAITING_TIME = 5000;
	
	public static final String EXPAND_DIRECTION_UP = "up";
	
	public static final String EXPAND_DIRECTION_DOWN = "down";
	
	public static final String MEDIA_ERROR = "media_error";
	
	public static final String MEDIA_TYPE_VIDEO = "video";
	
	public static final String MEDIA_TYPE_AUDIO = "audio";
	
	public static final String DEFAULT_ERROR_MESSAGE = "Unknown SDK error occured.";

	public static final int DEFAULT_DEF_STYLE = 0;

}
