/*
 * Drives a repeating callback, with timing on a dedicated HandlerThread and callbacks delivered to
 * the main thread through MainLooperHandler messages. start and stop only send messages 2 and 3 to
 * the main handler, which flips running and posts start or stop work to the background handler.
 * The first tick then reposts itself every intervalMs through scheduleNext until running is false.
 * The runnables are created once per scheduler and reused, and the atomic counters are updated by
 * the tick and callback paths.
 */
package cn.jiguang.commons.device;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.threadpool.ThreadPoolManager;

public final class PeriodicTaskScheduler {

    final Runnable tickRunnable;
    volatile long intervalMs;
    volatile SchedulerCallback callback;
    volatile boolean asyncMode;
    final AtomicBoolean running;
    /**
     * Set by the public start and stop so that only the first of repeated calls sends a message.
     * running, set on the main thread, is the flag that ticks check.
     */
    private final AtomicBoolean scheduled;
    final AtomicLong taskCount;
    final AtomicLong lastTaskTime;
    final AtomicLong totalExecTime;
    final AtomicLong errorCount;
    final Handler mainHandler;
    final Handler backgroundHandler;
    final HandlerThread handlerThread;
    final ThreadPoolManager dispatcher;
    
    final Runnable startRunnable;
    final Runnable stopRunnable;
    final Runnable startedCallbackRunnable;
    final Runnable stoppedCallbackRunnable;
    final AsyncTaskRunnable asyncTaskRunnable;
    final AsyncErrorRunnable asyncErrorRunnable;

    public PeriodicTaskScheduler() {
        this(30000L, false);
    }

    public PeriodicTaskScheduler(long interval, boolean useAsyncCallbacks) {
        this.tickRunnable = new TaskTickRunnable(this);
        this.taskCount = new AtomicLong(0);
        this.lastTaskTime = new AtomicLong(0);
        this.totalExecTime = new AtomicLong(0);
        this.errorCount = new AtomicLong(0);
        this.startRunnable = new StartTaskRunnable(this);
        this.stopRunnable = new StopTaskRunnable(this);
        this.startedCallbackRunnable = new StartedCallbackRunnable(this);
        this.stoppedCallbackRunnable = new StoppedCallbackRunnable(this);
        this.asyncTaskRunnable = new AsyncTaskRunnable(this);
        this.asyncErrorRunnable = new AsyncErrorRunnable(this);

        // The interval is clamped to 30,000 to 300,000 ms: 10,000 becomes 30,000, 600,000 becomes
        // 300,000, and the no-argument constructor gives 30,000.
        long validatedInterval = interval;
        if (interval < 30000) {
            Logger.warn("PeriodicTaskScheduler", "task interval too small, using minimum: 30000");
            validatedInterval = 30000;
        } else if (interval > 300000) {
            Logger.warn("PeriodicTaskScheduler", "task interval too large, using maximum: 300000");
            validatedInterval = 300000;
        }

        this.intervalMs = validatedInterval;
        // Callbacks always go through the main thread; the flag argument is not applied.
        this.asyncMode = false;
        this.running = new AtomicBoolean(false);
        this.scheduled = new AtomicBoolean(false);
        this.mainHandler = new MainLooperHandler(this, Looper.getMainLooper());
        // Each instance starts its own background thread here. getLooper waits until that thread
        // has prepared its looper, so backgroundHandler is built on a live looper.
        this.handlerThread = new HandlerThread("jg_c_hrt");
        // 5 is Java's normal thread priority.
        this.handlerThread.setPriority(5);
        this.handlerThread.start();
        this.backgroundHandler = new Handler(this.handlerThread.getLooper());
        this.dispatcher = ThreadPoolManager.getInstance();
        Logger.debug("PeriodicTaskScheduler", "periodic task scheduler initialized with interval: " + this.intervalMs + "ms");
    }

    public final void setCallback(DataCollectionCallback callback) {
        this.callback = callback;
    }

    public final void start() {
        if (this.scheduled.compareAndSet(false, true)) {
            this.mainHandler.sendEmptyMessage(2);
        }
    }

    public final void stop() {
        if (this.scheduled.compareAndSet(true, false)) {
            this.mainHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Reposts the tick after intervalMs only while running is set and the thread is alive.
     * Otherwise the chain ends here, and a later start begins a new one.
     */
    final void scheduleNext() {
        if (this.running.get() && this.handlerThread.isAlive()) {
            Logger.debug("PeriodicTaskScheduler", "scheduling next task in " + this.intervalMs + "ms");
            this.backgroundHandler.postDelayed(this.tickRunnable, this.intervalMs);
        } else {
            Logger.debug("PeriodicTaskScheduler", "task scheduler not running or background thread dead, skipping next task");
        }
    }
}
