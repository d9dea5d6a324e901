/*
 * Reads go one of two ways. In the owner process, readField goes through ensurePrefs, which
 * imports legacy data the first time "state" is missing. Other processes read cachedBundle, which
 * applySync fills from pushes or loadBundle fills locally; reads in the main process also request
 * a throttled sync. Writes run under one lock in commitEdits: bump "ver", commit, check that the
 * new "ver" reached the XML file (up to two rewrites), then snapshot. The snapshot is pushed after
 * the lock is released. A verified commit also clears the legacy stores, and failures are reported
 * with file diagnostics.
 */
package cn.jiguang.logconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.config.Constants;
import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.bridge.ProcessBridge;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.reporter.IdentityViolationReporter;
import cn.jiguang.reporter.RecordFileErrorReporter;
import cn.jiguang.utils.CryptoUtil;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.utils.DeviceIdUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps uid, pwd, rid, rid_time and device id encrypted in one preferences file. The owner process
 * reads and writes that file directly. Other processes read a Bundle snapshot that the owner
 * pushes over ProcessBridge or that is loaded locally. Every commit bumps "ver". The presence of
 * "state" marks that legacy data has been imported.
 */
public final class IdentityStore {
    /**
     * Non-owner copy of the store; values stay encrypted. It is replaced whole and never mutated
     * in place, so readers can use a reference without the lock.
     */
    private static volatile Bundle cachedBundle;
    /**
     * elapsedRealtime of the last accepted sync or sync request; 0 means none yet, which lets the
     * first request through.
     */
    private static volatile long lastSyncTime;
    /**
     * For example, a request at 1000 ms goes out, and one at 4000 ms is skipped because 3000 <
     * 5000.
     */
    private static volatile long minSyncIntervalMs = 5000;
    /**
     * Token of the owner instance whose snapshot cachedBundle holds. A local load sets 0, which no
     * ownerToken can equal, so the first push after a local load is always accepted.
     */
    private static long syncedOwnerToken;
    /**
     * Once set, disk verification stays off for the rest of the process's life.
     */
    private static volatile boolean skipVerify;
    /**
     * Random per process instance. OR-ing in 1 makes it odd and so never 0, keeping it distinct
     * from the 0 used for locally loaded snapshots.
     */
    private static final long ownerToken = (new SecureRandom().nextLong() | 1);
    /**
     * Guards the bump/commit/snapshot sequence, the legacy import, and the cached bundle fields.
     */
    private static final Object lock = new Object();
    /**
     * Maps ciphertext to plaintext. A failed decryption is cached as "", so it is not retried.
     */
    private static final ConcurrentHashMap<String, String> decryptCache = new ConcurrentHashMap<>();
    private static long cachedVer = 0;

    /**
     * Yields 0 when the field is missing, fails to decrypt, or is not a number.
     */
    public static long getUid(Context context) {
        return parseLongOr(readField(context, "uid_n"), 0L);
    }

    public static String getRid(Context context) {
        return readField(context, "rid_n");
    }

    public static String getPwd(Context context) {
        return readField(context, "pwd_n");
    }

    /**
     * rid_time is stored as a plain long, not encrypted, so it is read directly instead of through
     * readField.
     */
    public static long getRidTime(Context context) {
        Context safe = getSafeContext(context);
        if (safe == null) {
            return 0L;
        }
        return isOwnerProcess(safe) ? ensurePrefs(safe).getLong("rid_time", 0L) : loadBundle(safe).getLong("rid_time", 0L);
    }

    /**
     * Falls back to DeviceIdUtils when the stored id is empty or fails to decrypt.
     */
    public static String getDeviceId(Context context) {
        String value = readField(context, "device_id_n");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return DeviceIdUtils.getDeviceId(context);
    }

    public static boolean isRegistered(Context context) {
        return getUid(context) > 0 && !TextUtils.isEmpty(getRid(context));
    }

