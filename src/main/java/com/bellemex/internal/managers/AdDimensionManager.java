package com.bellemex.internal.managers;

import com.bellemex.AdInfo;
import com.bellemex.AdInfo.AdType;
import com.bellemex.adspace.models.AdSpaceFrame;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdDimensionObject;

/**
 * Computes default and expanded ad sizes in pixels, each with a scaling percentage, fitted to the
 * parent frame.
 */
public class AdDimensionManager {
	
	private static final int DEFAULT_WIDTH = 320;
	private static final int DEFAULT_HEIGHT = 53;	
	private static final int DEFAULT_EXPAND_HEIGHT = 252;
	private static final int DEFAULT_SCALING_FACTOR = 100;
	private static final int SPLASH_DIALOG_WIDTH = 320;
	private static final int SPLASH_DIALOG_HEIGHT = 480;
	
	private int parentWidth;
	private int parentHeight;
	private DeviceInfo deviceInfo;

	/**
	 * A parent side of 0 falls back to the device's content display size. Both values are read
	 * once here.
	 */
	public AdDimensionManager(DeviceInfo p_deviceInfo, AdSpaceFrame p_parent){
		deviceInfo = p_deviceInfo;
		parentWidth = (p_parent.getWidth() == 0) ? p_deviceInfo.getContentDisplayWidth() : p_parent.getWidth();
		parentHeight = (p_parent.getHeight() == 0) ? p_deviceInfo.getContentDisplayHeight() : p_parent.getHeight();
	}
	
	/**
	 * Calculate the adjusted width, height and scaling factor of an ad to make it fit best in the parent size.
	 * adjustedWidth, adjustedHeight and scalingFactor are correlated and this method calculates them based on
	 * the adWidth and adHeight.
	 * 
	 * @param adWidth The width of the ad
	 * @param adHeight The height of the ad
	 * @param parentWidth The maximum allowed adWidth that we may adjust to
	 * @param parentHeight The maximum allowed adHeight that we may adjust to
	 * @return a array containing as first position the max ad width allowed, as second position the max ad height allowed
	 * and the third position the scaling factor applied to the original width based on the adjusted one.
	 */
	public static int[] calculateDimensionAndScaling( int adWidth, int adHeight, int parentWidth, int parentHeight){
		
		int[] adjustedDimensionAndScaling = new int[] {0, 0, 0};				
		double aspectRatio = ( ( double ) adWidth ) / ( ( double ) adHeight );		
		double maxAspectRatio = ( ( double ) parentWidth ) / ( ( double ) parentHeight );
		
		// Keeps the ad's aspect ratio by matching its relatively wider side to the parent; the
		// other side follows. Example: ad 300x50 in 600x400 gives {600, 100, 200}, and ad 100x200
		// in 600x400 gives {200, 400, 200}.
		if (maxAspectRatio <= aspectRatio) {			
			adjustedDimensionAndScaling[ 0 ] = parentWidth;
			adjustedDimensionAndScaling[ 1 ] = ( int ) ( ( ( double ) adjustedDimensionAndScaling[0] ) / aspectRatio );
			// Casts truncate, so a fitted side can be one pixel short. The factor is a percentage,
			// with 100 meaning unscaled.
			adjustedDimensionAndScaling[ 2 ] = ( int ) ( ( ( double ) parentWidth / ( double ) adWidth ) * 100.0 );
			
		} else {
			
			adjustedDimensionAndScaling[ 0 ] = ( int ) ( ( ( double ) parentHeight ) * aspectRatio );		
			adjustedDimensionAndScaling[ 1 ] = parentHeight;
			adjustedDimensionAndScaling[ 2 ] = ( int ) ( ( ( double ) parentHeight / ( double ) adHeight ) * 100.0 );
		}
		
		return adjustedDimensionAndScaling;
	}
	
