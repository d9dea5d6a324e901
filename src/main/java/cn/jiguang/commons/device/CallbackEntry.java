package cn.jiguang.commons.device;

/** A queued location callback, and whether it takes the stored fix when the refresh gets none. */
final class CallbackEntry {
    final LocationReceiver callback;
    final boolean useCache;

    CallbackEntry(LocationReceiver callback, boolean useCache) {
        this.callback = callback;
        this.useCache = useCache;
    }
}
