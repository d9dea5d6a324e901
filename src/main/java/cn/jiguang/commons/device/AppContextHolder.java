/*
 * Keeps one application Context for the package. init sets it once and getContext reads it back,
 * returning null until then.
 */
package cn.jiguang.commons.device;

import android.content.Context;

public class AppContextHolder {
    private static volatile Context appContext;

    private AppContextHolder() {
    }

    public static Context getContext() {
        return appContext;
    }

    public static Context init(Context context) {
        // Later calls and null arguments leave the stored value unchanged and just return it.
        if (null == appContext && null != context) {
            synchronized (AppContextHolder.class) {
                if (null == appContext) {
                    appContext = context.getApplicationContext();
                }
            }
        }
        return appContext;
    }
}
