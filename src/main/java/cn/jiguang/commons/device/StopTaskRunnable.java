package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

/**
 * Stop work on the background thread: sends "stopped" to the callback (in async mode it runs the
 * stopped callback on the dispatcher), then removes the pending tick so that a quick restart does
 * not leave two tick chains.
 */
final class StopTaskRunnable implements Runnable {

    final PeriodicTaskScheduler scheduler;

    StopTaskRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
    }

    @Override
    public final void run() {
        try {
            if (scheduler.callback != null) {
                if (scheduler.asyncMode) {
                    scheduler.dispatcher.execute(scheduler.stoppedCallbackRunnable);
                } else {
                    scheduler.mainHandler.obtainMessage(4, new TaskMessage("stopped")).sendToTarget();
                }
            }
            scheduler.backgroundHandler.removeCallbacks(scheduler.tickRunnable);
        } catch (Throwable e) {
            Logger.exception("PeriodicTaskScheduler", "err in stopTaskInternal", e);
        }
    }
}
