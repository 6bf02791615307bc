/*
 * Drives ad requests for one ad space. requestAd builds the request URL through AdUrlHelper, posts
 * it with HttpManager and parses the reply into an AdInfo. processResultData turns that result
 * into listener callbacks and hands valid ads to an AdTask. onRunAd shows ads taken off the
 * controller's queue and, when auto update is on, schedules the next RunAdTaskRunner on the
 * WSTaskScheduler after the ad's update frequency, then starts a prefetch. Errors and no-ad
 * results fall back to a 60-second frequency and reschedule the same way; the listener and
 * controller fields shared by all these paths are nulled by cleanUp.
 */
package com.bellemex.internal.managers;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.bellemex.AdInfo;
import com.bellemex.adspace.AdSpaceController;
import com.bellemex.adspace.handlers.AdQueueHandler;
import com.bellemex.adspace.models.PrefetchStatus;
import com.bellemex.exception.BandwidthExceedException;
import com.bellemex.exception.ExceptionTypes;
import com.bellemex.exception.InsufficientPermissionException;
import com.bellemex.exception.NetworkException;
import com.bellemex.exception.NoAdException;
import com.bellemex.exception.WSException;
import com.bellemex.internal.entity.PerfReq;
import com.bellemex.internal.interfaces.AdSpaceActionHandler;
import com.bellemex.internal.managers.tasks.AdTask;
import com.bellemex.internal.managers.tasks.AdTaskContext;
import com.bellemex.internal.managers.tasks.PrefetchAdTask;
import com.bellemex.internal.managers.tasks.RunAdTask;
import com.bellemex.internal.util.IOUtils;
import com.bellemex.internal.util.WSTaskScheduler;
import com.bellemex.internal.util.WSURLEncoder;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;

public final class AdManager
{
    private static final String TAG = AdManager.class.getName();

    /**
     * In seconds; after any error or no-ad result the next run is scheduled 60 * 1000 = 60000 ms
     * later.
     */
    private static final long ERROR_UPDATE_FREQUENCY = 60;
    /**
     * Minimum gap in milliseconds between two requests that pass checkRequestThreshold.
     */
    private static final long CONCURRENT_REQUEST_THRESHOLD = 250;
    private static final int SECOND_TO_MILISECOND_CONVERSION_UNIT = 1000;

    private HttpManager httpManager;
    private AdSpaceActionHandler adSpaceActionController;
    private AdTaskContext adTaskContext;
    /**
     * Kept so cleanUp can cancel a run or prefetch task that is still in flight.
     */
    private AsyncTask runAsyncTask, prefetchAsyncTask;
    private AdSpaceController adSpaceController;
    private WSTaskScheduler taskScheduler;
    private AdUrlHelper urlHelper;

    /**
     * Seconds until the next scheduled run; onRunAd replaces it with the shown ad's frequency, and
     * error or no-ad paths reset it to ERROR_UPDATE_FREQUENCY.
     */
    private long updateFrequency = ERROR_UPDATE_FREQUENCY;
    /**
     * Starts at -1 so the first check passes, since -1 + 250 is below any current epoch time.
     */
    private long lastUpdateTime = -1L;
    /**
     * Set only by pauseAdUpdateTask and cleared by resumeAdUpdateTask; startAdUpdate schedules
     * nothing while it is true.
     */
    private Boolean isPaused = false;

    public AdManager(Context context, AdSpaceController adSpaceController)
    {
        this.adSpaceController = adSpaceController;

        this.httpManager = new HttpManager();
        this.adTaskContext = new AdTaskContext(this, context, adSpaceController.getDeviceInfo());

        this.taskScheduler = new WSTaskScheduler();
        this.urlHelper = new AdUrlHelper(adTaskContext.getPerformanceMeasurer(), adSpaceController.getDeviceInfo(), adSpaceController.getSid());
    }

    /**
     * The timestamp moves only on success, so the gap is measured from the last accepted request:
     * last at 1000 ms, a call at 1200 fails (1249 is not below 1200), a call at 1251 passes and
     * records 1251.
     */
    private boolean checkRequestThreshold()
    {
        boolean success = false;
        Date date = new Date();
        long now = date.getTime();
        if ((this.lastUpdateTime + CONCURRENT_REQUEST_THRESHOLD) < now)
        {
            this.lastUpdateTime = now;
            success = true;
        }
        return success;
    }

