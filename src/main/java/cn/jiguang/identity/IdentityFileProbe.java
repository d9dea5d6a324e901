/*
 * Keeps one identity record (state, uid, password, rid, rt, did, generation and event fields) in a
 * JSON file and mirrors it in an in-memory cache. commitRegister and commitClear refuse to run
 * outside the owner process and hold a shared lock. Each loads a disk baseline at most once, then
 * builds the next record with a gen one above the baseline and passes it to tryPublish. tryPublish
 * encodes the record, checks that the bytes decode back, writes them, and on failure caches a
 * downgraded copy and schedules delayed retries. Failure reasons are gathered per thread in
 * errorSlot and sent with each outcome to IdentityFileRecorder.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.config.SdkConfig;
import cn.jiguang.executor.TaskExecutor;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.utils.CryptoUtil;

import org.json.JSONObject;

/**
 * 身份文件持久化门面：仅 Owner 进程可写（commitRegister / commitClear），写入前做编码往返校验，
 * 写失败时延迟重试；内存缓存按 gen 吸收，拒绝旧版本。
 */
public final class IdentityFileProbe {

    private static final String TAG = "IdentityFileProbe";
    private static final String FILE_NAME = "jcore_sp_diag_v1";
    private static final String MODULE = "identity_file_v1";

    // 文件写重试递增延迟
    private static final long[] retryDelays = {5000, 30000, 120000};
    private static volatile long baseDelayMs = 5000;
    /**
     * Attempts are numbered 0 to 3. A failed attempt 0 retries after 5000 ms, attempt 1 after
     * 30000 ms and attempt 2 after 120000 ms. A failed attempt 3 ends the chain, so a record is
     * published at most four times.
     */
    private static final int maxRetryTimes = retryDelays.length;
    // commit 串行化锁 + 文件实例（单例） + 内存身份缓存
    private static final Object lock = new Object();
    /**
     * initStore assigns this before cache. Any thread that sees a non-null cache therefore also
     * sees the store.
     */
    private static volatile ProbeRecordFile store;
    private static volatile CachedValue<IdentityRecord> cache;
    // Owner 进程兜底加载成功标记（成功后不再重复读盘）
    private static volatile boolean loaded = false;
    // 本次 decode / 文件失败原因 [kind, detail]（ThreadLocal 登记，供结果上报使用）
    private static final ThreadLocal<String[]> errorSlot = new ThreadLocal<>();

    private IdentityFileProbe() {
    }

    /** 身份加载结果 */
    static final class LoadResult {
        boolean ok;                        // 文件是否存在
        IdentityRecord record;             // 身份记录（null = 文件不存在 / 读失败）
        long durationMs = -1L;             // 文件大小（-1 = 未读取）
        String errorKind;                  // 读失败原因（读成功时为 null）
        String errorDetail;                // 读失败详情
    }

    /**
     * 读口：从 ProbeRecordFile 读取并解码，返回结果对象。
     *
     * @param context 任意 Context（取 ApplicationContext）
     */
    static LoadResult probeIdentity(Context context) {
        LoadResult result = new LoadResult();
        // Starts as true so that, if storeOf throws, the result reads as "file present, errorKind
        // thrown" rather than as a missing file.
        result.ok = true;
        String[] errBox = new String[2];
        // The box is reachable through errorSlot while decoding and reading run, so
        // reportFileError calls on this thread fill it. For example, a decoded gen of 0 leaves
        // errBox as ["decode", "gen=0"].
        errorSlot.set(errBox);
        try {
            ProbeRecordFile store = storeOf(appContext(context));
            result.ok = store.exists(); // 文件不存在 → false
            if (!result.ok) {
                return result;
            }
            result.durationMs = store.length();
            byte[] raw = store.readWithRetry();
            result.record = raw != null ? decodeRecord(raw) : null;
            if (result.record == null) {
                // 失败原因优先取 ThreadLocal 登记值，否则按读空（frame）/ 解码失败（decode）区分
                result.errorKind = errBox[0] != null ? errBox[0] : (raw == null ? "frame" : "decode");
                result.errorDetail = errBox[1];
            }
        } catch (Throwable t) {
            result.errorKind = "thrown";
            result.errorDetail = t.toString();
        } finally {
            // Removed so a pooled thread does not carry this box into a later unrelated call.
            errorSlot.remove();
        }
        return result;
    }

