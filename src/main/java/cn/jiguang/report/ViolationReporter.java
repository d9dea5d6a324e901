package cn.jiguang.report;

import android.content.Context;

import cn.jiguang.reporter.IdentityViolationReporter;

/** The identity stores' name for {@link IdentityViolationReporter#reportIdentityViolation}. */
public class ViolationReporter {

    public static void report(Context context, String op, Throwable throwable) {
        IdentityViolationReporter.reportIdentityViolation(context, op, throwable);
    }
}
