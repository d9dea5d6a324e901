package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

/**
 * First run after start, on the background thread. It sends "started", then runs the scheduler's
 * TaskTickRunnable at once, which begins the delayed chain.
 */
final class StartTaskRunnable implements Runnable {

    final PeriodicTaskScheduler scheduler;

    StartTaskRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
    }

    @Override
    public final void run() {
        try {
            if (scheduler.callback != null) {
                if (scheduler.asyncMode) {
                    scheduler.dispatcher.execute(scheduler.startedCallbackRunnable);
                } else {
                    // Queued on the main handler before the first "task" message from this thread,
                    // so onStarted precedes the first onTick.
                    scheduler.mainHandler.obtainMessage(4, new TaskMessage("started")).sendToTarget();
                }
            }

            Logger.debug("PeriodicTaskScheduler", "triggering first task immediately");
            // The first tick runs here, at once. Its finally starts the periodic chain: with
            // 285,000 ms, ticks fall at about 0, 285,000, 570,000 ms and so on. A stop handled
            // between posting and running this leaves running false, so no tick runs.
            scheduler.tickRunnable.run();
        } catch (Throwable e) {
            Logger.exception("PeriodicTaskScheduler", "err in startTaskInternal", e);
            // Clears running after an unexpected failure, so the tick loop stays stopped.
            scheduler.running.set(false);
        }
    }
}
