/*
 * Holds process-wide SDK runtime state in a lazily created singleton: flags and the uid stay in
 * memory, and most other values are written to PrefsStore. updateConfig applies a Bundle of keyed
 * updates, handling each key on its own so one bad value does not stop the rest. The uid is looked
 * up in three tiers (memory, PrefsStore, then an encrypted copy in SharedPreferences), and writes
 * to it are serialized on uidLock. Server time is kept as an offset from the local clock, which
 * reportStat and getCurrentServerTime apply to give timestamps in seconds.
 */
package cn.jiguang.commons.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.report.ReportSender;
import cn.jiguang.commons.userconfig.UserConfig;
import cn.jiguang.utils.CryptoUtil;

public final class SdkStateManager {

    /**
     * These flags start false, except authorized, which starts true and changes only when a Bundle
     * carries "auth".
     */
    private AtomicBoolean foreground;
    private AtomicBoolean connected;
    private AtomicBoolean authorized;
    private AtomicBoolean serverTimeSynced;
    /**
     * Stays null until a KEY_PLATFORM_TYPE byte arrives, and it is kept only in memory.
     */
    private AtomicReference<Byte> platformType;

    /**
     * 0 means no uid is known yet; only values above 0 are ever stored here.
     */
    private final AtomicLong uid;
    /**
     * Serializes the write-and-verify in updateConfig with the fallback load, so their PrefsStore
     * writes cannot interleave.
     */
    private final Object uidLock;
    /**
     * Each of these flags guards one event id through reportOnce, so that event is sent at most
     * once per instance however often its path runs.
     */
    private final AtomicBoolean uidLoadStarted;
    private final AtomicBoolean uidMissing;
    private final AtomicBoolean uidDecryptFailed;
    private final AtomicBoolean uidInvalid;
    private final AtomicBoolean uidLoaded;
    private final AtomicBoolean uidLoadFailed;
    private final AtomicBoolean uidSaveMismatch;
    private final AtomicBoolean uidReadFailed;
    /**
     * In-memory copies of the stored serverTime and loginTime pair; 0 means not yet loaded.
     */
    private volatile long serverTime;
    private volatile long loginTime;
    private volatile String sdkVersionName;

    private SdkStateManager() {
        this.foreground = new AtomicBoolean();
        this.connected = new AtomicBoolean();
        this.authorized = new AtomicBoolean(true);
        this.serverTimeSynced = new AtomicBoolean(false);
        this.platformType = new AtomicReference<>();
        this.uid = new AtomicLong(0L);
        this.uidLock = new Object();
        this.uidLoadStarted = new AtomicBoolean(false);
        this.uidMissing = new AtomicBoolean(false);
        this.uidDecryptFailed = new AtomicBoolean(false);
        this.uidInvalid = new AtomicBoolean(false);
        this.uidLoaded = new AtomicBoolean(false);
        this.uidLoadFailed = new AtomicBoolean(false);
        this.uidSaveMismatch = new AtomicBoolean(false);
        this.uidReadFailed = new AtomicBoolean(false);
    }

    /**
     * The holder class is initialized on the first call, and class initialization creates the
     * instance once even under concurrent calls.
     */
    public static SdkStateManager getInstance() {
        return RuntimeState.INSTANCE;
    }

