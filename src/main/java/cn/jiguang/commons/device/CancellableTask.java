/*
 * Wraps a runnable that cancel() can skip, swallows its throwables, then drops its own entry from
 * DelayedTaskManager's pending map.
 */
package cn.jiguang.commons.device;

import java.util.concurrent.atomic.AtomicBoolean;

final class CancellableTask implements Runnable {
    private final Runnable task;
    private final String key;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    CancellableTask(Runnable task, String key) {
        this.task = task;
        this.key = key;
    }

    final void cancel() {
        cancelled.set(true);
    }

    @Override
    public final void run() {
        try {
            if (!cancelled.get() && task != null) {
                task.run();
            }
        } catch (Throwable ignored) {
            /* ignore */
        } finally {
            // Removes only if the key still maps to this task, so a newer task scheduled under the
            // same key stays pending.
            DelayedTaskManager.pendingTasks.remove(key, this);
        }
    }
}
