package cn.jiguang.commons.datacollect;

import android.os.Bundle;
import android.util.Base64;
import android.text.TextUtils;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.report.ReportSender;
import cn.jiguang.commons.userconfig.UserConfig;
import cn.jiguang.commons.device.PrefsStore;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Process-wide SDK state. Flags live only in memory, while ids, keys, versions and the time
 * snapshot are written to PrefsStore.
 */
public class SDKStateManager {
    private AtomicBoolean foreground = new AtomicBoolean();
    private AtomicBoolean connected = new AtomicBoolean();
    /**
     * Treated as authorised until a bundle carries "auth" = false.
     */
    private AtomicBoolean authed = new AtomicBoolean(true);
    private AtomicBoolean timeSynced = new AtomicBoolean(false);
    /**
     * Holds the Byte from KEY_PLATFORM_TYPE; stays null until that key arrives.
     */
    private AtomicReference platformType = new AtomicReference();
    private volatile long serverTime;
    private volatile long loginTime;
    private volatile String sdkVersionName;

    private SDKStateManager() {
    }

    public static SDKStateManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // Offset between server clock and local clock, taken from the stored login snapshot
    private long getTimeOffset() {
        // A zero in either field means no snapshot in memory. Both stored values must be non-zero
        // before they are adopted, otherwise the offset is 0 and times follow the local clock.
        // Example: server 10_000, login 7_000 gives an offset of 3_000 ms.
        if (this.serverTime == 0 || this.loginTime == 0) {
            long cachedServerTime = PrefsStore.getInstance().getLong("serverTime", 0L);
            long cachedLoginTime = PrefsStore.getInstance().getLong("loginTime", 0L);
            if (cachedLoginTime != 0 && cachedServerTime != 0) {
                this.serverTime = cachedServerTime;
                this.loginTime = cachedLoginTime;
                return cachedServerTime - cachedLoginTime;
            }
            return 0L;
        }
        return this.serverTime - this.loginTime;
    }

    /**
     * Only keys present in the bundle change state; missing keys leave earlier values in place.
     * Each key has its own try, so a failure on one key does not skip the keys after it.
     */
    public void updateConfig(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        Logger.info("SDKStateManager", "updateConfig: " + bundle.keySet());
        if (bundle.containsKey("uid")) {
            try {
                long uid = bundle.getLong("uid");
                PrefsStore.getInstance().putLong("uid", uid);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_UID: " + e.getMessage());
            }
        }
        if (bundle.containsKey("regId")) {
            try {
                String regId = bundle.getString("regId");
                PrefsStore.getInstance().putString("regId", regId);
                // The first regId is the registration time that the protection window counts from.
                if (!TextUtils.isEmpty(regId) && getRtime() <= 0) {
                    PrefsStore.getInstance().putLong("rtime", System.currentTimeMillis());
                }
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_REG_ID: " + e.getMessage());
            }
        }
        if (bundle.containsKey("KEY_PLATFORM_TYPE")) {
            try {
                byte type = bundle.getByte("KEY_PLATFORM_TYPE");
                this.platformType.set(type);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_PLATFORM_TYPE: " + e.getMessage());
            }
        }
        if (bundle.containsKey("KEY_PLATFORM_REGID")) {
            try {
                String platformRegId = bundle.getString("KEY_PLATFORM_REGID");
                PrefsStore.getInstance().putString("KEY_PLATFORM_REGID", platformRegId);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_PLATFORM_REGID: " + e.getMessage());
            }
        }
        if (bundle.containsKey("serverTime")) {
            try {
                // The local receipt time is stored as loginTime next to serverTime. Their
                // difference is the server clock offset read by getTimeOffset.
                this.timeSynced.set(true);
                long serverTime = bundle.getLong("serverTime");
                PrefsStore.getInstance().putLong("serverTime", serverTime);
                long loginTime = System.currentTimeMillis();
                PrefsStore.getInstance().putLong("loginTime", loginTime);
                this.serverTime = serverTime;
                this.loginTime = loginTime;
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_SERVER_TIME: " + e.getMessage());
            }
        }
        if (bundle.containsKey("password")) {
            try {
                String password = bundle.getString("password");
                PrefsStore.getInstance().putString("password", password);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_PASSWORD: " + e.getMessage());
            }
        }
        if (bundle.containsKey("appKey")) {
            try {
                String appKey = bundle.getString("appKey");
                PrefsStore.getInstance().putString("appKey", appKey);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_APP_KEY: " + e.getMessage());
            }
        }
        if (bundle.containsKey("jversion")) {
            try {
                int jCoreVersion = bundle.getInt("jversion");
                PrefsStore.getInstance().putInt("jversion", jCoreVersion);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_JCORE_VERSION: " + e.getMessage());
            }
        }
        if (bundle.containsKey("jversion_name")) {
            try {
                String coreVersionName = bundle.getString("jversion_name");
                PrefsStore.getInstance().putString("jversion_name", coreVersionName);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_JCORE_VERSION_NAME: " + e.getMessage());
            }
        }
        if (bundle.containsKey("jpush_version")) {
            try {
                String pushVersion = bundle.getString("jpush_version");
                PrefsStore.getInstance().putString("jpush_version", pushVersion);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_JPUSH_VERSION: " + e.getMessage());
            }
        }
        if (bundle.containsKey("isForeground")) {
            try {
                boolean isForeground = bundle.getBoolean("isForeground");
                this.foreground.set(isForeground);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_FOREGROUND: " + e.getMessage());
            }
        }
        if (bundle.containsKey("connected")) {
            try {
                boolean isConnected = bundle.getBoolean("connected");
                this.connected.set(isConnected);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_CONNECTED: " + e.getMessage());
            }
        }
        if (bundle.containsKey("KEY_CHANNEL")) {
            try {
                String channel = bundle.getString("KEY_CHANNEL");
                PrefsStore.getInstance().putString("KEY_CHANNEL", channel);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_CHANNEL: " + e.getMessage());
            }
        }
        if (bundle.containsKey("auth")) {
            try {
                boolean auth = bundle.getBoolean("auth");
                this.authed.set(auth);
            } catch (Exception e) {
                Logger.error("SDKStateManager", "Error processing KEY_AUTH: " + e.getMessage());
            }
        }
    }

