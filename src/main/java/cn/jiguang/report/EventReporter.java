package cn.jiguang.report;

import android.content.Context;

import cn.jiguang.reporter.RecordFileErrorReporter;

import org.json.JSONObject;

/** The identity stores' name for {@link RecordFileErrorReporter#reportRecordFileErrorSp}. */
public class EventReporter {

    public static boolean report(Context context, String fileType, String operation, String kind, long size,
                                 String detail, String writeType, JSONObject diag) {
        return RecordFileErrorReporter.reportRecordFileErrorSp(context, fileType, operation, kind, size, detail, writeType, diag);
    }

    /** The qualifier (for example "sp1|final") is kept with the write type, so each outcome is sent once. */
    public static boolean report(Context context, String fileType, String operation, String kind, long size,
                                 String detail, String writeType, JSONObject diag, String qualifier) {
        return report(context, fileType, operation, kind, size, detail, writeType + "|" + qualifier, diag);
    }
}
