/*
 * Keeps one device identity (uid, password, rid, registration time, device id) encrypted in a
 * private SharedPreferences file and serves it to several processes. Only the owner process reads
 * the file directly and writes it. Each write goes through a TrackingEditor, gets a rising "ver",
 * is committed under the global lock and is checked against the xml on disk, with up to two
 * rewrites. The owner then pushes a snapshot over the process bridge. Other processes read a
 * cached Bundle filled by applySync or loaded once from disk, and ask for a fresh sync at most
 * once per syncIntervalMs.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.report.EventReporter;
import cn.jiguang.reporter.IdentityViolationReporter;
import cn.jiguang.utils.CryptoUtil;
import cn.jiguang.utils.DeviceIdUtils;

import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 身份信息存储类
 */
public final class IdentityStore {

    /** 当前进程 owner token */
    private static final long ownerToken = new SecureRandom().nextLong() | 1L;

    /** 桥接请求的最小间隔 */
    private static volatile long syncIntervalMs = 5000L;

    /** 全局锁 */
    static final Object lock = new Object();

    /** 解密结果缓存 */
    private static final ConcurrentHashMap<String, String> decodeCache = new ConcurrentHashMap<>();

    /** 内存缓存的同步 Bundle */
    private static volatile Bundle syncBundle;

    /** 内存缓存的主身份 token */
    private static long syncOwnerToken;

    /** 内存缓存的身份版本 */
    private static long syncVer;

    /** 上一次发起桥接请求或收到同步的时间 */
    private static volatile long lastSyncRequestMs;

    /** xml 从未出现时置位：视为非文件 SP，此后跳过磁盘校验 */
    private static volatile boolean verifyDisabled;

    /**
     * 读取 uid
     *
     * @param context 上下文
     * @return uid
     */
    public static long getUid(Context context) {
        // A missing, undecryptable or non-numeric value gives 0, which hasCredential treats as not
        // registered.
        return parseLongOr(readString(context, "uid_n"), 0);
    }

    /**
     * 读取 rid
     *
     * @param context 上下文
     * @return rid
     */
    public static String getRid(Context context) {
        return readString(context, "rid_n");
    }

    /**
     * 读取密码
     */
    public static String getPwd(Context context) {
        return readString(context, "pwd_n");
    }

    /**
     * 注册时间（epoch ms，0=未注册/无记录）
     */
    public static long getRidTime(Context context) {
        // Time is stored in plain form, so unlike readString there is no decrypt step; owner reads
        // the file, others the cached Bundle.
        Context ctx = resolveAppContext(context);
        if (ctx == null) {
            return 0;
        }

        if (isOwnerProcess(ctx)) {
            return ensurePrefs(ctx).getLong("rid_time", 0);
        }

        return getCachedBundle(ctx).getLong("rid_time", 0);
    }

    /**
     * 读取 deviceId
     *
     * @param context 上下文
     * @return deviceId
     */
    public static String getDeviceId(Context context) {
        String value = readString(context, "device_id_n");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }

