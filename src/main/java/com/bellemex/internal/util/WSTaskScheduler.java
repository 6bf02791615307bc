/*
 * Runs one Runnable after a delay on a main-looper Handler and lets it be paused, resumed and
 * stopped. scheduleTask records the delay and start time, pause cancels the post, and resume
 * reposts for whatever time remained, but never less than five seconds. resume acts only from
 * PAUSED, so after stop only a new scheduleTask returns to RUNNING.
 */
package com.bellemex.internal.util;

import android.os.Handler;
import android.os.Looper;

public class WSTaskScheduler {

    /**
     * Use to maintain the state of the scheduler
     */
    public static enum State {
        RUNNING, PAUSED, STOPPED
    }

    private static final String TAG = WSTaskScheduler.class.getSimpleName();

    /**
     * Minimum delay in milliseconds applied when a paused task is resumed.
     */
    private static final int BUFFER_WAIT_TIME = 5000;

    private long timerStartTime;

    private State currentState;

    private long waitingTime;

    private Handler taskHandler = new Handler(Looper.getMainLooper());

    private Runnable taskTobeExecuted;

    private Runnable pendingPauseTaskToBeExecuted;

    /**
     * 
     * Called to know about the current state of the scheduler
     * 
     * @return State STOPPED,PAUSED, RUNNING
     */

    public State getSchedulerState() {
        return currentState;

    }

    /**
     * Pauses the scheduled task.
     */
    public synchronized void pause() {

        taskHandler.removeCallbacks(taskTobeExecuted);
        if (currentState != State.STOPPED) {
            // A stopped scheduler stays STOPPED, so a later resume does nothing.
            currentState = State.PAUSED;
        }

    }

    /**
     * Resumes the scheduled task.
     */
    public synchronized void resume() {
        if (pendingPauseTaskToBeExecuted != null) {
            pendingPauseTaskToBeExecuted = null;
        }

        if (currentState == State.PAUSED) {

            // Example: a 20000 ms wait started at 0 and resumed at 18000 leaves 2000, raised to
            // 5000; resumed at 10000 it keeps 10000.
            long timeToWait = waitingTime - (System.currentTimeMillis() - timerStartTime);
            // After resuming, wait at least the buffer time
            timeToWait = (timeToWait >= BUFFER_WAIT_TIME) ? timeToWait : BUFFER_WAIT_TIME;

            timerStartTime = System.currentTimeMillis();

            if (taskTobeExecuted != null) {
                taskHandler.postDelayed(taskTobeExecuted, timeToWait);
            }
            currentState = State.RUNNING;

        }
    }

    /**
     * Stops the scheduled task.
     */

    public synchronized void stop() {
        if (taskTobeExecuted != null) {
            taskHandler.removeCallbacks(taskTobeExecuted);
        }
        currentState = State.STOPPED;
    }

    public void scheduleTask(Runnable taskTobeExecuted, long timeToWait) {
        waitingTime = timeToWait;

        timerStartTime = System.currentTimeMillis();
        taskHandler.postDelayed(taskTobeExecuted, timeToWait);
        this.taskTobeExecuted = taskTobeExecuted;
        currentState = State.RUNNING;

        if (pendingPauseTaskToBeExecuted != null) {
            // A pending pause task is posted with no delay, so it runs before the delayed task;
            // resume clears it, so it fires only if no resume came after it was set.
            taskHandler.post(pendingPauseTaskToBeExecuted);

        }

    }

    public void setPendingPauseTask(Runnable pendingUnLockTask) {
        this.pendingPauseTaskToBeExecuted = pendingUnLockTask;
    }

}
