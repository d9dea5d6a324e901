/*
 * Runs one scheduler tick on the background thread and keeps the periodic chain going. When
 * running is set and the thread is alive, it counts the tick, records its time and sends a "task"
 * message to the main thread. If that fails, it sends an "error" message instead. Its finally adds
 * the elapsed time to totalExecTime and calls scheduleNext.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

final class TaskTickRunnable implements Runnable {

    final PeriodicTaskScheduler scheduler;

    TaskTickRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
    }

    @Override
    public final void run() {
        // These checks come before the try, so an early return skips the finally and scheduleNext;
        // a stop ends the chain here.
        if (!scheduler.running.get()) {
            Logger.debug("PeriodicTaskScheduler", "task scheduler not running, skipping task");
            return;
        }

        if (!scheduler.handlerThread.isAlive()) {
            Logger.error("PeriodicTaskScheduler", "background thread is not alive: " + scheduler.handlerThread.getState());
            scheduler.errorCount.incrementAndGet();
            return;
        }

        // With asyncMode false, the callback only gets a message here and runs later on the main
        // thread, so the measured duration covers posting the message, not onTick itself.
        long taskStartTime = System.currentTimeMillis();
        try {
            long currentTime = System.currentTimeMillis();
            scheduler.taskCount.incrementAndGet();
            scheduler.lastTaskTime.set(currentTime);
            Logger.debug("PeriodicTaskScheduler", "task triggered at: " + currentTime + ", task count: " + scheduler.taskCount.get());

            if (scheduler.callback != null) {
                if (scheduler.asyncMode) {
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

            // The error is routed the same way as a normal tick: to the dispatcher in async mode,
            // otherwise as a message to the main thread. Nothing is sent when no callback is set.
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
            scheduler.scheduleNext();
        }
    }
}
