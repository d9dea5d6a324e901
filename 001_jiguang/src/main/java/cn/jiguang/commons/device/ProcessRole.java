package cn.jiguang.commons.device;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The process role: the owner of the stores is the app's main process, the one named like the
 * package ({@link PackageHelper#checkMainProcess}). The other names of this role extend it.
 */
public class ProcessRole {

    public static String getCurrentProcessName(Context context) {
        return PackageHelper.getProcessName();
    }

    public static String getProcessName(Context context) {
        return getCurrentProcessName(context);
    }

    public static boolean isMainProcess(Context context) {
        return PackageHelper.checkMainProcess(context);
    }

    public static boolean isOwnerProcess(Context context) {
        return isMainProcess(context);
    }

    public static boolean isOwner(Context context) {
        return isMainProcess(context);
    }

    /** Whether the app declares a component that runs in a process other than the main one. */
    public static boolean isMultiProcess(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                            | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
            ComponentInfo[][] groups = {info.activities, info.services, info.receivers, info.providers};
            for (ComponentInfo[] group : groups) {
                if (group == null) continue;
                for (ComponentInfo c : group) {
                    if (c.processName != null && !c.processName.equals(context.getPackageName())) return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