    /** 登记注册身份（写口） */
    public static boolean commitRegister(Context context, long uid, String pwd, String rid, String did, long rt, long spVer, String eid, long et) {
        Context ctx = appContext(context);
        if (!ensureOwner(ctx, "commitRegister")) {
            return false;
        }
        // Same credential rule that decodeRecord applies to state 3. Checking it here rejects the
        // call before any file work or gen increment.
        if (uid <= 0 || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(rid)) {
            Logger.i("IdentityFileProbe", "commitRegister reject, incomplete credential");
            return false;
        }
        // Shared with the retry task, so computing base.gen + 1 and publishing never interleave
        // with a retry for another record.
        synchronized (lock) {
            // 文件不可用 → 直接上报事件并放弃
            if (!checkFileAvailable(ctx, 3, spVer, eid, et)) {
                return false;
            }
            loadFromDisk(ctx); // 缓存为空时从文件补一次基线
            // With nothing cached and nothing loadable, this is empty() with gen 0, so the first
            // record written gets gen 1. That satisfies decodeRecord's gen > 0 rule.
            IdentityRecord base = currentRecord();
            return persistRecord(ctx, new IdentityRecord(3,
                    uid, pwd, rid, rt, TextUtils.isEmpty(did) ? base.did : did,
                    base.gen + 1, eid, et, spVer)); // did 为空时沿用基线 did
        }
    }

    /** 清除身份（写口） */
    public static boolean commitClear(Context context, boolean clearDid, long spVer, String eid, long et) {
        Context ctx = appContext(context);
        if (!ensureOwner(ctx, "commitClear")) {
            return false;
        }
        synchronized (lock) {
            // 文件不可用 → 直接上报事件并放弃
            if (!checkFileAvailable(ctx, 4, spVer, eid, et)) {
                return false;
            }
            loadFromDisk(ctx); // 缓存为空时从文件补一次基线（gen+1）
            IdentityRecord base = currentRecord();
            // State 4 with uid 0 and empty credentials still decodes, because decodeRecord
            // requires credentials only for state 3.
            return persistRecord(ctx, new IdentityRecord(4,
                    0, "", "", 0, clearDid ? "" : base.did,
                    base.gen + 1, eid, et, spVer));// 只清空身份，clearDid=false 时保留基线 did
        }
    }

    /** Owner 进程兜底加载：仅在未成功加载且缓存为空时读盘 → 填缓存；文件存在但不可读时记录错误 */
    private static void loadFromDisk(Context context) {
        // Once any record is in the cache, for example after a publish, the disk is not consulted
        // again.
        if (loaded || (cache != null && cache.getValue() != null)) {
            return;
        }
        try {
            ProbeRecordFile store = storeOf(context);
            byte[] raw = store.readWithRetry();
            IdentityRecord record = raw != null ? decodeRecord(raw) : null;
            if (record != null) {
                installRecord(context, record);
                loaded = true;
            } else if (store.exists()) {
                Logger.w(TAG, "owner load: file exists but unreadable, identity will be rebuilt");
                reportFileError(context,MODULE,"load","rebuild",store.length(), raw == null ? "frame" : "decode");
            }
        } catch (Throwable t) {
            Logger.i(TAG, "owner load failed, " + t.getMessage());
        }
    }

    /** 持久化（首次尝试，attempt = 0） */
    private static boolean persistRecord(Context context, IdentityRecord record) {
        return persistTraced(context, record, 0);
    }

    /** 持久化（带尝试次数） */
    private static boolean persistTraced(Context context, IdentityRecord record, int attempt) {
        // A fresh box per attempt makes the reported reason the first failure of this attempt, not
        // one left over from an earlier attempt.
        errorSlot.set(new String[2]); // 本次尝试的失败原因登记槽
        try {
            return tryPublish(context, record, attempt, SystemClock.elapsedRealtime());
        } finally {
            errorSlot.remove();
        }
    }

