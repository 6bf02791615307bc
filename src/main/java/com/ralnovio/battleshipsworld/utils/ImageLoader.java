/*
 * Keeps remote images available as bitmaps by checking an in-memory BitmapCache, then a
 * "<name>.jpg" file in app storage, and queuing a download when neither holds an image younger
 * than 12 hours. getBitmap answers at once with whatever it has, which may be stale or null, and
 * adds the URL to pendingUrls. startDownloads runs one AsyncTask worker that drains that queue,
 * fetches each image through ServerApi, saves it via BitmapCache and reports it to the Callback.
 * Both sides share pendingUrls, fetchTimes and isLoading under the ImageLoader monitor, so a URL
 * queued while the worker runs is picked up by that same worker.
 */
package com.ralnovio.battleshipsworld.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.server.ServerApi;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

//-------------------------------------------------------------------------------------------------
public class ImageLoader
{
    /**
     * Age limit in hours; a cached image at or past this age is downloaded again.
     */
    private static final double MAX_AGE_HOURS = 12d;
    /**
     * Suffix added to the name from UiUtils.fileNameFromUrl to find the stored image file.
     */
    private static final String EXTENSION        = ".jpg";

    /**
     * Maps a URL to the start time of the worker run that last fetched it; getBitmap prefers this
     * stamp over the file's modification time.
     */
    private final HashMap<String, Long> fetchTimes = new HashMap<>();
    /**
     * FIFO queue of URLs waiting for the worker; getBitmap never adds a URL that is already
     * present.
     */
    private final ArrayList<String> pendingUrls = new ArrayList<>();
    private Callback listener = null;
    /**
     * True while a worker task is draining pendingUrls, so startDownloads runs at most one worker
     * at a time.
     */
    protected boolean isLoading = false;
    /**
     * UTC millis taken when the current worker started; every URL that worker fetches gets this
     * same stamp.
     */
    private long lastFetchTime = 0;
    private final Context context;

    //---------------------------------------------------------------------------------------------
    public interface Callback
    //---------------------------------------------------------------------------------------------
    {
        /**
         * Called on the worker thread after a downloaded bitmap was saved, not on the UI thread.
         */
        public void onResult(String picUrl);
        public void onImageFailed(String url);
    }

    //---------------------------------------------------------------------------------------------
    public ImageLoader(Context context)
    //---------------------------------------------------------------------------------------------
    {
        this.context = context;
    }

	public ImageLoader(Context context, Callback listener)
    //---------------------------------------------------------------------------------------------
	{
        this.context = context;
		this.listener = listener;
	}

    //---------------------------------------------------------------------------------------------
    private synchronized void startDownloads()
    //---------------------------------------------------------------------------------------------
    {
        // Starts a worker only when none is running; a call while one runs does nothing, because
        // that worker checks pendingUrls again before it stops.
        if (!isLoading)
        {
            isLoading = true;

            // Taken once per worker, so a URL queued later in the same run still gets this earlier
            // stamp.
            lastFetchTime = DateHandler.utcCalendar().getTimeInMillis();

            new AsyncTask<String, String, String>()
            {
                @Override
                protected void onPreExecute()
                {

                }

                @Override
                protected void onProgressUpdate(String... values)
                {
                    super.onProgressUpdate(values);


                }

                @Override
                protected String doInBackground(String... params)
                {
                    // Each pass takes one URL under the lock, then fetches and saves it outside
                    // the lock so getBitmap callers are not held up by the network; the loop ends
                    // when the queue is empty.
                    while (true)
                    {
                        String picUrl;
                        synchronized (ImageLoader.this)
                        {
                            if (pendingUrls.size() == 0)
                            {
                                // Cleared inside the same lock that getBitmap uses to add URLs, so
                                // a new URL is either seen by this worker or its startDownloads
                                // call finds isLoading false and starts another.
                                isLoading = false;
                                break;
                            }
                            picUrl = pendingUrls.remove(0);
                        }

                        // A null result skips both the save and the callback.
                        Bitmap bitmap = ServerApi.getInstance().getBitmap(picUrl);

                        synchronized (ImageLoader.this)
                        {
                            // Stamped whether or not a bitmap came back, so the memory-cache
                            // branch of getBitmap will not queue this URL again until
                            // MAX_AGE_HOURS have passed.
                            fetchTimes.remove(picUrl);
                            fetchTimes.put(picUrl, lastFetchTime);
                        }

                        if (bitmap != null)
                        {
                            String fileName = UiUtils.fileNameFromUrl(picUrl);
                            // The callback fires only when the save succeeds.
                            if (BitmapCache.getInstance().saveBitmap(context, fileName, bitmap))
                            {
                                notifyLoaded(picUrl);
                            }
                        }
                    }

                    return null;
                }

                protected void onPostExecute(String realm)
                {
                    isLoading = false;
                }

            }.execute(new String[0]);
        }
    }

