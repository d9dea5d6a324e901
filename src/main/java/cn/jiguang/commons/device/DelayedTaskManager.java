package cn.jiguang.commons.device;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Delayed task manager based on Handler.
 * Supports scheduling, de-duplication, and cancellation of delayed tasks on the main thread.
 */
public final class DelayedTaskManager {
    /**
     * One entry per id holding its current task. A task removes its own entry when it runs.
     */
    static final ConcurrentHashMap<String, CancellableTask> pendingTasks = new ConcurrentHashMap<>(32);
    private static final AtomicInteger idCounter = new AtomicInteger(0);
    /**
     * All scheduled tasks run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DelayedTaskManager() {}

    private static class DelayedTaskManagerHolder {
        private static final DelayedTaskManager instance = new DelayedTaskManager();
    }

    public static DelayedTaskManager getInstance() {
        return DelayedTaskManagerHolder.instance;
    }

    /**
     * Schedule a runnable to be executed after the given delay.
     * Any existing task with the same id is cancelled and replaced.
     * @param id Task ID; nothing is scheduled if null.
     */
    public static synchronized void schedule(String id, DelayedTask runnable, long delayMillis) {
        // A null id or a negative delay schedules nothing.
        if (id == null || delayMillis < 0) {
            return;
        }

        CancellableTask existing = pendingTasks.get(id);
        if (existing != null) {
            // The flag also stops the old task if the looper has already dequeued it, which
            // removeCallbacks cannot prevent.
            existing.cancel();
            mainHandler.removeCallbacks(existing);
        }

        CancellableTask task = new CancellableTask(runnable, id);
        // Replaces the old entry. The old task's remove(key, this) then leaves this one alone.
        pendingTasks.put(id, task);
        mainHandler.postDelayed(task, delayMillis);
    }

    /**
     * Check if a task with the given id is pending.
     */
    public static boolean isPending(String id) {
        // Null or empty ids are reported as not pending.
        return !TextUtils.isEmpty(id) && pendingTasks.containsKey(id);
    }

}
