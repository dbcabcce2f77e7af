/*
 * Timer task that, while holding the pool's idle-list lock, shuts down idle workers whenever the
 * pool holds more than the minimum thread count.
 */
package com.hg.util;

import java.util.TimerTask;

final class IdleWorkerReaper extends TimerTask {
    final ThreadPool owner;


    IdleWorkerReaper(ThreadPool owner) {
        this.owner = owner;
    }

    public void run() {
        synchronized (owner.idleWorkers) {
            int totalWorkers = owner.workerCount();
            int idleWorkers = owner.idleWorkers.size();


            if ((idleWorkers > 0) && (totalWorkers > ThreadPool.minThreads)) {
                // The number of workers above the minimum, e.g. 8 workers with a minimum of 5
                // gives 3.
                int reapCount = totalWorkers - ThreadPool.minThreads;

                for (int i = 0; (i < owner.idleWorkers.size()) && (i <= reapCount); i++) {
                    ThreadPool.Worker w = (ThreadPool.Worker) owner.idleWorkers.remove(0);
                    w.shutdown();
                }
            }
        }
    }
}