    /** 汇总本次结果交给 IdentityFileRecorder（reportable = 本次为终局结果） */
    private static void reportResult(Context context, IdentityRecord record, int attempt, boolean fileOk, String fail, boolean reportable, long start) {
        try {
            String[] err = errorSlot.get();
            // When fail is given and the slot holds a kind, detail joins them. For example, fail
            // "retry" with slot ["thrown", "gen=5, x"] gives detail "thrown, gen=5, x". Without
            // fail, the slot's kind becomes the failure reason.
            IdentityFileRecorder.settlePending(context, record, attempt, fileOk,
                    fileOk ? null : (fail != null ? fail : err != null ? err[0] : null),
                    err != null ? (fail != null && err[0] != null ? err[0] + ", " + err[1] : err[1]) : null,
                    reportable, SystemClock.elapsedRealtime() - start, fileSize(context));
        } catch (Throwable e) {
            Logger.i(TAG, "notify result failed, " + e.getMessage());
        }
    }

    /** 单次发布：encode → decode 往返校验 → 写文件 → 成功则写缓存，失败则写降级缓存并安排重试 */
    private static boolean tryPublish(Context context, IdentityRecord record, int attempt, long start) {
        byte[] payload = encodeRecord(record);
        // encodeRecord returns null only when it throws. This is reported as terminal with no
        // retry.
        if (payload == null) {
            // encode 失败 → 终结，不重试
            reportResult(context, record, attempt, false, "encode", true, start);
            return false;
        }
        // encode 产物必须能解码回合法记录
        if (decodeRecord(payload) == null) {
            Logger.e(TAG, "publish reject, encode round-trip fail, state=" + record.state);
            reportFileError(context,MODULE,"publish","encode",fileSize(context),
                    "state=" + record.state + ", gen=" + record.gen);
            // Terminal with no retry, since republishing the same bytes would fail the same check.
            reportResult(context, record, attempt, false, null, true, start);
            return false;
        }
        boolean ok = false;
        try {
            ok = storeOf(context).publishVerified(payload);
        } catch (Throwable t) {
            Logger.i(TAG, "publish error, " + t.getMessage());
            reportFileError(context,MODULE,"publish","thrown",fileSize(context),"gen=" + record.gen + ", " + t);
        }
        if (ok) {
            // Installed only after the write succeeds, so the cache holds the full record only
            // once it is on disk.
            installRecord(context, record); // 写盘成功后才把原记录写入缓存
            Logger.d(TAG, "identity durable, state=" + record.state + ", gen=" + record.gen);
        } else {
            try {
                // Same gen as the record. A later successful retry of this gen can therefore
                // replace it, because installRecord rejects only strictly older gens.
                installRecord(context, downgradeToPending(record)); // 写盘失败：缓存写入待落地状态
            } catch (Throwable t) {
                Logger.i(TAG, "install pending failed, " + t.getMessage());
            }
            scheduleRetry(context, record, attempt);
        }
        // Example: a failure at attempt 1 reports with reportable false and the entry kept. A
        // failure at attempt 3 reports fail "retry" with reportable true. Success is always
        // reportable.
        boolean fail = !ok && attempt >= maxRetryTimes;
        reportResult(context, record, attempt, ok, fail ? "retry" : null, ok || fail, start);
        return ok;
    }

    /** 已注册（3）降级为待注册（2），其余状态原样返回 */
    private static IdentityRecord downgradeToPending(IdentityRecord r) {
        // Only state 3 changes; states 2, 4 and 5 are cached as they are.
        return r.state != 3 ? r : new IdentityRecord(2,
                r.uid, r.password, r.rid, r.rtm, r.did,
                r.gen, r.eid, r.et, r.sp);
    }

    /** 缓存吸收：拒绝比当前缓存更旧的 gen */
    private static void installRecord(Context context, IdentityRecord record) {
        CachedValue<IdentityRecord> holder = cacheOf(context);
        IdentityRecord cur = holder.getValue();
        // Equal gen is accepted, which lets the durable record overwrite its own pending copy.
        if (cur != null && cur.gen > record.gen) {
            Logger.i(TAG, "install skip, stale gen=" + record.gen + " < cur=" + cur.gen);
            return;
        }
        holder.setValue(record);
    }

