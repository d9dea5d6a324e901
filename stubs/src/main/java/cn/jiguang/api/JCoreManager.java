package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the push SDK's core (the host that loads this module). It only keeps each event
 * that it is handed, so that a run can read back what reached the host, and returns null.
 */
public class JCoreManager {

    /** One event as the host received it. */
    public static final class Event {
        public final String action;
        public final int code;
        public final String value;
        public final Bundle bundle;

        Event(String action, int code, String value, Bundle bundle) {
            this.action = action;
            this.code = code;
            this.value = value;
            this.bundle = bundle;
        }
    }

    private static final List<Event> EVENTS = Collections.synchronizedList(new ArrayList<Event>());

    public static Object onEvent(Context context, String action, int code, String value, Bundle bundle) {
        EVENTS.add(new Event(action, code, value, bundle));
        return null;
    }

    /** What the host was handed so far, oldest first. */
    public static List<Event> events() {
        synchronized (EVENTS) {
            return new ArrayList<Event>(EVENTS);
        }
    }

    public static void clearEvents() {
        EVENTS.clear();
    }
}
