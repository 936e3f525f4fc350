package com.selvavia.syncgooglephoto.sync;

import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named prefix-1, prefix-2…; each thread's status is put into the shared map under
 * its exact name, where workers find it through Thread.currentThread().getName().
 */
public class WorkerThreadFactory implements ThreadFactory {
    private final String prefix;
    private final Map<String, WorkerStatus> statusMap;
    private final AtomicInteger counter = new AtomicInteger();

    public WorkerThreadFactory(String prefix, Map<String, WorkerStatus> statusMap) {
        this.prefix = prefix;
        this.statusMap = statusMap;
    }

    @Override
    public Thread newThread(Runnable r) {
        String name = prefix + "-" + counter.incrementAndGet();
        Thread thread = new Thread(r, name);
        thread.setDaemon(true);
        statusMap.put(name, new WorkerStatus(name));
        return thread;
    }
}
