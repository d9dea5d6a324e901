/*
 * Keeps the app key encrypted in its own private preferences file, and falls back to legacy
 * storage when that file has no entry. loadAppKey first decrypts "appkey_n". If that entry is
 * empty, it reads the legacy primary key (decrypted) and then the fallback key (raw). When the
 * caller is the owner process, it copies a found legacy value into the new file. The legacy keys
 * are cleared only after that save commits. Every write first passes an owner-process check; a
 * non-owner write is logged and reported with a stack trace instead.
 */
package cn.jiguang.logconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.config.Constants;
import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.reporter.IdentityViolationReporter;
import cn.jiguang.utils.CryptoUtil;
import cn.jiguang.commons.device.AppContextHolder;

public final class AppKeyStore {
    /**
     * Returns "" when no context can be resolved. A non-owner process still gets the legacy value
     * but never migrates it, so it keeps reading legacy storage until the owner has written
     * "appkey_n".
     */
    public static String loadAppKey(Context context) {
        Context safeContext = getSafeContext(context);
        if (safeContext == null) {
            return "";
        }
        SharedPreferences prefs = getAppKeyPrefs(safeContext);
        String str = prefs.getString("appkey_n", "");
        if (!TextUtils.isEmpty(str)) {
            // A stored value that fails to decrypt yields "" with no legacy fallback, because this
            // branch returns whatever decryption gives.
            String decryptedValue = CryptoUtil.decrypt(str, Constants.CIPHER_KEY);
            return decryptedValue == null ? "" : decryptedValue;
        }
        String legacyValue = readLegacyAppKey(safeContext);
        if (!TextUtils.isEmpty(legacyValue) && isOwnerProcess(safeContext)) {
            migrateLegacyAppKey(safeContext, legacyValue);
        }
        return legacyValue;
    }

    /**
     * An empty or null value writes "" rather than removing the key, so a later load treats it as
     * absent and reads legacy storage again. The result is that of the synchronous commit.
     */
    public static boolean saveAppKey(Context context, String value) {
        Context safeContext = getSafeContext(context);
        if (!ensureOwnerWrite(safeContext, "set")) {
            return false;
        }
        String str = TextUtils.isEmpty(value) ? "" : CryptoUtil.encrypt(value, Constants.CIPHER_KEY);
        SharedPreferences.Editor editor = getAppKeyPrefs(safeContext).edit();
        editor.putString("appkey_n", str);
        return editor.commit();
    }

    private static void migrateLegacyAppKey(Context context, String value) {
        boolean success = saveAppKey(context, value);
        Logger.info("AppKeyStore", "migrate legacy appkey, ok=" + success);
        // Legacy keys are cleared only after a committed save, so a failed save never loses the
        // only copy.
        if (success) {
            clearLegacyAppKeyPrefs(context);
        }
    }

    private static void clearLegacyAppKeyPrefs(Context context) {
        try {
            LegacySp.clearValues(context, PrefKey.appKeyPrimary().withValue(null), PrefKey.appKeyFallback().withValue(null));
            Logger.info("AppKeyStore", "legacy appkey sp cleared after migration");
        } catch (Throwable e) {
            // Failure here is only logged; the new entry already holds the key, and later loads
            // never reach the legacy keys.
            Logger.warn("AppKeyStore", "clear legacy appkey sp failed, " + e.getMessage());
        }
    }

    private static String readLegacyAppKey(Context context) {
        try {
            String primaryRaw = LegacySp.readValue(context, PrefKey.appKeyPrimary());
            if (!TextUtils.isEmpty(primaryRaw)) {
                String decoded = CryptoUtil.decrypt(primaryRaw, Constants.CIPHER_KEY);
                if (!TextUtils.isEmpty(decoded)) {
                    return decoded;
                }
            }
            String fallbackRaw = LegacySp.readValue(context, PrefKey.appKeyFallback());
            // Unlike the primary value, the fallback value is returned as stored, without
            // decryption.
            return fallbackRaw == null ? "" : fallbackRaw;
        } catch (Throwable e) {
            Logger.error("AppKeyStore", "read legacy appkey failed: " + e.getMessage());
            return "";
        }
    }

    private static boolean ensureOwnerWrite(Context context, String operation) {
        if (context == null) {
            return false;
        }
        if (isOwnerProcess(context)) {
            return true;
        }
        // Created only to capture the caller's stack for the log and the report; it is never
        // thrown.
        Throwable violation = new Throwable();
        Logger.critical("AppKeyStore", "appkey write violation, op=" + operation + ", cur process is not owner" + "\n" + Log.getStackTraceString(violation));
        IdentityViolationReporter.reportIdentityViolation(context, "appkey_" + operation, violation);
        return false;
    }

    private static boolean isOwnerProcess(Context context) {
        try {
            return ProcessRole.isOwner(context);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Prefers the application context so no shorter-lived context is kept. A null input falls back
     * to the holder's global context, and callers check the result for null.
     */
    private static Context getSafeContext(Context context) {
        if (context == null) {
            return AppContextHolder.getContext();
        }
        Context safe = context.getApplicationContext();
        return safe != null ? safe : context;
    }

    private static SharedPreferences getAppKeyPrefs(Context context) {
        return context.getSharedPreferences("cn.jiguang.cache.appkey_", Context.MODE_PRIVATE);
    }
}
