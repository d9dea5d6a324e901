package cn.jiguang.commons.device;

import android.os.Message;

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
        PeriodicTaskScheduler schedulerRef = this.scheduler;
        try {
            if (schedulerRef.callback != null) {
                PeriodicTaskScheduler localRef = schedulerRef;

                if (localRef.asyncMode) {
                    Runnable startCallback = localRef.firstTaskRunnable;
                    localRef.dispatcher.execute(startCallback);
                } else {
                    // Queued on the main handler before the first "task" message from this thread,
                    // so onStarted precedes the first onTick.
                    localRef.mainHandler.obtainMessage(4, new TaskMessage("started")).sendToTarget();
                }
            }

            Logger.debug("PeriodicTaskScheduler", "triggering first task immediately");
            PeriodicTaskScheduler taskRef = schedulerRef;

            // A stop handled between posting and running this leaves running false, so no tick
            // runs.
            if (!taskRef.running.get()) {
                Logger.debug("PeriodicTaskScheduler", "task scheduler not running, skipping task");
                return;
            }

            if (!taskRef.handlerThread.isAlive()) {
                Logger.error("PeriodicTaskScheduler", "background thread is not alive: " + taskRef.handlerThread.getState());
                taskRef.errorCount.incrementAndGet();
                return;
            }

            long taskStartTime = System.currentTimeMillis();
            try {
                long currentTime = System.currentTimeMillis();
                taskRef.taskCount.incrementAndGet();
                taskRef.lastTaskTime.set(currentTime);
                Logger.debug("PeriodicTaskScheduler", "task triggered at: " + currentTime + ", task count: " + taskRef.taskCount.get());

                if (taskRef.callback != null) {
                    PeriodicTaskScheduler localRef = taskRef;
                    long timestamp = currentTime;

                    if (localRef.asyncMode) {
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
                taskRef.errorCount.incrementAndGet();

                if (taskRef.callback != null) {
                    String errorMsg = "Task error: " + th.getMessage();
                    PeriodicTaskScheduler localRef = taskRef;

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
                taskRef.totalExecTime.addAndGet(taskDuration);
                Logger.debug("PeriodicTaskScheduler", "task execution completed in " + taskDuration + "ms");
                // Starts the periodic chain. With 285,000 ms, ticks fall at about 0, 285,000,
                // 570,000 ms and so on.
                taskRef.scheduleNext();
            }
        } catch (Throwable e) {
            Logger.exception("PeriodicTaskScheduler", "err in startTaskInternal", e);
            // Clears running after an unexpected failure, so the tick loop stays stopped.
            schedulerRef.running.set(false);
        }
    }
}
