/*
 * Runs the callback's onTick on the dispatcher thread in asynchronous mode. A throw from onTick is
 * logged and counted in errorCount. If a callback is still set, its message text is then passed to
 * onError.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

/**
 * One instance is reused per scheduler to run onTick on the executor thread.
 */
final class AsyncTaskRunnable implements Runnable {

    final PeriodicTaskScheduler scheduler;

    AsyncTaskRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
    }

    @Override
    public final void run() {
        try {
            Logger.debug("PeriodicTaskScheduler", "executing async task callback");
            scheduler.callback.onTick();
            Logger.debug("PeriodicTaskScheduler", "async task callback completed");
        } catch (Throwable th) {
            Logger.exception("PeriodicTaskScheduler", "err in async callback", th);
            this.scheduler.errorCount.incrementAndGet();
            if (this.scheduler.callback != null) {
                scheduler.callback.onError("async callback err: " + th.getMessage());
            }
        }
    }
}
