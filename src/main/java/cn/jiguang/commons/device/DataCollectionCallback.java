/*
 * Adapts DataCollectionScheduler to the SchedulerCallback events. Each tick asks ConfigManager for
 * config and gives ConfigReadyCallback the scheduler plus a flag made new for that tick, so one
 * tick's guard never blocks the next. Start and stop events set the scheduler state to RUNNING or
 * STOPPED, and errors are only logged.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.scheduler.DataCollectionScheduler.State;
import cn.jiguang.commons.userconfig.ConfigManager;

import java.util.concurrent.atomic.AtomicBoolean;

final class DataCollectionCallback implements SchedulerCallback {

    final DataCollectionScheduler scheduler;

    DataCollectionCallback(DataCollectionScheduler outer) {
        this.scheduler = outer;
    }

    @Override
    public final void onTick() {
        Logger.mark();
        Logger.debug("DataCollectionScheduler", "performing scheduled task");
        // A failure in the config request is logged and swallowed here, so it never reaches
        // MainLooperHandler's catch and is not added to the scheduler's errorCount.
        try {
            // Guards against the config callback firing more than once per tick.
            final AtomicBoolean alreadyExecuted = new AtomicBoolean(false);

            ConfigManager.getInstance().requestConfig(new ConfigReadyCallback(this.scheduler, alreadyExecuted));
        } catch (Throwable e) {
            Logger.exception("DataCollectionScheduler", "error in scheduled task:" + e.getMessage(), e);
        }
    }

    @Override
    public final void onStarted() {
        Logger.debug("DataCollectionScheduler", "data collection scheduler started");
        this.scheduler.setState(State.RUNNING);
    }

    @Override
    public final void onStopped() {
        Logger.debug("DataCollectionScheduler", "data collection scheduler stopped");
        this.scheduler.setState(State.STOPPED);
    }

    @Override
    public final void onError(String message) {
        Logger.error("DataCollectionScheduler", "data collection scheduler error:" + message);
    }
}
