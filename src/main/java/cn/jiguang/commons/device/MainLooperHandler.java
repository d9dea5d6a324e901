package cn.jiguang.commons.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.commons.log.Logger;

/**
 * Main-thread dispatcher. what 2 is start, 3 is stop, and 4 carries a TaskMessage for the
 * callback. Other codes are ignored.
 */
final class MainLooperHandler extends Handler {
    final PeriodicTaskScheduler scheduler;

    MainLooperHandler(PeriodicTaskScheduler outer, Looper mainLooper) {
        super(mainLooper);
        this.scheduler = outer;
    }

    public final void handleMessage(Message msg) {
        Message message = msg;
        PeriodicTaskScheduler schedulerRef = this.scheduler;
        try {
            switch (message.what) {
                case 2:
                    startTask(schedulerRef);
                    return;
                case 3:
                    stopTask(schedulerRef);
                    return;
                case 4:
                    handleCallback(schedulerRef, message);
                    return;
                default:
            }
        } catch (Throwable th) {
            Logger.exception("PeriodicTaskScheduler", "err handling main thread msg: " + th.getMessage(), th);
        }
    }

    private void startTask(PeriodicTaskScheduler scheduler) {
        PeriodicTaskScheduler localRef = scheduler;
        // running changes only on this thread here, so start and stop messages apply strictly in
        // the order they were sent.
        if (localRef.running.compareAndSet(false, true)) {
            Logger.debug("PeriodicTaskScheduler", "task scheduler started with interval: " + localRef.intervalMs + "ms");
            Runnable startRunnable = localRef.startRunnable;
            localRef.backgroundHandler.post(startRunnable);
        }
    }

    private void stopTask(PeriodicTaskScheduler scheduler) {
        PeriodicTaskScheduler localRef = scheduler;
        // running is false before the stop work is posted, so any queued tick finds it false and
        // ends.
        if (localRef.running.compareAndSet(true, false)) {
            Logger.debug("PeriodicTaskScheduler", "task scheduler stopped");
            Runnable stopRunnable = localRef.stopRunnable;
            localRef.backgroundHandler.post(stopRunnable);
        }
    }

    private void handleCallback(PeriodicTaskScheduler scheduler, Message msg) {
        Message message = msg;
        PeriodicTaskScheduler localRef = scheduler;
        if (localRef.callback != null) {
            // obj must be a TaskMessage. Any other type throws ClassCastException, which
            // handleMessage catches and logs.
            TaskMessage taskMessage = (TaskMessage) message.obj;
            if (taskMessage != null) {
                try {
                    // A null type throws inside the try and is counted in errorCount.
                    switch (taskMessage.type) {
                        case "started":
                            localRef.callback.onStarted();
                            return;
                        case "task":
                            SchedulerCallback cbTick = localRef.callback;
                            long timestamp = taskMessage.time;
                            cbTick.onTick();
                            return;
                        case "error":
                            localRef.callback.onError(taskMessage.message);
                            break;
                        case "stopped":
                            localRef.callback.onStopped();
                            return;
                        default:
                    }
                } catch (Throwable th) {
                    Logger.exception("PeriodicTaskScheduler", "err in main thread cb: " + th.getMessage(), th);
                    localRef.errorCount.incrementAndGet();
                }
            }
        }
    }
}
