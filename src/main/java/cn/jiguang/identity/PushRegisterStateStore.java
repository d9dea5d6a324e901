/*
 * Keeps a process-wide "push unregistered" flag in private SharedPreferences, backed by an
 * in-memory cache. isUnregistered loads the preference once under the class lock and then serves
 * the cached value. setUnregistered writes only when ProcessRole reports the owner process;
 * otherwise it logs a stack trace, reports a violation and returns false.
 */
package cn.jiguang.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.reporter.IdentityViolationReporter;
import cn.jiguang.commons.device.AppContextHolder;

public final class PushRegisterStateStore {

	private static final String PREFS_NAME = "cn.jpush.android.push_register";

	private static final String KEY_UNREGISTERED = "is_push_unregistered";

	private static final String TAG = "PushRegisterStateStore";

	private static volatile Boolean cachedUnregistered;

	private PushRegisterStateStore() {}

	/**
	 * The volatile fast path skips the lock after the first load. The second null check inside the
	 * lock stops two threads from both reading the preferences.
	 */
	public static boolean isUnregistered(Context context) {
		Boolean cached = cachedUnregistered;
		if (cached != null) {
			return cached;
		}
		synchronized (PushRegisterStateStore.class) {
			if (cachedUnregistered == null) {
				cachedUnregistered = readUnregistered(context);
			}
			return cachedUnregistered;
		}
	}

	/**
	 * Memory only: this persists nothing and skips the owner-process check.
	 */
	public static void cacheUnregistered(boolean unregistered) {
		cachedUnregistered = unregistered;
		Logger.info(TAG, "update in memory, unregistered=" + unregistered);
	}

	/**
	 * commit writes synchronously. The cache takes the new value even when commit returns false,
	 * so this process sees it either way.
	 */
	public static boolean setUnregistered(Context context, boolean unregistered) {
		Context appCtx = resolveAppContext(context);
		if (!checkWriter(appCtx, "setUnregistered")) {
			return false;
		}
		try {
			boolean committed = prefs(appCtx).edit()
					.putBoolean(KEY_UNREGISTERED, unregistered)
					.commit();
			cachedUnregistered = unregistered;
			Logger.info(TAG, "set unregistered=" + unregistered + ", commit=" + committed);
			return committed;
		} catch (Throwable t) {
			Logger.warn(TAG, "set unregistered failed, " + t.getMessage());
			return false;
		}
	}

	/**
	 * A missing context or a read exception yields false, and isUnregistered caches that like any
	 * other result until a setter replaces it.
	 */
	private static boolean readUnregistered(Context context) {
		Context appCtx = resolveAppContext(context);
		if (appCtx == null) {
			return false;
		}
		try {
			return prefs(appCtx).getBoolean(KEY_UNREGISTERED, false);
		} catch (Throwable t) {
			Logger.warn(TAG, "read unregistered failed, " + t.getMessage());
			return false;
		}
	}

	private static boolean checkWriter(Context appCtx, String op) {
		if (appCtx == null) {
			return false;
		}
		boolean owner = isOwnerProcess(appCtx);
		if (owner) {
			return true;
		}
		String msg = "push register state write violation, op=" + op
				+ ", cur process is not owner";
		// The new Throwable captures the caller's stack for both the log line and the violation
		// report.
		Throwable stack = new Throwable();
		Logger.error(TAG, msg + "\n" + Log.getStackTraceString(stack));
		IdentityViolationReporter.reportIdentityViolation(appCtx, "pushregister_" + op, stack);
		return false;
	}

	private static boolean isOwnerProcess(Context appCtx) {
		try {
			return ProcessRole.isOwnerProcess(appCtx);
		} catch (Throwable ignore) {
			return false;
		}
	}

	/**
	 * The application context is preferred. A null argument falls back to AppContextHolder, which
	 * may itself yield null and then fails the write or read.
	 */
	private static Context resolveAppContext(Context context) {
		if (context == null) {
			return AppContextHolder.getContext();
		}
		Context app = context.getApplicationContext();
		return (app != null) ? app : context;
	}

	private static SharedPreferences prefs(Context appCtx) {
		return appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
