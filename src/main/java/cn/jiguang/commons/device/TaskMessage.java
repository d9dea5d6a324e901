package cn.jiguang.commons.device;

/**
 * What the background thread hands MainLooperHandler for the callback: the kind ("started",
 * "task", "error", "stopped"), the tick time and the error text.
 */
final class TaskMessage {
    final String type;
    final long time;
    final String message;

    TaskMessage(String type) {
        this(type, 0L, null);
    }

    TaskMessage(String type, long time) {
        this(type, time, null);
    }

    TaskMessage(String type, String message) {
        this(type, 0L, message);
    }

    private TaskMessage(String type, long time, String message) {
        this.type = type;
        this.time = time;
        this.message = message;
    }
}
