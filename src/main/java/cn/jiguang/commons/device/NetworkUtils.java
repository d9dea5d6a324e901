/*
 * Answers connectivity questions from ConnectivityManager: whether WiFi, mobile or any network is
 * connected, a label for the active network's type, and whether the active link has an IPv6
 * address. Every public method goes through getConnectivityManager and returns false or an empty
 * string when it yields null. On API 23 and later, the active network's capabilities decide when
 * it has validated internet. Otherwise the deprecated NetworkInfo path decides, through
 * matchesNetworkType or getNetworkTypeFromInfo. No state is kept between calls.
 */
package cn.jiguang.commons.device;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.Inet6Address;
import java.util.List;

import cn.jiguang.commons.log.Logger;

/**
 * 网络工具类
 * 提供网络连接状态检测和类型识别
 *
 */
public final class NetworkUtils {

    /**
     * 检查是否连接到WiFi
     *
     */
    public static boolean isWifiConnected() {
        // On API 23+, a validated network with a WiFi transport counts even when the legacy
        // NetworkInfo reports another type.
        return isNetworkConnectedByType(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * 检查是否连接到移动网络
     *
     */
    public static boolean isMobileConnected() {
        // When the legacy check decides, matchesNetworkType maps TYPE_MOBILE through isMobileType.
        // A legacy type such as TYPE_MOBILE_HIPRI therefore also counts.
        return isNetworkConnectedByType(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * 检查是否有可用的网络连接
     *
     */
    public static boolean isConnected() {
        // 10000 is not a platform network type. Here it means "any connected network", as handled
        // in matchesNetworkType and the default switch branch.
        return isNetworkConnectedByType(10000);
    }

    /**
     * 按类型检查网络连接
     *
     */
    private static boolean isNetworkConnectedByType(int networkType) {
        // On API 23+ the active network's capabilities are checked first. With no active network,
        // no capabilities, or internet not validated, the legacy NetworkInfo check decides.
        ConnectivityManager connectivityManager = getConnectivityManager();
        if (connectivityManager == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return matchesNetworkType(connectivityManager, networkType);
            }

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                return matchesNetworkType(connectivityManager, networkType);
            }

            boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            boolean isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

            // Example: a WiFi network that has INTERNET but lacks VALIDATED falls to
            // matchesNetworkType. That can still return true if NetworkInfo reports it connected
            // as TYPE_WIFI.
            if (!hasInternet || !isValidated) {
                return matchesNetworkType(connectivityManager, networkType);
            }

            // A validated network with a different transport still gets the legacy check, so
            // either source can confirm the type.
            switch (networkType) {
                case ConnectivityManager.TYPE_WIFI:
                    // Example: for a validated cellular network asked about TYPE_WIFI,
                    // hasTransport is false. The result then comes from the legacy check, which is
                    // false when NetworkInfo also reports a mobile type.
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                           matchesNetworkType(connectivityManager, networkType);
                case ConnectivityManager.TYPE_MOBILE:
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                           matchesNetworkType(connectivityManager, networkType);
                // For the any-type request, a validated internet network is enough.
                default:
                    return true;
            }
        } else {
            return matchesNetworkType(connectivityManager, networkType);
        }
    }

    /**
     * 获取当前网络类型
     *
     */
    public static String getNetworkType() {
        // Any Throwable from the lookup, including one from TelephonyUtils, is logged and ends in
        // the empty string returned after the catch.
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();

            if (connectivityManager == null) {
                Logger.warn("ConnectUtils", "ConnectivityManager null");
                // Empty here means no manager: either no context or no network-state permission.
                return "";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork == null) {
                    Logger.warn("ConnectUtils", "No active network");
                    // Each fallback in this branch hands off to the legacy NetworkInfo path, which
                    // can still name a type or return empty.
                    return getNetworkTypeFromInfo(connectivityManager);
                }

                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities == null) {
                    Logger.warn("ConnectUtils", "Network capabilities null");
                    return getNetworkTypeFromInfo(connectivityManager);
                }

                boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                boolean isValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

                if (!hasInternet || !isValidated) {
                    Logger.warn("ConnectUtils", "Network not connected");
                    return getNetworkTypeFromInfo(connectivityManager);
                }

                // Transports are checked in this order, so a network that reports both WiFi and
                // VPN transports is reported as "WiFi".
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return "WiFi";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // Cellular labels come unchanged from TelephonyUtils.getNetworkGeneration, on
                    // both this path and the legacy one.
                    return TelephonyUtils.getNetworkGeneration();
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return "Ethernet";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return "VPN";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    return "Bluetooth";
                } else {
                    Logger.warn("ConnectUtils", "Unknown network transport");
                    // A validated network with none of the five listed transports is labelled from
                    // its legacy type instead, which can give "Unknown".
                    return getNetworkTypeFromInfo(connectivityManager);
                }
            } else {
                return getNetworkTypeFromInfo(connectivityManager);
            }
        } catch (Throwable e) {
            Logger.error("ConnectUtils", "Error getting current network type: " + e.getMessage());
        }

        // An empty string means failure or no connection. "Unknown" is returned only for an
        // unrecognized legacy type.
        return "";
    }

    /**
     * 从NetworkInfo获取网络类型
     *
     */
    @SuppressWarnings("deprecation")
    private static String getNetworkTypeFromInfo(ConnectivityManager connectivityManager) {
        try {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // A NetworkInfo that exists but reports not connected also yields the empty string.
            if (activeNetwork == null || !activeNetwork.isConnected()) {
                Logger.warn("ConnectUtils", "No active network connection");
                return "";
            }

            int type = activeNetwork.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                return "WiFi";
            } else if (isMobileType(type)) {
                return TelephonyUtils.getNetworkGeneration();
            } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                return "Ethernet";
            } else if (type == ConnectivityManager.TYPE_VPN) {
                return "VPN";
            } else if (type == ConnectivityManager.TYPE_BLUETOOTH) {
                return "Bluetooth";
            } else {
                Logger.warn("ConnectUtils", "Unknown network type: " + type);
                return "Unknown";
            }
        } catch (Throwable e) {
            // Exceptions here are caught locally, so the catch in getNetworkType never sees them.
            // The result is the empty string below.
            Logger.error("ConnectUtils", "Error in network info fallback: " + e.getMessage());
        }

        return "";
    }

    /**
     * 判断是否为移动网络类型
     *
     */
    @SuppressWarnings("deprecation")
    private static boolean isMobileType(int type) {
        // All legacy mobile sub-types, plus WiMAX, count as mobile.
        return type == ConnectivityManager.TYPE_MOBILE ||
               type == ConnectivityManager.TYPE_MOBILE_DUN ||
               type == ConnectivityManager.TYPE_MOBILE_HIPRI ||
               type == ConnectivityManager.TYPE_MOBILE_MMS ||
               type == ConnectivityManager.TYPE_WIMAX ||
               type == ConnectivityManager.TYPE_MOBILE_SUPL;
    }

    /**
     * 检查网络类型是否匹配
     *
     */
    @SuppressWarnings("deprecation")
    private static boolean matchesNetworkType(ConnectivityManager connectivityManager, int networkType) {
        // Reads only the legacy active NetworkInfo. On API 23+ this path ignores which transports
        // the active Network reports.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return false;
        }

        // The any-type value matches as soon as a connection exists.
        if (10000 == networkType) {
            return true;
        }

        // Example: asked for TYPE_MOBILE while the legacy type is TYPE_MOBILE_HIPRI, isMobileType
        // gives true. Asked for TYPE_WIFI, only an exact type match counts.
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            return isMobileType(activeNetwork.getType());
        } else {
            return activeNetwork.getType() == networkType;
        }
    }

    /**
     * 获取连接管理器
     *
     */
    private static ConnectivityManager getConnectivityManager() {
        // The context is read on every call, so a null context makes every public method report
        // false or empty.
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return null;
        }

        // Without ACCESS_NETWORK_STATE every check in this class reports not connected, an empty
        // type, or no IPv6.
        if (!PermissionUtils.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            return null;
        }

        // A null from getSystemService reaches callers the same way as a missing permission, and
        // they all check for it.
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * 检查当前网络是否有IPv6地址
     *
     */
    public static boolean hasIpv6Address() {
        try {
            ConnectivityManager cm = getConnectivityManager();
            if (cm == null) {
                return false;
            }

            // Only checked on API 23+; older releases always return false. Any IPv6 address
            // counts, link-local ones included.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Any exception from this lookup is swallowed by the catch below, so the method
                // returns false rather than failing.
                LinkProperties linkProperties = cm.getLinkProperties(cm.getActiveNetwork());
                if (linkProperties != null) {
                    List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
                    // Returns on the first IPv6 address found. An address list that is empty or
                    // holds only IPv4 addresses falls through to false.
                    for (LinkAddress linkAddress : linkAddresses) {
                        java.net.InetAddress address = linkAddress.getAddress();
                        if (address instanceof Inet6Address) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // 忽略错误
        }
        return false;
    }
}
