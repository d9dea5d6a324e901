package cn.jiguang.commons.util;

import android.content.Context;

import cn.jiguang.commons.device.AppContextHolder;

/**
 * The commons packages' entry to the application context held by {@link AppContextHolder}.
 */
public abstract class ContextHolder {

    public static Context getContext() {
        return getContext(null);
    }

    public static Context getContext(Context context) {
        // The one holder is the device helpers' AppContextHolder, set when the library starts.
        return AppContextHolder.init(context);
    }

}
