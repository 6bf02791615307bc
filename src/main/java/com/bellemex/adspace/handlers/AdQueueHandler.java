/*
 * Wraps an AdQueue of ads waiting to be shown and passes most calls straight through to it. It
 * also offers a bulk setQueue, which checks the array against the queue's maximum before replacing
 * the queue's contents.
 */
package com.bellemex.adspace.handlers;

import com.bellemex.AdInfo;
import com.bellemex.exception.QueueOverflowException;
import com.bellemex.internal.util.AdQueue;

public class AdQueueHandler {

    private AdQueue adQueue = new AdQueue();

    public void addElement(AdInfo adInfo) {
        adQueue.add(adInfo);
    }

    public void clearQueue() {
        if (adQueue != null) {
            adQueue.clear();
        }
    }

    public AdInfo[] getAdQueue() {
        return adQueue.getAdQueue();
    }

    public AdInfo getNextElement() {
        // Peeks at the head without removing it, and returns null when the queue is empty.
        return adQueue != null && !adQueue.isEmpty() ? adQueue.element() : null;
    }

    public int getQueueSize() {
        // Returns the queue's capacity, not the number of ads in it.
        return adQueue.getMaxQueueSize();
    }

    public boolean isQueueEmpty() {
        return adQueue.isEmpty();
    }

    public boolean isQueueFull() {
        return adQueue.isFull();
    }

    public AdInfo poll() {
        return adQueue.poll();
    }

    public void setQueue(AdInfo[] adInfoList) throws QueueOverflowException {
        // A null or empty array leaves the current queue untouched.
        if (adInfoList != null && adInfoList.length > 0) {
            // The capacity check runs before clearing. For example, with a capacity of 5, a
            // 6-element array throws and the existing ads stay.
            if (adInfoList.length > adQueue.getMaxQueueSize()) {
                throw new QueueOverflowException();
            }
            clearQueue();
            for (AdInfo adInfo : adInfoList) {
                adQueue.add(adInfo);
            }
        }
    }

    /**
     * Set the queue size
     */
    public boolean setQueueSize(int queueSize) {
        return adQueue.setQueueSize(queueSize);
    }
}
