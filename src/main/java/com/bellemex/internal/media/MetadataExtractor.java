/*
 * Reads tag and stream metadata for one media URL on whichever thread calls run, and hands the
 * result to a listener. The constructor builds a map from output names to MediaMetadataRetriever
 * keys, with a nested map under "allData" for the less common fields. run opens the URL, walks
 * that map recursively to build a result map of the same shape, replaces "url" with the URL that
 * was given, releases the retriever and passes the result on. Failures are printed, and in that
 * case the listener is not called.
 */
package com.bellemex.internal.media;

import android.media.MediaMetadataRetriever;

import com.bellemex.internal.interfaces.MediaMetadataListener;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.Set;

public class MetadataExtractor implements Runnable {
   /**
    * Values are either Integer retriever keys or nested maps of the same form; extractMetadata
    * relies on this.
    */
   private HashMap<String, Object> metadataKeyMap;
   private String url;
   private MediaMetadataListener mediaMetadataListener;

   public MetadataExtractor(String url, MediaMetadataListener mediaMetadataListener) {
      this.url = url;
      this.mediaMetadataListener = mediaMetadataListener;
      constructMetadataKeyMap();
   }

   /**
    * Construct the metadata map. Each key will be the name we give to the metadata returned to the user. Each value will be either an int constant from MediaMetadataRetriever, or a hash map of the same. The map allows
    * nesting, so allData can later be returned to the user as a single key "allData", with each metadata element a child (and the children can have children, too).
    */
   private void constructMetadataKeyMap() {
      metadataKeyMap = new HashMap<String, Object>();

      metadataKeyMap.put("title", MediaMetadataRetriever.METADATA_KEY_TITLE);
      metadataKeyMap.put("artist", MediaMetadataRetriever.METADATA_KEY_ARTIST);
      metadataKeyMap.put("album", MediaMetadataRetriever.METADATA_KEY_ALBUM);
      metadataKeyMap.put("composer", MediaMetadataRetriever.METADATA_KEY_COMPOSER);
      metadataKeyMap.put("url", MediaMetadataRetriever.METADATA_KEY_LOCATION);

      HashMap<String, Object> allData = new HashMap<String, Object>();

      allData.put("bitrate", MediaMetadataRetriever.METADATA_KEY_BITRATE);
      allData.put("duration", MediaMetadataRetriever.METADATA_KEY_DURATION);
      allData.put("mimetype", MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
      allData.put("video_width", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
      allData.put("video_height", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
      allData.put("album_artist", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
      allData.put("genre", MediaMetadataRetriever.METADATA_KEY_GENRE);
      allData.put("date", MediaMetadataRetriever.METADATA_KEY_DATE);
      allData.put("num_tracks", MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
      allData.put("video_rotation", MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
      allData.put("writer", MediaMetadataRetriever.METADATA_KEY_WRITER);
      allData.put("year", MediaMetadataRetriever.METADATA_KEY_YEAR);
      allData.put("has_video", MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
      allData.put("has_audio", MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
      allData.put("disc_number", MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
      allData.put("compilation", MediaMetadataRetriever.METADATA_KEY_COMPILATION);
      allData.put("cd_track_number", MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);

      metadataKeyMap.put("allData", allData);
   }

   /**
    * Builds a map with the same keys and nesting as subMap, e.g. {"title": key, "allData":
    * {"bitrate": key}} becomes {"title": "...", "allData": {"bitrate": "..."}}.
    */
   private HashMap<String, Object> extractMetadata(MediaMetadataRetriever mediaMetadataRetriever, HashMap<String, Object> subMap) {
      HashMap<String, Object> returnMetadata = new HashMap<String, Object>();

      Set<Entry<String, Object>> entrySet = subMap.entrySet();
      for (Entry<String, Object> entry : entrySet) {
         // A nested map is handled by recursion and stored under its own key, so the result keeps
         // the same tree shape as the input.
         if (entry.getValue() instanceof HashMap<?, ?>) {
            returnMetadata.put(entry.getKey(), extractMetadata(mediaMetadataRetriever, (HashMap<String, Object>) entry.getValue()));
         } else {
            // Any value that is not a HashMap is cast to Integer, so only retriever key constants
            // may be stored at this level; a field missing from the media gives null.
            returnMetadata.put(entry.getKey(), mediaMetadataRetriever.extractMetadata((Integer) entry.getValue()));
         }
      }

      return returnMetadata;
   }

   @Override
   public void run() {
      try {
         MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
         HashMap<String, Object> mediaMetadata;
         try {
            // The empty map means no extra request headers are sent.
            mediaMetadataRetriever.setDataSource(this.url, new HashMap<String, String>());

            mediaMetadata = this.extractMetadata(mediaMetadataRetriever, metadataKeyMap);
            // Overwrites the value read from METADATA_KEY_LOCATION, so "url" always holds the
            // address that was passed in.
            mediaMetadata.put("url", this.url);
         } finally {
            // Releases the retriever even when setting the source or extracting fails.
            mediaMetadataRetriever.release();
         }

         // The listener may be null, in which case the result is dropped.
         if (mediaMetadataListener != null) {
            mediaMetadataListener.onMetadataAvailable(mediaMetadata);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
