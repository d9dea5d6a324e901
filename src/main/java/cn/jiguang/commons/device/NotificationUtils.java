/*
 * Reports whether the app may post notifications. On API 24 and later it asks NotificationManager;
 * below that it reads the post-notification app-op by reflection. Both paths answer true when the
 * check itself fails, so callers see notifications as enabled unless the platform returns a clear
 * refusal.
 */
package cn.jiguang.commons.device;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import cn.jiguang.commons.log.Logger;

public final class NotificationUtils {

    public static boolean isNotificationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return checkNotificationEnabledApi24(context);
        }
        return checkNotificationOpCompat(context);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static boolean checkNotificationEnabledApi24(Context context) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager.areNotificationsEnabled();
        } catch (Throwable t) {
            Logger.warn("NotificationUtils", "invoke areNotificationsEnabled method failed, error:" + t.getMessage());
        }

        // Reached only after the call above threw, so a failed check counts as enabled.
        return true;
    }

    private static boolean checkNotificationOpCompat(Context context) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String packageName = context.getApplicationContext().getPackageName();
            int uid = applicationInfo.uid;

            // checkOpNoThrow and OP_POST_NOTIFICATION are looked up reflectively rather than
            // called directly; a missing member lands in the first catch and yields true.
            Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so the object passed to get is ignored.
            int value = (int) opPostNotificationValue.get(Integer.class);
            int result = (int) checkOpNoThrowMethod.invoke(manager, value, uid, packageName);
            // 0 is AppOpsManager.MODE_ALLOWED; any other mode, such as ignored or errored, counts
            // as disabled.
            return result == 0;
        } catch (ClassNotFoundException
                | NoSuchMethodException
                | NoSuchFieldException
                | InvocationTargetException
                | IllegalAccessException
                | RuntimeException e) {
            // Reflection and invocation failures return true without logging; only other
            // throwables reach the warning below.
            return true;
        } catch (Throwable other) {
            Logger.warn("NotificationUtils", "getNotificationStateCommon failed, other error:" + other.getMessage());
        }

        return true;
    }
}
