package cn.jiguang.commons.util;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the application context, resolved lazily on first access.
 */
public abstract class ContextHolder {

    private static final AtomicReference contextRef = new AtomicReference();

    public static Context getContext() {
        return getContext(null);
    }

    public static Context getContext(Context context) {
        Context cachedContext = (Context) contextRef.get();
        if (cachedContext == null) {
            cachedContext = context != null ? context.getApplicationContext() : AppUtils.getApplication();
            contextRef.set(cachedContext);
        }
        return cachedContext;
    }

}
