package cn.jiguang.commons.device;

/** A command's collection limits from the server: cold starts to wait, the period in hours, and the runs per period. */
final class CmdConfig {
    final int cmd;
    final int colDelayTimes;
    final int hourOn;
    final int hourTimes;

    CmdConfig(int cmd, int colDelayTimes, int hourOn, int hourTimes) {
        this.cmd = cmd;
        this.colDelayTimes = colDelayTimes;
        this.hourOn = hourOn;
        this.hourTimes = hourTimes;
    }
}
