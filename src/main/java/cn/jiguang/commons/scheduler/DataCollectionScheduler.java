/*
 * Runs a data-collection heartbeat on a fixed 285-second cycle, as one shared instance for the
 * process. It wraps a PeriodicTaskScheduler built in main-thread mode, so every listener call
 * arrives on the main looper. On each tick it registers a config listener with ConfigManager, and
 * when that listener gets a result it calls TopicManager's onHeartbeat. start and stop set an
 * atomic State before asking the inner scheduler to act. The inner scheduler's started and stopped
 * callbacks then set the same value again, which logs nothing because the state has not changed.
 */
package cn.jiguang.commons.scheduler;

import cn.jiguang.commons.topic.TopicManager;
import cn.jiguang.commons.model.ConfigInfo;
import cn.jiguang.commons.userconfig.ConfigListener;
import cn.jiguang.commons.userconfig.ConfigManager;
import cn.jiguang.commons.log.Logger;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Data collection scheduler - handles periodic data collection tasks
 * Uses PeriodicTaskScheduler with 285 second interval
 */
public class DataCollectionScheduler {

    
    private static final String TAG = "DataCollectionScheduler";
    /**
     * Lies inside the inner scheduler's 30000 to 300000 ms range, so clampInterval keeps it as
     * given instead of replacing it.
     */
    private static final long COLLECTION_INTERVAL_MS = 285000; // 285 seconds

    
    public enum State {
        STOPPED,    
        RUNNING,    
        ERROR       
    }

    
    private final PeriodicTaskScheduler taskScheduler;
    private final AtomicReference<State> state;

    
    /**
     * The holder class delays construction until the first getInstance call, and JVM class
     * initialization builds INSTANCE once even when threads race.
     */
    private static class SchedulerHolder {
        private static final DataCollectionScheduler INSTANCE = new DataCollectionScheduler();
    }

    
    public static DataCollectionScheduler getInstance() {
        return SchedulerHolder.INSTANCE;
    }

    
    /**
     * createTaskScheduler must come before setupTaskListener, which calls setListener on
     * taskScheduler; building the inner scheduler also starts its background thread, but no tick
     * runs until start.
     */
    private DataCollectionScheduler() {
        this.state = new AtomicReference<>(State.STOPPED);
        this.taskScheduler = createTaskScheduler();
        setupTaskListener();

        Logger.info(TAG, "datacollectionscheduler initialized:" + COLLECTION_INTERVAL_MS + "ms");
    }

    
    private PeriodicTaskScheduler createTaskScheduler() {
        // With false, onTask, onStarted and onStopped all arrive in order through one main-looper
        // queue, so they never overlap with one another.
        return new PeriodicTaskScheduler(COLLECTION_INTERVAL_MS, false); // deliver callbacks on the main thread
    }

    
    private void setupTaskListener() {
        taskScheduler.setListener(new PeriodicTaskScheduler.TaskListener() {
            @Override
            public void onTask(long timestamp) {
                Logger.reset();
                runScheduledTask();
            }

            @Override
            public void onStarted() {
                onSchedulerStarted();
            }

            @Override
            public void onStopped() {
                onSchedulerStopped();
            }

            @Override
            public void onError(String error) {
                onSchedulerError(error);
            }
        });
    }

    
    private void onSchedulerStarted() {
        Logger.info(TAG, "data collection scheduler started");
        setState(State.RUNNING);
    }

    
    private void onSchedulerStopped() {
        Logger.info(TAG, "data collection scheduler stopped");
        setState(State.STOPPED);
    }

    
    /**
     * Only logs; the state stays as it was.
     */
    private void onSchedulerError(String error) {
        Logger.error(TAG, "data collection scheduler error:" + error);
    }

    
    private void setState(State newState) {
        // getAndSet returns the previous value, so the log fires only on a real change. For
        // example, start() has already set RUNNING, so the later onSchedulerStarted call logs
        // nothing.
        State oldState = state.getAndSet(newState);
        if (oldState != newState) {
            Logger.info(TAG, "scheduler state changed:" + oldState + " to " + newState);
        }
    }

    /**
     * The same listener object is passed to ConfigManager on every tick. Any exception from
     * onHeartbeat is caught and logged, so it never leaves onResult.
     */
    private final ConfigListener<ConfigInfo> heartbeat = new ConfigListener<ConfigInfo>() {
        @Override
        public void onResult(ConfigInfo configInfo) {
            Logger.info(TAG, "config ready, executing data collection");
            try {
                TopicManager.getInstance().onHeartbeat();
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "error executing topic after config completion:" + e.getMessage(), e);
            }
        }
    };

    
    private void runScheduledTask() {
        Logger.info(TAG, "performing scheduled task");

        try {
            // Each tick asks the config manager; the heartbeat runs when it delivers a result.
            ConfigManager.getInstance().addListener(heartbeat);
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "error in scheduled task:" + e.getMessage(), e);
        }
    }

    
    public void start() {
        State currentState = state.get();
        if (currentState == State.RUNNING) {
            Logger.info(TAG, "data collection scheduler already running");
            return;
        }
        
        // The compareAndSet fails if another thread changed state between the get and this line;
        // that caller then only logs. On success, state already reads RUNNING before the inner
        // scheduler has run its start steps.
        if (state.compareAndSet(currentState, State.RUNNING)) {
            Logger.info(TAG, "starting data collection scheduler");
            taskScheduler.start();
        } else {
            Logger.info(TAG, "failed to start scheduler, state changed");
        }
    }

    
    public void stop() {
        State currentState = state.get();
        if (currentState == State.STOPPED) {
            Logger.info(TAG, "data collection scheduler already stopped");
            return;
        }

        // Mirrors start: the state reads STOPPED as soon as the compareAndSet succeeds, before the
        // inner scheduler has removed its pending tick.
        if (state.compareAndSet(currentState, State.STOPPED)) {
            Logger.info(TAG, "stopping data collection scheduler");
            taskScheduler.stop();
        } else {
            Logger.info(TAG, "failed to stop scheduler, state changed");
        }
    }

    
    /**
     * Reflects the local flag only; it can read true while the inner scheduler's start message is
     * still queued.
     */
    public boolean isRunning() {
        return state.get() == State.RUNNING;
    }



}
