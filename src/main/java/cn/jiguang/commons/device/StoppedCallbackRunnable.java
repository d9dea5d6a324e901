/*
 * Calls the scheduler's onStopped callback, logging rather than rethrowing any failure.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

/** The "stopped" callback, run on the dispatcher in async mode. */
final class StoppedCallbackRunnable implements Runnable {

    final PeriodicTaskScheduler scheduler;

    StoppedCallbackRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
    }

    @Override
    public final void run() {
        try {
            // StopTaskRunnable checks callback before queuing this, but it is read again here, and
            // a null is caught and logged.
            scheduler.callback.onStopped();
        } catch (Throwable th) {
            Logger.exception("PeriodicTaskScheduler", "err in async stopped callback", th);
        }
    }
}
