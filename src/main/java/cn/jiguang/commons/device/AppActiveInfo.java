package cn.jiguang.commons.device;

import java.util.ArrayList;
import java.util.List;

/** One app's activity: foreground seconds, launches, and its usage records (duration, time, kind). */
public final class AppActiveInfo {
    public String packageName;
    public long foregroundTime;
    public int launchCount;
    public final List<Long> durations = new ArrayList<>();
    public final List<Long> timestamps = new ArrayList<>();
    public final List<Integer> eventTypes = new ArrayList<>();
}