    /**
     * Splits at the first "?" and re-encodes only the query part; the query always exists because
     * prepareRequestUrl always appends adSpaceWidth.
     */
    private String encodeRFC3986ExtraCharaters(String url)
    {
        String[] urlValues = url.split( "[?]" );
        return urlValues[0] + "?"+ WSURLEncoder.encodeRFC3986ExtraCharacters(urlValues[1]);
    }

    /**
     * Maps an HTTP status from a NetworkException to a performance status; 504 becomes TIMEOUT,
     * and a status not listed, such as 500, stays ERROR.
     */
    private PerfReq.PerformanceStatus getPerformanceHttpStatus(int httpStatus)
    {
        PerfReq.PerformanceStatus performanceStatus = PerfReq.PerformanceStatus.ERROR;

        switch (httpStatus)
        {
            case HttpURLConnection.HTTP_FORBIDDEN:
                performanceStatus = PerfReq.PerformanceStatus.HTTP_FORBIDDEN;
                break;
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                performanceStatus = PerfReq.PerformanceStatus.TIMEOUT;
                break;
            case HttpURLConnection.HTTP_BAD_GATEWAY:
                performanceStatus = PerfReq.PerformanceStatus.HTTP_BAD_GATEWAY;
                break;
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                performanceStatus = PerfReq.PerformanceStatus.HTTP_NOT_IMPLEMENTED;
                break;
            default:
                break;
        }
        return performanceStatus;
    }

    /**
     * With no scheduler state yet, pausing is handed to the scheduler as a PauseAdTaskRunner that
     * calls pauseAdUpdate again, and isPaused stays false until that later call finds a state.
     */
    private void pauseAdUpdateTask()
    {
        if (this.taskScheduler != null)
        {
            if (this.taskScheduler.getSchedulerState() == null)
            {
                taskScheduler.setPendingPauseTask(new PauseAdTaskRunner());
            }
            else
            {
                this.isPaused = true;
                this.taskScheduler.pause();
            }
        }
    }

    private void publishAdLoaded(AdInfo.AdType adType)
    {
        if (this.adSpaceActionController != null)
        {
            adSpaceActionController.onAdLoaded(adType);
        }
    }

    private void publishAdLoading()
    {
        if (this.adSpaceActionController != null)
        {
            adSpaceActionController.onAdLoading();
        }
    }

    /**
     * Resets the frequency before notifying, so the rescheduled run waits the error interval
     * rather than the last ad's.
     */
    private void publishNoAd()
    {
        this.updateFrequency = ERROR_UPDATE_FREQUENCY;
        if (this.adSpaceActionController != null)
        {
            this.adSpaceActionController.onNoAd();
        }

        if (this.adSpaceController.model().getAdBehaviour().isAutoUpdate())
        {
            this.startAdUpdate();
        }
    }

    private void resumeAdUpdateTask()
    {
        if (this.taskScheduler != null)
        {
            this.isPaused = false;
            this.taskScheduler.resume();
        }
    }

    /**
     * Stops the scheduler before scheduling so each start begins from a stopped scheduler;
     * updateFrequency 30 gives a delay of 30000 ms.
     */
    private void startAdUpdateTask()
    {
        stopAdUpdateTask();
        this.taskScheduler.scheduleTask(new RunAdTaskRunner(), (this.updateFrequency * SECOND_TO_MILISECOND_CONVERSION_UNIT));
    }

    private void stopAdUpdateTask()
    {
        if (this.taskScheduler != null)
        {
            this.taskScheduler.stop();
        }
    }

    /**
     * Any exception ends the teardown silently, so steps after a failing one are skipped.
     */
    public void cleanUp()
    {
        try
        {
            // The listener is dropped first, so callbacks raised while tasks are cancelled below
            // are not delivered.
            this.adSpaceActionController = null;
            stopAdUpdate();

            if (prefetchAsyncTask != null && !prefetchAsyncTask.isCancelled())
            {
                prefetchAsyncTask.cancel(true);
            }
            if (runAsyncTask != null && !runAsyncTask.isCancelled())
            {
                runAsyncTask.cancel(true);
            }

            this.adSpaceController.getQueueHandler().clearQueue();
            // After this, methods that reach adSpaceController, such as onRunAd or
            // getAdQueueHandler, would throw NullPointerException.
            this.adSpaceController = null;
            clearExtraURLParameters();
            // Passing null also clears the sid, so a URL rebuilt later carries no sid parameter,
            // because blank values are skipped.
            urlHelper.clearRequestCache(null);
            disconnectHttpConnection();
        }
        catch (Exception e)
        {
            // failures during cleanup are ignored
        }
    }

