package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

/**
 * First run after start, on the background thread. It sends "started", runs one tick immediately
 * with the same steps as TaskTickRunnable, and then begins the delayed chain.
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

            // A stop handled between posting and running this leaves running false, so no tick
            // runs.
            if (!scheduler.running.get()) {
                Logger.debug("PeriodicTaskScheduler", "task scheduler not running, skipping task");
                return;
            }

            if (!scheduler.handlerThread.isAlive()) {
                Logger.error("PeriodicTaskScheduler", "background thread is not alive: " + scheduler.handlerThread.getState());
                scheduler.errorCount.incrementAndGet();
                return;
            }

            long taskStartTime = System.currentTimeMillis();
            try {
                long currentTime = System.currentTimeMillis();
                scheduler.taskCount.incrementAndGet();
                scheduler.lastTaskTime.set(currentTime);
                Logger.debug("PeriodicTaskScheduler", "task triggered at: " + currentTime + ", task count: " + scheduler.taskCount.get());

                if (scheduler.callback != null) {
                    if (scheduler.asyncMode) {
                        scheduler.asyncTaskRunnable.setTimestamp(currentTime);
                        scheduler.dispatcher.execute(scheduler.asyncTaskRunnable);
                    } else {
                        Logger.debug("PeriodicTaskScheduler", "sending task callback to main thread");
                        scheduler.mainHandler.obtainMessage(4, new TaskMessage("task", currentTime)).sendToTarget();
                    }
                } else {
                    Logger.debug("PeriodicTaskScheduler", "no task callback set");
                }

            } catch (Throwable th) {
                Logger.exception("PeriodicTaskScheduler", "err in task handling", th);
                scheduler.errorCount.incrementAndGet();

                if (scheduler.callback != null) {
                    String errorMsg = "Task error: " + th.getMessage();

                    if (scheduler.asyncMode) {
                        scheduler.asyncErrorRunnable.setErrorMessage(errorMsg);
                        scheduler.dispatcher.execute(scheduler.asyncErrorRunnable);
                    } else {
                        scheduler.mainHandler.obtainMessage(4, new TaskMessage("error", errorMsg)).sendToTarget();
                    }
                }
            } finally {
                long taskDuration = System.currentTimeMillis() - taskStartTime;
                scheduler.totalExecTime.addAndGet(taskDuration);
                Logger.debug("PeriodicTaskScheduler", "task execution completed in " + taskDuration + "ms");
                // Starts the periodic chain. With 285,000 ms, ticks fall at about 0, 285,000,
                // 570,000 ms and so on.
                scheduler.scheduleNext();
            }
        } catch (Throwable e) {
            Logger.exception("PeriodicTaskScheduler", "err in startTaskInternal", e);
            // Clears running after an unexpected failure, so the tick loop stays stopped.
            scheduler.running.set(false);
        }
    }
}
