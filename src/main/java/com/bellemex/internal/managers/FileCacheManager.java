package com.bellemex.internal.managers;

import android.content.Context;

import com.bellemex.AdInfo;
import com.bellemex.exception.NetworkException;
import com.bellemex.internal.device.DeviceInfo;
import com.bellemex.internal.entity.AdContentObject;
import com.bellemex.internal.entity.AudioObject;
import com.bellemex.internal.entity.VideoObject;
import com.bellemex.internal.util.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class manages the Cache of the Media files of the SDK. 
 * <p>
 * This class caches and manages the caching policy for the 
 * media files. Default cache size is {@value #DEFAULT_CACHE_SIZE} ads. 
 * When the cache is full, the oldest inserted ad and its media files are removed.
 * When caching a file fails, files older than {@value #DEFAULT_CACHE_CLEAR_TIME} 
 * milliseconds are deleted from the cache directory and the download is retried.
 */
public class FileCacheManager {
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, or 30 minutes. After a failed download,
	 * sanitizeCacheDirectory deletes files last modified longer ago than this.
	 */
	private final static int DEFAULT_CACHE_CLEAR_TIME = 1000 * 60 * 30;
	private final static int DEFAULT_CACHE_SIZE = 3;
	private boolean stopIndicator = false;
	/**
	 * Insertion order is age order, so index 0 is always the oldest ad and insert evicts it.
	 * Copy-on-write iteration works on a snapshot, so clearFileCache can remove entries while it
	 * loops.
	 */
	private CopyOnWriteArrayList<AdObject> fileCache;
	private int maxSize = DEFAULT_CACHE_SIZE;
	private HttpManager httpManager = new HttpManager();
	private String userAgent;
	private File mediaCachedDirectory;
	/**
	 * This count is shared by every download of this manager. It goes back to zero when a download
	 * succeeds and when the retry limit throws.
	 */
	private int downloadTryCount = 0;

	/**
	 * fileUrl holds the hashed url, which is also the file's name in the cache directory.
	 */
	private class FileDecorator {
		private String fileUrl;
		private boolean isCached;

		public FileDecorator(String url) {
			fileUrl = url;
			isCached = false;
		}

		public String getFileUrl() {
			return fileUrl;
		}

		public boolean isCached() {
			return isCached;
		}

		public void setCached(boolean cached) {
			isCached = cached;
		}

		public void setFileUrl(String fileUrl) {
			this.fileUrl = fileUrl;
		}
	}

	/**
	 * Equality and ordering use only the creation time, never adId. removeAd's List.remove relies
	 * on this equality.
	 */
	private class AdObject implements Comparable<AdObject> {
		private boolean isCached;
		private final String adId;
		private List<FileDecorator> contentFiles;
		private final long timeStamp = System.currentTimeMillis();

		public AdObject(String id) {
			adId = id;
			isCached = false;
			contentFiles = new ArrayList<FileDecorator>();
		}

		@Override
		public int compareTo(AdObject otherObject) {
			if (this.timeStamp > otherObject.timeStamp) {
				return -1;
			}
			if (this.timeStamp < otherObject.timeStamp) {
				return 1;
			}
			return 0;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof AdObject) {
				return this.compareTo((AdObject) o) == 0;
			}
			return false;
		}

		public List<FileDecorator> getContentFiles() {
			return contentFiles;
		}

		/**
		 * The match ignores case. Returns null when the hashed url was never added to
		 * contentFiles.
		 */
		public FileDecorator getFileDecorator(String hashedUrl) {
			for (FileDecorator fileDecorator : contentFiles) {
				if (fileDecorator.fileUrl.equalsIgnoreCase(hashedUrl)) {
					return fileDecorator;
				}
			}
			return null;
		}

		public boolean isCached() {
			return isCached;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            the context of the application calling the class.
	 * @param deviceInfo
	 *            An instance of the DeviceInfo class to get the user agent.
	 */
	public FileCacheManager(Context context, DeviceInfo deviceInfo) {
		fileCache = new CopyOnWriteArrayList<FileCacheManager.AdObject>();
		this.userAgent = deviceInfo.getDeviceUserAgent();
		mediaCachedDirectory = IOUtils.getMediaCacheDir(context);
		downloadTryCount = 0;
	}

	/**
	 * This function handles the full process of downloading and caching a 
	 * media file.
	 * 
	 * @param url
	 *            url of the media file to be cached.
	 * @param adObject
	 *            the ad the media file belongs to.
	 * @return true if the media file is cached, false otherwise.    
	 *  
	 * @throws NetworkException if something went wrong during the download. 
	 */
	private boolean downloadAndCache(String url, AdObject adObject) throws NetworkException {
		byte[] content = null;
		FileOutputStream fileOutputStream = null;
		boolean fileCached = false;
		try {
			// increment the download tries.
			downloadTryCount++;
			// the file in the cache directory is named by the hashed url.
			File mediaFile = new File(mediaCachedDirectory, IOUtils.getHashedUrl(url));
			// An existing file with the same hashed name is reused without downloading, and it is
			// still marked as cached.
			if(!mediaFile.exists())
			{
				// download the file from the server.
				content = httpManager.getResponseFromHttpRequest(url, userAgent);
				// write the content.
				fileOutputStream = new FileOutputStream(mediaFile);
				fileOutputStream.write(content);
			}			
			// mark the file as saved in the cache
			adObject.getFileDecorator(IOUtils.getHashedUrl(url)).setCached(true);
			fileCached = true;
			downloadTryCount = 0;
 
		} catch (Exception e) {
			// a file created by this try may be incomplete, so it is removed before any retry.
			if (fileOutputStream != null) {
				closeSilently(fileOutputStream);
				new File(mediaCachedDirectory, IOUtils.getHashedUrl(url)).delete();
			}
			// If there is exception while trying to cache files, then as fall back mechanism, files
			// older than DEFAULT_CACHE_CLEAR_TIME are removed from the cache directory. 
			sanitizeCacheDirectory();
			// retry until the try count exceeds two.
			if(downloadTryCount > 2){
				// The counter grows at the start of each try. Starting from zero, a url gets three
				// tries, and the third failure throws.
				downloadTryCount = 0;
				throw new NetworkException(e.getMessage());
			}else{
				// The retry's result is not assigned, so this call returns false even when the
				// retry marks the decorator as cached.
				downloadAndCache(url, adObject);
			}
		}finally{
			// This runs on every path, including after a retry. The stream stays null when an
			// existing file was reused.
			closeSilently(fileOutputStream);
		}
		return fileCached;
	}

	/**
	 * A null argument is ignored. Close errors are swallowed so they never replace the exception
	 * already in flight.
	 */
	private static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException t) {
			// do nothing
		}
	}

	/**
	 * This function gets the AdObject entry associated with the given id.
	 * 
	 * @param adId the id of the ad associated with the media files to be cached.
	 * @return if adId exist in the cache then a AdObject will be return, null otherwise.
	 */
	private AdObject getAdObject(String adId) {
		AdObject adObject;
		for (Iterator<AdObject> iterator = fileCache.iterator(); iterator
				.hasNext();) {
			adObject = (AdObject) iterator.next();
			// The match ignores case, and the first match wins when an adId was inserted twice.
			if (adObject.adId.equalsIgnoreCase(adId)) {
				return adObject;
			}
		}
		return null;
	}

	/**
	 * This function removes all ads from the cache.
	 */
	public void clearFileCache() {
		for (AdObject adObject : fileCache) {
			removeAd(adObject);
		}
	}

	/**
	 * This function checks if the cache manager is full or not.
	 * 
	 * @return true if it is full, false otherwise.  
	 */
	public boolean isFull() {
		// Equality is enough here because insert evicts one entry before adding, so size never
		// passes maxSize.
		if (fileCache.size() == maxSize)
			return true;
		return false;
	}

	/**
	 * This function checks if the specific ad is already saved in the cache or not.
	 * 
	 * @return true if the ad is already saved in the cache, false otherwise.
	 */
	public boolean isCached(AdInfo adInfo) {

		for (AdObject adObject : fileCache) {
			if (adObject.adId.equalsIgnoreCase(adInfo.getAdId()))
				return true;
		}
		return false;
	}

	/**
	 * This function adds a new ad to the cache.
	 * 
	 * @param adInfo a representation of the ad to be added to the cache.
	 * @return true if the ad has added successfully to the cache, false otherwise.
	 */
	public boolean insert(AdInfo adInfo) {
		if (this.isFull()) {
			// The oldest ad's media files are deleted together with its entry.
			removeAd(fileCache.get(0));
		}
		// There is no duplicate check, so an adId already present gets a second entry.
		AdObject adObject = new AdObject(adInfo.getAdId());
		fileCache.add(adObject);
		return true;
	}

	/**
	 * This function update the stopIndicator value with the new passed value.
	 * 
	 * @param stopIndicator the value to stop the downloading process.  
	 */
	public void setStopIndicator(boolean stopIndicator) {
		// This is read before each media file starts, so a download already running is not
		// interrupted.
		this.stopIndicator = stopIndicator;
	}

	/**
	 * This function removes specific ad from the cache and all of it's related media files.
	 * 
	 * @param adObject  a representation of the ad to be removed.
	 */
	private void removeAd(AdObject adObject) {
		// A delete that fails is ignored, and the entry is still removed from the list.
		for (FileDecorator fileDecorator : adObject.getContentFiles()) {
			try {
				// fileUrl already holds the hashed url the file is stored under
				new File(mediaCachedDirectory, fileDecorator.fileUrl).delete();
			} catch (Exception e) {

			}
		}
		fileCache.remove(adObject);
	}
	
	/**
	 * This function deletes the files in the cache directory that are older
	 * than {@value #DEFAULT_CACHE_CLEAR_TIME} milliseconds.
	 */
	private void sanitizeCacheDirectory() {
		if (mediaCachedDirectory != null) {
			// listFiles returns null when the path is not a readable directory.
			File[] files = mediaCachedDirectory.listFiles();
			if (files == null)
				return;
			for (File f : files) {
				if ((System.currentTimeMillis() - f.lastModified()) > DEFAULT_CACHE_CLEAR_TIME) {
					f.delete();
				}
			}
		}

	}

	/**
	 * This function starts the process of downloading all the media files associated with
	 * the ad represented by the given AdInfo object. 
	 * 
	 * @param adInfo the object representing the ad.
	 * @throws NetworkException if downloading or caching a media file keeps failing.
	 */
	public void downloadMediaFiles(AdInfo adInfo) throws NetworkException {
		List<VideoObject> videoList;
		List<AudioObject> audioList;
		String url;
		// Only ads already registered through insert get their media downloaded.
		AdObject adObject = getAdObject(adInfo.getAdId());
		AdContentObject contentObject = adInfo.getContentObject();
		if (contentObject == null || adObject == null)
			return;
		// download and cache video files.
		if (contentObject.hasVideo()) {
			videoList = contentObject.getVideos();
			for (VideoObject video : videoList) {
				if (!stopIndicator) {
					url = video.getSrc();
					if (url.length() != 0) {
						// Registered before downloading so downloadAndCache can mark it and
						// removeAd can delete the file. This holds even if the download fails.
						adObject.getContentFiles().add(new FileDecorator(IOUtils.getHashedUrl(url)));
						// A NetworkException here skips the remaining videos and all audio.
						downloadAndCache(url,adObject);
					}
				}
			}
		}
		// download and cache audio files.
		if (contentObject.hasAudio()) {
			audioList = contentObject.getAudios();
			for (AudioObject audio : audioList) {
				if (!stopIndicator) {
					url = audio.getSrc();
					if (url.length() != 0) {
						adObject.getContentFiles().add(new FileDecorator(IOUtils.getHashedUrl(url)));
						downloadAndCache(url, adObject);
					}
				}
			}
		}
	}

}