	private int[] getDimensionAndScaling( int width, int height, AdType p_AdType ) {
		
		int[] adjustedDimensionAndScaling;		

		// Splash ads ignore the requested size and take the full device size with a factor of 0.
		// This also overwrites parentWidth and parentHeight, so later calls on this instance fit
		// against the device size. Parsing throws NumberFormatException if DeviceInfo returns a
		// non-numeric string.
		if( p_AdType == AdType.SPLASH ){
			parentWidth = Integer.parseInt( deviceInfo.getDeviceWidth() );
			parentHeight = Integer.parseInt( deviceInfo.getDeviceHeight() );
			adjustedDimensionAndScaling = new int[] { Integer.parseInt( deviceInfo.getDeviceWidth() ), Integer.parseInt( deviceInfo.getDeviceHeight()), 0};
		} else {
			adjustedDimensionAndScaling = calculateDimensionAndScaling(width, height, parentWidth, parentHeight);		
		}
		
		return adjustedDimensionAndScaling;
	}
	
	
	/**
	 * Calculate the adjusted width, height and scaling factor of an ad to make it fit best in the 
	 * smaller dimension. adjustedWidth, adjustedHeight and scalingFactor are correlated and  
	 * this method calculates them based on the adWidth and adHeight.
	 * 
	 * @param adWidth The width of the ad
	 * @param adHeight The height of the ad
	 * @return a array containing as first position the max ad width allowed, as second position the max ad height allowed
	 * and the third position the scaling factor applied to the original width based on the adjusted one.
	 */
	
	public int[] calculateDimensionAndScaling(int adWidth,int adHeight){

		int[] adjustedDimensionAndScaling = new int[] {0, 0, 0};
		// The width is fitted to the shorter parent side; the height is rounded and the factor
		// truncated. Example: parent 720x1280 and ad 320x53 give scale 2.25 and {720, 119, 225}.
		double value = Math.min(parentWidth, parentHeight);
		
		double scale = value / (double) adWidth;		
		adjustedDimensionAndScaling[0] = Math.min(parentWidth, parentHeight); 
		adjustedDimensionAndScaling[1] = (int) Math.round((adHeight * scale));
		adjustedDimensionAndScaling[2] = (int) (scale * 100);
		return adjustedDimensionAndScaling;
	}

	public AdDimensionObject getAdDimension( final AdInfo p_adInfo ) {
		
		final AdDimensionObject adDimensionObject = new AdDimensionObject();
		final AdType adType = p_adInfo.getType();
		int width = DEFAULT_WIDTH;
		int defaultHeight = 0;
		
		// A layout width of 0 falls back to 320 for every type, splash included.
		if( p_adInfo.getAdLayoutWidthInPixels() == 0 ){ 
			if( adType == AdType.SPLASH ){
			}
		} else {
			width = p_adInfo.getAdLayoutWidthInPixels();
		}
		
		if( p_adInfo.getAdLayoutHeightInPixels() == 0 ){
			if( adType == AdType.SPLASH ){ 
				defaultHeight = SPLASH_DIALOG_HEIGHT;
			} else {
				defaultHeight = DEFAULT_HEIGHT;			
			}
		} else {
			defaultHeight = p_adInfo.getAdLayoutHeightInPixels();
		}

		int[] dimensionsAndScaling = getDimensionAndScaling( width, defaultHeight, adType );
		
		//Default dimension
		adDimensionObject.setDefaultAdWidth( dimensionsAndScaling[ 0 ] );
		adDimensionObject.setDefaultAdHeight( dimensionsAndScaling[ 1 ] );
		adDimensionObject.setDefaultScalingFactor( dimensionsAndScaling[ 2 ] );
		
		// Only non-splash ads get expanded dimensions, using the same width and a height of 252.
		// For splash ads they are left unset here.
		if( adType != AdType.SPLASH ){
			dimensionsAndScaling = getDimensionAndScaling( width, DEFAULT_EXPAND_HEIGHT, adType );
			adDimensionObject.setExpandedAdWidth( dimensionsAndScaling[ 0 ] );
			adDimensionObject.setExpandedAdHeight( dimensionsAndScaling[ 1 ] );
			adDimensionObject.setExpandedScalingFactor( dimensionsAndScaling[ 2 ] );
		}
		
		return adDimensionObject;
	}

}