    private static String readField(Context context, String key) {
        Context safe = getSafeContext(context);
        if (safe == null) {
            return "";
        }
        // In the owner, ensurePrefs may import legacy data first; elsewhere, loadBundle may also
        // trigger a sync request.
        String encrypted = isOwnerProcess(safe) ? ensurePrefs(safe).getString(key, "") : loadBundle(safe).getString(key, "");
        return decryptValue(encrypted);
    }

    private static SharedPreferences ensurePrefs(Context context) {
        SharedPreferences prefs = getIdentityPrefs(context);
        // A missing "state" means legacy data has not been imported yet; migrateFromLegacy checks
        // again under the lock.
        if (!prefs.contains("state")) {
            migrateFromLegacy(context, prefs);
        }
        return prefs;
    }

    public static boolean saveRegistration(Context context, long uid, String pwd, String rid, String deviceId) {
        Context safe = getSafeContext(context);
        if (!ensureOwnerWrite(safe, "commitRegister")) {
            return false;
        }
        if (uid <= 0 || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(rid)) {
            Logger.warn("IdentityStore", "commitRegister reject, incomplete credential");
            return false;
        }
        String encUid = encryptValue(String.valueOf(uid));
        String encPwd = encryptValue(pwd);
        String encRid = encryptValue(rid);
        // encryptValue returns "" on failure, so an empty result means encryption failed and
        // nothing is written.
        if (TextUtils.isEmpty(encUid) || TextUtils.isEmpty(encPwd) || TextUtils.isEmpty(encRid)) {
            Logger.critical("IdentityStore", "commitRegister reject, encrypt failed");
            reportEvent(safe, "encode", "commitRegister", null, -1L, collectDiag(safe));
            return false;
        }
        // State 3 is the one isStateValid accepts only with a uid, pwd and rid. rid_time takes the
        // wall-clock time of this commit.
        SharedPreferences.Editor editor = getIdentityPrefs(safe).edit().putInt("state", 3).putString("uid_n", encUid).putString("pwd_n", encPwd).putString("rid_n", encRid).putLong("rid_time", System.currentTimeMillis());
        if (!TextUtils.isEmpty(deviceId)) {
            String encDeviceId = encryptValue(deviceId);
            // A device-id encryption failure does not abort the registration; any device_id_n
            // already stored is left unchanged.
            if (TextUtils.isEmpty(encDeviceId)) {
                Logger.critical("IdentityStore", "commitRegister deviceId encrypt failed, keep existing");
                reportEvent(safe, "encode", "commitRegister.deviceId", null, -1L, collectDiag(safe));
            } else {
                editor.putString("device_id_n", encDeviceId);
            }
        }
        return commitEdits(safe, editor, "commitRegister");
    }

    public static boolean clearIdentity(Context context, boolean clearDeviceId) {
        Context safe = getSafeContext(context);
        if (!ensureOwnerWrite(safe, "commitClear")) {
            return false;
        }
        // State 4 marks a cleared identity. Removing rid_time makes getRidTime return 0.
        SharedPreferences.Editor editor = getIdentityPrefs(safe).edit().putInt("state", 4).remove("uid_n").remove("pwd_n").remove("rid_n").remove("rid_time");
        if (clearDeviceId) {
            editor.remove("device_id_n");
        }
        return commitEdits(safe, editor, "commitClear");
    }

    /**
     * The version bump, commit and snapshot share one lock, so two writers get consecutive
     * versions and each snapshot matches its own commit. The push happens outside the lock and
     * takes place whether or not the commit succeeded.
     */
    private static boolean commitEdits(Context context, SharedPreferences.Editor editor, String op) {
        boolean ok;
        Bundle snapshot;
        synchronized (lock) {
            editor = bumpVersion(context, editor);
            ok = commitWithVerify(context, editor, op);
            snapshot = snapshotBundle(getIdentityPrefs(context));
        }
        pushToMainProcess(context, snapshot);
        return ok;
    }

