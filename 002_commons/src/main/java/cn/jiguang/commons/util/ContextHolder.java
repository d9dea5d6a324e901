package cn.jiguang.commons.util;

import android.content.Context;

import cn.jiguang.commons.device.AppContextHolder;

/**
 * 002's entry to the application context held by {@link AppContextHolder}.
 */
public abstract class ContextHolder {

    public static Context getContext() {
        return getContext(null);
    }

    public static Context getContext(Context context) {
        // The one holder is 001's AppContextHolder, set when the library starts.
        return AppContextHolder.init(context);
    }

}
