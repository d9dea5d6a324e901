/*
 * Runs a listener at a fixed interval from a dedicated HandlerThread, with start and stop routed
 * through a main-looper Handler. start and stop flip running on the caller's thread and send a
 * message to the main handler. The main handler flips started and posts startRunnable or
 * stopRunnable to the background handler. startRunnable reports onStarted and runs the first tick
 * at once; each tick in runTask hands off onTask, then reposts itself after the interval while
 * started stays true. Listener calls go to the main thread as TaskMessage objects when async is
 * false, or to the ThreadPoolManager dispatcher when it is true.
 */
package cn.jiguang.commons.scheduler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Periodic task scheduler - executes tasks at configurable intervals
 */
public class PeriodicTaskScheduler {
    
    
    private static final String TAG = "PeriodicTaskScheduler";
    
    
    /**
     * Values of Message.what for mainHandler: START and STOP come from start and stop, and
     * CALLBACK carries a TaskMessage whose type string selects the listener method.
     */
    private static final int MSG_TYPE_START = 2;
    private static final int MSG_TYPE_STOP = 3;
    private static final int MSG_TYPE_CALLBACK = 4;
    
    /**
     * Bounds enforced by clampInterval on the constructor's interval.
     */
    private static final long MIN_INTERVAL_MS = 30000;  
    private static final long MAX_INTERVAL_MS = 300000; 
    
    
    public interface TaskListener {
        void onTask(long timestamp);
        void onStarted();
        void onStopped();
        void onError(String error);
    }
    
    
    /**
     * Payload for MSG_TYPE_CALLBACK. type is task, started, stopped or error; longValue holds a
     * tick timestamp and stringValue an error text, and whichever is not needed stays 0 or null.
     */
    private static final class TaskMessage {
        final String type;
        final long longValue;
        final String stringValue;
        
        TaskMessage(String type) {
            this.type = type;
            this.longValue = 0;
            this.stringValue = null;
        }
        
        TaskMessage(String type, long longValue) {
            this.type = type;
            this.longValue = longValue;
            this.stringValue = null;
        }
        
        TaskMessage(String type, String stringValue) {
            this.type = type;
            this.longValue = 0;
            this.stringValue = stringValue;
        }
    }
    
    
    /**
     * mainHandler handles start, stop and callback messages on the main looper. taskHandler runs
     * startRunnable, stopRunnable and every tick on handlerThread, so those three never run at the
     * same time.
     */
    private final Handler mainHandler;
    private final Handler taskHandler;
    private final HandlerThread handlerThread;
    private final ThreadPoolManager dispatcher;
    
    
    private volatile long intervalMillis;
    private volatile TaskListener callback;
    /**
     * Set once in the constructor; true sends listener calls through the dispatcher, false sends
     * them as messages to the main thread.
     */
    private volatile boolean async;
    
    
    /**
     * running guards start/stop on the caller's thread. started is changed only on the main
     * thread and gates runTask and rescheduling on the background thread.
     */
    private final AtomicBoolean started;
    private final AtomicBoolean running;
    /**
     * taskCount appears in each tick's log line; the other counters add up trigger time, run time
     * and failures.
     */
    private final AtomicLong taskCount = new AtomicLong(0);
    private final AtomicLong lastTriggerTime = new AtomicLong(0);
    private final AtomicLong totalExecutionTime = new AtomicLong(0);
    private final AtomicLong errorCount = new AtomicLong(0);
    