    /**
     * Reads the committed "ver" and stages the next one; for example, 7 becomes 8, and it is
     * visible only once the editor commits.
     */
    private static SharedPreferences.Editor bumpVersion(Context context, SharedPreferences.Editor editor) {
        return editor.putLong("ver", getIdentityPrefs(context).getLong("ver", 0L) + 1);
    }

    /**
     * Commits, then checks the XML file for the new "ver". A failed commit or a failed check is
     * reported with the stage it reached. A success is reported only if a rewrite was needed or
     * verification was switched off.
     */
    private static boolean commitWithVerify(Context context, SharedPreferences.Editor editor, String op) {
        String detail = null;
        JSONObject diag = collectDiag(context);
        long start = SystemClock.elapsedRealtime();
        boolean ok;
        try {
            ok = editor.commit();
        } catch (Throwable t) {
            Logger.warn("IdentityStore", op + " failed, " + t.getMessage());
            detail = t.toString();
            ok = false;
        }
        Logger.info("IdentityStore", op + ", ok=" + ok);
        String stage = "commit";
        String verifyNote = null;
        int rewrites = 0;
        // Rewrite with a bumped version until the new version shows up in the XML file on disk
        while (ok && !skipVerify && !verifyOnDisk(context)) {
            // At most two rewrites. Each bumps "ver" again (for example 8 to 9 to 10) and checks
            // the file for the newer marker. A rewrite whose commit fails sets ok to false and
            // ends the loop.
            if (rewrites < 2) {
                rewrites++;
                Logger.warn("IdentityStore", op + " verify mismatch, rewrite #" + rewrites);
                try {
                    ok = bumpVersion(context, getIdentityPrefs(context).edit()).commit();
                    detail = "rewrite #" + rewrites + " commit=false";
                } catch (Throwable t) {
                    detail = "rewrite #" + rewrites + " " + t;
                    ok = false;
                }
                if (!ok) {
                    stage = "retry";
                }
                continue;
            }
            // After two failed rewrites, if the XML file was absent before the commit (sz -1) and
            // is still absent, the preferences are taken not to be file-backed: ok stays true and
            // verification is disabled for the process. Otherwise the operation counts as failed.
            if (diag.optLong("sz", -1L) < 0 && !identityFile(context, ".xml").exists()) {
                skipVerify = true;
                verifyNote = "nofile";
                Logger.warn("IdentityStore", op + " xml never appeared, treat as non-file SharedPreferences, skip verify from now on");
            } else {
                ok = false;
                stage = "retry";
                detail = "verify failed after " + rewrites + " rewrites";
            }
            break;
        }
        if (ok) {
            // Legacy copies are removed only after a verified write, so they remain a source if
            // the new file did not persist.
            IdentityStoreRecordFile.refreshLegacyStores(context);
            if (verifyNote == null && rewrites > 0) {
                verifyNote = "repaired by rewrite #" + rewrites;
            }
            if (verifyNote != null) {
                reportEvent(context, "verify", op, verifyNote, SystemClock.elapsedRealtime() - start, diag);
            }
        } else {
            reportEvent(context, stage, op, detail, SystemClock.elapsedRealtime() - start, diag);
        }
        return ok;
    }