    /**
     * Null args does nothing. Every key is optional and handled in its own try block, so a failure
     * on one key is swallowed and the later keys still apply.
     */
    public final void updateConfig(Bundle args) {
        if (args == null) {
            return;
        }
        Logger.debug("SDKStateManager", "updateConfig: " + args.keySet());
        if (args.containsKey("uid")) {
            try {
                long uid = args.getLong("uid");
                // A uid of 0 or less is rejected and reported with event 3099 instead of being
                // stored.
                if (uid > 0) {
                    try {
                        synchronized (this.uidLock) {
                            PrefsStore prefs = PrefsStore.getInstance();
                            // The value is read back after the write, and memory is updated only
                            // when the read returns the same uid. On a mismatch, event 3117 is
                            // reported and the old in-memory uid stays.
                            prefs.putLong("uid", uid);
                            if (prefs.getLong("uid", 0L) == uid) {
                                this.uid.set(uid);
                                EventReporter.getInstance().report(3098);
                            } else {
                                EventReporter.getInstance().report(3117);
                            }
                        }
                    } catch (Throwable th) {
                        EventReporter.getInstance().report(3116);
                        Logger.warn("SDKStateManager", "save uid err: " + th.getMessage());
                    }
                } else {
                    EventReporter.getInstance().report(3099);
                }
            } catch (Throwable th2) {
                EventReporter.getInstance().report(3115);
                Logger.warn("SDKStateManager", "read uid from bundle err: " + th2.getMessage());
            }
        }
        if (args.containsKey("regId")) {
            try {
                String regId = args.getString("regId");
                PrefsStore.getInstance().putString("regId", regId);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("KEY_PLATFORM_TYPE")) {
            try {
                byte platformType = args.getByte("KEY_PLATFORM_TYPE");
                this.platformType.set(platformType);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("KEY_PLATFORM_REGID")) {
            try {
                String platformRegId = args.getString("KEY_PLATFORM_REGID");
                PrefsStore.getInstance().putString("KEY_PLATFORM_REGID", platformRegId);
            } catch (Throwable ignored) {
            }
        }

        if (args.containsKey("serverTime")) {
            try {
                // serverTimeSynced becomes true as soon as the key is present, before the value is
                // read.
                this.serverTimeSynced.set(true);
                long serverTime = args.getLong("serverTime");
                PrefsStore.getInstance().putLong("serverTime", serverTime);
                // The local clock at receipt is paired with serverTime to form the offset, and the
                // copies that getServerTimeOffset reads are refreshed with them.
                long loginTime = System.currentTimeMillis();
                PrefsStore.getInstance().putLong("loginTime", loginTime);
                this.serverTime = serverTime;
                this.loginTime = loginTime;
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("password")) {
            try {
                String password = args.getString("password");
                PrefsStore.getInstance().putString("password", password);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("appKey")) {
            try {
                String appKey = args.getString("appKey");
                PrefsStore.getInstance().putString("appKey", appKey);
            } catch (Throwable ignored) {
            }

        }
        if (args.containsKey("jversion")) {
            try {
                int jversion = args.getInt("jversion");
                PrefsStore.getInstance().putInt("jversion", jversion);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("jversion_name")) {
            try {
                String jversion = args.getString("jversion_name");
                PrefsStore.getInstance().putString("jversion_name", jversion);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("jpush_version")) {
            try {
                String jversion = args.getString("jpush_version");
                PrefsStore.getInstance().putString("jpush_version", jversion);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("isForeground")) {
            try {
                boolean isForeground = args.getBoolean("isForeground");
                this.foreground.set(isForeground);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("connected")) {
            try {
                boolean isConnected = args.getBoolean("connected");
                this.connected.set(isConnected);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("KEY_CHANNEL")) {
            try {
                String channel = args.getString("KEY_CHANNEL");
                PrefsStore.getInstance().putString("KEY_CHANNEL", channel);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("auth")) {
            try {
                boolean isAuthorized = args.getBoolean("auth");
                this.authorized.set(isAuthorized);
            } catch (Throwable ignored) {
            }
        }
        if (args.containsKey("init_state")) {
            try {
                // The -1 default is what gets stored when the key is present but its value is not
                // an int.
                int init_state = args.getInt("init_state", -1);
                PrefsStore.getInstance().putInt("init_state", init_state);
            } catch (Throwable ignored) {
            }
        }
    }

    public final boolean isForeground() {
        return this.foreground.get();
    }

    public final boolean isAuthorized() {
        return this.authorized.get();
    }

    public final boolean isServerTimeSynced() {
        return this.serverTimeSynced.get();
    }

    /**
     * Returns the first uid above 0 found in memory, then in PrefsStore, then in the encrypted
     * profile preference, and 0 when none of them has one.
     */
    public final long getUid() {
        long uid = this.uid.get();
        if (uid > 0) {
            return uid;
        }

        try {
            long cachedUid = PrefsStore.getInstance().getLong("uid", 0L);
            if (cachedUid > 0) {
                // compareAndSet keeps a uid that another thread set in the meantime, and the
                // return reads whichever value is in place, so the caller gets the current uid.
                this.uid.compareAndSet(0L, cachedUid);
                return this.uid.get();
            }
        } catch (Throwable th) {
            // A PrefsStore failure is reported once and falls through to the encrypted copy
            // instead of returning 0.
            reportOnce(this.uidReadFailed, 3131);
        }

        return loadUidFromPrefs();
    }

    // Falls back to the encrypted uid kept in the profile preferences and copies it into the store.
    private long loadUidFromPrefs() {
        synchronized (this.uidLock) {
            // Checked again under the lock, so a thread that waited while another loaded the uid
            // returns that result without reading preferences again.
            long cachedUid = this.uid.get();
            if (cachedUid > 0) {
                return cachedUid;
            }

            reportOnce(this.uidLoadStarted, 3124);
            try {
                SharedPreferences sp = AppContextHolder.getContext().getSharedPreferences("cn.jiguang.sdk.user.profile", Context.MODE_PRIVATE);
                String encryptedUid = sp.getString("key_uid_e", "");
                // An empty or absent entry means there is no stored copy: event 3125 is reported
                // once and 0 is returned.
                if (TextUtils.isEmpty(encryptedUid)) {
                    reportOnce(this.uidMissing, 3125);
                    return 0L;
                }

                String plainUid = CryptoUtil.decrypt(encryptedUid, "PLACEHOLDER_KEY_");
                // An empty decrypt result counts as a failure, so nothing is parsed.
                if (TextUtils.isEmpty(plainUid)) {
                    reportOnce(this.uidDecryptFailed, 3126);
                    return 0L;
                }

                // Long.parseLong throws on non-numeric text, and the outer catch turns that into
                // event 3129 and a result of 0.
                long loadedUid = Long.parseLong(plainUid);
                if (loadedUid <= 0) {
                    reportOnce(this.uidInvalid, 3127);
                    return 0L;
                }

                // Memory is set before the PrefsStore copy is written, so a failed or mismatched
                // write below is reported but the loaded uid is still returned.
                this.uid.set(loadedUid);
                reportOnce(this.uidLoaded, 3128);

                // One flag covers both a read-back mismatch and an exception, so event 3130 is
                // sent at most once for either.
                try {
                    PrefsStore prefs = PrefsStore.getInstance();
                    prefs.putLong("uid", loadedUid);
                    if (prefs.getLong("uid", 0L) != loadedUid) {
                        reportOnce(this.uidSaveMismatch, 3130);
                    }
                } catch (Throwable th) {
                    reportOnce(this.uidSaveMismatch, 3130);
                }

                return loadedUid;
            } catch (Throwable th) {
                reportOnce(this.uidLoadFailed, 3129);
                return 0L;
            }
        }
    }

    /**
     * Sends eventId only on the call that flips flag from false to true; later calls with the same
     * flag do nothing.
     */
    private static void reportOnce(AtomicBoolean flag, int eventId) {
        if (flag.compareAndSet(false, true)) {
            EventReporter.getInstance().report(eventId);
        }
    }

    /**
     * These static getters read PrefsStore directly and return an empty string, or 0 for rtime,
     * when nothing is stored.
     */
    public static String getJversionName() {
        return PrefsStore.getInstance().getString("jversion_name", "");
    }

    public static String getRegId() {
        return PrefsStore.getInstance().getString("regId", "");
    }

    public static String getPassword() {
        return PrefsStore.getInstance().getString("password", "");
    }

    public static String getAppKey() {
        return PrefsStore.getInstance().getString("appKey", "");
    }

    public static long getRtime() {
        return PrefsStore.getInstance().getLong("rtime", 0L);
    }

    // Stamps the report with its type and the server-adjusted time, then hands it to the sender.
    public final void reportStat(JSONObject jsonObject, String type) {
        if (jsonObject == null) {
            return;
        }
        try {
            jsonObject.put("type", type);
            // Only app_list reports carry the time under "it"; every other type uses "itime". Both
            // hold seconds: a local time of 10,000 ms with a +2,000 ms offset gives 12.
            if (TextUtils.equals(type, "app_list")) {
                jsonObject.put("it", toServerTime(System.currentTimeMillis()));
            } else {
                jsonObject.put("itime", toServerTime(System.currentTimeMillis()));
            }

            Logger.debug("SDKStateManager", "report:" + type + ",keys=" + jsonObject.length());
            // Any exception from put, logging or the sender is swallowed, so the method returns
            // without an error.
            ReportSender.send(jsonObject);
        } catch (Throwable th) {
        }
    }

    public final long getCurrentServerTime() {
        return toServerTime(System.currentTimeMillis());
    }

    /**
     * Adds the server offset and truncates to whole seconds by integer division, so 12,999 ms
     * becomes 12.
     */
    private long toServerTime(long timestamp) {
        return (timestamp + this.getServerTimeOffset()) / 1000;
    }

    public final String getSdkVersionName() {
        // Only a non-empty name is in effect cached. An empty result is stored but fails this
        // check, so the next call tries again.
        if (!TextUtils.isEmpty(this.sdkVersionName)) {
            return this.sdkVersionName;
        }
        String name;
        try {
            // When JPush is unavailable, "" is returned without attempting to load the class.
            if (!UserConfig.getInstance().isJpushAvailable()) {
                return "";
            }
            // The version is read by reflection from a static field, so a missing class or field
            // lands in the catch and yields "".
            Class<?> constantsClass = Class.forName("cn.jpush.android.local.JPushConstants");
            String result = (String) constantsClass.getField("SDK_VERSION_NAME").get(null);
            name = ((result != null) ? result : "");
            this.sdkVersionName = name;
            return name;
        } catch (Throwable th) {
            name = "";
            this.sdkVersionName = name;
            return name;
        }
    }

    /**
     * Offset in ms is serverTime minus loginTime, or 0 if either is unset. Example: 5,000 and
     * 3,000 give +2,000. Once both fields are nonzero, the stored values are not read again;
     * updateConfig refreshes both fields with each new server time.
     */
    private long getServerTimeOffset() {
        if (this.serverTime != 0 && this.loginTime != 0) {
            return this.serverTime - this.loginTime;
        }
        // Reached when at least one in-memory field is 0, for example in a new process where only
        // PrefsStore still holds the pair.
        PrefsStore prefs = PrefsStore.getInstance();
        long ltime = prefs.getLong("serverTime", 0L);
        long ltime2 = prefs.getLong("loginTime", 0L);
        // If either stored value is 0, the offset is 0 and nothing is copied into the fields, so
        // the next call reads storage again.
        if (ltime2 == 0L || ltime == 0L) {
            return 0L;
        }

        this.serverTime = ltime;
        this.loginTime = ltime2;
        return this.serverTime - this.loginTime;
    }

    public static boolean matchesCredentials(String appKey, long uid, String registrationId, long expectedUid) {
        if (uid != expectedUid) {
            return false;
        }
        // True only when uid equals expectedUid and appKey is non-empty and equal to
        // registrationId.
        return !TextUtils.isEmpty(appKey) && appKey.equals(registrationId);
    }

    public static void sendActionBundle(Bundle bundle, String action) {
        // A null bundle is replaced by a new one. A bundle that is passed in gets the action key
        // added in place before dispatch.
        Bundle params = bundle != null ? bundle : new Bundle();
        params.putString("action", action);
        ReportSender.dispatch(params);
    }

    SdkStateManager(byte marker) {
        this();
    }

    private static final class RuntimeState {
        static final SdkStateManager INSTANCE = new SdkStateManager((byte) 0);
    }
}
