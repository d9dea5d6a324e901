/*
 * Runs as the 100 ms delayed save: it clears scheduledSave under the shared lock so scheduleSave
 * can book a new one, then submits the drain task only if no other save holds the saving flag, and
 * releases the flag if the pool refuses the task.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.threadpool.ThreadPoolManager.PoolType;

final class ScheduleResetTask implements Runnable {

    final StatsReporter stats;

    ScheduleResetTask(StatsReporter stats) {
        this.stats = stats;
    }

    @Override
    public final void run() {
        synchronized (stats.lock) {
            stats.scheduledSave = null;
        }
        if (stats.saving.compareAndSet(false, true)
                && !ThreadPoolManager.getInstance().execute(stats.saveTask, PoolType.DEVICE_INFO)) {
            stats.saving.set(false);
        }
    }
}
