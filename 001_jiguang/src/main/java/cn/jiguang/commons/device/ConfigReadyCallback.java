package cn.jiguang.commons.device;

import java.util.concurrent.atomic.AtomicBoolean;

final class ConfigReadyCallback implements ConfigCallback {
    final DataCollectionScheduler scheduler;
    final AtomicBoolean taskStarted;

    ConfigReadyCallback(DataCollectionScheduler outer, AtomicBoolean flag) {
        this.scheduler = outer;
        this.taskStarted = flag;
    }

    @Override
    public final void onConfigReady(Object input) {
        // The input must be a ConfigResult. The cast runs before the guard, so a different type
        // throws even on a repeat.
        ConfigResult configResult = (ConfigResult) input;
        if (!this.taskStarted.compareAndSet(false, true)) {
            JLogger.debug("DataCollectionScheduler", "ignore repeated config callback for current heartbeat");
            return;
        }

        JLogger.debug("DataCollectionScheduler", "config ready, executing data collection");
        try {
            // Collection runs on whichever thread delivers the config. Its failures are logged and
            // do not reach the caller.
            DataCollector.getInstance().execute();
        } catch (Throwable th) {
            JLogger.exception("DataCollectionScheduler", "error executing topic after config completion:" + th.getMessage(), th);
        }
    }
}
