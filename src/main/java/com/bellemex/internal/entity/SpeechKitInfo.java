package com.bellemex.internal.entity;

/**
 * The speech recognition credentials a speech ad carries (its "nuance_credential"); an ad with
 * them needs the RECORD_AUDIO permission.
 */
public class SpeechKitInfo
{
	private String appId, appKey, description, lang, logicalName, server;
	private int port;
	private boolean ssl;

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setLang(String lang)
	{
		this.lang = lang;
	}

	public void setLogicalName(String logicalName)
	{
		this.logicalName = logicalName;
	}

	public void setServer(String server)
	{
		this.server = server;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
}
