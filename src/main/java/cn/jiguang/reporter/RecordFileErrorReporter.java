/*
 * Reports errors on record files once per combination of file type, operation, error kind and
 * optional write type in each process. Both public entry points go to one private method. The
 * second adds a write type and an extra stats object, and uses sub type "record_file_error_sp".
 * Data is sent through BusinessExceptionReporter. The boolean result only says whether a report
 * was queued.
 */
package cn.jiguang.reporter;

import android.content.Context;

import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.commons.log.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class RecordFileErrorReporter {

    // Keys (file | op | kind [| write type]) already reported in this process.
    private static final Set<String> reportedKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static boolean reportRecordFileError(Context context, String fileType, String operation, String errorType, long bytesAffected, String errorSummary) {
        return sendRecordFileErrorReport(context, "record_file_error", fileType, operation, errorType, bytesAffected, errorSummary, null, null);
    }

    public static boolean reportRecordFileErrorSp(Context context, String fileType, String operation, String errorType, long bytesAffected, String errorSummary, String writeType, JSONObject perSpStats) {
        return sendRecordFileErrorReport(context, "record_file_error_sp", fileType, operation, errorType, bytesAffected, errorSummary, writeType, perSpStats);
    }

    /**
     * Returns false for a missing context, file type, operation or error kind, for a duplicate
     * key, or on any exception. Returns true once the report is handed to the executor, before it
     * is actually sent.
     */
    private static boolean sendRecordFileErrorReport(Context context, String subType, String fileType, String operation, String errorType, long bytesAffected, String errorSummary, String writeType, JSONObject perSpStats) {
        try {
            if (context == null || fileType == null || operation == null || errorType == null) {
                return false;
            }
            String errorMessage = errorSummary;
            // Caps the message at 200 characters. For example, a 350-character summary is sent as
            // its first 200.
            if (errorMessage != null && errorMessage.length() > 200) {
                errorMessage = errorMessage.substring(0, 200);
            }
            // For example, "sp", "write", "io" with write type "commit" gives the key
            // "sp|write|io|commit"; without a write type it is "sp|write|io".
            String key = fileType + "|" + operation + "|" + errorType + (writeType == null ? "" : "|" + writeType);
            if (!reportedKeys.add(key)) {
                Logger.d("RecordFileErrorReporter", "dup in process, skip: " + key);
                return false;
            }
            Context applicationContext = context.getApplicationContext();
            Context appContext = applicationContext != null ? applicationContext : context;
            String processName = ProcessRole.getCurrentProcessName(appContext);
            // The caller's stats object itself receives the fields below, so the caller's copy is
            // changed and any of its keys with the same names are overwritten.
            JSONObject data = perSpStats != null ? perSpStats : new JSONObject();
            data.put("pn", processName);
            data.put("f", fileType);
            data.put("op", operation);
            data.put("k", errorType);
            data.put("sz", bytesAffected);
            if (writeType != null) {
                data.put("w", writeType);
            }
            if (errorMessage != null) {
                data.put("msg", errorMessage);
            }
            BusinessExceptionReporter.reportBusinessException(appContext, subType, data);
            return true;
        } catch (Throwable e) {
            Logger.w("RecordFileErrorReporter", "report failed, " + e.getMessage());
            return false;
        }
    }
}
