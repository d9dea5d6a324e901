/*
 * Listens for screen-on and screen-off broadcasts and, when server config allows, reports the
 * current screen and lock state along with a combined device identifier. enableMonitoring stores a
 * ScreenReceiver in receiverRef and registers it. Each broadcast is passed to a light-pool task
 * that calls onScreenEvent, which either reports or unregisters the receiver, depending on the
 * config for DATA_ID_SCREEN. A report is throttled by a last-report time that CollectTask keeps
 * under TAG. It is sent as JSON under "sc_status", and the first device id with a non-empty second
 * segment sets reportedFlag once.
 */
package cn.jiguang.commons.screen;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;

import cn.jiguang.commons.schedule.CollectTask;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.util.ContextHolder;
import cn.jiguang.commons.util.ReceiverRegistrar;
import cn.jiguang.commons.userconfig.ConfigManager;
import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.datacollect.DataManager;
import cn.jiguang.commons.datacollect.DataCollectionController;
import cn.jiguang.commons.model.DataConfig;
import cn.jiguang.commons.log.Logger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 监听屏幕事件
 */
public class ScreenMonitor extends CollectTask {

    private static final String TAG = "JDeviceScreen";
    private static final int DATA_ID_SCREEN = 2900;
    private static final int DATA_ID_OAID = 2004;
    private static final int DATA_ID_IMEI = 1900;
    private static final int DATA_ID_MEID = 1901;

    /**
     * Holds the registered receiver, or null when none is registered; register and unregister swap
     * it atomically so that at most one receiver is live at a time.
     */
    private final AtomicReference receiverRef = new AtomicReference();
    /**
     * Flips to true once, the first time a device id with a non-empty second segment is seen, so
     * that the state log line is written only once per process.
     */
    private final AtomicBoolean reportedFlag = new AtomicBoolean(false);

    private ScreenMonitor() {}

    public static ScreenMonitor getInstance() {
        return SingletonHolder.instance;
    }

    // 创建广播接收器
    private BroadcastReceiver createReceiver() {
        return new ScreenReceiver(this);
    }

    // 注销广播接收器
    private void unregister(BroadcastReceiver receiver) {
        if (receiver != null) {
            ContextHolder.getContext().unregisterReceiver(receiver);
        }
    }

