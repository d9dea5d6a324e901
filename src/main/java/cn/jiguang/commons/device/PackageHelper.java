/*
 * Answers package questions on the device: whether the current process is the app's main process,
 * and whether a package has a launchable activity, can handle a "package|uri" component string, or
 * holds the INTERNET permission or an info or launcher activity. The process name and the
 * main-process answer are kept in static fields. The package checks take the context from
 * AppContextHolder and mostly turn failures into false.
 */
package cn.jiguang.commons.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;

public final class PackageHelper {

    /**
     * Reused only when non-empty, so a failed or empty lookup is tried again on the next call.
     */
    private static String processName;
    /**
     * Null until the first checkMainProcess call; after that the answer is never recomputed.
     */
    private static Boolean isMainProcess;

    public static boolean checkMainProcess(Context context) {
        if (isMainProcess == null) {
            isMainProcess = context.getPackageName().equals(
                    getProcessName()
            );
        }
        return isMainProcess;
    }

    /**
     * On API 28 and up, Application.getProcessName is tried first, with /proc/self/cmdline as the
     * fallback. Any throwable leaves the field as it was, which may still be null.
     */
    static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
                if (!TextUtils.isEmpty(processName)) {
                    return processName;
                }
            }
            processName = readProcessCmdline();
        } catch (Throwable e) {
            //ignore
        }
        return processName;
    }

    /**
     * The cmdline file holds NUL-separated arguments, and the labelled break stops at the first
     * zero byte, so only the first argument is kept: "com.app:push\0x\0" gives "com.app:push".
     * Each byte is cast straight to a char.
     */
    private static String readProcessCmdline() {
        StringBuilder sb = new StringBuilder();
        try (FileInputStream is = new FileInputStream("/proc/self/cmdline")) {
            int len;
            byte[] buffer = new byte[256];
            reading:
            while ((len = is.read(buffer)) > 0) {
                for (int i = 0; i < len; ++i) {
                    if (buffer[i] != 0) {
                        sb.append((char) buffer[i]);
                    } else {
                        break reading;
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure yields "", which getProcessName treats as unresolved.
            return "";
        }
        return sb.toString();
    }

    public static boolean hasLaunchActivity(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            try {
                PackageManager pm = AppContextHolder.getContext().getPackageManager();

                Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
                if (launchIntent == null) {
                    return false;
                } else {
                    // MATCH_DEFAULT_ONLY only accepts activities whose filters include
                    // CATEGORY_DEFAULT.
                    ResolveInfo resolveInfo = pm.resolveActivity(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (resolveInfo != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Expects "package|uri". With "foo|" the split drops the trailing empty piece and returns
     * false at the length check. With "foo||x" the uri is empty, so parseIntent returns null and
     * the resulting NullPointerException is caught, giving false.
     */
    public static boolean canResolveComponent(String component) {
        try {
            PackageManager pm = AppContextHolder.getContext().getPackageManager();

            String[] splitStr = component.split("\\|");
            if (splitStr.length <= 1) {
                return false;
            }
            String uri = splitStr[1];
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                intent = parseIntent(uri, Intent.URI_ALLOW_UNSAFE);
            } else {
                intent = parseIntent(uri, 0);
            }
            intent.setPackage(splitStr[0]);
            if (pm.resolveActivity(intent, 0) != null) {
                return true;
            }
        } catch (Throwable e) {
            // ignore
        }
        return false;
    }

    private static Intent parseIntent(String component, int flags) throws URISyntaxException {
        if (TextUtils.isEmpty(component)) {
            return null;
        }
        Intent intent = Intent.parseUri(component, flags);
        // The BROWSABLE category is added, and the explicit component and selector are cleared.
        // Resolution then rests on the parsed action, data and categories within the package set
        // by the caller.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        return intent;
    }

    public static boolean hasInternetPermissionOrActivity(String packageName) {
        // This call sits outside any try, so a failure here reaches the caller, unlike the later
        // steps.
        PackageManager pm = AppContextHolder.getContext().getPackageManager();
        try {
            if (pm.checkPermission(Manifest.permission.INTERNET, packageName) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Throwable e) {
            // ignore
        }

        // Looks first for a MAIN activity in CATEGORY_INFO, then swaps to CATEGORY_LAUNCHER.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_INFO);
            intent.setPackage(packageName);
            ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
            if (resolveInfo == null) {
                intent.removeCategory(Intent.CATEGORY_INFO);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(packageName);
                resolveInfo = pm.resolveActivity(intent, 0);
            }
            // The copied intent is built but not returned, so the result depends only on whether
            // either lookup resolved.
            Intent result = null;
            if (resolveInfo != null) {
                result = new Intent(intent);
                result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                result.setClassName(resolveInfo.activityInfo.packageName,
                        resolveInfo.activityInfo.name);
            }
            if (result == null) {
                return false;
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
