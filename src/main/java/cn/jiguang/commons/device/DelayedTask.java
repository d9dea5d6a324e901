package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

/**
 * A task that RetryDelayManager holds back under its key; DelayedTaskManager runs it when the
 * delay ends.
 */
final class DelayedTask implements Runnable {
    private final String key;
    private final Runnable task;

    DelayedTask(String key, Runnable task) {
        this.key = key;
        this.task = task;
    }

    @Override
    public final void run() {
        Logger.info(key, "delay reached, run");
        task.run();
    }
}
