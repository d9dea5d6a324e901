/*
 * Processes the scheduler's control and callback messages on the main looper. Message 2 starts the
 * scheduler and 3 stops it; each flips the shared running flag with compareAndSet and posts the
 * matching runnable to the background handler, so a repeated start or stop has no effect. Message
 * 4 carries a TaskMessage whose type selects which callback method runs on the main thread.
 */
package cn.jiguang.commons.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.commons.log.Logger;

final class MainLooperHandler extends Handler {
    final PeriodicTaskScheduler scheduler;

    MainLooperHandler(PeriodicTaskScheduler outer, Looper mainLooper) {
        super(mainLooper);
        this.scheduler = outer;
    }

    public final void handleMessage(Message msg) {
        try {
            // Unknown codes are ignored, and any throw is logged so the handler keeps processing
            // later messages.
            switch (msg.what) {
                case 2:
                    startTask(scheduler);
                    return;
                case 3:
                    stopTask(scheduler);
                    return;
                case 4:
                    handleCallback(scheduler, msg);
                    return;
                default:
            }
        } catch (Throwable th) {
            Logger.exception("PeriodicTaskScheduler", "err handling main thread msg: " + th.getMessage(), th);
        }
    }

    private void startTask(PeriodicTaskScheduler scheduler) {
        // Ticks check running, so it is set before startRunnable is posted; otherwise the first
        // tick would fail its guard.
        if (scheduler.running.compareAndSet(false, true)) {
            Logger.debug("PeriodicTaskScheduler", "task scheduler started with interval: " + scheduler.intervalMs + "ms");
            scheduler.backgroundHandler.post(scheduler.startRunnable);
        }
    }

    private void stopTask(PeriodicTaskScheduler scheduler) {
        // Clearing running is enough to end the tick chain: the next pending tick sees false and
        // returns without rescheduling itself.
        if (scheduler.running.compareAndSet(true, false)) {
            Logger.debug("PeriodicTaskScheduler", "task scheduler stopped");
            scheduler.backgroundHandler.post(scheduler.stopRunnable);
        }
    }

    private void handleCallback(PeriodicTaskScheduler scheduler, Message msg) {
        // The callback is read when the message is handled, not when it was sent, so a queued
        // message is dropped if the callback is null by then. Unknown types do nothing, and
        // callback exceptions are logged and counted in errorCount.
        if (scheduler.callback != null) {
            TaskMessage taskMessage = (TaskMessage) msg.obj;
            if (taskMessage != null) {
                try {
                    switch (taskMessage.type) {
                        case "started":
                            scheduler.callback.onStarted();
                            return;
                        case "task":
                            scheduler.callback.onTick();
                            return;
                        case "error":
                            scheduler.callback.onError(taskMessage.message);
                            break;
                        case "stopped":
                            scheduler.callback.onStopped();
                            return;
                        default:
                    }
                } catch (Throwable th) {
                    Logger.exception("PeriodicTaskScheduler", "err in main thread cb: " + th.getMessage(), th);
                    scheduler.errorCount.incrementAndGet();
                }
            }
        }
    }
}
