/*
 * Receives a scheduler's ticks, start and stop events, and error text.
 */
package cn.jiguang.commons.device;

public interface SchedulerCallback {

    void onTick();

    void onStarted();

    void onStopped();

    void onError(String errorMessage);
}
