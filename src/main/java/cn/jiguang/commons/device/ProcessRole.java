package cn.jiguang.commons.device;

import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The process role. The owner of the stores is the core's process: the process that the app's
 * manifest declares for its components outside the main one (the first such name). An app that
 * runs everything in its main process has no other process, and then the main process, the one
 * named like the package ({@link PackageHelper#checkMainProcess}), is the owner. The other
 * processes read the snapshots that the owner pushes. The other names of this role extend it.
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
        return isOwner(context);
    }

    public static boolean isOwner(Context context) {
        String core = getCoreProcessName(context);
        return core == null ? isMainProcess(context) : core.equals(getCurrentProcessName(context));
    }

    /** Whether the app declares a component that runs in a process other than the main one. */
    public static boolean isMultiProcess(Context context) {
        return getCoreProcessName(context) != null;
    }

    // The manifest does not change while the process runs, so it is read once; "" means none.
    private static volatile String coreProcessName;

    /** The first process other than the main one that the app declares for a component, or null. */
    private static String getCoreProcessName(Context context) {
        String name = coreProcessName;
        if (name == null) {
            name = findCoreProcessName(context);
            if (name == null) {
                return null;
            }
            coreProcessName = name;
        }
        return name.isEmpty() ? null : name;
    }

    /** "" when every component runs in the main process; null when the manifest can't be read. */
    private static String findCoreProcessName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                            | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
            ComponentInfo[][] groups = {info.activities, info.services, info.receivers, info.providers};
            for (ComponentInfo[] group : groups) {
                if (group == null) continue;
                for (ComponentInfo c : group) {
                    if (c.processName != null && !c.processName.equals(context.getPackageName())) return c.processName;
                }
            }
            return "";
        } catch (Throwable ignored) {
            return null;
        }
    }
}
