/*
 * Tracks pending identity commits by event id and reports how their file writes end.
 * notifyRegister and notifyClear first record the SP-side outcome for the change's eid, then post
 * the actual commit to the DELAY_TASK executor. IdentityFileProbe calls settlePending after each
 * publish attempt and finishPending when a retry chain stops. Both look up the entry by the
 * record's eid, and nothing is reported once that entry is gone.
 */
package cn.jiguang.identity;

import android.content.Context;

import cn.jiguang.executor.TaskExecutor;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.report.EventReporter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 身份文件写入结果上报：commit 时按 eid 登记 SP 侧信息，文件写入结束后汇总上报；
 * commit 任务投递到 DELAY_TASK 线程异步执行。
 */
final class IdentityFileRecorder {

    private static final String TAG = "IdentityFileRecorder";

    /** 未决登记项：以 eid 为键 */
    private static final class PendingEntry {
        final String did;
        final boolean spOk;
        final String spKey;
        PendingEntry(String did, boolean spOk, String spKey) {
            this.did = did;
            this.spOk = spOk;
            this.spKey = spKey;
        }
    }

    /**
     * Insertion-ordered. Beyond 32 entries the oldest is evicted, and its eventual outcome is then
     * silently not reported. All access is synchronized on the map itself.
     */
    private static final Map<String, PendingEntry> pendingMap = new LinkedHashMap<String, PendingEntry>() {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PendingEntry> eldest) {
            return size() > 32; // 最多保留 32 条未决登记
        }
    };

    /** 登记后异步提交注册身份 */
    static void notifyRegister(final Context context, final IdentityStore.Change ch, final long uid, final String pwd, final String rid, final String did, final long rt) {
        final String eid = ch.eid;
        final long et = ch.eventTime;
        final long expVer = ch.expVer;
        // Registered before posting, so the entry exists by the time the commit settles on the
        // executor thread.
        rememberPending(ch);
        postTask(new Runnable() {

            @Override
            public void run() {
                // The boolean result is ignored; the outcome reaches this class through
                // settlePending.
                IdentityFileProbe.commitRegister(context, uid, pwd, rid, did, rt, expVer, eid, et);
            }
        });
    }

    /** 登记后异步提交清除身份 */
    static void notifyClear(final Context context, final IdentityStore.Change ch, final boolean clearDevId) {
        final String eid = ch.eid;
        final long et = ch.eventTime;
        final long expVer = ch.expVer;
        rememberPending(ch);
        postTask(new Runnable() {

            @Override
            public void run() {
                IdentityFileProbe.commitClear(context, clearDevId, expVer, eid, et);
            }
        });
    }

    private static void rememberPending(IdentityStore.Change ch) {
        synchronized (pendingMap) {
            // A repeated eid replaces the earlier entry.
            pendingMap.put(ch.eid, new PendingEntry(ch.tag, ch.committed, ch.result));
        }
    }

    /**
     * 文件写结果收敛：terminal=true 时移除登记项，否则仅读取。
     * 首次尝试（attempt=0）仅在 sp 或文件任一失败时上报；重试结果仅在终局时上报。
     */
    static void settlePending(Context context, IdentityFileProbe.IdentityRecord record, int attempt, boolean fileOk, String fail, String detail, boolean terminal, long costMs, long fileSize) {
        PendingEntry pendingEntry;
        synchronized (pendingMap) {
            // Terminal calls remove the entry, so any later call for the same eid finds nothing
            // and stays silent.
            pendingEntry = terminal ? pendingMap.remove(record.eid) : pendingMap.get(record.eid);
        }
        if (pendingEntry == null) {
            return; // 无登记项，不上报
        }
        // Example: a first attempt with spOk true and the file written does not report, though the
        // entry is removed. A first attempt where the file write fails reports right away and
        // keeps the entry. Retries report only when terminal.
        boolean driftVerdict = attempt == 0 ? !pendingEntry.spOk || !fileOk : terminal;
        if (!driftVerdict) {
            return;
        }
        writeReport(context, record, pendingEntry, attempt, fileOk, fileOk ? "ok" : (fail != null ? fail : "fail")
                , detail, costMs, fileSize);
    }

    /** 重试链结束：移除登记项并上报（cost 与文件大小记 -1） */
    static void finishPending(Context context, IdentityFileProbe.IdentityRecord record, int attempt,
                              boolean fileOk, String fail, String detail) {
        PendingEntry pendingEntry;
        synchronized (pendingMap) {
            pendingEntry = pendingMap.remove(record.eid);
        }
        if (pendingEntry == null) {
            return;
        }
        writeReport(context, record, pendingEntry, attempt, fileOk, fileOk ? "ok" : fail, detail, -1, -1);
    }

    /** 组装上报字段并发送 */
    private static void writeReport(Context context, IdentityFileProbe.IdentityRecord record, PendingEntry pendingEntry
            , int attempt, boolean fileOk, String stage, String detail, long costMs, long fileSize) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("eid", record.eid);
            extra.put("event_time", record.et);
            extra.put("sp_ok", pendingEntry.spOk ? 1 : 0);
            extra.put("sp_k", pendingEntry.spKey);
            extra.put("sp_ver", record.sp);
            extra.put("file_ok", fileOk ? 1 : 0);
            extra.put("attempt", attempt); // 0 = 首次写入，>0 = 重试
            extra.put("gen", record.gen);
            extra.put("cost", costMs);
            long pfFree = -1; // 应用 files 目录可用空间，取不到为 -1
            try {
                pfFree = context.getFilesDir().getUsableSpace();
            } catch (Throwable ignored) {
            }
            extra.put("free", pfFree);
            EventReporter.report(context, "identity_file_v1", "publish", stage, fileSize, detail,
                  pendingEntry.did, extra,
                  "sp" + (pendingEntry.spOk ? 1 : 0) + (attempt > 0 ? "|final" : ""));
        } catch (Throwable t) {
            Logger.i(TAG, "report failed, " + t.getMessage());
        }
    }

    /** 投递到 DELAY_TASK 线程执行，任务异常与投递失败均只记日志 */
    static void postTask(final Runnable task) {
        try {
            // The wrapper logs exceptions from the commit instead of letting them propagate into
            // the executor thread.
            TaskExecutor.execute("DELAY_TASK", new Runnable() {

                @Override
                public void run() {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        Logger.i(TAG, "file task failed, " + t);
                    }
                }
            });
        } catch (Throwable t) {
            Logger.i(TAG, "file task rejected, " + t);
        }
    }

}
