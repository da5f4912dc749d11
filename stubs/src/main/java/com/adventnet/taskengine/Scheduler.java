/*
 * Stand-in for the server framework's task scheduler: a scheduled task runs at once on a worker
 * thread; unscheduling by name cancels it if it has not run and forgets it.
 */
package com.adventnet.taskengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Scheduler {
    private final Map<String, Future> scheduled = new ConcurrentHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public void schedule(String scheduleName, Runnable task) {
        unschedule(scheduleName);
        scheduled.put(scheduleName, worker.submit(task));
    }

    /** Whether a task of that name was scheduled. */
    public boolean unschedule(String scheduleName) {
        Future future = scheduled.remove(scheduleName);
        if (future != null) {
            future.cancel(false);
        }
        return future != null;
    }
}
