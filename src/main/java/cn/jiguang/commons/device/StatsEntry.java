package cn.jiguang.commons.device;

/**
 * One recorded stats event waiting in StatsReporter's queue: the recorded value under its
 * exception type.
 */
final class StatsEntry {
    final String value;
    final String code;

    StatsEntry(String value, String code) {
        this.value = value;
        this.code = code;
    }
}