    /**
     * 写失败后的延迟重试，重试次数以 maxRetryTimes 为上限。执行前先检查缓存与文件：
     * 已被更新的 gen 取代、或同 gen 已落地 / 冲突时直接结束，否则再次发布。
     */
    private static void scheduleRetry(Context context, IdentityRecord record, int attempt) {
        // Reached from attempt 3. The "retry" kind lands in the slot only if no earlier reason
        // filled it.
        if (attempt >= maxRetryTimes) {
            Logger.i(TAG, "identity persist retry exhausted, gen=" + record.gen);
            reportFileError(context,MODULE,"publish","retry",fileSize(context),"gen=" + record.gen + ", max=" + maxRetryTimes);
            return;
        }
        Context ctx = appContext(context);
        // With attempt at most 2 here, this indexes retryDelays directly; min only guards the
        // array bound.
        long delay = retryDelays[Math.min(attempt, retryDelays.length - 1)];
        Logger.i(TAG, "identity persist failed, retry in " + delay + "ms");
        TaskExecutor.schedule("DELAY_TASK", new Runnable() {

            @Override
            public void run() {
                // Runs on the executor thread under the commit lock, so the checks and the
                // republish see a stable cache and file.
                synchronized (lock) {
                    IdentityRecord cur = cache == null ? null : cache.getValue();
                    // A newer commit already reached the cache, so this record is dropped and its
                    // pending entry closed as superseded.
                    if (cur != null && cur.gen > record.gen) {
                        IdentityFileRecorder.finishPending(ctx, record, attempt + 1, false, "superseded",
                                "cache gen=" + cur.gen);
                        return;
                    }
                    IdentityRecord disk = null;
                    try {
                        byte[] raw = storeOf(ctx).readWithRetry();
                        disk = raw != null ? decodeRecord(raw) : null;
                    } catch (Throwable ignore) { // 读盘失败按未落地处理，继续重试
                    }
                    // If the file is missing, unreadable or older, the record is published again.
                    // A failure there schedules the next retry itself through tryPublish.
                    if (disk == null || disk.gen < record.gen) {
                        persistTraced(ctx, record, attempt + 1);
                        return;
                    }
                    if (disk.gen > record.gen) {
                        IdentityFileRecorder.finishPending(ctx, record, attempt + 1, false, "superseded",
                                "disk gen=" + disk.gen);
                    } else if (record.eid != null && record.eid.equals(disk.eid)) {
                        IdentityFileRecorder.finishPending(ctx, record, attempt + 1, true, null,
                                "landed");
                    } else {
                        IdentityFileRecorder.finishPending(ctx, record, attempt + 1, false, "conflict",
                                "same gen, disk eid=" + disk.eid);
                    }
                }
            }
        }, delay);
    }
    // ==================== 文件可用性 / 进程上下文基础设施 ====================

