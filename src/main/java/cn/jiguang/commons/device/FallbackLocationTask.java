/*
 * Runnable doing exactly what BackgroundLocationTask does, passing its LocationUtils to
 * runBackgroundRequest; only the class differs.
 */
package cn.jiguang.commons.device;

final class FallbackLocationTask implements Runnable {
    final LocationUtils owner;

    FallbackLocationTask(LocationUtils utils) {
        this.owner = utils;
    }

    @Override
    public final void run() {
        LocationUtils.runBackgroundRequest(owner);
    }
}
