package cn.jiguang.commons.device;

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
                && !TaskExecutor.getInstance().execute(stats.saveTask, TaskPriority.DEVICE_INFO)) {
            stats.saving.set(false);
        }
    }
}
