package com.bellemex.internal.util;

import com.bellemex.AdInfo;

import java.util.LinkedList;

/**
 * A bounded first-in first-out queue of fetched ads. When it is full, adding an ad drops the
 * oldest one.
 */
public class AdQueue {

    private static final int DEFAULT_QUEUE_SIZE = 3;

    private final LinkedList<AdInfo> queue = new LinkedList<AdInfo>();
    private int maxQueueSize = DEFAULT_QUEUE_SIZE;

    public synchronized void add(AdInfo adInfo) {
        while (queue.size() >= maxQueueSize) {
            queue.removeFirst();
        }
        queue.addLast(adInfo);
    }

    public synchronized void clear() {
        queue.clear();
    }

    public synchronized AdInfo[] getAdQueue() {
        return queue.toArray(new AdInfo[queue.size()]);
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    public synchronized boolean isFull() {
        return queue.size() >= maxQueueSize;
    }

    /**
     * The oldest ad, left in the queue; throws when the queue is empty.
     */
    public synchronized AdInfo element() {
        return queue.element();
    }

    /**
     * Takes the oldest ad out of the queue; null when it is empty.
     */
    public synchronized AdInfo poll() {
        return queue.poll();
    }

    public synchronized int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * A size below one is refused. Shrinking drops the oldest ads that no longer fit.
     */
    public synchronized boolean setQueueSize(int queueSize) {
        if (queueSize < 1) {
            return false;
        }
        maxQueueSize = queueSize;
        while (queue.size() > maxQueueSize) {
            queue.removeFirst();
        }
        return true;
    }
}
