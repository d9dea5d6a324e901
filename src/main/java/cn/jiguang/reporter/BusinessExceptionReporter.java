/*
 * Sends a business exception event with a sub type and optional JSON data. It checks the input on
 * the caller's thread, then builds the payload and calls ReportSender on the "NORMAL_TASK"
 * executor. Failures on either thread are logged as warnings and never thrown to the caller.
 */
package cn.jiguang.reporter;

import android.content.Context;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.report.ReportSender;
import cn.jiguang.executor.TaskExecutor;

import org.json.JSONObject;

public final class BusinessExceptionReporter {

    public static void reportBusinessException(final Context context, final String subType, final JSONObject data) {
        try {
            // A null context or an empty sub type drops the report silently.
            if (context == null || subType == null || subType.length() == 0) {
                return;
            }
            Context applicationContext = context.getApplicationContext();
            // The application context is captured so the queued task does not hold a short-lived
            // context. The passed context is used when none is available.
            final Context appContext = applicationContext != null ? applicationContext : context;
            TaskExecutor.execute("NORMAL_TASK", new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("sub_type", subType);
                        if (data != null) {
                            payload.put("data", data);
                        } else {
                            // An empty object keeps "data" present in every payload.
                            payload.put("data", new JSONObject());
                        }
                        Logger.d("BusinessExceptionReporter", "business_exception -> " + payload);
                        ReportSender.send(appContext, payload, "business_exception");
                    } catch (Throwable e) {
                        Logger.w("BusinessExceptionReporter", "report failed, " + e.getMessage());
                    }
                }
            });
        } catch (Throwable e) {
            Logger.w("BusinessExceptionReporter", "report failed, " + e.getMessage());
        }
    }
}