    /**
     * scheduleNext reposts this one object for each later tick. stopRunnable removes it by the
     * same reference, so a new Runnable per tick would escape removal.
     */
    private final Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            runTask();
        }
    };
    
    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (callback != null) {
                    if (async) {
                        dispatcher.execute(startedCallbackRunnable);
                    } else {
                        mainHandler.obtainMessage(MSG_TYPE_CALLBACK, new TaskMessage("started")).sendToTarget();
                    }
                }
                
                Logger.info(TAG, "triggering first task immediately");
                // Runs the first tick at once instead of waiting one interval. In main-thread mode
                // the started message is queued first, so onStarted reaches the listener before
                // the first onTask.
                runTask();
                
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "err in startTaskInternal", e);
                // Clearing started makes later runTask and scheduleNext calls skip, so no tick
                // chain continues after a failed start.
                started.set(false);
            }
        }
    };
    
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (callback != null) {
                    if (async) {
                        dispatcher.execute(stoppedCallbackRunnable);
                    } else {
                        mainHandler.obtainMessage(MSG_TYPE_CALLBACK, new TaskMessage("stopped")).sendToTarget();
                    }
                }
                
                // Removes the pending periodicRunnable, including one posted by a tick that ran
                // just before started was cleared. A start queued after this stop is kept.
                taskHandler.removeCallbacks(periodicRunnable);
                
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "err in stopTaskInternal", e);
            }
        }
    };
    
    private final Runnable startedCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (callback != null) {
                    callback.onStarted();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "err in started callback", e);
            }
        }
    };
    
    private final Runnable stoppedCallbackRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (callback != null) {
                    callback.onStopped();
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "err in stopped callback", e);
            }
        }
    };
    
    private final AsyncTaskRunnable asyncTaskRunnable = new AsyncTaskRunnable();
    private final AsyncErrorRunnable asyncErrorRunnable = new AsyncErrorRunnable();
    
    
    /**
     * Each instance starts its own HandlerThread here; nothing is posted to it until start.
     */
    public PeriodicTaskScheduler(long intervalMillis, boolean async) {
        this.intervalMillis = clampInterval(intervalMillis);
        this.async = async;
        
        this.started = new AtomicBoolean(false);
        this.running = new AtomicBoolean(false);
        
        
        this.mainHandler = createMainHandler();
        this.handlerThread = createHandlerThread();
        // createHandlerThread has already started the thread, and getLooper needs a started thread
        // to return its looper.
        this.taskHandler = new Handler(handlerThread.getLooper());
        this.dispatcher = ThreadPoolManager.getInstance();
        
        Logger.info(TAG, "PeriodicTaskScheduler initialized with interval: " + this.intervalMillis + "ms");
    }
    
    
    private Handler createMainHandler() {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleMainThreadMessage(msg);
            }
        };
    }
    
    
    private HandlerThread createHandlerThread() {
        HandlerThread thread = new HandlerThread("jg_c_hrt");
        thread.setPriority(Thread.NORM_PRIORITY);
        thread.start();
        return thread;
    }
    
    
    /**
     * Unknown what values are ignored. Exceptions are logged so they do not propagate out of
     * handleMessage.
     */
    private void handleMainThreadMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_TYPE_START:
                    startTask();
                    break;
                case MSG_TYPE_STOP:
                    stopTask();
                    break;
                case MSG_TYPE_CALLBACK:
                    handleCallbackMessage(msg);
                    break;
            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Error handling main thread message: " + e.getMessage(), e);
        }
    }
    
    
    /**
     * For example, 10000 becomes 30000, 400000 becomes 300000, and 285000 is returned unchanged.
     */
    private long clampInterval(long interval) {
        if (interval < MIN_INTERVAL_MS) {
            Logger.warn(TAG, "Task interval too small, using minimum: " + MIN_INTERVAL_MS);
            return MIN_INTERVAL_MS;
        }
        if (interval > MAX_INTERVAL_MS) {
            Logger.warn(TAG, "Task interval too large, using maximum: " + MAX_INTERVAL_MS);
            return MAX_INTERVAL_MS;
        }
        return interval;
    }
    
    
    private void startTask() {
        // Only the flip from false posts startRunnable; a second START message while started is
        // true does nothing.
        if (started.compareAndSet(false, true)) {
            Logger.info(TAG, "Task scheduler started with interval: " + intervalMillis + "ms");
            taskHandler.post(startRunnable);
        }
    }
    
    
    private void stopTask() {
        // Only the flip from true posts stopRunnable, so a repeated STOP does not send a second
        // onStopped.
        if (started.compareAndSet(true, false)) {
            Logger.info(TAG, "Task scheduler stopped");
            taskHandler.post(stopRunnable);
        }
    }
    
    
    private void runTask() {
        // A tick already queued when stop cleared started ends here. Because it returns before the
        // try, its finally never runs and it does not reschedule.
        if (!started.get()) {
            Logger.info(TAG, "Task scheduler not running, skipping task");
            return;
        }

        // A dead background thread counts one error and also returns without scheduling, which
        // ends the cycle.
        if (!handlerThread.isAlive()) {
            Logger.error(TAG, "Background thread is not alive: " + handlerThread.getState());
            errorCount.incrementAndGet();
            return;
        }

        // startTime measures this tick's duration; currentTime, read just after, is the timestamp
        // handed to onTask and stored as lastTriggerTime.
        long startTime = System.currentTimeMillis();

        try {
            long currentTime = System.currentTimeMillis();
            taskCount.incrementAndGet();
            lastTriggerTime.set(currentTime);
            
            Logger.info(TAG, "Task triggered at: " + currentTime + ", task count: " + taskCount.get());

            // Only the hand-off happens here; the listener runs later on the main thread or the
            // dispatcher. executionTime therefore covers dispatch, not the listener's own work.
            if (callback != null) {
                dispatchTaskCallback(currentTime);
            } else {
                Logger.info(TAG, "No task callback set");
            }

        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Error in task handling", e);
            errorCount.incrementAndGet();
            
            if (callback != null) {
                dispatchErrorCallback("Task error: " + e.getMessage());
            }

        } finally {
            long executionTime = System.currentTimeMillis() - startTime;
            totalExecutionTime.addAndGet(executionTime);
            
            Logger.info(TAG, "Task execution completed in " + executionTime + "ms");
            
            // Rescheduling in finally keeps the cycle going after a failed tick. The delay counts
            // from the end of this tick: a tick at 0 that takes 5 ms with a 285000 ms interval
            // runs the next one at 285005.
            scheduleNext();

        }
    }
    
    
    private void dispatchTaskCallback(long currentTime) {
        if (async) {
            // One AsyncTaskRunnable is reused for every tick; setTime stores the timestamp its run
            // passes to onTask.
            asyncTaskRunnable.setTime(currentTime);
            dispatcher.execute(asyncTaskRunnable);
        } else {
            Logger.info(TAG, "sending task callback to main thread");
            mainHandler.obtainMessage(MSG_TYPE_CALLBACK, new TaskMessage("task", currentTime)).sendToTarget();
        }
    }
    
    
    private void dispatchErrorCallback(String error) {
        if (async) {
            asyncErrorRunnable.setMessage(error);
            dispatcher.execute(asyncErrorRunnable);
        } else {
            mainHandler.obtainMessage(MSG_TYPE_CALLBACK, new TaskMessage("error", error)).sendToTarget();
        }
    }
    
    
    private void scheduleNext() {
        // Checked again because stop may clear started on the main thread while this tick runs. A
        // tick posted just before that clear is removed by stopRunnable, which runs later on this
        // same thread.
        if (started.get() && handlerThread.isAlive()) {
            Logger.info(TAG, "Scheduling next task in " + intervalMillis + "ms");
            taskHandler.postDelayed(periodicRunnable, intervalMillis);
        } else {
            Logger.info(TAG, "Task scheduler not running or background thread dead, skipping next task");
        }
    }
    
    
    private void handleCallbackMessage(Message msg) {
        // Without a listener, queued callback messages are dropped.
        if (callback == null) {
            return;
        }
        
        TaskMessage taskMsg = (TaskMessage) msg.obj;
        if (taskMsg == null) {
            return;
        }
        
        try {
            // An unknown type matches no case and does nothing.
            switch (taskMsg.type) {
                case "task":
                    callback.onTask(taskMsg.longValue);
                    break;
                case "started":
                    callback.onStarted();
                    break;
                case "stopped":
                    callback.onStopped();
                    break;
                case "error":
                    callback.onError(taskMsg.stringValue);
                    break;

            }
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Error in main thread callback: " + e.getMessage(), e);
            errorCount.incrementAndGet();
        }
    }
    
    
    /**
     * callback is volatile and read at each dispatch. Set it before start, because startRunnable
     * skips the started notice when it is null.
     */
    public void setListener(TaskListener listener) {
        this.callback = listener;
    }
    
    
    public void start() {
        // running only stops repeated calls on the caller's side; started changes later, on the
        // main thread, in startTask.
        if (running.compareAndSet(false, true)) {
            mainHandler.sendEmptyMessage(MSG_TYPE_START);
        }
    }
    
    
    public void stop() {
        // A stop right after start still sends STOP after START to the same main queue, so
        // startTask runs before stopTask.
        if (running.compareAndSet(true, false)) {
            mainHandler.sendEmptyMessage(MSG_TYPE_STOP);
        }
    }
    
    
    private final class AsyncTaskRunnable implements Runnable {
        private long taskTime = 0;
        
        void setTime(long time) {
            this.taskTime = time;
        }
        
        @Override
        public void run() {
            try {
                Logger.info(TAG, "executing async task callback");
                callback.onTask(taskTime);
                Logger.info(TAG, "async task callback completed");
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "err in async callback", e);
                errorCount.incrementAndGet();
                if (callback != null) {
                    // A failure in onTask is reported to onError on the same dispatcher thread,
                    // with the exception message appended.
                    callback.onError("async callback err: " + e.getMessage());
                }
            }
        }
    }
    
    private final class AsyncErrorRunnable implements Runnable {
        private String errorMessage;
        
        void setMessage(String message) {
            this.errorMessage = message;
        }
        
        @Override
        public void run() {
            try {
                if (callback != null) {
                    // Reports the text stored by setMessage just before execute.
                    callback.onError(errorMessage);
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "err in async error callback", e);
            }
        }
    }
}
