package cn.jiguang.commons.device;

import android.os.Message;

import cn.jiguang.commons.log.Logger;

/**
 * One tick on the background thread: it counts the tick, hands the callback off, and posts the
 * next tick.
 */
final class TaskTickRunnable implements Runnable {

    final PeriodicTaskScheduler scheduler;

    TaskTickRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
    }

    @Override
    public final void run() {
        PeriodicTaskScheduler schedulerRef = this.scheduler;
        // This return comes before the try, so finally does not run and the chain of ticks ends
        // here.
        if (!schedulerRef.running.get()) {
            Logger.debug("PeriodicTaskScheduler", "task scheduler not running, skipping task");
            return;
        }

        // A dead thread is counted as an error, and the chain ends without rescheduling.
        if (!schedulerRef.handlerThread.isAlive()) {
            Logger.error("PeriodicTaskScheduler", "background thread is not alive: " + schedulerRef.handlerThread.getState());
            schedulerRef.errorCount.incrementAndGet();
            return;
        }

        // The measured time covers only the hand-off, because the callback itself runs on another
        // thread.
        long taskStartTime = System.currentTimeMillis();
        try {
            long currentTime = System.currentTimeMillis();
            schedulerRef.taskCount.incrementAndGet();
            schedulerRef.lastTaskTime.set(currentTime);
            Logger.debug("PeriodicTaskScheduler", "task triggered at: " + currentTime + ", task count: " + schedulerRef.taskCount.get());

            if (schedulerRef.callback != null) {
                PeriodicTaskScheduler localRef = schedulerRef;
                long timestamp = currentTime;

                if (localRef.asyncMode) {
                    // One shared runnable is used, so a later tick overwrites the timestamp if it
                    // is still queued.
                    localRef.asyncTaskRunnable.setTimestamp(timestamp);
                    localRef.dispatcher.execute(localRef.asyncTaskRunnable);
                } else {
                    Logger.debug("PeriodicTaskScheduler", "sending task callback to main thread");
                    Message message = localRef.mainHandler.obtainMessage(4, new TaskMessage("task", timestamp));
                    message.sendToTarget();
                }
            } else {
                Logger.debug("PeriodicTaskScheduler", "no task callback set");
            }
        } catch (Throwable th) {
            Logger.exception("PeriodicTaskScheduler", "err in task handling", th);
            schedulerRef.errorCount.incrementAndGet();

            if (schedulerRef.callback != null) {
                String errorMsg = "Task error: " + th.getMessage();
                PeriodicTaskScheduler localRef = schedulerRef;

                if (localRef.asyncMode) {
                    localRef.asyncErrorRunnable.setErrorMessage(errorMsg);
                    localRef.dispatcher.execute(localRef.asyncErrorRunnable);
                } else {
                    Message errorMessage = localRef.mainHandler.obtainMessage(4, new TaskMessage("error", errorMsg));
                    errorMessage.sendToTarget();
                }
            }
        } finally {
            long taskDuration = System.currentTimeMillis() - taskStartTime;
            schedulerRef.totalExecTime.addAndGet(taskDuration);
            Logger.debug("PeriodicTaskScheduler", "task execution completed in " + taskDuration + "ms");
            // In finally, so a tick that threw still schedules the next one.
            schedulerRef.scheduleNext();
        }
    }
}
