/*
 * Reports an identity violation once per distinct operation and stack trace within a process. The
 * report carries the process name, the operation and the full stack text as "pn", "op" and "stk".
 * It is sent through BusinessExceptionReporter under the "identity_violation" sub type.
 */
package cn.jiguang.reporter;

import android.content.Context;
import android.util.Log;

import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.commons.log.Logger;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class IdentityViolationReporter {

    // Keys (op + stack trace hash) already reported in this process.
    private static final Set<String> reportedKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public static void reportIdentityViolation(final Context context, final String op, final Throwable throwable) {
        try {
            if (context == null) {
                return;
            }
            Context applicationContext = context.getApplicationContext();
            final Context appContext = applicationContext != null ? applicationContext : context;
            // Without a throwable, a new Throwable records the stack at this call, so the report
            // still shows where it came from.
            Throwable t = (throwable != null) ? throwable : new Throwable();
            final String stackTraceString = Log.getStackTraceString(t);
            // Only the hash of the trace is kept in the key. The same op with the same trace gives
            // the same key, and two traces with equal hashes also count as one.
            final String key = op + "|" + stackTraceString.hashCode();
            // The key is recorded before the report is built, so if a later step throws, this
            // violation is not retried.
            if (!reportedKeys.add(key)) {
                Logger.d("IdentityViolationReporter", "dup in process, skip: op=" + op);
                return;
            }
            final String processName = ProcessRole.getCurrentProcessName(appContext);
            JSONObject data = new JSONObject();
            data.put("pn", processName);
            data.put("op", op);
            data.put("stk", stackTraceString);
            BusinessExceptionReporter.reportBusinessException(appContext, "identity_violation", data);
        } catch (Throwable e) {
            Logger.w("IdentityViolationReporter", "report failed, " + e.getMessage());
        }
    }
}
