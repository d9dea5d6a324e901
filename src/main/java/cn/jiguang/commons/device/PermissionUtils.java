/*
 * Checks the running app's permissions across API levels and combines the results into answers for
 * storage, package visibility, Bluetooth and location. checkPermission is the base check that the
 * combined methods build on. hasPermissionDefined reads the manifest's requested permissions
 * through PackageUtils. Errors are logged or swallowed and answered with false.
 */
package cn.jiguang.commons.device;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.commons.log.Logger;

public final class PermissionUtils {

    public static boolean hasStoragePermission() {
        // Storage permissions are consulted only up to API 28; later levels answer false.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    || checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return false;
    }

    public static boolean checkPermission(String perm) {
        boolean result = false;

        try {
            // Below API 23, permissions are granted at install, so the result is true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int targetSdkVersion = AppContextHolder.getContext().getApplicationInfo().targetSdkVersion;
                // Apps targeting API 23 or later use checkSelfPermission. Older targets are
                // checked through the matching app-op, and a permission with no app-op counts as
                // granted.
                if (targetSdkVersion >= Build.VERSION_CODES.M) {
                    result = (AppContextHolder.getContext().checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
                } else {
                    String op = AppOpsManager.permissionToOp(perm);
                    if (op == null) {
                        result = true;
                    } else {
                        AppOpsManager appOpsManager = (AppOpsManager) AppContextHolder.getContext().getSystemService(Context.APP_OPS_SERVICE);
                        // noteProxyOpNoThrow reports a mode instead of throwing; only MODE_ALLOWED
                        // counts.
                        int mode = appOpsManager.noteProxyOpNoThrow(op, AppContextHolder.getContext().getPackageName());
                        result = mode == AppOpsManager.MODE_ALLOWED;
                    }
                }
            } else {
                result = true;
            }
        } catch (Throwable t) {
            Logger.warn("PermissionUtils", "checkPermission error: " + t.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Checks the manifest's requested list, not whether the permission is granted. A null list
     * throws inside the try, is logged, and gives false.
     */
    public static boolean hasPermissionDefined(String permission) {
        if (TextUtils.isEmpty(permission)) {
            return false;
        }

        try {
            PackageInfo packageInfo = PackageUtils.getCurrentPackageInfo();
            if (packageInfo == null) {
                return false;
            }

            String[] permissions = packageInfo.requestedPermissions;
            for (String perm : permissions) {
                if (permission.equals(perm)) {
                    return true;
                }
            }
        } catch (Throwable t) {
            Logger.warn("PermissionUtils", "hasPermissionDefined error: " + t.getMessage());
        }

        return false;
    }

    public static boolean canQueryAllPackages() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int targetSdkVersion = AppContextHolder.getContext().getApplicationInfo().targetSdkVersion;
                // Apps targeting below API 30 are not subject to package visibility filtering, so
                // the answer is true.
                if (targetSdkVersion < Build.VERSION_CODES.R) {
                    return true;
                }
                // On API 30 or later with a target of 30 or later, declaring QUERY_ALL_PACKAGES in
                // the manifest is taken as enough.
                return hasPermissionDefined(Manifest.permission.QUERY_ALL_PACKAGES);
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * From API 31 scanning and reading devices need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; before
     * that BLUETOOTH and BLUETOOTH_ADMIN, plus a location permission from API 23.
     */
    public static boolean hasBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkPermission(Manifest.permission.BLUETOOTH_SCAN)
                    && checkPermission(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return checkPermission(Manifest.permission.BLUETOOTH)
                && checkPermission(Manifest.permission.BLUETOOTH_ADMIN)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasLocationPermission());
    }

    public static boolean hasLocationPermission() {
        // Either fine or coarse location is enough.
        return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                || checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