    private static Context appContext(Context context) {
        // A null context falls back to the process-wide holder; ensureOwner still rejects if that
        // is null.
        if (context == null) {
            return AppContextHolder.getContext();
        }
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    private static boolean isOwnerProcess(Context context) {
        try {
            return ProcessRole.isOwnerProcess(context);
        } catch (Throwable t) {
            // Any failure to decide counts as non-owner, so writes are refused.
            return false;
        }
    }

    /** 写口守门：非 Owner 进程禁写，并记录调用栈 */
    private static boolean ensureOwner(Context context, String op) {
        if (context == null) {
            return false;
        }
        if (!isOwnerProcess(context)) {
            // The stack trace identifies which caller attempted the write.
            Logger.e(TAG, "identity write violation, op=" + op + ", cur process is not owner"
                    + "\n" + Log.getStackTraceString(new Throwable()));
            return false;
        }
        return true;
    }

    /** 读内存缓存：为空时返回 empty() 占位 */
    private static IdentityRecord currentRecord() {
        IdentityRecord cur = cache == null ? null : cache.getValue();
        // The placeholder has state 1, which decodeRecord would reject. Only its did and gen are
        // used, as a baseline, and it is never written as is.
        return cur != null ? cur : IdentityRecord.empty();
    }

    /** 文件可用性门闸：初始化文件失败 → 不写，直接上报该事件 */
    private static boolean checkFileAvailable(Context context, int state, long sp, String eid, long et) {
        try {
            // If construction throws, cache stays null and the next call attempts initialization
            // again.
            storeOf(context); // 初始化抛异常即视为不可用
            return true;
        } catch (Throwable t) {
            Logger.i(TAG, "file unavailable, skip event, " + t.getMessage());
            // 以空身份、gen=0 上报终局结果；cost 为 0，文件大小为 -1
            IdentityFileRecorder.settlePending(context,
                    new IdentityRecord(state, 0, "", "", 0, "", 0, eid, et, sp),
                    0, false, "thrown", t.toString(), true, 0, -1);
            return false;
        }
    }

    private static long fileSize(Context context) {
        try {
            return storeOf(context).length();
        } catch (Throwable t) {
            return -1;
        }
    }

    // ==================== 编解码 ====================

    private static ProbeRecordFile storeOf(Context context) {
        initStore(context);
        return store;
    }

    private static CachedValue<IdentityRecord> cacheOf(Context context) {
        initStore(context);
        return cache;
    }

    /** 双重检查懒建文件实例与内存缓存；文件事件回调登记到 reportFileError */
    private static void initStore(Context context) {
        // Fast path on the volatile cache. store is assigned first, so a non-null cache means both
        // are ready.
        if (cache != null) {
            return;
        }
        synchronized (IdentityFileProbe.class) {
            if (cache != null) {
                return;
            }
            Context app = context.getApplicationContext();
            final Context appCtx = app != null ? app : context;
            ProbeRecordFile s = new ProbeRecordFile(ProbeRecordFile.getFile(context, FILE_NAME),
                    MODULE, new ProbeRecordFile.Listener() {

                        @Override
                        public void onEvent(String op, String kind, long sizeBefore, String detail) {
                            // Routes file events into reportFileError, which fills the errorSlot
                            // of the thread that raised them if it has one.
                            reportFileError(appCtx, MODULE, op, kind, sizeBefore, detail);
                        }
                    });
            store = s;
            cache = new CachedValue<>(s, new CachedValue.Loader<IdentityRecord>() {});
        }
    }

    /** 编码为 JSON 字节：uid / pwd / rid / did 字段加密 */
    private static byte[] encodeRecord(IdentityRecord r) {
        try {
            JSONObject json = new JSONObject();
            // These keys are exactly what decodeRecord reads, so renaming one makes existing files
            // fail to decode. uid is stored as encrypted decimal text.
            json.put("g", r.gen);
            json.put("event_id", r.eid);
            json.put("event_time_ms", r.et);
            json.put("sp_ver", r.sp);
            json.put("st", r.state);
            json.put("uid", encryptField(String.valueOf(r.uid)));
            json.put("pwd", encryptField(r.password));
            json.put("rid", encryptField(r.rid));
            json.put("rt", r.rtm);
            json.put("did", encryptField(r.did));
            // getBytes with a charset name can throw a checked exception; it is caught below and
            // yields null.
            return json.toString().getBytes("UTF-8");
        } catch (Throwable t) {
            Logger.i(TAG, "encode failed, " + t.getMessage());
            return null;
        }
    }

    private static void reportDecodeError(byte[] raw, String detail) {
        try {
            Context context = AppContextHolder.getContext();
            // Used only to fill the current thread's slot with kind "decode". If the store cannot
            // be resolved, the exception skips registration.
            reportFileError(context, MODULE, "read", "decode", context == null ? -1 : storeOf(context).length(), detail);
        } catch (Throwable e) {
            // ignore
        }
    }

    /** 解码 + 字段校验：gen 须为正，state 须为 2~5，已注册（3）须带完整凭据 */
    private static IdentityRecord decodeRecord(byte[] raw) {
        try {
            // Non-JSON bytes, or a missing "g" or "st", throw JSONException, which is caught below
            // and returns null.
            JSONObject json = new JSONObject(new String(raw, "UTF-8"));
            long gen = json.getLong("g");
            if (gen <= 0) {
                Logger.i(TAG, "decode reject, bad gen=" + gen);
                reportDecodeError(raw, "gen=" + gen);
                return null;
            }
            int state = json.getInt("st");
            // Accepts states 2 to 5 only, so the state-1 placeholder can never be read back.
            if (state != 2 && state != 3 && state != 4 && state != 5) {
                Logger.i(TAG, "decode reject, bad state=" + state);
                reportDecodeError(raw, "state=" + state);
                return null;
            }
            // A decryption or parse failure gives uid 0. For state 3 that leads to the credential
            // rejection below.
            long uid = parseLongOr(decryptField(json.optString("uid", "")), 0);
            String pwd = decryptField(json.optString("pwd", ""));
            String rid = decryptField(json.optString("rid", ""));
            long rtm = json.optLong("rt", 0);
            String did = decryptField(json.optString("did", ""));
            if (state == 3 && (uid <= 0 || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(rid))) {
                Logger.i(TAG, "decode reject, READY without valid credential");
                reportDecodeError(raw, "cred");
                return null;
            }
            // The event fields are optional and default to "" or 0.
            return new IdentityRecord(state, uid, pwd, rid, rtm, did, gen,
                    json.optString("event_id", ""), json.optLong("event_time_ms", 0), json.optLong("sp_ver", 0));
        } catch (Throwable t) {
            Logger.i(TAG, "decode failed, " + t.getMessage());
            reportDecodeError(raw, t.toString());
            return null;
        }
    }


    /** 文件错误记录：本地日志 + 在当前线程的登记槽中记下首个失败原因 */
    private static void reportFileError(Context context, String fileId, String op, String kind, long sizeBefore, String detail) {
        Logger.i(TAG, "file error, op=" + op + ", kind=" + kind + ", size=" + sizeBefore);
        String[] errBox = errorSlot.get();
        // Only the first reason in a slot is kept. Without a slot, as when called from a thread
        // with no active probe or publish, the error is only logged.
        if (errBox != null && errBox[0] == null) {
            errBox[0] = kind;
            errBox[1] = detail;
        }
    }

    /** 字段加密：空串或加密失败 → 空串 */
    private static String encryptField(String field) {
        // Empty values are stored as "" and decrypt back to "", without calling CryptoUtil.
        if (TextUtils.isEmpty(field)) {
            return "";
        }
        String result = CryptoUtil.encrypt(field, SdkConfig.CRYPTO_KEY);
        // A failed encryption yields "". For a state-3 password, the round-trip check then rejects
        // the record because the decoded password is empty.
        return result == null ? "" : result;
    }

    private static String decryptField(String field) {
        if (TextUtils.isEmpty(field)) {
            return "";
        }
        String result = CryptoUtil.decrypt(field, SdkConfig.CRYPTO_KEY);
        return result == null ? "" : result;
    }

    private static long parseLongOr(String s, long defVal) {
        try {
            // Empty text or a NumberFormatException both give defVal.
            return TextUtils.isEmpty(s) ? defVal : Long.parseLong(s);
        } catch (Throwable t) {
            return defVal;
        }
    }

    /** 身份记录 */
    public static final class IdentityRecord {

        public final int state;      // 身份状态
        public final long uid;             // 身份数字ID
        public final String password;      // 身份登录认证密码
        public final String rid;           // rid
        public final long rtm;             // rt
        public final String did;           // 设备ID
        public final long gen;             // 身份记录版本号
        public final String eid;           // 事件ID
        public final long et;              // 事件时间戳（毫秒）
        public final long sp;              // 事件对应的 sp_ver

        IdentityRecord(int state, long uid, String password, String rid, long rtm, String did, long gen, String eid, long et, long sp) {
            this.state = state;
            this.uid = uid;
            this.password = password;
            this.rid = rid;
            this.rtm = rtm;
            this.did = did;
            this.gen = gen;
            this.eid = eid;
            this.et = et;
            this.sp = sp;
        }

        static IdentityRecord empty() {
            return new IdentityRecord(1, 0, "", "", 0, "", 0, "", 0, 0);
        }
    }
}
