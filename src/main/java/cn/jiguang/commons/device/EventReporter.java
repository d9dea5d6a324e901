package cn.jiguang.commons.device;

/**
 * SdkStateManager's uid events (3098, 3099, 3115-3117, 3124-3131): each event id is counted in
 * StatsReporter as an info entry (type "4").
 */
final class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    static EventReporter getInstance() {
        return INSTANCE;
    }

    void report(int eventId) {
        StatsReporter.getInstance().recordInfo(eventId);
    }
}