    // 创建广播意图过滤器
    private IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        return filter;
    }

    /**
     * 处理屏幕事件
     */
    final void onScreenEvent(String action) {
        try {
            DataConfig config = ConfigManager.getInstance().getConfig(DATA_ID_SCREEN);
            // A missing config, or isWithinInterval returning true, turns monitoring off entirely,
            // so later broadcasts stop arriving until enableMonitoring is called again.
            if (config != null && !DataCollectionController.getInstance().isWithinInterval(config)) {
                reportScreenEvent(action);
            } else {
                Logger.debug(TAG, "data collection disabled for screen events");
                disableMonitoring();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "process screen event error: " + e.getMessage());
        }
    }

    /**
     * 上报屏幕事件
     */
    private void reportScreenEvent(String action) {
        // Broadcasts can arrive far more often than the configured interval, so events inside the
        // interval are dropped without reading any state.
        try {
            // 检查是否需要上报
            if (!isReportIntervalPassed()) {
                Logger.debug(TAG, "skip screen event report due to interval");
                return;
            }

            // The time is stamped before any state is read, so if a later step throws, that
            // attempt still counts against the interval.
            CollectTask.setLastReportTime(TAG);
            Context context = ContextHolder.getContext();

            // 获取屏幕和锁屏状态
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isScreenOn = pm.isScreenOn();
            boolean isLocked = km.inKeyguardRestrictedInputMode();
            // Only an on and unlocked screen counts as unlocked; an on but locked screen gives
            // false, as does an off screen.
            boolean isUnlocked = isScreenOn && !isLocked;

            Logger.debug(TAG, "screen state - on: " + isScreenOn + ", locked: " + isLocked);

            // 获取设备标识
            String devId = getDeviceId();
            // Fields: status is the unlocked boolean, state is the 1/2/3 code from screenState,
            // and dev_id may be an empty string when no identifier is known.
            JSONObject report = new JSONObject();
            report.put("status", isUnlocked);
            report.put("state", screenState(isScreenOn, isLocked));
            report.put("dev_id", devId);

            Logger.debug(TAG, "screen report success");
            SDKStateManager.getInstance().report(report, "sc_status");
            Logger.debug(TAG, "screen event reported: " + action + ", status: " + (isUnlocked ? "开" : "锁"));

            checkReportState(devId);
        } catch (Exception e) {
            Logger.error(TAG, "screen err:" + e.getMessage());
        }
    }

    /**
     * 检查上报状态
     */
    private void checkReportState(String devId) {
        try {
            // Once the flag is set, later reports skip the split.
            if (reportedFlag.get()) {
                return;
            }
            if (TextUtils.isEmpty(devId)) {
                return;
            }

            // String.split drops trailing empty strings, so "a|b|" gives ["a","b"] and passes,
            // while "a||" gives ["a"] and returns early.
            String[] ids = devId.split("\\|");
            if (ids.length > 1 && !TextUtils.isEmpty(ids[1])) {
                if (reportedFlag.compareAndSet(false, true)) {
                    Logger.info("JDevice", "dev_rpt_state|1900_v3=ok");
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "check oa state error: " + e.getMessage());
        }
    }

    /**
     * 检查上报间隔
     */
    private boolean isReportIntervalPassed() {
        try {
            DataConfig config = ConfigManager.getInstance().getConfig(DATA_ID_SCREEN);
            if (config == null) {
                return false;
            }

            // The stored time is keyed by TAG, so it is shared with every other caller of
            // CollectTask using the same tag.
            long lastReportTime = CollectTask.getLastReportTime(TAG);
            long now = System.currentTimeMillis();
            long interval = config.getReportInterval();
            // The absolute value means a wall clock moved backwards still counts as elapsed time.
            // For example, with an interval of 600000 ms and a last report 300000 ms ago, elapsed
            // < interval and the result is false.
            long elapsed = Math.abs(now - lastReportTime);
            boolean result = elapsed >= interval;

            Logger.debug(TAG, "report interval check: elapsed:" + elapsed / 1000 +
                    "s, limit:" + interval / 1000 + "s, result:" + result);
            return result;
        } catch (Exception e) {
            Logger.error(TAG, "check report interval error: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取屏幕状态值
     */
    private int screenState(boolean isScreenOn, boolean isLocked) {
        // Codes: 1 means the screen is on and unlocked, 2 means it is on behind the keyguard, and
        // 3 covers every screen-off case whatever the lock state.
        if (isScreenOn && !isLocked) {
            return 1; // 开屏
        } else if (isScreenOn && isLocked) {
            return 2; // 锁屏
        } else {
            return 3; // 熄屏
        }
    }

    /**
     * 获取设备标识
     */
    private String getDeviceId() {
        try {
            String oaid = DataManager.getInstance().getString(DATA_ID_OAID, false);
            String imei = DataManager.getInstance().getString(DATA_ID_IMEI, false);
            String meid = DataManager.getInstance().getString(DATA_ID_MEID, false);

            // Builds "oaid|imei|meid" with empty slots kept positional, for example "|123|" when
            // only imei is known. If all three are empty, the result is "" instead of "||".
            if (!TextUtils.isEmpty(oaid) || !TextUtils.isEmpty(imei) || !TextUtils.isEmpty(meid)) {
                return (TextUtils.isEmpty(oaid) ? "" : oaid) + "|" +
                        (TextUtils.isEmpty(imei) ? "" : imei) + "|" +
                        (TextUtils.isEmpty(meid) ? "" : meid);
            }
        } catch (Exception e) {
            Logger.error(TAG, "get device id error: " + e.getMessage());
        }
        return "";
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void collect(boolean immediately) {
        try {
            Logger.debug(TAG, "starting doBusiness");
        } catch (Exception e) {
            Logger.error(TAG, "doBusiness screen err:" + e.getMessage());
        }
    }

    /**
     * 启用屏幕监控
     */
    public void enableMonitoring() {
        Logger.debug(TAG, "screen monitoring enabled");
        registerScreenReceiver();
    }

    /**
     * 禁用屏幕监控
     */
    public void disableMonitoring() {
        Logger.debug(TAG, "screen monitoring disabled");
        unregisterScreenReceiver();
    }

    /**
     * 注册屏幕广播接收器
     */
    public void registerScreenReceiver() {
        // A quick check that avoids building a receiver in the common already-registered case; the
        // compareAndSet below settles races between threads.
        if (receiverRef.get() != null) {
            Logger.debug(TAG, "screen receiver already registered");
            return;
        }

        BroadcastReceiver receiver = createReceiver();
        // The first thread to swap null for its receiver does the registration; a losing thread
        // returns and never registers its own instance.
        try {
            // 原子性设置接收器
            if (!receiverRef.compareAndSet(null, receiver)) {
                Logger.debug(TAG, "another thread handling registration");
                return;
            }

            Context context = ContextHolder.getContext();
            // The receiver is registered with a package-scoped permission string, which limits
            // which senders the broadcast can come from.
            String permission = context.getPackageName() + ".permission.JPUSH_MESSAGE";
            IntentFilter filter = createIntentFilter();

            // 注册接收器
            ReceiverRegistrar.registerReceiver(context, receiver, filter, permission, null, false);
            Logger.debug(TAG, "screen receiver registered success");

        } catch (Exception e) {
            // Clearing the reference lets a later call retry. Unregistering a receiver that never
            // got registered may throw, which is why that call is wrapped and the exception
            // ignored.
            Logger.warn(TAG, "register screen receiver error: " + e.getMessage());
            // 注册失败时清除标记
            receiverRef.set(null);
            try {
                unregister(receiver);
            } catch (Exception ignored) {}
        }
    }

    /**
     * 取消注册屏幕广播接收器
     */
    public void unregisterScreenReceiver() {
        try {
            // getAndSet means only one caller gets a non-null receiver, so concurrent disables
            // unregister it at most once.
            BroadcastReceiver receiver = (BroadcastReceiver) receiverRef.getAndSet(null);
            if (receiver == null) {
                Logger.debug(TAG, "screen receiver not registered");
                return;
            }
            unregister(receiver);
            Logger.debug(TAG, "screen receiver unregistered success");
        } catch (Exception e) {
            Logger.warn(TAG, "unregister screen receiver error: " + e.getMessage());
        }
    }

    /**
     * 单例持有类
     */
    private abstract static class SingletonHolder {
        /**
         * Lazy holder idiom: the instance is created on the first getInstance call, and class
         * initialization makes the creation thread-safe.
         */
        private static final ScreenMonitor instance = new ScreenMonitor();
    }

    /**
     * 屏幕广播接收器
     */
    static class ScreenReceiver extends BroadcastReceiver {
        final ScreenMonitor monitor;

        ScreenReceiver(ScreenMonitor monitor) {
            this.monitor = monitor;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // onReceive runs on the main thread, so the config and state work is moved to the
            // LIGHT_TASK pool, and a null action is dropped before any task is queued.
            if (action == null) {
                return;
            }

            // 异步处理广播事件
            ThreadPoolManager.getInstance().execute(
                    new ScreenEventTask(this, action),
                    ThreadPoolManager.PoolType.LIGHT_TASK
            );
        }

        /**
         * 屏幕事件处理任务
         */
        static class ScreenEventTask implements Runnable {
            final ScreenReceiver receiver;
            final String action;

            ScreenEventTask(ScreenReceiver receiver, String action) {
                this.receiver = receiver;
                this.action = action;
            }

            @Override
            public void run() {
                // The task reaches the monitor through the receiver that queued it, so each event
                // runs against the instance that registered that receiver.
                receiver.monitor.onScreenEvent(action);
            }
        }
    }
}