    public boolean isForeground() {
        return this.foreground.get();
    }

    public boolean isAuthed() {
        return this.authed.get();
    }

    public boolean isTimeSynced() {
        return this.timeSynced.get();
    }

    public long getUid() {
        return PrefsStore.getInstance().getLong("uid", 0L);
    }

    public int getJCoreVersion() {
        return PrefsStore.getInstance().getInt("jversion", 0);
    }

    public String getJCoreVersionName() {
        return PrefsStore.getInstance().getString("jversion_name", "");
    }

    public String getPassword() {
        return PrefsStore.getInstance().getString("password", "");
    }

    public static String encodeUid(long uid) {
        try {
            // Base64 of the decimal text, with NO_WRAP so there is no trailing newline. Example:
            // 123 gives "MTIz".
            return Base64.encodeToString(String.valueOf(uid).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Throwable e) {
            return "";
        }
    }

    public String getAppKey() {
        return PrefsStore.getInstance().getString("appKey", "");
    }

    /**
     * A null object is ignored, and any Throwable is logged rather than thrown, so a report never
     * fails the caller. The timestamp is in server-adjusted seconds.
     */
    public void report(JSONObject object, String eventType) {
        if (object == null) {
            return;
        }
        try {
            object.put("type", eventType);
            long timeSeconds = this.getServerSeconds();
            // The "app_list" event carries its time under "it"; every other event uses "itime".
            if (TextUtils.equals(eventType, "app_list")) {
                object.put("it", timeSeconds);
            } else {
                object.put("itime", timeSeconds);
            }
            Logger.info("SDKStateManager", "report:" + eventType + ",keys=" + object.length());
            ReportSender.send(object);
        } catch (Throwable t) {
            Logger.error("SDKStateManager", "report failed: " + t.getMessage());
        }
    }

    /**
     * A null bundle is replaced with an empty one. Any "action" already in the bundle is
     * overwritten.
     */
    public void sendAction(Bundle bundle, String action) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putString("action", action);
        ReportSender.dispatch(bundle);
    }

    public long getRtime() {
        return PrefsStore.getInstance().getLong("rtime", 0L);
    }

    public long getServerSeconds() {
        long millis = System.currentTimeMillis();
        return toServerSeconds(millis);
    }

    public long toServerSeconds(long timeMillis) {
        // Offset is added in milliseconds before integer division. Example: 12_500 ms with a 3_000
        // ms offset gives 15_500 / 1000 = 15 seconds.
        return (timeMillis + getTimeOffset()) / 1000L;
    }

    public String getJpushSdkVersionName() {
        // Only a non-empty name counts as cached. An empty result, including after a failure,
        // leads to a fresh lookup on the next call.
        if (!TextUtils.isEmpty(sdkVersionName)) {
            return sdkVersionName;
        }
        try {
            if (!UserConfig.getInstance().isJpushAvailable()) {
                return "";
            }
            // Reads a public static field by name, hence field.get(null). The lookup is skipped
            // when UserConfig reports the push module as unavailable.
            Field field = Class.forName("cn.jpush.android.local.JPushConstants").getField("SDK_VERSION_NAME");
            String version = (String) field.get(null);
            sdkVersionName = version != null ? version : "";
            return sdkVersionName;
        } catch (Exception e) {
            Logger.warn("SDKStateManager", "get jpush sdk version name failed: " + e.getMessage());
            sdkVersionName = "";
            return "";
        }
    }

    private static abstract class InstanceHolder {
        private static final SDKStateManager INSTANCE = new SDKStateManager();
    }
}
