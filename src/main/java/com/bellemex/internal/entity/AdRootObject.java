/*
 * Holds one ad's response-level settings in mutable fields: type and status from AdInfo, display
 * flags, identifiers, error text, timing values, and links to the layout, content, animation types
 * and speech data. Each field has one setter and one getter, and nothing checks or derives values.
 * A getter returns what its setter last stored, or the field's initial value.
 */
package com.bellemex.internal.entity;

import com.bellemex.AdInfo.AdAnimationType;
import com.bellemex.AdInfo.AdStatus;
import com.bellemex.AdInfo.AdType;

public class AdRootObject
{
	private AdType type;
	private AdStatus status;
	private boolean transparent;
	private boolean clickToContinue;
	private boolean vibration;
	/**
	 * The two fade flags and isMraid start false explicitly. The other primitive and reference
	 * fields take Java defaults (false, 0, null) until they are set.
	 */
	private boolean shouldFadeInAnimation = false;
	private boolean shouldFadeOutAnimation = false;
	private boolean isMraid = false;
	private String contentType;
	/**
	 * Read and written through getRequestId and setRequestId, not under the field's own name.
	 */
	private String reqId;
	private String code;
	private String adId;
	private String errorText;
	/**
	 * Kept as a String, unlike the int updateFrequency, so any conversion to a number is left to
	 * whoever reads it.
	 */
	private String locationCacheUpdateFrequency;
	private int showTime;
	private int updateFrequency;
	private long passiveTimeMs;
	/**
	 * Nothing in this class combines ttl with adReceiveTime; each is stored and returned
	 * unchanged.
	 */
	private long ttl;
	private long adReceiveTime;

	/**
	 * Nested objects are stored by reference, so changes made through the instances returned by
	 * getAdLayoutObject and getContentObject are visible here.
	 */
	private AdLayoutObject adLayoutObject;
	private AdContentObject contentObject;
	private AdAnimationType inAnimation;
	private AdAnimationType outAnimation;

	/**
	 * Stays null unless setSpeechKitInfo is called, so callers of getSpeechKitInfo must handle
	 * null.
	 */
	private SpeechKitInfo speechKitInfo = null;

	public String getAdId()
	{
		return adId;
	}

	public AdLayoutObject getAdLayoutObject()
	{
		return adLayoutObject;
	}

	public long getAdReceiveTime()
	{
		return adReceiveTime;
	}

	public boolean getClickToContinue()
	{
		return clickToContinue;
	}

	public String getCode()
	{
		return code;
	}

	public AdContentObject getContentObject()
	{
		return contentObject;
	}

	public String getContentType()
	{
		return contentType;
	}

	public String getErrorText()
	{
		return errorText;
	}

	public AdAnimationType getInAnimation()
	{
		return inAnimation;
	}

	public String getLocationCacheUpdateFrequency()
	{
		return locationCacheUpdateFrequency;
	}

	public AdAnimationType getOutAnimation()
	{
		return outAnimation;
	}

	public long getPassiveTimeMs()
	{
		return passiveTimeMs;
	}

	public String getRequestId()
	{
		return reqId;
	}

	public int getShowTime()
	{
		return showTime;
	}

	public SpeechKitInfo getSpeechKitInfo()
	{
		return speechKitInfo;
	}

	public AdStatus getStatus()
	{
		return status;
	}

	public long getTTL()
	{
		return ttl;
	}

	public boolean getTransparent()
	{
		return transparent;
	}

	public AdType getType()
	{
		return type;
	}

	public int getUpdateFrequency()
	{
		return updateFrequency;
	}

	public boolean getVibration()
	{
		return vibration;
	}

	/**
	 * Reads the isMraid field; setMraidAd is its setter.
	 */
	public boolean isMraidAd()
	{
		return isMraid;
	}

	public void setAdId(String adId)
	{
		this.adId = adId;
	}

	public void setAdLayoutObject(AdLayoutObject adLayoutObject)
	{
		this.adLayoutObject = adLayoutObject;
	}

	public void setAdReceiveTime(long adReceiveTime)
	{
		this.adReceiveTime = adReceiveTime;
	}

	public void setClickToContinue(boolean clickToContinue)
	{
		this.clickToContinue = clickToContinue;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public void setContentObject(AdContentObject contentObject)
	{
		this.contentObject = contentObject;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public void setErrorText(String errorText)
	{
		this.errorText = errorText;
	}

	public void setInAnimation(AdAnimationType inAnimation)
	{
		this.inAnimation = inAnimation;
	}

	public void setLocationCacheUpdateFrequency(String locationCacheUpdateFrequency)
	{
		this.locationCacheUpdateFrequency = locationCacheUpdateFrequency;
	}

	public void setMraidAd(boolean isMraid)
	{
		this.isMraid = isMraid;
	}

	public void setOutAnimation(AdAnimationType outAnimation)
	{
		this.outAnimation = outAnimation;
	}

	public void setPassiveTimeMs(long passiveTimeMs)
	{
		this.passiveTimeMs = passiveTimeMs;
	}

	public void setRequestId(String reqId)
	{
		this.reqId = reqId;
	}

	/**
	 * Pairs with shouldFadeIn, not a getShouldFadeInAnimation method; setShouldFadeOutAnimation
	 * pairs with shouldFadeOut.
	 */
	public void setShouldFadeInAnimation(boolean shouldFadeInAnimation)
	{
		this.shouldFadeInAnimation = shouldFadeInAnimation;
	}

	public void setShouldFadeOutAnimation(boolean shouldFadeOutAnimation)
	{
		this.shouldFadeOutAnimation = shouldFadeOutAnimation;
	}

	public void setShowTime(int showTime)
	{
		this.showTime = showTime;
	}

	public void setSpeechKitInfo(SpeechKitInfo speechKitInfo)
	{
		this.speechKitInfo = speechKitInfo;
	}

	public void setStatus(AdStatus status)
	{
		this.status = status;
	}

	public void setTTL(long ttl)
	{
		this.ttl = ttl;
	}

	public void setTransparent(boolean transparent)
	{
		this.transparent = transparent;
	}

	public void setType(AdType type)
	{
		this.type = type;
	}

	public void setUpdateFrequency(int updateFrequency)
	{
		this.updateFrequency = updateFrequency;
	}

	public void setVibration(boolean vibration)
	{
		this.vibration = vibration;
	}

	public boolean shouldFadeIn()
	{
		return shouldFadeInAnimation;
	}

	public boolean shouldFadeOut()
	{
		return shouldFadeOutAnimation;
	}
}