    //---------------------------------------------------------------------------------------------
    private void notifyLoaded(final String picUrl)
    //---------------------------------------------------------------------------------------------
	{
        // The listener is optional; with the one-argument constructor nothing is notified.
        if (listener != null)
        {
            listener.onResult(picUrl);
        }
	}

    //---------------------------------------------------------------------------------------------
    private void notifyFailed(final String url)
    //---------------------------------------------------------------------------------------------
	{
        if (listener != null)
        {
            listener.onImageFailed(url);
        }
	}

    //---------------------------------------------------------------------------------------------
	public synchronized Bitmap getBitmap(String url)
    //---------------------------------------------------------------------------------------------
	{
        // Returns the best image available right now and queues a refresh when needed: a stale
        // memory-cache hit is still returned, while a stale, missing or undecodable file yields
        // null until the download finishes and the callback fires.
        Bitmap bitmap = null;

        String fileName = UiUtils.fileNameFromUrl(url);

        bitmap = BitmapCache.getInstance().getBitmap(fileName);

        if (bitmap != null)
        {
            Long timeLong;

            // A stamp from this loader's own downloads wins; otherwise the file's modification
            // time is used, and with no file a fixed early timestamp makes the image count as
            // stale.
            if (fetchTimes.containsKey(url))
            {
                timeLong = (long) fetchTimes.get(url);
            }
            else
            {
                File file = context.getFileStreamPath(fileName + EXTENSION);

                if (file != null && file.exists())
                {
                    timeLong = (long) file.lastModified();
                }
                else
                {
                    timeLong = (long) 999999999;
                }
            }

            Date fileDate = (new Date(timeLong));
            // Milliseconds divided by 3,600,000 give hours, e.g. a file written 13.5 hours ago
            // gives 13.5, which is at least 12 and so triggers a refresh.
            double minutesOld = (System.currentTimeMillis() - fileDate.getTime()) / (60d * 60d * 1000d);

            if (minutesOld >= MAX_AGE_HOURS)
            {
                if (AppConstants.DEBUG_ENABLED)
                {
                    System.out.println("it's old");
                }

                if (!pendingUrls.contains(url))
                {
                    pendingUrls.add(url);
                }

                // Called even when the URL was already queued; startDownloads ignores it while a
                // worker runs.
                startDownloads();
            }
        }
        else
        {
            File file = context.getFileStreamPath(fileName + EXTENSION);

            if (file != null && file.exists())
            {
                Long timeLong = (long) file.lastModified();

                Date fileDate = (new Date(timeLong));
                double minutesOld = (System.currentTimeMillis() - fileDate.getTime()) / (60d * 60d * 1000d);

                // A stale file is not decoded, so the caller gets null for now.
                if (minutesOld >= MAX_AGE_HOURS)
                {
                    if (!pendingUrls.contains(url))
                    {
                        pendingUrls.add(url);
                        startDownloads();
                    }
                }
                else
                {
                    try
                    {
                        // Running out of memory while decoding is caught and treated like a failed
                        // decode.
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                    catch (OutOfMemoryError e)
                    {
                        if (AppConstants.DEBUG_ENABLED)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (bitmap == null)
                    {
                        if (!pendingUrls.contains(url))
                        {
                            pendingUrls.add(url);
                        }

                        startDownloads();
                    }
                    else
                    {
                        // Put into the memory cache so the next call skips the file read.
                        BitmapCache.getInstance().putBitmap(fileName, bitmap);
                    }
                }
            }
            else
            {
                if (!pendingUrls.contains(url))
                {
                    pendingUrls.add(url);
                    startDownloads();
                }
            }
        }

        return bitmap;
	}

    //---------------------------------------------------------------------------------------------
    public synchronized void clearCache()
    //---------------------------------------------------------------------------------------------
    {
        // Clears only the bookkeeping; BitmapCache and stored files stay, and a running worker
        // stops at its next queue check because the list is empty.
        fetchTimes.clear();
        pendingUrls.clear();
    }

}
