package cn.jiguang.commons.device;

/**
 * Runs after RetryDelayManager's delay: hands the config request to the pool, off the main
 * thread that the delay ends on.
 */
final class ActiveConfigRetryTask implements Runnable {
    final ActiveConfigManager manager;

    ActiveConfigRetryTask(ActiveConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        TaskExecutor.getInstance().execute(ActiveConfigManager.requestTask);
    }
}
