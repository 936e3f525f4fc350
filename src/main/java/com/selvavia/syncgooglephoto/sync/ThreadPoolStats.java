/*
 * Holds one read of a worker pool's counters. The constructor fixes all four values and the
 * getters only return them, so a status line built from one instance stays consistent while the
 * pool keeps running and changing.
 */
package com.selvavia.syncgooglephoto.sync;

/** Snapshot of a worker pool's counters for the status line. */
public class ThreadPoolStats
{
    private final int poolSize;
    private final int activeCount;
    private final int queueSize;
    private final long completedTaskCount;

    public ThreadPoolStats(int poolSize, int activeCount, int queueSize, long completedTaskCount)
    {
        this.poolSize = poolSize;
        this.activeCount = activeCount;
        this.queueSize = queueSize;
        this.completedTaskCount = completedTaskCount;
    }

    public int getPoolSize()
    {
        return poolSize;
    }

    public int getActiveCount()
    {
        return activeCount;
    }

    public int getQueueSize()
    {
        return queueSize;
    }

    public long getCompletedTaskCount()
    {
        return completedTaskCount;
    }
}
