package cn.jiguang.commons.device;

import cn.jiguang.commons.threadpool.ThreadPoolManager;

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
        ThreadPoolManager.getInstance().execute(ActiveConfigManager.requestTask);
    }
}
