/*
 * Groups an ad's audio and video items in two lists that callers can add to, read back and test
 * for emptiness.
 */
package com.bellemex.internal.entity;

import java.util.ArrayList;
import java.util.List;

public class AdContentObject
{
	private List<AudioObject> audios;
	private List<VideoObject> videos;

	public AdContentObject(List<AudioObject> audios, List<VideoObject> videos)
	{
		// A null argument is replaced by a new ArrayList, and only the constructor assigns the
		// lists, so the null checks in the add and has methods pass. A list passed in is kept as
		// given, so the caller and this object share it.
		this.setAudios(audios != null ? audios : new ArrayList<>());
		this.setVideos(videos != null ? videos : new ArrayList<>());
	}

	private void setAudios(List<AudioObject> audioObjectsList)
	{
		this.audios = audioObjectsList;
	}

	private void setVideos(List<VideoObject> videoObjectsList)
	{
		this.videos = videoObjectsList;
	}

	public void addAudio(AudioObject audioObject)
	{
		if (this.audios != null)
		{
			this.audios.add(audioObject);
		}
	}

	public void addVideo(VideoObject videoObject)
	{
		if (this.videos != null)
		{
			this.videos.add(videoObject);
		}
	}

	public List<AudioObject> getAudios()
	{
		return this.audios;
	}

	public List<VideoObject> getVideos()
	{
		return this.videos;
	}

	public boolean hasAudio()
	{
		return this.audios != null && this.audios.size() > 0;
	}

	public boolean hasVideo()
	{
		return this.videos != null && this.videos.size() > 0;
	}
}