    public void clearExtraURLParameters()
    {
        this.urlHelper.clearExtraURLParameters();
    }

    public void disconnectHttpConnection()
    {
        httpManager.disconnect();
    }

    public AdQueueHandler getAdQueueHandler()
    {
        return this.adSpaceController.getQueueHandler();
    }

    public Map<String, String> getExtraURLParameters()
    {
        return this.urlHelper.getExtraURLParameters();
    }

    public AdInfo getNextAdInfo()
    {
        return this.adSpaceController.getQueueHandler().getNextElement();
    }

    public boolean isPaused()
    {
        return this.isPaused;
    }

    /**
     * Does nothing unless a listener is set and the queue holds an ad.
     */
    public void onRunAd()
    {
        AdInfo adInfo;
        AdQueueHandler adQueueHandler = this.adSpaceController.getQueueHandler();

        if (this.adSpaceActionController != null && !adQueueHandler.isQueueEmpty())
        {
            adInfo = adQueueHandler.poll();
            // The polled ad's frequency drives the delay scheduled by startAdUpdate below.
            this.updateFrequency = adInfo.getUpdateFrequency();
            adSpaceActionController.onRunAd(adInfo);

            if (adSpaceController.model().getAdBehaviour().isAutoUpdate())
            {
                // The next run is scheduled before the prefetch starts, so the queue can be
                // refilled before that run fires.
                startAdUpdate();
                prefetchAd();
            }
        }
    }

    public void pauseAdUpdate()
    {
        pauseAdUpdateTask();
    }

    public void prefetchAd()
    {
        prefetchAsyncTask = new PrefetchAdTask(this.adTaskContext).execute();
    }

    /**
     * Routes a fetched result: a valid OK ad is reported as loaded and passed to adTask, ERROR
     * becomes a NoAdException, and NO_AD or a null result goes to publishNoAd. Exceptions are
     * swallowed, and mPerfReq is stopped in every case.
     */
    public void processResultData(AdTask adTask, AdInfo adInfo, PerfReq mPerfReq)
    {
        try
        {
            if (adInfo != null)
            {
                if (adInfo.getStatus() == AdInfo.AdStatus.OK)
                {
                    // An OK ad that fails this check is reported as an
                    // InsufficientPermissionException and never reaches adTask.
                    if(!IOUtils.isValidAdInfo(adInfo, adTaskContext.getAdManagerContext()))
                    {
                        publishErrorRaised(new InsufficientPermissionException());
                    }
                    else
                    {
                        if (mPerfReq != null)
                        {
                            mPerfReq.setRequestId(adInfo.getRequestId());
                            mPerfReq.setStatus(PerfReq.PerformanceStatus.OK);
                        }
                        publishAdLoaded(adInfo.getType());
                        adTask.execute(adInfo);
                    }
                }
                else if (adInfo.getStatus() == AdInfo.AdStatus.ERROR)
                {
                    publishErrorRaised(new NoAdException(adInfo.getErrorText()));
                }
                else if (adInfo.getStatus() == AdInfo.AdStatus.NO_AD)
                {
                    publishNoAd();
                }
            }
            else
            {
                publishNoAd();
            }
        }
        catch (Exception e)
        {
            //IGNORE
        }
        finally
        {
            // Runs on every path, including swallowed exceptions, so each measurement is stopped.
            if (mPerfReq != null)
            {
                mPerfReq.stop();
            }
        }
    }

    /**
     * Unlike publishNoAd, this passes the manager itself to the listener along with the type,
     * message and cause.
     */
    public void publishErrorRaised(ExceptionTypes exceptionType, String message, Exception cause)
    {
        this.updateFrequency = ERROR_UPDATE_FREQUENCY;
        if (this.adSpaceActionController != null)
        {
            adSpaceActionController.onErrorRaised(this, exceptionType, message, cause);
        }

        if (this.adSpaceController.model().getAdBehaviour().isAutoUpdate())
        {
            this.startAdUpdate();
        }
    }

    public void publishErrorRaised(WSException wsException)
    {
        publishErrorRaised(wsException.getExceptionType(), wsException.getMessage(), wsException);
    }

    public void publishPrefetchAd(PrefetchStatus prefetchStatus)
    {
        if (this.adSpaceActionController != null)
        {
            adSpaceActionController.onPrefetchAd(prefetchStatus);
        }

    }

    public boolean removeExtraURLParameter(String parameterName)
    {
        return this.urlHelper.removeExtraURLParameter(parameterName);
    }

