/*
 * Process-wide pool of Worker threads that run Task2 jobs. execute gives a task to an idle worker,
 * creates a new worker while below the maximum, or else queues the task. A worker that finishes
 * calls releaseWorker, which hands it the next queued task or moves it back to the idle list.
 * Workers sleep and are woken by interrupt for a task or a shutdown, and an IdleWorkerReaper trims
 * idle workers every 30 minutes. Limits come from properties read in the static block.
 */
package com.hg.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

public class ThreadPool {

    static int minThreads = 5;
    private static int maxThreads = -1;
    /**
     * Shared with IdleWorkerReaper, which locks this list while shutting workers down.
     */
    List idleWorkers = Collections.synchronizedList(new LinkedList());
    private List busyWorkers = Collections.synchronizedList(new ArrayList());
    private List pendingTasks = Collections.synchronizedList(new LinkedList());

    private static ThreadPool instance;

    static {
        readSettings();
    }

    private ThreadPool() {
        for (int i = 0; i < minThreads; i++) {
            idleWorkers.add(new Worker(this));
        }
        new Timer().schedule(new IdleWorkerReaper(this), 0, 30*60*1000);
    }

    public static ThreadPool getInstance() {
        if (instance == null)
            instance = new ThreadPool();
        return instance;
    }

    final int workerCount() {
        return idleWorkers.size() + busyWorkers.size();
    }

    public void execute(Task2 task) {
        // Holding the pending-task lock keeps releaseWorker from idling a worker between a failed
        // acquire and the enqueue, so a queued task is not left waiting.
        synchronized (pendingTasks) {
            Worker o = acquireWorker();
            if (o != null) {
                o.setTask(task);
            } else {
                pendingTasks.add(task);
            }
        }
    }

    private Worker acquireWorker() {
        Worker o = null;
        synchronized (idleWorkers) {
            if (idleWorkers.size() > 0) {
                o = (Worker) idleWorkers.remove(0);
                busyWorkers.add(o);
            }

            synchronized (busyWorkers) {
                // a negative maximum means no limit
                if (o == null && (workerCount() < maxThreads || maxThreads < 0)) {
                    o = new Worker(this);
                    busyWorkers.add(o);
                }
            }
        }
        return o;
    }

    public void releaseWorker(Worker o) {
        synchronized (pendingTasks) {
            if (pendingTasks.size() > 0) {
                o.setTask((Task2) pendingTasks.remove(0));
            } else {
                busyWorkers.remove(o);
                idleWorkers.add(o);
            }
        }
    }

    public static void readSettings() {
        String s = SysMgr.getProperty("threadPool.minThreads", String.valueOf(minThreads));
        int x = ValueConverter.toInt((Object) s, 0);
        // A value that converts to 0 or less keeps the current minimum and logs a warning.
        if (x > 0) {
            minThreads = x;
        } else {
            Log.warn("最小线程数不能小于1,使用缺省值" + minThreads);
        }

        s = SysMgr.getProperty("threadPool.maxThreads", String.valueOf(maxThreads));
        x = ValueConverter.toInt((Object) s, 0);
        // Any nonzero value is taken, so a negative setting removes the limit; zero keeps the
        // current value.
        if (x != 0) {
            maxThreads = x;
        } else {
            Log.warn("最大线程数不能为0,使用缺省值" + maxThreads);
        }
    }


    static class Worker extends Thread {

        private boolean stopped;
        private Task2 task;
        private ThreadPool pool;

        public Worker(ThreadPool pool) {
            this.stopped = false;
            this.pool = pool;
            this.start();
        }

        public void shutdown() {
            stopped = true;
            this.interrupt();
        }

        public void setTask(Task2 t) {
            this.task = t;
            this.interrupt();
        }

        public void run() {
            // the worker sleeps until interrupted with a task or a shutdown
            while (!stopped) {
                try {
                    sleep(60*60*1000);
                } catch (InterruptedException ie) {
                    // An interrupt with no task, as from shutdown, only re-checks stopped;
                    // clearing the task before release means a later interrupt does not run it
                    // again.
                    if (task != null) {
                        try {
                            task.execute();
                        } catch (Exception se) {
                            Log.error(HgException.getStackTraceMsg(se));
                        }
                        task = null;

                        pool.releaseWorker(this);
                    }
                }
            }
        }
    }

    public static interface Task2 {

        void execute() throws Exception;

    }

}
