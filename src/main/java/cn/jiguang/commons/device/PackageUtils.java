/*
 * Looks up PackageInfo for the running app or for any other package, and derives labels, install
 * types, signature digests, install times, requested permissions and service data from it.
 * queryPackageInfo is the central path: it picks query flags, checks a cache keyed by package name
 * and flags, and falls back from PackageManager to a direct Binder transaction. For other
 * packages, DataCollectionController narrows the flags. Several getters return an empty value when
 * their dangerous argument is false. Static caches hold package info, signature digests, labels
 * and the app's own default flags; the package and label caches are pruned at 100 entries.
 */
package cn.jiguang.commons.device;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import cn.jiguang.commons.datacollect.DataCollectionController;
import cn.jiguang.commons.log.Logger;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PackageUtils {
    /**
     * Filled lazily under the class lock in getPackageInfoFromBinder. It is volatile so the
     * double-checked read outside the lock sees the finished object.
     */
    private static volatile Object binderInterface = null;
    /**
     * Keyed by packageName + "_" + flags, so one package queried with different flags takes
     * separate entries.
     */
    private static final ConcurrentHashMap<String, PackageInfo> packageInfoCache = new ConcurrentHashMap<>();
    /**
     * Keyed by packageName + "_" + digest name; only non-empty digests are stored.
     */
    private static final ConcurrentHashMap<String, String> signatureCache = new ConcurrentHashMap<>();
    /**
     * Keyed by the plain package name.
     */
    private static final ConcurrentHashMap<String, String> labelCache = new ConcurrentHashMap<>();
    /**
     * Default flag set for the app's own package when callers pass no flags. It is set once by
     * compare-and-set, so racing threads settle on one value.
     */
    private static final AtomicReference<Integer> flagsCache = new AtomicReference<>(null);
    /**
     * Empty means not yet read; getCurrentPackageName fills it on first use.
     */
    private static String currentPackageName = "";

    public static PackageInfo getCurrentPackageInfo() {
        return queryPackageInfo(AppContextHolder.getContext().getPackageName(), false, 0, false);
    }

    private static String getCurrentPackageName() {
        if (!TextUtils.isEmpty(currentPackageName)) {
            return currentPackageName;
        }
        currentPackageName = AppContextHolder.getContext().getPackageName();
        return currentPackageName;
    }

    public static boolean isCurrentPackage(String packageName) {
        return TextUtils.equals(packageName, getCurrentPackageName());
    }

    public static PackageInfo getPackageInfo(String packageName, boolean dangerous) {
        return queryPackageInfo(packageName, dangerous, 0, false);
    }

    /**
     * For the app itself, compatible mode passes the caller's flags through unchanged (0 stays 0);
     * otherwise it uses the full set plus the caller's flags. For another package, services are
     * always requested, signatures only if item 1038 is allowed, and permissions only if item 1300
     * is allowed. The caller's flags are then added with the disallowed bits removed. Example:
     * 1038 denied, 1300 allowed, flags GET_SIGNATURES|GET_META_DATA gives
     * GET_SERVICES|GET_PERMISSIONS|GET_META_DATA.
     */
    private static int buildQueryFlags(boolean isCurrentPackage, boolean dangerous, int flags, boolean dataCollectionCompatible) {
        int queryFlags = 0;
        if (isCurrentPackage) {
            if (dataCollectionCompatible) {
                queryFlags = flags;
            } else {
                // 0x108f: activities、receivers、services、providers、meta-data、permissions
                queryFlags = 0x108f | getBaseFlags();
                if (flags != 0) {
                    queryFlags |= flags;
                }
            }
        } else {
            DataCollectionController controller = DataCollectionController.getInstance();
            boolean allowSignatures = controller.shouldCollectData(1038, dangerous);
            boolean allowPermissions = controller.shouldCollectData(1300, dangerous);

            queryFlags = PackageManager.GET_SERVICES;
            if (allowSignatures) {
                queryFlags |= PackageManager.GET_SIGNATURES;
                // GET_SIGNING_CERTIFICATES exists only from API 28, so it is added and stripped
                // only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    queryFlags |= PackageManager.GET_SIGNING_CERTIFICATES;
                }
            }

            if (allowPermissions) {
                queryFlags |= PackageManager.GET_PERMISSIONS;
            }

            // 调用方传入的标志中去掉未允许采集的部分
            if (flags != 0) {
                int frameworkFlags = flags;
                if (!allowSignatures) {
                    frameworkFlags &= ~PackageManager.GET_SIGNATURES;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        frameworkFlags &= ~PackageManager.GET_SIGNING_CERTIFICATES;
                    }
                }
                if (!allowPermissions) {
                    frameworkFlags &= ~PackageManager.GET_PERMISSIONS;
                }
                queryFlags |= frameworkFlags;
            }
        }
        return queryFlags;
    }

    /**
     * Gives the same flags queryPackageInfo would build for another package with no caller flags.
     */
    public static int getPackageFlags(boolean dangerous) {
        return buildQueryFlags(false, dangerous, 0, false);
    }

    /**
     * On API 28 and later both signing flags are set, so both signatures and signingInfo can be
     * filled.
     */
    private static int getBaseFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES)
                : PackageManager.GET_SIGNATURES;
    }

    /**
     * Returns null for an empty name or when every lookup fails. Any throwable is logged and also
     * yields null.
     */
    public static PackageInfo queryPackageInfo(
            String packageName,
            boolean dangerous,
            int flags,
            boolean strictCollection
    ) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        try {
            boolean isCurrentPackage = TextUtils.equals(packageName, getCurrentPackageName());

            PackageInfo info = null;
            // The app's own package is tried first with the full flag set. Example with flags 0:
            // the key is pkg_ plus the default flags. If that lookup fails, the next block retries
            // in compatible mode, which for flags 0 queries with 0.
            if (isCurrentPackage) {
                int cacheFlags;
                // Caller flags skip flagsCache, so the cached default stays the plain full set.
                if (flags != 0) {
                    cacheFlags = 0x108f | getBaseFlags() | flags;
                } else {
                    Integer cachedFlags = flagsCache.get();
                    if (cachedFlags != null) {
                        cacheFlags = cachedFlags;
                    } else {
                        cacheFlags = 0x108f | getBaseFlags();
                        // A failed compare-and-set means another thread stored first; reading its
                        // value keeps both threads on the same cache key.
                        if (!flagsCache.compareAndSet(null, cacheFlags)) {
                            cacheFlags = flagsCache.get();
                        }
                    }
                }

                String cacheKey = buildCacheKey(packageName, cacheFlags);
                info = packageInfoCache.get(cacheKey);
                if (info == null) {
                    info = getPackageInfoFromManager(packageName, cacheFlags);
                    if (info != null) {
                        // Trimming runs before the put, so this call never evicts the new entry.
                        trimPackageCache();
                        packageInfoCache.put(cacheKey, info);
                    }
                }
            }

            // Reached for other packages, and for the app itself when the first lookup returned
            // null.
            if (info == null) {
                int buildFlags;
                // strictCollection with non-zero flags sends the caller's flags as given, skipping
                // the filtering in buildQueryFlags.
                if (strictCollection && flags != 0) {
                    buildFlags = flags;
                } else {
                    buildFlags = buildQueryFlags(isCurrentPackage, dangerous, flags, true);
                }
                String cacheKey = buildCacheKey(packageName, buildFlags);

                info = packageInfoCache.get(cacheKey);
                if (info == null) {
                    info = getPackageInfoFromManager(packageName, buildFlags);
                    if (info != null) {
                        trimPackageCache();
                        packageInfoCache.put(cacheKey, info);
                    }
                }
            }

            return info;
        } catch (Throwable t) {
            Logger.error("PackageUtils", "get package info error: " + packageName, t);
            return null;
        }
    }

    public static PackageInfo getPackageInfoWithFlags(String packageName, boolean dangerous, int flags) {
        return queryPackageInfo(packageName, dangerous, flags, false);
    }

    /**
     * At 100 or more entries, removes every key that does not start with the running app's package
     * plus an underscore, so the app's own entries stay.
     */
    private static void trimPackageCache() {
        if (packageInfoCache.size() < 100) {
            return;
        }

        String currentPackage = AppContextHolder.getContext().getPackageName();
        String prefix = currentPackage + "_";

        // A ConcurrentHashMap key-set iterator allows removal while other threads change the map.
        Iterator<String> iterator = ((AbstractMap<String, PackageInfo>) packageInfoCache).keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!key.startsWith(prefix)) {
                iterator.remove();
            }
        }

        Logger.info("PackageUtils", "Cache full, cleared non-current app entries");
    }

    private static String buildCacheKey(String packageName, int flags) {
        return packageName + "_" + flags;
    }

    /**
     * Prunes labelCache the same way trimPackageCache prunes the package cache, with the current
     * package name plus an underscore as the kept prefix.
     */
    private static void trimLabelCache() {
        if (labelCache.size() < 100) {
            return;
        }

        String prefix = getCurrentPackageName() + "_";

        Iterator<String> iterator = ((AbstractMap<String, String>) labelCache).keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!key.startsWith(prefix)) {
                iterator.remove();
            }
        }
    }

    /**
     * Tries PackageManager first; an exception or a null result moves on to the Binder path. The
     * Binder result is accepted only if it carries a package name. If both fail, the result is
     * null.
     */
    private static PackageInfo getPackageInfoFromManager(String packageName, int flags) {
        try {
            PackageInfo packageInfo = AppContextHolder.getContext().getPackageManager().getPackageInfo(packageName, flags);
            if (packageInfo != null) {
                return packageInfo;
            }
        } catch (Throwable t) {
        }

        try {
            PackageInfo packageInfo = getPackageInfoFromBinder(packageName, flags);
            if (packageInfo != null && !TextUtils.isEmpty(packageInfo.packageName)) {
                return packageInfo;
            }
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * Returns the cached label if there is one; otherwise the loaded application label, and
     * failing that the package name. Either of the last two is truncated and cached.
     */
    public static String getAppLabel(PackageInfo packageInfo) {
        if (packageInfo == null) {
            return null;
        }
        String packageName = packageInfo.packageName;
        if (packageInfo.applicationInfo == null || TextUtils.isEmpty(packageName)) {
            return null;
        }

        String cached = labelCache.get(packageName);
        if (cached != null) {
            return cached;
        }
        try {
            PackageManager pm = AppContextHolder.getContext().getPackageManager();
            String label = truncateLabel(packageInfo.applicationInfo.loadLabel(pm).toString());
            if (!TextUtils.isEmpty(label)) {
                putLabelCache(packageName, label);
                return label;
            }
        } catch (Throwable ignored) {
        }

        // Loading threw or gave an empty label, so the truncated package name is used instead.
        String label = truncateLabel(packageName);
        putLabelCache(packageName, label);
        return label;
    }

    public static String getCurrentAppLabel() {
        return getAppLabel(getCurrentPackageInfo());
    }

    /**
     * Empty names or labels are skipped, so the cache never stores an empty value.
     */
    private static void putLabelCache(String packageName, String label) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(label)) {
            return;
        }
        trimLabelCache();
        labelCache.put(packageName, label);
    }

    // 去掉换行和制表符，并截断到约30字节
    private static String truncateLabel(String label) {
        if (!TextUtils.isEmpty(label)) {
            // Every carriage return, line feed and tab is removed.
            Pattern pattern = Pattern.compile("\n|\r|\r\n|\n\r|\t");
            Matcher matcher = pattern.matcher(label);
            String after = matcher.replaceAll("");
            try {
                byte[] bytes = after.getBytes();
                if (bytes.length <= 30) {
                    return after;
                }
                // Byte length uses the platform default charset, while the cut decodes the first
                // 30 bytes as UTF-8 and keeps that many characters. Example: 15 three-byte CJK
                // characters are 45 bytes; 30 bytes decode to 10 characters, so the first 10 are
                // kept. A character split at byte 30 decodes to a replacement character that still
                // counts as one.
                String s1 = new String(bytes, 0, 30, "UTF-8");
                int size = s1.length();
                label = after.substring(0, size);
            } catch (Throwable ignored) {
                return label;
            }
        }
        return label;
    }

    // 通过Binder事务直接查询PackageInfo
    private static PackageInfo getPackageInfoFromBinder(String packageName, int flags) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        } else {
            try {
                // Double-checked: the reflective lookup of a static accessor runs once under the
                // class lock, and later calls reuse binderInterface.
                if (binderInterface == null) {
                    synchronized(PackageUtils.class) {
                        if (binderInterface == null) {
                            String className = new String(Base64.decode("YW5kcm9pZC5hcHAuQWN0aXZpdHlUaHJlYWQ=", 0));
                            String methodName = new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", 0));
                            binderInterface = Class.forName(className).getMethod(methodName).invoke((Object)null);
                        }
                    }
                }
                // The resolved object is used as an IInterface to reach its Binder; any other type
                // throws and is caught below.
                IBinder iBinder = ((IInterface)binderInterface).asBinder();
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The request parcel carries the interface token, the package name, the flags
                    // widened to long, then an int 0, and is sent as transaction code 3.
                    data.writeInterfaceToken(iBinder.getInterfaceDescriptor());
                    data.writeString(packageName);
                    data.writeLong(flags);
                    data.writeInt(0);
                    iBinder.transact(3, data, reply, 0);
                    // readException rethrows a remote failure. After it, a non-zero int means a
                    // PackageInfo follows and zero means none.
                    reply.readException();
                    if (reply.readInt() != 0) {
                        return PackageInfo.CREATOR.createFromParcel(reply);
                    }
                } finally {
                    // Both parcels go back to the pool, even when the method returns early from
                    // inside the try.
                    data.recycle();
                    reply.recycle();
                }
            } catch (Throwable e) {
                Logger.warn("PackageUtils", "b method failed: " + packageName + ", error: " + e.getMessage());
            }

            return null;
        }
    }

    /**
     * Codes: 2 for an updated system app, 1 for a system app, 3 for a sourceDir under /system/,
     * /vendor/ or /product/ or one lacking the package name, 0 otherwise, -1 when unknown.
     * Example: a non-system app with sourceDir /data/app/com.x-1/base.apk and package com.x gives
     * 0. With collect false the path is never read, so the result is -1.
     */
    private static int resolveInstallType(ApplicationInfo applicationInfo, boolean collect) {
        if (applicationInfo == null) {
            return -1;
        }
        try {
            boolean systemApp = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (systemApp) {
                boolean updatedSystemApp = (applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                if (updatedSystemApp) {
                    return 2;
                }
                return 1;
            }
            String sourceDir = null;
            if (collect && applicationInfo != null) {
                sourceDir = applicationInfo.sourceDir;
            }
            if (TextUtils.isEmpty(sourceDir)) {
                return -1;
            }
            if (sourceDir.startsWith("/system/") ||
                    sourceDir.startsWith("/vendor/") ||
                    sourceDir.startsWith("/product/")) {
                return 3;
            }
            if (!sourceDir.contains(applicationInfo.packageName)) {
                return 3;
            }
            return 0;
        } catch (Throwable t) {
            return -1;
        }
    }

    private static String getSignatureHash(PackageInfo packageInfo, String algorithm) {
        if (packageInfo == null) {
            return "";
        }

        String cacheKey = packageInfo.packageName + "_" + algorithm;

        String cached = signatureCache.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        Signature[] signatures = null;
        if (packageInfo != null) {
            // Before API 28 signatures come from the legacy field. From API 28 signingInfo is
            // used: the APK signers when there are several, otherwise the certificate history.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                signatures = packageInfo.signatures;
            } else if (packageInfo.signingInfo != null) {
                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    signatures = packageInfo.signingInfo.getApkContentsSigners();
                } else {
                    signatures = packageInfo.signingInfo.getSigningCertificateHistory();
                }
            }
        }

        if (signatures == null || signatures.length == 0) {
            return "";
        }

        try {
            // Only the first signature is hashed.
            byte[] signatureData = signatures[0].toByteArray();
            byte[] result = null;

            // Only the three known digest names produce a value; any other name returns an empty
            // string and nothing is cached.
            if (TextUtils.equals(algorithm, PackageConstants.FIRST_SIGNATURE_DIGEST)) {
                result = ByteUtils.firstDigest(signatureData);
            } else if (TextUtils.equals(algorithm, PackageConstants.SECOND_SIGNATURE_DIGEST)) {
                result = ByteUtils.secondDigest(signatureData);
            } else if (TextUtils.equals(algorithm, PackageConstants.THIRD_SIGNATURE_DIGEST)) {
                result = ByteUtils.thirdDigest(signatureData);
            }

            if (result == null) {
                return "";
            }

            // The digest is hex-encoded with colon separators and cached per package and
            // algorithm.
            String rs = ByteUtils.toHex(result, ':');
            signatureCache.put(cacheKey, rs);
            return rs;
        } catch (Throwable t) {
        }
        return "";
    }


    public static long getFirstInstallTime(
            PackageInfo packageInfo,
            boolean dangerous
    ) {
        // Like the other dangerous-gated getters, false returns 0, and so does a null packageInfo.
        if (!dangerous) return 0;
        return packageInfo != null ? packageInfo.firstInstallTime : 0;
    }

    public static long getLastUpdateTime(
            PackageInfo packageInfo,
            boolean dangerous
    ) {
        if (!dangerous) return 0;
        return packageInfo != null ? packageInfo.lastUpdateTime : 0;
    }

    public static String[] getRequestedPermissions(
            PackageInfo packageInfo,
            boolean dangerous
    ) {
        // Returns null both when gated off and when packageInfo is null.
        if (!dangerous) return null;
        return packageInfo != null ? packageInfo.requestedPermissions : null;
    }

    public static boolean isSpecialInstallType(int installType) {
        // Matches codes 1, 2 and 3 of resolveInstallType; 0 and -1 are not special.
        return installType == 1 || installType == 2 || installType == 3;
    }

    public static boolean isSpecialInstall(
            PackageInfo packageInfo
    ) {
        if (packageInfo == null
                || packageInfo.applicationInfo == null) {
            return false;
        }
        // Collection item 1033 decides whether sourceDir may be read. When it is denied, only the
        // system flags can make an app special.
        boolean allow = DataCollectionController.getInstance()
                .shouldCollectData(1033, false);
        return isSpecialInstallType(
                resolveInstallType(
                        packageInfo.applicationInfo,
                        allow
                )
        );
    }

    public static int getInstallType(
            PackageInfo packageInfo,
            boolean dangerous
    ) {
        if (packageInfo == null
                || packageInfo.applicationInfo == null) {
            return -1;
        }
        // dangerous is passed as the collect switch, so false limits the answer to the system-flag
        // checks or -1.
        return resolveInstallType(
                packageInfo.applicationInfo,
                dangerous
        );
    }

    public static String getFirstSignatureHash(PackageInfo info, boolean dangerous) {
        if (!dangerous) return "";
        return getSignatureHash(info, PackageConstants.FIRST_SIGNATURE_DIGEST);
    }

    public static String getSecondSignatureHash(PackageInfo info, boolean dangerous) {
        if (!dangerous) return "";
        return getSignatureHash(info, PackageConstants.SECOND_SIGNATURE_DIGEST);
    }

    public static String getThirdSignatureHash(PackageInfo info, boolean dangerous) {
        if (!dangerous) return "";
        return getSignatureHash(info, PackageConstants.THIRD_SIGNATURE_DIGEST);
    }

    public static String[] getServiceNames(PackageInfo pkg) {
        try {
            // Gives an empty array for a missing package or one with no services. Names keep the
            // order of pkg.services.
            if (pkg == null || pkg.services == null || pkg.services.length == 0) {
                return new String[0];
            }
            ServiceInfo[] serviceInfos = pkg.services;
            String[] serviceStrings = new String[serviceInfos.length];
            if (serviceInfos != null && serviceInfos.length > 0) {
                for (int i = 0; i < serviceInfos.length; ++i) {
                    serviceStrings[i] = serviceInfos[i].name;
                }
            }

            return serviceStrings;
        } catch (Throwable t) {
            return new String[0];
        }
    }

    /**
     * Each service class found adds its own bit: push 2, auth 1, old auth 4, so push plus old auth
     * gives 6. An exception keeps the bits found before it. dangerous false gives 0.
     */
    public static int getServiceBitmask(String packageName, boolean dangerous) {
        if (!dangerous) return 0;
        int bitmask = 0;
        try {
            PackageManager packageManager = AppContextHolder.getContext().getPackageManager();

            Intent intentPush = new Intent();
            intentPush.setClassName(packageName, PackageConstants.PUSH_SERVICE_CLASS);
            if (packageManager.resolveService(intentPush, 0) != null) {
                bitmask += 2;
            }

            Intent intentAuth = new Intent();
            intentAuth.setClassName(packageName, PackageConstants.AUTH_SERVICE_CLASS);
            if (packageManager.resolveService(intentAuth, 0) != null) {
                bitmask += 1;
            }

            Intent intentAuthOld = new Intent();
            intentAuthOld.setClassName(packageName, PackageConstants.OLD_AUTH_SERVICE_CLASS);
            if (packageManager.resolveService(intentAuthOld, 0) != null) {
                bitmask += 4;
            }
        } catch (Throwable t) {
        }
        return bitmask;
    }

}