        // Falls back to the generated id when none is stored or decryption yields "".
        return DeviceIdUtils.getDeviceId(context);
    }

    /**
     * 判断是否具备完整凭证
     *
     * @param context 上下文
     * @return true 表示具备注册信息
     */
    public static boolean hasCredential(Context context) {
        // Both reads go through readString; decrypt results are cached, so the second call does
        // not decrypt again.
        return getUid(context) > 0 && !TextUtils.isEmpty(getRid(context));
    }

    private static String readString(Context context, String key) {
        Context ctx = resolveAppContext(context);
        if (ctx == null) {
            return "";
        }

        String value;
        // The owner reads the file itself; any other process, or one whose role check throws,
        // reads the synced Bundle, which may lag a recent write.
        if (isOwnerProcess(ctx)) {
            value = ensurePrefs(ctx).getString(key, "");
        } else {
            value = getCachedBundle(ctx).getString(key, "");
        }

        // Both paths hold ciphertext, so decryption happens here for either source.
        return decryptField(value);
    }

    /**
     * 取身份 SP；尚无 state 时先尝试迁移旧数据
     */
    private static SharedPreferences ensurePrefs(Context context) {
        // Runs before every owner read; failures are only logged.
        preCheck(context);
        // From here on the owner answers the other processes' requestSync.
        cn.jiguang.bridge.ProcessBridge.getInstance();
        SharedPreferences preferences = identityPrefs(context);
        // A file with no "state" key has never been written by this class, so old data is copied
        // in first.
        if (!preferences.contains("state")) {
            migrateLegacy(context, preferences);
        }
        return preferences;
    }

    /** 读身份前做冷启动对比（失败不影响业务） */
    private static void preCheck(Context context) {
        try {
            IdentityColdCompare.compareOnRead(context);
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "cold compare skipped, " + t);
        }
    }

    /** 写身份前做冷启动对比（失败不影响业务） */
    private static void postCheck(Context context) {
        try {
            IdentityColdCompare.compareOnWrite(context);
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "cold compare skipped, " + t);
        }
    }

    /**
     * 注册：uid、pwd、rid 原子提交
     */
    public static boolean commitRegister(Context context, long uid, String pwd, String rid,
                                         String deviceId) {
        Context ctx = resolveAppContext(context);
        // Rejects a null context and any non-owner caller before anything is encrypted.
        if (!checkWriteAllowed(ctx, "commitRegister")) {
            return false;
        }
        if (uid <= 0 || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(rid)) {
            Logger.warn("IdentityStore", "commitRegister reject, incomplete credential");
            return false;
        }
        String encUid = encryptField(String.valueOf(uid));
        String encPwd = encryptField(pwd);
        String encRid = encryptField(rid);
        // encryptField returns "" on failure, so an empty result here means the cipher failed and
        // nothing is written.
        if (TextUtils.isEmpty(encUid) || TextUtils.isEmpty(encPwd) || TextUtils.isEmpty(encRid)) {
            Logger.error("IdentityStore", "commitRegister reject, encrypt failed");
            publishDiag(ctx, "encode", "commitRegister", null, -1L, collectDiag(ctx));
            return false;
        }
        // One timestamp is used for both the stored rid_time and the file record, so they agree.
        final long time = System.currentTimeMillis();
        Change change = new Change("commitRegister") {
            @Override
            void onApplied(Context c) {
                IdentityFileRecorder
                        .notifyRegister(c, this, uid, pwd, rid, deviceId, time);
            }
        };
        // State 3 is the only state isValidState checks for a full credential, so all three values
        // go in one commit.
        SharedPreferences.Editor editor = beginEdit(ctx, change)
                .putInt("state", 3)
                .putString("uid_n", encUid)
                .putString("pwd_n", encPwd)
                .putString("rid_n", encRid)
                .putLong("rid_time", time);
        if (!TextUtils.isEmpty(deviceId)) {
            String encDeviceId = encryptField(deviceId);
            // The old device_id_n stays because the key is simply not put.
            if (TextUtils.isEmpty(encDeviceId)) {
                // 有值但加密失败：保持原值并上报
                Logger.error("IdentityStore", "commitRegister deviceId encrypt failed, keep existing");
                publishDiag(ctx, "encode", "commitRegister.deviceId", null, -1L, collectDiag(ctx));
            } else {
                editor.putString("device_id_n", encDeviceId);
            }
        }
        return commitChange(ctx, editor, change);
    }

    /**
     * 清除注册信息
     */
    public static boolean commitClear(Context context, boolean resetDeviceId) {
        Context ctx = resolveAppContext(context);
        if (!checkWriteAllowed(ctx, "commitClear")) {
            return false;
        }
        Change change = new Change("commitClear") {
            @Override
            void onApplied(Context c) {
                IdentityFileRecorder.notifyClear(c, this, resetDeviceId);
            }
        };
        // State 4 passes isValidState with no credential, so a cleared snapshot is still accepted
        // by other processes.
        SharedPreferences.Editor editor = beginEdit(ctx, change)
                .putInt("state", 4)
                .remove("uid_n")
                .remove("pwd_n")
                .remove("rid_n")
                .remove("rid_time");
        if (resetDeviceId) {
            editor.remove("device_id_n");
        }
        return commitChange(ctx, editor, change);
    }

    /** 提交写入并校验，随后把当前快照推到主进程 */
    private static boolean commitChange(Context context, SharedPreferences.Editor editor,
                                        Change change) {
        boolean ok;
        Bundle pushed;
        // Holding the lock across commit, callback and snapshot means the pushed Bundle reflects
        // exactly this write, not a concurrent one.
        synchronized (lock) {
            postCheck(context);
            // The version is stamped inside the lock so two writers cannot both read the same old
            // ver.
            ok = commitWithVerify(context, stampVersion(context, editor, change), change);
            // 先回调记录，再推主进程
            try {
                // Called whether or not the commit succeeded; the callback can read
                // change.committed and change.result.
                change.onApplied(context);
            } catch (Throwable t) {
                Logger.warn("IdentityStore", "record file skipped, " + t.getMessage());
            }
            pushed = snapshot(identityPrefs(context));
        }
        // Pushed outside the lock so cross-process sending does not block other writers.
        pushToMainProcess(context, pushed);
        return ok;
    }

    /** 给本次写入打递增版本号 */
    private static SharedPreferences.Editor stampVersion(Context context,
                                                         SharedPreferences.Editor editor,
                                                         Change change) {
        // Reads the in-memory value, which already holds any earlier commit, so repeated calls
        // keep rising: ver 5 gives 6, a rewrite then 7.
        long current = identityPrefs(context).getLong("ver", 0);
        long next = current + 1;
        change.expVer = next;
        // Put into values directly because rewrites use a plain editor, so the expected ver still
        // updates for the compare report.
        change.values.put("ver", next);
        return editor.putLong("ver", next);
    }

    /** 包一层记录写入内容的 editor */
    private static SharedPreferences.Editor beginEdit(Context context, Change change) {
        // Every put and remove goes through the wrapper so fillCompareReport knows what was meant
        // to be written.
        return new TrackingEditor(identityPrefs(context).edit(), change);
    }

    /** 把预期写入与 SP 实际值的比对结果填入诊断信息 */
    private static void fillCompareReport(Context context, Change change, JSONObject diag) {
        try {
            diag.put("eid", change.eid);
            diag.put("event_time", change.eventTime);
            diag.put("exp_ver", change.expVer);
            java.util.Map<String, ?> current = identityPrefs(context).getAll();
            JSONObject api = new JSONObject();
            for (java.util.Map.Entry<String, Object> item : change.values.entrySet()) {
                Object expected = item.getValue();
                Object actual = current.get(item.getKey());
                int state;
                // Codes per key: -1 key missing, 4 type differs or expected null, 1 equal, 0 same
                // type but different value.
                if (actual == null) {
                    state = -1;
                } else if (expected == null || expected.getClass() != actual.getClass()) {
                    state = 4;
                } else {
                    state = expected.equals(actual) ? 1 : 0;
                }
                api.put(item.getKey(), state);
            }
            for (String key : change.removedKeys) {
                // Removed keys: 3 means the key is still present, 2 means it is gone as intended.
                api.put(key, current.containsKey(key) ? 3 : 2);
            }
            diag.put("api", api);
            Object apiVer = current.get("ver");
            // Reports the ver now in memory, or -1 when absent or not a long.
            diag.put("api_ver", apiVer instanceof Long ? (Long) apiVer : -1L);
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "api compare failed, " + t.getMessage());
        }
    }

    /**
     * commit + verify（仅文件 SP）：commit 返回 true 但内容未落盘时自修复重写
     */
    private static boolean commitWithVerify(Context context, SharedPreferences.Editor editor,
                                            Change change) {
        String tag = change.tag;
        boolean ok;
        String reason = null;
        // Taken before the commit, so "sz" shows whether the xml existed before this write.
        JSONObject diag = collectDiag(context);
        long start = SystemClock.elapsedRealtime();
        try {
            ok = editor.commit();
        } catch (Throwable t) {
            Logger.warn("IdentityStore", tag + " failed, " + t.getMessage());
            ok = false;
            reason = t.toString();
        }
        Logger.info("IdentityStore", tag + ", ok=" + ok);

        String stage = "commit";
        String verifyDetail = null;
        int repair = 0;
        // Loops while the commit reports success but the current ver is not in the xml; once
        // verifyDisabled is set, every later write skips this check.
        while (ok && !verifyDisabled && !verifyOnDisk(context)) {
            // Allows two rewrites: first commit ver 6 fails the check, rewrite ver 7, rewrite ver
            // 8, then the third failed check ends here.
            if (repair >= 2) {
                // 重写两次仍未落盘：xml 从未出现则视为非文件 SP，否则判失败
                if (diag.optLong("sz", -1L) >= 0 || identityFile(context, ".xml").exists()) {
                    reason = "verify failed after " + repair + " rewrites";
                    ok = false;
                    stage = "retry";
                } else {
                    verifyDisabled = true;
                    verifyDetail = "nofile";
                    Logger.warn("IdentityStore", tag + " xml never appeared, treat as non-file SharedPreferences, skip verify from now on");
                }
                break;
            }
            repair++;
            Logger.warn("IdentityStore", tag + " verify mismatch, rewrite #" + repair);
            try {
                // The rewrite only bumps ver; a new commit with changed content should force the
                // file to be written again, and the check then looks for the new ver.
                ok = stampVersion(context, identityPrefs(context).edit(), change).commit();
                reason = "rewrite #" + repair + " commit=false";
            } catch (Throwable t) {
                ok = false;
                reason = "rewrite #" + repair + " " + t;
            }
            if (!ok) {
                stage = "retry";
            }
        }
        if (ok) {
            // 成功路径：仅在重写修复或判定非文件 SP 时上报
            LegacyIdentity.onCommitted(context);
            // A "nofile" detail from the loop takes priority; otherwise a repair count is
            // reported; a plain first-try success reports nothing.
            verifyDetail = verifyDetail != null ? verifyDetail :
                    repair > 0 ? "repaired by rewrite #" + repair : null;
            if (verifyDetail != null) {
                fillCompareReport(context, change, diag);
                publishDiag(context, "verify", tag, verifyDetail,
                        SystemClock.elapsedRealtime() - start, diag);
            }
        } else {
            fillCompareReport(context, change, diag);
            publishDiag(context, stage, tag, reason,
                    SystemClock.elapsedRealtime() - start, diag);
        }
        change.committed = ok;
        // result is "ok", "verify" when a repair or nofile was reported, or the failing stage
        // "commit" or "retry".
        change.result = ok ? (verifyDetail != null ? "verify" : "ok") : stage;
        return ok;
    }

    /**
     * 落盘校验：xml 中是否已包含当前 ver
     */
    private static boolean verifyOnDisk(Context context) {
        FileInputStream fis = null;
        try {
            java.io.File xml = identityFile(context, ".xml");
            if (!xml.exists()) {
                Logger.warn("IdentityStore", "verify: xml missing");
                return false;
            }
            fis = new FileInputStream(xml);
            // Reads at most the first 64 KiB; a ver entry past that point would not be found and
            // would count as a mismatch.
            byte[] buf = new byte[(int) Math.min(xml.length(), 65536)];
            int len = 0;
            int n;
            // read may return fewer bytes than asked, so it loops until the buffer is full or end
            // of file.
            while (len < buf.length && (n = fis.read(buf, len, buf.length - len)) >= 0) {
                len += n;
            }
            String text = new String(buf, 0, len, "UTF-8");
            // Matches the attribute text Android writes for a long entry, using the ver now in
            // memory as the expected value.
            String expect = "name=\"ver\" value=\"" + identityPrefs(context).getLong("ver", 0) + "\"";
            boolean ok = text.contains(expect);
            if (!ok) {
                Logger.warn("IdentityStore", "verify: " + expect + " not on disk, len=" + len);
            }
            return ok;
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "verify failed, " + t.getMessage());
            return false;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Throwable th) {
                    // ignore close failure
                }
            }
        }
    }

    /** shared_prefs 下身份相关文件（xml + backup） */
    static java.io.File identityFile(Context context, String suffix) {
        // The suffix is appended to the prefs name, so ".xml" and ".xml.bak" name the prefs file
        // and its backup under the app's shared_prefs folder.
        return new java.io.File(new java.io.File(context.getApplicationInfo().dataDir, "shared_prefs"),
                "cn.jiguang.cache.identity_" + suffix);
    }

    /** 排障快照：xml 大小、备份文件是否存在、线程中断状态 */
    private static JSONObject collectDiag(Context context) {
        JSONObject diag = new JSONObject();
        try {
            java.io.File xml = identityFile(context, ".xml");
            // sz 作内部哨兵：verify 用它区分 xml 是否曾经存在
            diag.put("sz", xml.exists() ? xml.length() : -1);
            // 1 when the backup file exists, 0 otherwise.
            diag.put("bak", identityFile(context, ".xml.bak").exists() ? 1 : 0);
            diag.put("intr", Thread.currentThread().isInterrupted() ? 1 : 0);
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "collect diag failed, " + t.getMessage());
        }
        return diag;
    }

    /** 统一上报诊断信息 */
    private static void publishDiag(Context context, String stage, String tag, String reason,
                                    long cost, JSONObject diag) {
        // "sz" is taken out of the JSON and sent as its own report argument instead.
        long sz = diag.optLong("sz", -1);
        diag.remove("sz");
        try {
            java.io.File xml = identityFile(context, ".xml");
            java.io.File dir = xml.getParentFile();
            diag.put("cost", cost);
            diag.put("free", new java.io.File(context.getApplicationInfo().dataDir).getUsableSpace());
            // 2 means the folder exists and is writable, 1 exists but not writable, 0 missing.
            diag.put("dir", dir.exists() ? (dir.canWrite() ? 2 : 1) : 0);
            diag.put("legacy", LegacyIdentity.exists(context) ? 1 : 0);
            // The class name of the prefs shows which implementation is in use.
            diag.put("spc", identityPrefs(context).getClass().getName());
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "collect diag failed, " + t.getMessage());
        }
        EventReporter.report(context, "identity_sp", "publish", stage, sz, reason, tag, diag);
    }

    /**
     * 尚无 state 时把旧数据迁移到新 SP
     */
    private static void migrateLegacy(Context context, SharedPreferences preferences) {
        Bundle migrated;
        synchronized (lock) {
            // Checked again under the lock because another thread may have migrated between
            // ensurePrefs's check and here.
            if (preferences.contains("state")) {
                return;
            }
            Bundle legacy = LegacyIdentity.read(context);
            // No old data means nothing is written and "state" stays absent, so the next owner
            // read tries again.
            if (legacy == null) {
                return;
            }
            postCheck(context);
            Change change = new Change("migrate");
            // The result is ignored: the snapshot is pushed even when the commit or verify failed.
            // A legacy Bundle with no "state" gives getInt's 0.
            commitWithVerify(context, stampVersion(context, beginEdit(context, change)
                    .putInt("state", legacy.getInt("state"))
                    .putString("uid_n", legacy.getString("uid_n", ""))
                    .putString("pwd_n", legacy.getString("pwd_n", ""))
                    .putString("rid_n", legacy.getString("rid_n", ""))
                    .putLong("rid_time", legacy.getLong("rid_time", 0))
                    .putString("device_id_n", legacy.getString("device_id_n", "")), change), change);
            migrated = snapshot(preferences);
        }
        // 迁移结果推到主进程
        pushToMainProcess(context, migrated);
    }

    /** 把身份快照推到主进程；当前进程名即包名时不推送 */
    private static void pushToMainProcess(Context context, Bundle bundle) {
        try {
            String main = ProcessRole.getProcessName(context);
            // No name means no push; when the current process name equals the package name,
            // nothing is sent.
            if (main == null || main.equals(context.getPackageName())) {
                return;
            }
            cn.jiguang.bridge.ProcessBridge.getInstance().send("identitySync", bundle);
            Logger.info("IdentityStore", "identity pushed to main process");
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "push identity failed, " + t.getMessage());
        }
    }

    /**
     * owner 进程内确保身份 SP 就绪：尚无 state 则走迁移，已有则推送快照
     */
    public static void refreshIdentity(Context context) {
        Context ctx = resolveAppContext(context);
        // Only the owner may migrate or push; other callers return at once.
        if (ctx == null || !isOwnerProcess(ctx)) {
            return;
        }
        preCheck(ctx);
        // With data present, a snapshot is pushed now; without it, ensurePrefs migrates and
        // migrateLegacy does the push.
        if (identityPrefs(ctx).contains("state")) {
            Bundle snap;
            synchronized (lock) {
                snap = snapshot(identityPrefs(ctx));
            }
            pushToMainProcess(ctx, snap);
        } else {
            ensurePrefs(ctx); // 触发迁移
        }
    }

    /**
     * 应用 owner 进程同步过来的数据（仅非 owner 进程）
     *
     * 防御 1：state 合法性校验，不合法则拒绝写入内存缓存。
     */
    public static boolean applySync(Context context, Bundle bundle) {
        try {
            Context ctx = resolveAppContext(context);
            // The owner never takes a pushed Bundle; it reads the file itself.
            if (ctx == null || bundle == null || !bundle.containsKey("state") || isOwnerProcess(ctx)) {
                return false;
            }

            int state = bundle.getInt("state");
            // Values are decrypted only to validate the state; the cached Bundle keeps the
            // ciphertext, which readString decrypts later.
            long uid = parseLongOr(readDecoded(bundle, "uid_n"), 0);
            String pwd = readDecoded(bundle, "pwd_n");
            String rid = readDecoded(bundle, "rid_n");
            if (!isValidState(state, uid, pwd, rid)) {
                Logger.warn("IdentityStore", "sync reject, state=" + state);
                return false;
            }

            // 防御 2：版本回退拒绝。同一 owner_token 的新包 ver 必须 >= 已有值
            long ver = bundle.getLong("ver", 0);
            long token = bundle.getLong("owner_token", 0);
            synchronized (lock) {
                // Only a Bundle from the same owner token can be stale; a new token, as after a
                // restart of the owner, or a disk-loaded cache with token 0, is always replaced.
                if (syncBundle != null && token == syncOwnerToken && ver < syncVer) {
                    Logger.warn("IdentityStore", "sync stale, ver=" + ver + " < " + syncVer);
                    return false;
                }
                // Stored as a copy so later changes to the caller's Bundle do not alter the cache.
                syncBundle = new Bundle(bundle);
                syncOwnerToken = token;
                syncVer = ver;
                // Counts as a fresh sync, so requestSyncIfStale waits a full interval before
                // asking again.
                lastSyncRequestMs = SystemClock.elapsedRealtime();
            }
            Logger.info("IdentityStore", "identity synced, state=" + state + ", ver=" + ver);
            return true;
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "apply sync failed, " + t.getMessage());
            return false;
        }
    }

    private static String readDecoded(Bundle bundle, String key) {
        return decryptField(bundle.getString(key));
    }

    /** 取内存缓存的同步 Bundle；没有则从 SP 或旧数据读取一份 */
    private static Bundle getCachedBundle(Context context) {
        // Double-checked read of the volatile field; the lock is taken only while nothing is
        // cached.
        Bundle cached = syncBundle;
        if (cached == null) {
            synchronized (lock) {
                cached = syncBundle;
                if (cached == null) {
                    SharedPreferences preferences = identityPrefs(context);
                    // Uses the file snapshot when it has a state, else old data; either may be
                    // stale next to what the owner holds.
                    cached = preferences.contains("state") ? snapshot(preferences) : LegacyIdentity.read(context);
                    if (cached == null) {
                        // An empty Bundle is returned but not cached, so the next call tries the
                        // disk again.
                        cached = new Bundle();
                    } else {
                        syncBundle = cached;
                        // Token 0 never equals a real owner token, so the next applySync always
                        // replaces this disk copy.
                        syncOwnerToken = 0;
                        syncVer = cached.getLong("ver", 0);
                    }
                }
            }
        }
        // Runs on every read, even with a cached Bundle, so a process that stays idle is refreshed
        // on its next read.
        requestSyncIfStale(context);
        return cached;
    }

    /**
     * 如果距离上次桥接请求超过间隔，则重新请求一次
     */
    private static void requestSyncIfStale(Context context) {
        if (!ProcessRole.isMultiProcess(context)) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        long last = lastSyncRequestMs;
        // Example: last 10000 ms, now 12000 ms: 2000 < 5000, so no request; last 0 means no
        // request yet and always goes ahead.
        if (last != 0 && now - last < syncIntervalMs) {
            return;
        }

        // Stamped before the request, so a failing bridge is also retried at most once per
        // interval.
        lastSyncRequestMs = now;

        try {
            cn.jiguang.bridge.ProcessBridge.getInstance().requestSync();
        } catch (Throwable t) {
            Logger.warn("IdentityStore", "request sync failed, " + t.getMessage());
        }
    }

    private static Bundle snapshot(SharedPreferences preferences) {
        Bundle bundle = new Bundle();
        // A missing state gives 1, which isValidState rejects, so other processes refuse a
        // snapshot of an empty file.
        bundle.putInt("state", preferences.getInt("state", 1));
        bundle.putString("uid_n", preferences.getString("uid_n", ""));
        bundle.putString("pwd_n", preferences.getString("pwd_n", ""));
        bundle.putString("rid_n", preferences.getString("rid_n", ""));
        bundle.putLong("rid_time", preferences.getLong("rid_time", 0));
        bundle.putString("device_id_n", preferences.getString("device_id_n", ""));
        bundle.putLong("ver", preferences.getLong("ver", 0));
        // Tags the snapshot with this process's token so receivers compare versions only within
        // one owner lifetime.
        bundle.putLong("owner_token", ownerToken);
        return bundle;
    }

    static SharedPreferences identityPrefs(Context context) {
        return context.getSharedPreferences("cn.jiguang.cache.identity_", Context.MODE_PRIVATE);
    }

    /**
     * 统一解析应用级 Context：优先取 Application Context，取不到时用入参；入参为空时取全局 Context。
     */
    private static Context resolveAppContext(Context context) {
        if (context == null) {
            // With no caller context, the global holder is used; it may still be null, which
            // callers treat as "no data" or "write refused".
            return cn.jiguang.commons.device.AppContextHolder.getContext();
        }
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }

    private static boolean isOwnerProcess(Context context) {
        try {
            // If the role check throws, the process is treated as non-owner: reads use the cache
            // and writes are refused.
            return ProcessRole.isOwner(context);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 写入口统一校验：ctx==null 或非 owner 进程 → 拒写 + 告警上报。
     */
    private static boolean checkWriteAllowed(Context context, String methodName) {
        if (context == null) {
            return false;
        }

        if (isOwnerProcess(context)) {
            return true;
        }

        String msg = "identity write violation, op=" + methodName + ", cur process is not owner";
        // Built only to capture the caller's stack for the log and the violation report.
        Throwable throwable = new Throwable();
        Logger.error("IdentityStore", msg + "\n" + Log.getStackTraceString(throwable));
        IdentityViolationReporter.reportIdentityViolation(context, methodName, throwable);
        return false;
    }

    /**
     * 校验 IdentityStore snapshot 的 state 合法性
     */
    static boolean isValidState(int state, long uid, String pwd, String rid) {
        // State 3 needs uid > 0 and non-empty pwd and rid; example: state 3 with uid 0 is
        // rejected. States 2, 4 and 5 pass without a credential; any other value fails.
        if (state == 3) {
            return uid > 0 && !TextUtils.isEmpty(pwd) && !TextUtils.isEmpty(rid);
        }

        return state == 2
                || state == 4
                || state == 5;
    }

    static String encryptField(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        String encoded = CryptoUtil.encrypt(value, cn.jiguang.config.CryptoKeys.IDENTITY_KEY);
        // Both empty input and a null cipher result give "", which commitRegister treats as
        // encrypt failure.
        return encoded == null ? "" : encoded;
    }

    static String decryptField(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }

        // Keyed by ciphertext; a failed decrypt is cached as "" too, so it is not tried again for
        // the same input.
        String cached = decodeCache.get(value);
        if (cached == null) {
            cached = CryptoUtil.decrypt(value, cn.jiguang.config.CryptoKeys.IDENTITY_KEY);
            cached = cached == null ? "" : cached;
            decodeCache.put(value, cached);
        }

        return cached;
    }

    /**
     * A parse error of any kind, like "abc" or a value above Long.MAX_VALUE, gives the fallback.
     */
    private static long parseLongOr(String value, long fallback) {
        try {
            return TextUtils.isEmpty(value) ? fallback : Long.parseLong(value);
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * 一次写操作的记录：预期写入的值与删除的键
     */
    static class Change {

        final String tag;
        /**
         * A random UUID, or a time-based id if UUID creation throws, ties the report entries of
         * one write together.
         */
        final String eid = newEventId();
        final long eventTime = System.currentTimeMillis();
        final java.util.Map<String, Object> values = new java.util.HashMap<>();
        final java.util.Set<String> removedKeys = new java.util.HashSet<>();
        /**
         * Set by stampVersion; each rewrite raises it again.
         */
        long expVer;
        /**
         * committed and result are filled in by commitWithVerify before onApplied runs.
         */
        boolean committed;
        String result;

        private static String newEventId() {
            try {
                return java.util.UUID.randomUUID().toString();
            } catch (Throwable t) {
                return "t" + System.currentTimeMillis() + "-" + System.nanoTime();
            }
        }

        Change(String tag) {
            this.tag = tag;
        }

        /** commit 之后的记录回调 */
        void onApplied(Context context) {
        }
    }

    /** 透传包装：记录 put 的值和 remove 的键 */
    private static final class TrackingEditor implements SharedPreferences.Editor {

        private final SharedPreferences.Editor delegate;
        private final Change change;

        TrackingEditor(SharedPreferences.Editor delegate, Change change) {
            this.delegate = delegate;
            this.change = change;
        }

        private SharedPreferences.Editor track(String key, Object value) {
            // A put after a remove of the same key cancels the removal, so the last operation on a
            // key wins in the record.
            change.removedKeys.remove(key);
            change.values.put(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            delegate.putString(key, value);
            return track(key, value);
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, java.util.Set<String> values) {
            delegate.putStringSet(key, values);
            return track(key, values);
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            delegate.putInt(key, value);
            return track(key, value);
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            delegate.putLong(key, value);
            return track(key, value);
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            delegate.putFloat(key, value);
            return track(key, value);
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            delegate.putBoolean(key, value);
            return track(key, value);
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            delegate.remove(key);
            // The inverse of track: a remove cancels any earlier put of that key.
            change.values.remove(key);
            change.removedKeys.add(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            // clear is passed on but not recorded, so the compare report would not list the
            // cleared keys.
            delegate.clear();
            return this;
        }

        @Override
        public boolean commit() {
            // commit and apply pass straight through; the recorded values stay in the Change for
            // later comparison.
            return delegate.commit();
        }

        @Override
        public void apply() {
            delegate.apply();
        }
    }
}
