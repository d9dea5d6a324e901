package cn.jiguang.commons.device;

/** A stored running-apps record (item 1102): the package names seen and when they were last used. */
public final class TimedUsageRecord {
    public String packageNames;
    public long lastUsedTime;
}
