/*
 * Decides whether a collection may run for commands 4, 5 and 88, using limits sent in a JSON
 * config. The config sets a minimum cold-start count, a period length in hours and a maximum
 * number of runs per period. `increaseColdStartCount` bumps the persisted cold-start counter.
 * `checkCollect` validates the config and, when allowed, records one use in the current period.
 * Counters and period starts are kept in preferences. Unsupported commands are always allowed; an
 * invalid config or any error refuses.
 */
package cn.jiguang.commons.device;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

import cn.jiguang.commons.log.Logger;

public final class CmdCollectController {

    /**
     * A fixed time zone keeps period boundaries the same whatever zone the device uses.
     */
    private static final TimeZone shanghaiZone = TimeZone.getTimeZone("Asia/Shanghai");
    /**
     * The allowed period lengths; each divides 24, so periods start at midnight-aligned hours.
     */
    private static final int[] hourSlots = new int[]{1, 2, 3, 4, 6, 8, 12, 24};

    private static final class CmdCollectControllerHolder {
        static final CmdCollectController instance = new CmdCollectController();
    }

    public static CmdCollectController getInstance() {
        return CmdCollectControllerHolder.instance;
    }

    private CmdCollectController() {
    }

    private static boolean isSupportedCmd(int cmd) {
        return cmd == 4 || cmd == 5 || cmd == 88;
    }

