/*
 * Runs the scheduler's onStarted callback, logging instead of rethrowing whatever it throws.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

/** The "started" callback, run on the dispatcher in async mode. */
final class StartedCallbackRunnable implements Runnable {

    final PeriodicTaskScheduler scheduler;

    StartedCallbackRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
    }

    @Override
    public final void run() {
        try {
            // The callback is read when this runs; if it is null, the exception is caught and
            // logged.
            scheduler.callback.onStarted();
        } catch (Throwable th) {
            Logger.exception("PeriodicTaskScheduler", "err in async started callback", th);
        }
    }
}
