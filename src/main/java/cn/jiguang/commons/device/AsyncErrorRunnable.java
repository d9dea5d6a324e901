/*
 * Delivers an error message to the scheduler callback's onError on the dispatcher thread.
 * TaskTickRunnable sets the message just before dispatching this shared instance. A throw from
 * onError is logged and not rethrown.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;

final class AsyncErrorRunnable implements Runnable {

    final PeriodicTaskScheduler scheduler;
    private String errorMessage;

    AsyncErrorRunnable(PeriodicTaskScheduler outer) {
        this.scheduler = outer;
    }

    final void setErrorMessage(String message) {
        this.errorMessage = message;
    }

    @Override
    public final void run() {
        try {
            if (scheduler.callback != null) {
                this.scheduler.callback.onError(this.errorMessage);
            }
        } catch (Throwable th) {
            Logger.exception("PeriodicTaskScheduler", "err in async error callback", th);
        }
    }
}