    /**
     * Saturates at `Integer.MAX_VALUE` instead of overflowing. Errors are swallowed.
     */
    public final synchronized void increaseColdStartCount() {
        try {
            int count = getSpInt("cmd_collect_cold_start_count");
            if (count < Integer.MAX_VALUE) {
                int newCount = count + 1;
                PrefsStore.getInstance().putInt("cmd_collect_cold_start_count", newCount);
                Logger.debug("CmdColCtrl", "ecs=" + newCount);
            } else {
                Logger.debug("CmdColCtrl", "ecs=max");
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Returns true for unsupported commands. It returns false when the envelope or limits are
     * invalid or anything throws. Otherwise it returns the result of `checkConfig`, which consumes
     * a slot when it allows a run.
     */
    public final synchronized boolean checkCollect(int cmd, JSONObject paras) {
        try {
            if (!isSupportedCmd(cmd)) {
                return true;
            }
            Logger.debug("CmdColCtrl", "ck c=" + cmd);
            CmdConfig config = parseConfig(cmd, paras);
            if (config == null) {
                Logger.debug("CmdColCtrl", "c=" + cmd + ", cfg=inv");
                return false;
            }
            return checkConfig(config);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Example with `hour_on` 6 and `hour_times` 2: at 14:35 the period start is 12:00. With a
     * saved start of 12:00 and a count of 1, the call is allowed and the count becomes 2. A third
     * call is refused until 18:00, when the start changes and the count restarts from 0.
     */
    private synchronized boolean checkConfig(CmdConfig config) {
        try {
            if (config == null || !isValidConfig(config)) {
                Logger.debug("CmdColCtrl", "cfg=inv");
                return false;
            }
            Logger.debug("CmdColCtrl", "c=" + config.cmd + ", cs=" + config.colDelayTimes + ", ph=" + config.hourOn + ", ms=" + config.hourTimes);
            int coldStart = getSpInt("cmd_collect_cold_start_count");
            if (coldStart < config.colDelayTimes) {
                Logger.debug("CmdColCtrl", "c=" + config.cmd + ", cb: cur=" + coldStart + ", req=" + config.colDelayTimes);
                return false;
            }
            long now = System.currentTimeMillis();
            long periodStart = alignToHour(now, config.hourOn);
            if (periodStart == -1) {
                Logger.debug("CmdColCtrl", "c=" + config.cmd + ", ps=inv");
                return false;
            }
            PrefsStore prefs = PrefsStore.getInstance();
            String periodStartKey = "cmd_collect_period_start_" + config.cmd;
            String periodCountKey = "cmd_collect_period_count_" + config.cmd;
            int currentCount = 0;
            long savedStart = prefs.getLong(periodStartKey, -1);
            // A different saved start, or -1 on first use, means a new period, so the old count is
            // ignored and overwritten below.
            if (savedStart == periodStart) {
                currentCount = Math.max(prefs.getInt(periodCountKey, 0), 0);
            }
            if (currentCount >= config.hourTimes) {
                Logger.debug("CmdColCtrl", "c=" + config.cmd + ", qb: ps=" + periodStart + ", use=" + currentCount + ", max=" + config.hourTimes);
                return false;
            }
            int newCount = currentCount + 1;
            // Start and count are saved together so the next call can tell whether it is in the
            // same period.
            prefs.putLong(periodStartKey, periodStart);
            prefs.putInt(periodCountKey, newCount);
            Logger.debug("CmdColCtrl", "c=" + config.cmd + ", ok: ps=" + periodStart + ", use=" + newCount + "/" + config.hourTimes);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The envelope's "cmd" must equal the requested command, and "content" must be a JSON object.
     */
    private CmdConfig parseConfig(int cmd, JSONObject config) {
        try {
            if (config == null) {
                Logger.debug("CmdColCtrl", "c=" + cmd + ", env=null");
                return null;
            }
            if (config.optInt("cmd", -1) != cmd) {
                Logger.debug("CmdColCtrl", "cm: exp=" + cmd + ", act=" + config.optInt("cmd", -1));
                return null;
            }
            JSONObject contentJson = config.optJSONObject("content");
            if (contentJson == null) {
                Logger.debug("CmdColCtrl", "c=" + cmd + ", ct=null");
                return null;
            }
            return buildConfig(cmd, contentJson);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Missing fields default to -1, which fails validation for all three limits.
     */
    private static CmdConfig buildConfig(int cmd, JSONObject jsonObject) {
        try {
            int colDelayTimes = jsonObject.optInt("col_delay_times", -1);
            int hourOn = jsonObject.optInt("hour_on", -1);
            int hourTimes = jsonObject.optInt("hour_times", -1);
            CmdConfig config = new CmdConfig(cmd, colDelayTimes, hourOn, hourTimes);
            if (isValidConfig(config)) {
                return config;
            }
            Logger.debug("CmdColCtrl", "c=" + cmd + ", fi: cs=" + colDelayTimes + ", ph=" + hourOn + ", ms=" + hourTimes);
            return null;
        } catch (Throwable e) {
            return null;
        }
    }

    private static boolean isValidConfig(CmdConfig cfg) {
        try {
            // A `colDelayTimes` of 0 needs no cold starts. `hourTimes` must be at least 1, and
            // `hourOn` must be one of the listed slot lengths.
            if (cfg == null || !isSupportedCmd(cfg.cmd) || cfg.colDelayTimes < 0 || !isValidHour(cfg.hourOn) || cfg.hourTimes <= 0) {
                return false;
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    private static boolean isValidHour(int hour) {
        try {
            int[] iArr = hourSlots;
            int length = iArr.length;
            for (int i = 0; i < length; i++) {
                if (iArr[i] == hour) {
                    return true;
                }
            }
            return false;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Calendar fields 11 to 14 are `HOUR_OF_DAY`, `MINUTE`, `SECOND` and `MILLISECOND`. Example
     * with `hourOn` 4 at 14:35: 14 - 14%4 = 12, giving 12:00:00.000. With 24, any hour maps to
     * midnight. A zero `hourOn` would throw and return -1.
     */
    private static long alignToHour(long timestamp, int hourOn) {
        try {
            Calendar calendar = Calendar.getInstance(shanghaiZone);
            calendar.setTimeInMillis(timestamp);
            int hour = calendar.get(11);
            calendar.set(11, hour - (hour % hourOn));
            calendar.set(12, 0);
            calendar.set(13, 0);
            calendar.set(14, 0);
            return calendar.getTimeInMillis();
        } catch (Throwable th) {
            return -1;
        }
    }

    private static int getSpInt(String key) {
        try {
            // A negative stored value is treated as 0.
            return Math.max(PrefsStore.getInstance().getInt(key, 0), 0);
        } catch (Throwable th) {
            return 0;
        }
    }
}
