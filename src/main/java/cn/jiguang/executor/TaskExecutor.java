package cn.jiguang.executor;

import cn.jiguang.commons.threadpool.ThreadPoolManager;

import java.util.concurrent.TimeUnit;

/** The identity code's entry to the module's one executor; the type names ("NORMAL_TASK", "DELAY_TASK") share it. */
public class TaskExecutor {

    public static void execute(String type, Runnable task) {
        ThreadPoolManager.getInstance().execute(task);
    }

    public static void schedule(String type, Runnable task, long delayMs) {
        ThreadPoolManager.getInstance().schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }
}
