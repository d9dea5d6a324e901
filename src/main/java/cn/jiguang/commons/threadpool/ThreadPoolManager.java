/*
 * Wraps one shared four-thread scheduled executor behind a singleton, offering immediate runs that
 * report rejection as false and delayed runs that return a future the caller can cancel.
 */
package cn.jiguang.commons.threadpool;

import cn.jiguang.commons.log.Logger;

import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The module's one executor service. Every pool type runs on the same daemon threads.
 */
public class ThreadPoolManager {

    public enum PoolType { LIGHT_TASK, DEVICE_INFO, NETWORK }

    /**
     * Numbers threads across the whole process; incrementAndGet makes the first one jg-task-1.
     */
    private static final AtomicInteger COUNT = new AtomicInteger();
    /**
     * A ScheduledThreadPoolExecutor works as a fixed pool of its core size with an unbounded delay
     * queue, so at most four tasks run at once and the rest wait.
     */
    private static final ScheduledExecutorService EXECUTOR = new ScheduledThreadPoolExecutor(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "jg-task-" + COUNT.incrementAndGet());
            // Daemon threads do not keep the JVM alive, so pending delayed tasks can be dropped at
            // exit.
            t.setDaemon(true);
            return t;
        }
    });
    private static final ThreadPoolManager INSTANCE = new ThreadPoolManager();

    public static ThreadPoolManager getInstance() {
        return INSTANCE;
    }

    /** @return whether the task was taken */
    public boolean execute(Runnable task, PoolType type) {
        try {
            EXECUTOR.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            Logger.warn("ThreadPoolManager", "task rejected, pool:" + type);
            return false;
        }
    }

    public boolean execute(Runnable task) {
        return execute(task, PoolType.LIGHT_TASK);
    }

    /**
     * Unlike execute, a RejectedExecutionException from the executor reaches the caller here.
     */
    public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return EXECUTOR.schedule(task, delay, unit);
    }

    public Future<?> postDelayed(Runnable task, long delayMs) {
        return schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