    /**
     * Compares the in-memory "ver" with the XML text, looking for the entry as it appears on disk
     * (name="ver" value="8"). Reading is capped at 65536 bytes; a marker beyond the cap is not
     * found and counts as a mismatch.
     */
    private static boolean verifyOnDisk(Context context) {
        FileInputStream fis = null;
        try {
            File file = identityFile(context, ".xml");
            if (!file.exists()) {
                Logger.warn("IdentityStore", "verify: xml missing");
                return false;
            }
            fis = new FileInputStream(file);
            byte[] buf = new byte[(int) Math.min(file.length(), 65536L)];
            int len = 0;
            // read may return fewer bytes than requested, so the loop continues until the buffer
            // is full or the stream ends.
            while (len < buf.length) {
                int read = fis.read(buf, len, buf.length - len);
                if (read < 0) {
                    break;
                }
                len += read;
            }
            String content = new String(buf, 0, len, "UTF-8");
            String marker = "name=\"ver\" value=\"" + getIdentityPrefs(context).getLong("ver", 0L) + "\"";
            boolean ok = content.contains(marker);
            if (!ok) {
                Logger.warn("IdentityStore", "verify: " + marker + " not on disk, len=" + len);
            }
            return ok;
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "verify failed, " + t.getMessage());
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable t) {
                    // ignore close failure
                }
            }
        }
    }

    private static File identityFile(Context context, String suffix) {
        // Builds dataDir/shared_prefs/ plus the same name getIdentityPrefs uses plus the suffix,
        // which gives the preferences' backing XML file and its ".xml.bak" backup.
        return new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), "cn.jiguang.cache.identity_" + suffix);
    }

    /**
     * sz is the XML size, or -1 when the file is absent; bak and intr are 1 or 0. commitWithVerify
     * calls this before committing, so the values describe the file before the write.
     */
    private static JSONObject collectDiag(Context context) {
        JSONObject diag = new JSONObject();
        try {
            File xml = identityFile(context, ".xml");
            diag.put("sz", xml.exists() ? xml.length() : -1L);
            diag.put("bak", identityFile(context, ".xml.bak").exists() ? 1 : 0);
            diag.put("intr", Thread.currentThread().isInterrupted() ? 1 : 0);
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "collect diag failed, " + t.getMessage());
        }
        return diag;
    }

    /**
     * Moves sz out of diag into its own argument, then adds the elapsed cost, usable space,
     * directory state (0 missing, 1 not writable, 2 writable), whether a legacy file exists, and
     * the preferences class name. The diag object passed in is modified.
     */
    private static void reportEvent(Context context, String kind, String op, String detail, long cost, JSONObject diag) {
        long sz = diag.optLong("sz", -1L);
        diag.remove("sz");
        try {
            File xml = identityFile(context, ".xml");
            File dir = xml.getParentFile();
            diag.put("cost", cost);
            diag.put("free", new File(context.getApplicationInfo().dataDir).getUsableSpace());
            diag.put("dir", !dir.exists() ? 0 : dir.canWrite() ? 2 : 1);
            diag.put("legacy", IdentityStoreRecordFile.hasLegacyFile(context) ? 1 : 0);
            diag.put("spc", getIdentityPrefs(context).getClass().getName());
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "collect diag failed, " + t.getMessage());
        }
        RecordFileErrorReporter.reportRecordFileErrorSp(context, "identity_sp", "publish", kind, sz, detail, op, diag);
    }

    /**
     * Checks "state" again under the lock, since another thread may have finished the import. If
     * there is no legacy record, nothing is written and "state" stays missing, so the next
     * ensurePrefs tries again. The verify result is ignored, and the snapshot is pushed
     * regardless.
     */
    private static void migrateFromLegacy(Context context, SharedPreferences prefs) {
        Bundle snapshot;
        synchronized (lock) {
            if (prefs.contains("state")) {
                return;
            }
            Bundle legacy = IdentityStoreRecordFile.loadRecord(context);
            if (legacy == null) {
                return;
            }
            // The legacy state is copied as given, and the values stay in their encrypted form.
            SharedPreferences.Editor editor = bumpVersion(context, prefs.edit()).putInt("state", legacy.getInt("state")).putString("uid_n", legacy.getString("uid_n", "")).putString("pwd_n", legacy.getString("pwd_n", "")).putString("rid_n", legacy.getString("rid_n", "")).putLong("rid_time", legacy.getLong("rid_time", 0L)).putString("device_id_n", legacy.getString("device_id_n", ""));
            commitWithVerify(context, editor, "migrate");
            snapshot = snapshotBundle(prefs);
        }
        pushToMainProcess(context, snapshot);
    }

    /**
     * Pushes only when the current process name differs from the package name, the default name of
     * the main process. A null name skips the push, and send failures are only logged.
     */
    private static void pushToMainProcess(Context context, Bundle snapshot) {
        try {
            String processName = ProcessRole.getProcessName(context);
            if (processName == null) {
                return;
            }
            if (processName.equals(context.getPackageName())) {
                return;
            }
            ProcessBridge.getInstance().send("identitySync", snapshot);
            Logger.info("IdentityStore", "identity pushed to main process");
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "push identity failed, " + t.getMessage());
        }
    }

    /**
     * Owner only. If legacy data has not been imported yet, ensurePrefs imports it, and the import
     * pushes its own snapshot. Otherwise the current snapshot is pushed again.
     */
    public static void refreshIdentity(Context context) {
        Context safe = getSafeContext(context);
        if (safe == null || !isOwnerProcess(safe)) {
            return;
        }
        if (!getIdentityPrefs(safe).contains("state")) {
            ensurePrefs(safe);
            return;
        }
        Bundle snapshot = null;
        synchronized (lock) {
            snapshot = snapshotBundle(getIdentityPrefs(safe));
        }
        pushToMainProcess(safe, snapshot);
    }

    /**
     * Runs on the receiving side; the owner's own bundles are ignored. Fields are decrypted only
     * to validate the state; the cached copy keeps them encrypted.
     */
    public static boolean applySync(Context context, Bundle bundle) {
        try {
            Context safe = getSafeContext(context);
            if (safe == null || bundle == null || !bundle.containsKey("state") || isOwnerProcess(safe)) {
                return false;
            }
            int state = bundle.getInt("state");
            long uid = parseLongOr(decryptValue(bundle.getString("uid_n")), 0L);
            String pwd = decryptValue(bundle.getString("pwd_n"));
            String rid = decryptValue(bundle.getString("rid_n"));
            if (!isStateValid(state, uid, pwd, rid)) {
                Logger.warn("IdentityStore", "sync reject, state=" + state);
                return false;
            }
            long ver = bundle.getLong("ver", 0L);
            long token = bundle.getLong("owner_token", 0L);
            synchronized (lock) {
                // An older version from the same owner instance is ignored
                if (cachedBundle != null && token == syncedOwnerToken && ver < cachedVer) {
                    Logger.warn("IdentityStore", "sync stale, ver=" + ver + " < " + cachedVer);
                    return false;
                }
                // For example, with cachedVer 9 from token A, a push of ver 8 from A is rejected
                // above, while ver 8 from a new owner token B is accepted.
                cachedBundle = new Bundle(bundle);
                syncedOwnerToken = token;
                cachedVer = ver;
                // Counts as a sync for throttling, so requestSyncIfDue waits at least
                // minSyncIntervalMs after it.
                lastSyncTime = SystemClock.elapsedRealtime();
            }
            Logger.info("IdentityStore", "identity synced, state=" + state + ", ver=" + ver);
            return true;
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "apply sync failed, " + t.getMessage());
            return false;
        }
    }

    /**
     * Lazily loads with a double check under the lock. It uses this process's own preferences when
     * they hold "state", and otherwise the legacy record. When neither yields data, it returns an
     * empty Bundle without caching it, so the next call tries again.
     */
    private static Bundle loadBundle(Context context) {
        Bundle cached = cachedBundle;
        if (cached == null) {
            synchronized (lock) {
                cached = cachedBundle;
                if (cached == null) {
                    SharedPreferences prefs = getIdentityPrefs(context);
                    cached = prefs.contains("state") ? snapshotBundle(prefs) : IdentityStoreRecordFile.loadRecord(context);
                    if (cached == null) {
                        cached = new Bundle();
                    } else {
                        cachedBundle = cached;
                        syncedOwnerToken = 0L;
                        cachedVer = cached.getLong("ver", 0L);
                    }
                }
            }
        }
        // Runs on every read, including cached ones.
        requestSyncIfDue(context);
        return cached;
    }

    /**
     * Only the main process asks. lastSyncTime is set before the request, so a failed request is
     * also throttled.
     */
    private static void requestSyncIfDue(Context context) {
        if (!ProcessRole.isMainProcess(context)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long last = lastSyncTime;
        if (last != 0 && now - last < minSyncIntervalMs) {
            return;
        }
        lastSyncTime = now;
        try {
            ProcessBridge.getInstance().requestSync();
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "request sync failed, " + t.getMessage());
        }
    }

    /**
     * A missing "state" becomes 1, which isStateValid rejects, so applySync drops a snapshot from
     * a store that was never written.
     */
    private static Bundle snapshotBundle(SharedPreferences prefs) {
        Bundle bundle = new Bundle();
        bundle.putInt("state", prefs.getInt("state", 1));
        bundle.putString("uid_n", prefs.getString("uid_n", ""));
        bundle.putString("pwd_n", prefs.getString("pwd_n", ""));
        bundle.putString("rid_n", prefs.getString("rid_n", ""));
        bundle.putLong("rid_time", prefs.getLong("rid_time", 0L));
        bundle.putString("device_id_n", prefs.getString("device_id_n", ""));
        bundle.putLong("ver", prefs.getLong("ver", 0L));
        bundle.putLong("owner_token", ownerToken);
        return bundle;
    }

    private static SharedPreferences getIdentityPrefs(Context context) {
        return context.getSharedPreferences("cn.jiguang.cache.identity_", Context.MODE_PRIVATE);
    }

    private static Context getSafeContext(Context context) {
        if (context == null) {
            return AppContextHolder.getContext();
        }
        Context appCtx = context.getApplicationContext();
        return appCtx != null ? appCtx : context;
    }

    private static boolean isOwnerProcess(Context context) {
        try {
            return ProcessRole.isOwner(context);
        } catch (Throwable e) {
            return false;
        }
    }

    private static boolean ensureOwnerWrite(Context context, String op) {
        if (context == null) {
            return false;
        }
        if (isOwnerProcess(context)) {
            return true;
        }
        Throwable t = new Throwable();
        Logger.critical("IdentityStore", "identity write violation, op=" + op + ", cur process is not owner\n" + Log.getStackTraceString(t));
        IdentityViolationReporter.reportIdentityViolation(context, op, t);
        return false;
    }

    /**
     * 3 requires a positive uid, a pwd and a rid. 2, 4 and 5 are accepted without looking at the
     * fields. Any other value, including the default 1, is rejected.
     */
    static boolean isStateValid(int state, long uid, String pwd, String rid) {
        if (state == 3) {
            return uid > 0 && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(rid);
        }
        return state == 2 || state == 4 || state == 5;
    }

    /**
     * Returns "" both for empty input and when encryption gives null, so callers treat "" as
     * "nothing to store" or "failed". It is package-private so the legacy reader can encrypt with
     * the same key.
     */
    static String encryptValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String encrypted = CryptoUtil.encrypt(value, Constants.CIPHER_KEY);
        return encrypted == null ? "" : encrypted;
    }

    private static String decryptValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        String cached = decryptCache.get(value);
        if (cached == null) {
            String decrypted = CryptoUtil.decrypt(value, Constants.CIPHER_KEY);
            cached = decrypted == null ? "" : decrypted;
            decryptCache.put(value, cached);
        }
        return cached;
    }

    /**
     * Non-numeric text such as "abc", or an out-of-range value, yields the default.
     */
    private static long parseLongOr(String value, long defaultValue) {
        try {
            return TextUtils.isEmpty(value) ? defaultValue : Long.parseLong(value);
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}
