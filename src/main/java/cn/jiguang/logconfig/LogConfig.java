/*
 * Keeps the SDK's logging and upload settings (external-log switch, last log timestamp, reference
 * count, local upload switch, server upload state) in a per-process SharedPreferences file. Every
 * accessor goes through getPrefs, which chooses the file on its first call and caches it in a
 * static field for all later calls. Writes use apply, so they reach memory at once and disk later.
 * Reads return a fixed default when a key was never written.
 */
package cn.jiguang.logconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.commons.log.Logger;

public class LogConfig {

    /**
     * Set once by the first getPrefs call and never replaced, so the file chosen then is used for
     * the rest of the process.
     */
    private static SharedPreferences prefs;

    // Sub-processes ("pkg:name") keep their own preferences file, suffixed with the process tag.
    private static synchronized SharedPreferences getPrefs(Context context) {
        try {
            String processName = ProcessRole.getCurrentProcessName(context);
            if (TextUtils.isEmpty(processName) || TextUtils.equals(processName, context.getPackageName())) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("cn.jiguang.sdk.log_config", Context.MODE_PRIVATE);
                }
            } else {
                // A process name without ':' makes this index throw, and the catch below falls
                // back to the base file.
                String processTag = processName.split(":")[1];
                if (prefs == null) {
                    prefs = context.getSharedPreferences("cn.jiguang.sdk.log_config_" + processTag, Context.MODE_PRIVATE);
                }
            }
        } catch (Throwable th) {
            Logger.w("SpConfig", "getSharedPreferences failed, e: " + th.getMessage());
            if (prefs == null) {
                prefs = context.getSharedPreferences("cn.jiguang.sdk.log_config", Context.MODE_PRIVATE);
            }
        }
        return prefs;
    }

    public static void setExternalLogEnabled(Context context, boolean enable) {
        getPrefs(context).edit().putBoolean("external_log_enabled", enable).apply();
    }

    public static boolean isExternalLogEnabled(Context context) {
        return getPrefs(context).getBoolean("external_log_enabled", false);
    }

    public static void setLogLastTimestamp(Context context, long timestamp) {
        getPrefs(context).edit().putLong("log_last_timestamp", timestamp).apply();
    }

    public static long getLogLastTimestamp(Context context) {
        return getPrefs(context).getLong("log_last_timestamp", 0L);
    }

    public static void setLogRefCount(Context context, int refCount) {
        getPrefs(context).edit().putInt("log_ref_count", refCount).apply();
    }

    public static int getLogRefCount(Context context) {
        return getPrefs(context).getInt("log_ref_count", 0);
    }

    public static void setLocalUploadEnable(Context context, boolean enable) {
        getPrefs(context).edit().putBoolean("local_upload_enable", enable).apply();
    }

    public static boolean isLocalUploadEnable(Context context) {
        return getPrefs(context).getBoolean("local_upload_enable", false);
    }

    public static void setServerUploadState(Context context, int code) {
        getPrefs(context).edit().putInt("server_upload_state", code).apply();
    }

    public static int getServerUploadState(Context context) {
        // 2 is returned until a state has been stored.
        return getPrefs(context).getInt("server_upload_state", 2);
    }

}
