package cn.jiguang.commons.device;

/** An app's last use and its foreground and background times, as the legacy collector gathers them. */
final class AppTimeRecord {
    String packageName;
    long lastTime;
    long foregroundTime;
    long backgroundTime;
}