    /**
     * Synchronized, so the threshold check and timestamp update happen as one step for concurrent
     * callers. Returns null when throttled, when the body is empty, or when any error was
     * published.
     */
    public synchronized AdInfo requestAd(final PerfReq mPerfReq)
    {
        AdInfo adInfo = null;

        // A throttled call is reported as BandwidthExceedException and sends nothing.
        if (!checkRequestThreshold())
        {
            publishErrorRaised(new BandwidthExceedException());
        }
        else
        {
            publishAdLoading();
            try
            {
                // The cached base URL plus per-request values from AdUrlHelper, then re-encoded in
                // its query part.
                String adUrl = encodeRFC3986ExtraCharaters(urlHelper.prepareRequestUrl(adTaskContext.getAdManagerContext()));

                String adResponse = null;
                byte[] response = this.httpManager.getResponseFromHttpRequestWithPOST(adUrl, adTaskContext.getDeviceInfo().getDeviceUserAgent());
                if (response != null)
                {
                    adResponse = IOUtils.convertByteArraytoString(response);
                }
                if (adResponse != null)
                {
                    adInfo = new AdInfo(adResponse);
                }
                else
                {
                    // A null body or a failed conversion reports no ad, and the method returns
                    // null.
                    publishNoAd();
                }

            }
            catch (JSONException jsonException)
            {
                // The catch blocks set a status on mPerfReq without a null check, so callers pass
                // a non-null measurement here.
                publishErrorRaised(ExceptionTypes.JSON_PARSE_ERROR, jsonException.getMessage(), jsonException);
                mPerfReq.setStatus(PerfReq.PerformanceStatus.JSON_PARSE_ERROR);
            }
            catch(NetworkException e)
            {
                publishErrorRaised(e);
                mPerfReq.setStatus(getPerformanceHttpStatus(e.getStatusCode()));
            }
            catch (Exception e)
            {
                publishErrorRaised(ExceptionTypes.SDK_ERROR, e.getMessage(), e);
                mPerfReq.setStatus(PerfReq.PerformanceStatus.ERROR);
            }
        }

        return adInfo;
    }

    /**
     * The new sid takes effect on the next request, because the cached URL is dropped along with
     * it.
     */
    public void reset(String sid, Location location)
    {
        setCurrentUserLocation(location);
        adSpaceController.getQueueHandler().clearQueue();
        urlHelper.clearRequestCache(sid);
    }

    public void resumeAdUpdate()
    {
        resumeAdUpdateTask();
    }

    public void runAd()
    {
        runAsyncTask = new RunAdTask(this.adTaskContext).execute();
    }

    public void setAdSpaceActionController(AdSpaceActionHandler adSpaceActionController)
    {
        this.adSpaceActionController = adSpaceActionController;
    }

    public void setAdSpaceWidthInDIP(int adSpaceWidthInDIP)
    {
        urlHelper.setAdSpaceWidthInDIP(adSpaceWidthInDIP);
    }

    /**
     * Regulated mode reaches the request URL (hashed device id, no location) and the device info.
     */
    public void setRegulatedMode(boolean regulatedMode)
    {
        urlHelper.setRegulatedMode(regulatedMode);
    }

    public void setCurrentUserLocation(Location location)
    {
        urlHelper.setCurrentUserLocation(location);
    }

    public boolean setExtraURLParameter(String parameterName, String parameterValue)
    {
        return urlHelper.setExtraURLParameter(parameterName, parameterValue);
    }

    /**
     * While paused this is a no-op, so error paths cannot restart updates.
     */
    public void startAdUpdate()
    {
        if (!this.isPaused())
        {
            this.startAdUpdateTask();
        }
    }

    public void stopAdUpdate()
    {
        this.stopAdUpdateTask();
    }

    public void stopPrefetchCaching(boolean stopCachingIndicator)
    {
        adTaskContext.getFileCacheManager().setStopIndicator(stopCachingIndicator);
    }

    /**
     * Scheduled by startAdUpdateTask; each firing starts a fresh RunAdTask through runAd.
     */
    private class RunAdTaskRunner implements Runnable
    {

        public RunAdTaskRunner()
        {
        }

        public void run()
        {
            runAd();
        }
    }

    /**
     * Handed to the scheduler when a pause is asked for before it has any state.
     */
    private class PauseAdTaskRunner implements Runnable
    {

        public PauseAdTaskRunner()
        {
        }

        public void run()
        {
            pauseAdUpdate();
        }
    }
}
