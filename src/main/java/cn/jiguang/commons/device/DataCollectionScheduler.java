/*
 * Keeps one process-wide gate in front of a periodic collection scheduler. start and stop switch
 * an atomic RUNNING/STOPPED state with compare-and-set, and they forward to the scheduler only
 * when that switch succeeds. The instance is built lazily through a holder class. Its constructor
 * creates the scheduler and gives it a callback that holds this object. isRunning reads only this
 * state.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.scheduler.DataCollectionScheduler.State;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs data collection every 285,000 ms through one PeriodicTaskScheduler. The state here can lead
 * the scheduler's own running flag.
 */
public final class DataCollectionScheduler {

    /**
     * Starts as STOPPED. start, stop and setState all write it.
     */
    private final AtomicReference<State> state;
    private final PeriodicTaskScheduler scheduler;

    public static DataCollectionScheduler getInstance() {
        return SchedulerHolder.INSTANCE;
    }

    private DataCollectionScheduler() {
        this.state = new AtomicReference<State>(State.STOPPED);
        // 285,000 lies inside the 30,000–300,000 ms range, so it is used unclamped.
        this.scheduler = new PeriodicTaskScheduler(285000L, false);
        this.scheduler.setCallback(new DataCollectionCallback(this));
        Logger.debug("DataCollectionScheduler", "datacollectionscheduler initialized:" + 285000L + "ms");
    }

    /**
     * Also called from the scheduler's start and stop callbacks on the main thread. Logs only when
     * the state actually changes.
     */
    final void setState(State state) {
        State oldState = this.state.getAndSet(state);
        if (oldState != state) {
            Logger.debug("DataCollectionScheduler", "scheduler state changed:" + oldState + " to " + state);
        }
    }

    public final void start() {
        // compareAndSet below expects the value read here. If another thread changes the state
        // between this read and the CAS, the call only logs failure and leaves the scheduler
        // untouched.
        State currentState = this.state.get();
        if (currentState == State.RUNNING) {
            Logger.debug("DataCollectionScheduler", "data collection scheduler already running");
        } else if (this.state.compareAndSet(currentState, State.RUNNING)) {
            Logger.debug("DataCollectionScheduler", "starting data collection scheduler");
            // The scheduler's own start also ignores a repeat request until a stop, so a second
            // path cannot post a duplicate start message.
            this.scheduler.start();
        } else {
            Logger.debug("DataCollectionScheduler", "failed to start scheduler, state changed");
        }
    }

    public final void stop() {
        // As in start, the CAS uses this read. Of two racing stops, only one reaches
        // scheduler.stop.
        State currentState = this.state.get();
        if (currentState == State.STOPPED) {
            Logger.debug("DataCollectionScheduler", "data collection scheduler already stopped");
        } else if (this.state.compareAndSet(currentState, State.STOPPED)) {
            Logger.debug("DataCollectionScheduler", "stopping data collection scheduler");
            this.scheduler.stop();
        } else {
            Logger.debug("DataCollectionScheduler", "failed to stop scheduler, state changed");
        }
    }

    public final boolean isRunning() {
        return this.state.get() == State.RUNNING;
    }

    private static final class SchedulerHolder {
        /**
         * The JVM initializes the holder class once, on the first getInstance call. That call
         * therefore builds the single PeriodicTaskScheduler and starts its background thread.
         */
        static final DataCollectionScheduler INSTANCE = new DataCollectionScheduler();
    }
}
