package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

/**
 * One instance is reused per scheduler to run onTick on the executor thread. The timestamp is not
 * passed to onTick.
 */
final class AsyncTaskRunnable implements Runnable {

    private long timestamp;
    final PeriodicTaskScheduler scheduler;

    private AsyncTaskRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
        this.timestamp = 0L;
    }

    final void setTimestamp(long ts) {
        this.timestamp = ts;
    }

    @Override
    public final void run() {
        long startTime = this.timestamp;
        try {
            Logger.debug("PeriodicTaskScheduler", "executing async task callback");
            PeriodicTaskScheduler schedulerRef = this.scheduler;
            long callbackTime = startTime;
            SchedulerCallback cbRef = schedulerRef.callback;
            // The callback is read without a null check. If it was cleared, the
            // NullPointerException is caught below and only logged.
            cbRef.onTick();
            Logger.debug("PeriodicTaskScheduler", "async task callback completed");
        } catch (Throwable th) {
            Logger.exception("PeriodicTaskScheduler", "err in async callback", th);
            this.scheduler.errorCount.incrementAndGet();
            if (this.scheduler.callback != null) {
                PeriodicTaskScheduler schedulerRef = this.scheduler;
                StringBuilder errorMsg = new StringBuilder();
                errorMsg.append("async callback err: ");
                errorMsg.append(th.getMessage());
                SchedulerCallback cbRef = schedulerRef.callback;
                String message = errorMsg.toString();
                // onError runs outside any try, so an exception it throws leaves run().
                cbRef.onError(message);
            }
        }
    }

    AsyncTaskRunnable(PeriodicTaskScheduler outer, byte marker) {
        this(outer);
    }
}
