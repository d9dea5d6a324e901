package cn.jiguang.commons.device;

import cn.jiguang.commons.threadpool.ThreadPoolManager;

/** The device helpers' name for the module's one executor, {@link ThreadPoolManager}. */
class TaskExecutor extends ThreadPoolManager {
    private static final TaskExecutor INSTANCE = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }
}
