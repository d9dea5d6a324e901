/*
 * Wraps a LocationUtils so that scheduling this Runnable later invokes the static
 * runBackgroundRequest on it.
 */
package cn.jiguang.commons.device;

final class BackgroundLocationTask implements Runnable {
    final LocationUtils owner;

    BackgroundLocationTask(LocationUtils utils) {
        this.owner = utils;
    }

    @Override
    public final void run() {
        LocationUtils.runBackgroundRequest(owner);
    }
}
