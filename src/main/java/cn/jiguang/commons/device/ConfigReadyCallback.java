/*
 * Runs data collection once per tick after the requested config arrives. Each tick makes a fresh
 * flag, shared with one instance of this listener; the first onResult sets it and calls
 * onHeartbeat, and later deliveries for that flag only log.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.ConfigInfo;
import cn.jiguang.commons.topic.TopicManager;
import cn.jiguang.commons.userconfig.ConfigListener;

import java.util.concurrent.atomic.AtomicBoolean;

final class ConfigReadyCallback implements ConfigListener<ConfigInfo> {
    final DataCollectionScheduler scheduler;
    /**
     * Once set to true, it is never cleared here.
     */
    final AtomicBoolean taskStarted;

    ConfigReadyCallback(DataCollectionScheduler outer, AtomicBoolean flag) {
        this.scheduler = outer;
        this.taskStarted = flag;
    }

    @Override
    public final void onResult(ConfigInfo input) {
        // compareAndSet lets only one delivery through, even if two threads call at once. The
        // config passed in is never read.
        if (!this.taskStarted.compareAndSet(false, true)) {
            Logger.debug("DataCollectionScheduler", "ignore repeated config callback for current heartbeat");
            return;
        }

        Logger.debug("DataCollectionScheduler", "config ready, executing data collection");
        try {
            // Collection runs on whichever thread delivers the config. Its failures are logged and
            // do not reach the caller.
            TopicManager.getInstance().onHeartbeat();
        } catch (Throwable th) {
            Logger.exception("DataCollectionScheduler", "error executing topic after config completion:" + th.getMessage(), th);
        }
    }
}
