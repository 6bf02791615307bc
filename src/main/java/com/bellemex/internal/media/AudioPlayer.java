/*
 * Plays one audio source at a time through a single Android MediaPlayer, using a locally cached
 * copy of the source when one exists and streaming the URI otherwise. play sets the data source
 * and prepares asynchronously; onPrepared then seeks to any saved position, starts playback and
 * records the duration, while pause saves the position that resume and the next prepare use.
 * Completion, error and stop all release the player and close the cached file stream, after which
 * play builds a fresh player. Events go to an optional listener and, once initNotificationManager
 * has run, to a notification manager; the public control and query methods and the completion,
 * error and prepared callbacks lock the instance.
 */
package com.bellemex.internal.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.bellemex.internal.interfaces.AdMediaPlayerListener;
import com.bellemex.internal.managers.WSNotificationManager;
import com.bellemex.internal.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {
   private static final String LOG = AudioPlayer.class.getSimpleName();

   private AdMediaPlayerListener audioPlayerListener;

   private Context audioContext;

   private MediaPlayer mediaPlayer;
   /**
    * Opened only when playing from the cache, and kept so that stop or completion can close it.
    */
   private FileInputStream fileInputStream;

   private WSNotificationManager notificationManager;

   private boolean isPlayingFromCache = false;

   /**
    * Milliseconds saved by pause; releaseMediaPlayer sets it back to 0, so play after a stop or
    * completion starts from the beginning.
    */
   private int currentPosition = 0;
   /**
    * Captured in onPrepared because by the time the completion notification is sent, the player
    * has already been released and getDuration would return 0.
    */
   private int audioDuration = 0;

   /**
    * Identifies the current source; pause and resume act only when their argument matches it,
    * ignoring case.
    */
   private String audioSrc;

   private boolean isBuffering = false;

   public AudioPlayer(Context context) {
      audioContext = context;
      this.initAudioPlayer();
   }

   private void closeFileInputStream() {
      // If close throws, the field keeps its reference, so a later call tries to close it again.
      if (this.fileInputStream != null) {
         try {
            this.fileInputStream.close();
            this.fileInputStream = null;
         } catch (IOException e) {
            // Ignore
         }
      }
   }

   private void initAudioPlayer() {
      // Only creates a player when none exists, so repeated calls keep the current one; audioSrc
      // is cleared so pause and resume cannot match a source from the previous player.
      if (mediaPlayer == null) {
         mediaPlayer = new MediaPlayer();

         mediaPlayer.setOnPreparedListener(this);
         mediaPlayer.setOnCompletionListener(this);
         mediaPlayer.setOnErrorListener(this);
         mediaPlayer.setOnInfoListener(this);

         audioSrc = null;
      }
   }

   private void publishAudioCompleted() {
      try {
         // Ignores a failed stop so that the release, the stream close and the listener callback
         // still happen.
         mediaPlayer.stop();
      } catch (Exception e) {
         // Ignore
      }

      this.releaseMediaPlayer();
      this.closeFileInputStream();

      if (audioPlayerListener != null) {
         audioPlayerListener.onComplete();
      }
   }

   private void publishAudioStarted() {
      if (audioPlayerListener != null) {
         audioPlayerListener.onStart(isPlayingFromCache);
      }
   }

   private void publishAudioStoped() {
      if (audioPlayerListener != null) {
         audioPlayerListener.onStop();
      }
   }

   private void releaseMediaPlayer() {
      synchronized (this) {
         if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // Clearing the saved position here makes the next prepare start at 0.
            currentPosition = 0;
         }
      }
   }

   private void setDataSourceFile(File file) throws IOException {
      fileInputStream = new FileInputStream(file);

      mediaPlayer.setDataSource(fileInputStream.getFD());
   }

   private void setDataSourceUri(Uri uri) throws IOException {
      mediaPlayer.setDataSource(audioContext, uri);
   }

   public synchronized int getCurrentPosition() {
      // Returns milliseconds, or 0 once the player has been released.
      return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
   }

   public synchronized int getDuration() {
      return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
   }

   public synchronized void initNotificationManager(String passedTitle, String passedText, String passedTimeToTitle, String passedTimeToText, String passedIconUrl, boolean detectTime) {
      // Replaces any earlier manager; until this is called, no notifications are sent.
      notificationManager = new WSNotificationManager(passedTitle, passedText, passedTimeToTitle, passedTimeToText, passedIconUrl, detectTime);
   }

   public synchronized boolean isBuffering() {
      return isBuffering;
   }

   public synchronized boolean isPlaying() {
      return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
   }

   /* (non-Javadoc)
    * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
    */
   @Override
   public void onCompletion(MediaPlayer player) {
      synchronized (this) {
         // Releases and informs the listener first, then reports the duration stored in
         // onPrepared, since the player is gone by then.
         this.publishAudioCompleted();

         if (notificationManager != null) {
            notificationManager.notifyAudioPlayedToEnd(audioDuration);
         }
      }
   }

   /* (non-Javadoc)
    * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
    */
   @Override
   public boolean onError(MediaPlayer player, int what, int extra) {
      synchronized (this) {
         this.publishAudioCompleted();
         // Returning true marks the error as handled, so MediaPlayer does not also call
         // onCompletion; the listener receives onComplete for errors too.
         return true;
      }
   }

   /* (non-Javadoc)
    * @see android.media.MediaPlayer.OnInfoListener#onInfo(android.media.MediaPlayer, int, int)
    */
   @Override
   public boolean onInfo(MediaPlayer player, int what, int extra) {
      if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
         // The Buffer has ran out of data.
         isBuffering = true;
      } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
         // data is available and playback may resume.
         isBuffering = false;
      }

      // The buffering flag only follows the start and end markers; false leaves the info
      // unhandled.
      return false;
   }

   /* (non-Javadoc)
    * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
    */
   @Override
   public void onPrepared(MediaPlayer player) {
      synchronized (this) {
         // Starts from the position saved by pause, which is 0 until a pause happens and again
         // once the player is released.
         player.seekTo(currentPosition);
         player.start();

         this.publishAudioStarted();

         // Read after start and kept for the completion notification.
         audioDuration = player.getDuration();
      }
   }

   public synchronized void pause(String audioSrc) {
      if (mediaPlayer != null) {
         try {
            // audioSrc must not be null, because length() is called on it and only
            // IllegalStateException is caught; an empty string stops playback instead of pausing,
            // and a different source does nothing.
            if (audioSrc.length() != 0) {
               if (this.audioSrc != null && this.audioSrc.equalsIgnoreCase(audioSrc)) {
                  mediaPlayer.pause();
                  // The position is read after pausing, so resume and the next onPrepared continue
                  // from where playback halted.
                  currentPosition = this.getCurrentPosition();

                  if (notificationManager != null) {
                     notificationManager.notifyAudioPaused(currentPosition);
                  }
               }
            } else {
               this.stop();
            }
         } catch (IllegalStateException e) {
            // Ignore
         }
      }
   }

   public synchronized void play(String audioSrc, String passedEventParams) {
      if (mediaPlayer != null) {
         try {
            // A playing player is released and replaced, then play runs once more against the new
            // player, which is not playing and so takes the normal path.
            if (this.isPlaying()) {
               this.stop();

               this.initAudioPlayer();

               this.play(audioSrc, passedEventParams);
               return;
            }

            // Stored before the data source is set, so it stays recorded even if a later step
            // throws and the exception is ignored.
            this.audioSrc = audioSrc;

            File cachedFile = IOUtils.getCachedFile(audioContext, audioSrc);

            if (cachedFile != null && cachedFile.exists()) {
               this.setDataSourceFile(cachedFile);

               isPlayingFromCache = true;
            } else {
               this.setDataSourceUri(Uri.parse(audioSrc));

               isPlayingFromCache = false;
            }

            // Returns at once; playback begins in onPrepared.
            mediaPlayer.prepareAsync();

            if (notificationManager != null) {
               // Sent when preparation is requested, before playback has actually begun.
               notificationManager.notifyAudioStarted();
            }
         } catch (Exception e) {
            // Ignore
         }
      } else {
         // After stop or completion the player is null; a new one is created and play is retried,
         // which then takes the first branch.
         this.initAudioPlayer();

         this.play(audioSrc, passedEventParams);
      }
   }

   public synchronized void reset() {
      if (mediaPlayer != null) {
         // Returns the player to its idle state but keeps audioSrc and the saved position.
         mediaPlayer.reset();
      }
   }

   public synchronized void resume(String audioSrc) {
      if (mediaPlayer != null) {
         try {
            // Needs the same source, a paused player and a saved position above 0; a pause at 0 ms
            // therefore leaves resume doing nothing.
            if (this.audioSrc != null && this.audioSrc.equalsIgnoreCase(audioSrc) && !mediaPlayer.isPlaying() && currentPosition > 0) {
               mediaPlayer.seekTo(currentPosition);
               mediaPlayer.start();
            }
         } catch (Exception e) {
            // Ignore
         }
      }
   }

   public synchronized void setMediaPlayerListener(AdMediaPlayerListener listener) {
      audioPlayerListener = listener;
   }

   public synchronized void stop() {
      // Releasing here means the next play builds a new player rather than reusing this one.
      this.releaseMediaPlayer();
      this.closeFileInputStream();

      this.publishAudioStoped();
   }
}
