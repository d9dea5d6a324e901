/*
 * Answers whether the device is online and what kind of network it uses, reading
 * ConnectivityManager through getConnectivityManager. On M and later, both checks first read the
 * active network's capabilities and require INTERNET and VALIDATED. When the network, its
 * capabilities or that validation is missing, they fall back to the older NetworkInfo path, which
 * older releases use directly. That path treats the mobile-family types as one class through
 * isMobileNetworkType, and cellular type text comes from TelephonyUtils.
 */
package cn.jiguang.commons.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import cn.jiguang.commons.device.PermissionUtils;
import cn.jiguang.commons.device.TelephonyUtils;
import cn.jiguang.commons.log.Logger;

/**
 * 网络状态工具类
 * 提供网络连接状态检测和网络类型获取功能，兼容 Android 各版本
 */
public abstract class NetworkUtils {
    /**
     * 检查是否连接到互联网
     * 
     * @return 如果已连接到互联网返回 true，否则返回 false
     */
    public static boolean isConnected() {
        // 10000 表示不限网络类型
        return isConnectedForType(10000);
    }

    /**
     * 检查是否连接到指定类型的网络
     * 
     * @param type 网络类型：0 为移动网络，1 为 WIFI，10000 表示任意类型
     * @return 如果连接到指定类型的网络返回 true，否则返回 false
     */
    private static boolean isConnectedForType(int type) {
        // A null manager, whether from no context or no permission, counts as not connected.
        ConnectivityManager connectivityManager = getConnectivityManager();
        if (connectivityManager == null) {
            return false;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 6.0 及以上版本使用新API
            Network network = connectivityManager.getActiveNetwork();
            // With no active network the newer API gives no answer, so the legacy NetworkInfo
            // check decides instead.
            if (network == null) {
                return isConnectedToType(connectivityManager, type);
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return isConnectedToType(connectivityManager, type);
            }
            
            boolean hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // VALIDATED is only consulted when INTERNET is present. An unvalidated network skips
            // the switch and is judged by the legacy check at the end.
            boolean isValidated = hasInternet && 
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    
            if (isValidated) {
                // 检查指定类型的网络
                switch (type) {
                    // TRANSPORT_CELLULAR is 0 and TRANSPORT_WIFI is 1, the same values as
                    // TYPE_MOBILE and TYPE_WIFI, so the same type can be passed to
                    // isConnectedToType when the capabilities lack that transport.
                    case NetworkCapabilities.TRANSPORT_CELLULAR:
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || 
                                isConnectedToType(connectivityManager, type);
                    case NetworkCapabilities.TRANSPORT_WIFI:
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || 
                                isConnectedToType(connectivityManager, type);
                    default:
                        // Any other type, including 10000 from isConnected, is satisfied by any
                        // validated network.
                        return true;
                }
            }
        } else {
            // Android 6.0 以下使用旧版API
            return isConnectedToType(connectivityManager, type);
        }
        
        return isConnectedToType(connectivityManager, type);
    }

    /**
     * 获取当前网络类型
     *
     * @return 网络类型字符串，获取失败时返回空字符串
     */
    public static String getNetworkType() {
        // Every failure path, whether logged or thrown, ends in an empty string.
        try {
            ConnectivityManager connectivityManager = getConnectivityManager();
            if (connectivityManager == null) {
                Logger.warn("NetworkUtils", "ConnectivityManager null");
                return "";
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Android 6.0+ 使用新API
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork == null) {
                    Logger.warn("NetworkUtils", "No active network");
                    // 如果没有活跃网络，尝试使用旧API作为后备
                    return getNetworkTypeFallback(connectivityManager);
                }
                
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities == null) {
                    Logger.warn("NetworkUtils", "Network capabilities null");
                    return getNetworkTypeFallback(connectivityManager);
                }
                
                // A network without internet or validation is not reported here; the legacy
                // NetworkInfo answer is used instead.
                if(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || 
                        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
                    Logger.warn("NetworkUtils", "Network not connected");
                    return getNetworkTypeFallback(connectivityManager);
                }
                
                // 检测网络类型
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Transports are tested in this order, so a network carrying both WiFi and VPN
                    // returns here. WiFi and VPN both yield an empty string, the same value a
                    // failure gives.
                    return "";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) { 
                    // 移动网络的具体类型由 TelephonyUtils 获取
                    return TelephonyUtils.getNetworkGeneration();
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return "Ethernet";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return "";
                } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    return "Bluetooth";
                } else {
                    Logger.warn("NetworkUtils", "Unknown network transport");
                    // An unrecognized transport defers to NetworkInfo, which may still name a type
                    // or return Unknown.
                    return getNetworkTypeFallback(connectivityManager);
                }
            } else {
                // Android 5.1- 使用 NetworkInfo API
                return getNetworkTypeFallback(connectivityManager);
            }
        } catch (Exception e) {
            Logger.error("NetworkUtils", "Error getting current network type: " + e.getMessage());
            return "";
        }
    }

    /**
     * 使用NetworkInfo的后备方法来获取网络类型
     */
    private static String getNetworkTypeFallback(ConnectivityManager connectivityManager) {
        try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // A missing or disconnected NetworkInfo gives an empty string, not Unknown.
            if (networkInfo == null || !networkInfo.isConnected()) {
                Logger.warn("NetworkUtils", "No active network connection");
                return "";
            }

            int networkType = networkInfo.getType();
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                return "";
            } else if (isMobileNetworkType(networkType)) {
                return TelephonyUtils.getNetworkGeneration();
            } else if (networkType == ConnectivityManager.TYPE_ETHERNET) {
                return "Ethernet";
            } else if (networkType == ConnectivityManager.TYPE_VPN) {
                return "";
            } else if (networkType == ConnectivityManager.TYPE_BLUETOOTH) {
                return "Bluetooth";
            } else {
                Logger.warn("NetworkUtils", "Unknown network type: " + networkType);
                // Unknown comes only from this legacy path; the capabilities path never returns it
                // directly.
                return "Unknown";
            }
        } catch (Exception e) {
            Logger.error("NetworkUtils", "Error in network info fallback: " + e.getMessage());
            return "";
        }
    }

    /**
     * 判断是否是移动网络类型
     */
    private static boolean isMobileNetworkType(int networkType) {
        // WIMAX is grouped with the mobile types, so it also reports the generation from
        // TelephonyUtils.
        return networkType == ConnectivityManager.TYPE_MOBILE
                || networkType == ConnectivityManager.TYPE_MOBILE_DUN
                || networkType == ConnectivityManager.TYPE_MOBILE_HIPRI
                || networkType == ConnectivityManager.TYPE_MOBILE_MMS
                || networkType == ConnectivityManager.TYPE_MOBILE_SUPL
                || networkType == ConnectivityManager.TYPE_WIMAX;
    }

    /**
     * 检查是否连接到指定类型的网络（兼容旧版本方法）
     */
    @SuppressWarnings("deprecation")
    private static boolean isConnectedToType(ConnectivityManager connectivityManager, int type) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        
        // 10000 表示不限网络类型
        if (10000 == type) {
            // Example: isConnected passes 10000, so any connected NetworkInfo answers true
            // whatever its type.
            return true;
        }
        
        // Cellular is widened to every mobile-family type. Any other value, such as 1 for WiFi,
        // must equal the NetworkInfo type exactly.
        if (type == NetworkCapabilities.TRANSPORT_CELLULAR) {
            return isMobileNetworkType(networkInfo.getType());
        } else {
            return networkInfo.getType() == type;
        }
    }

    /**
     * 安全地获取ConnectivityManager对象
     * 
     * @return ConnectivityManager实例，如果不可用则返回null
     */
    public static ConnectivityManager getConnectivityManager() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return null;
        }
        // Without ACCESS_NETWORK_STATE the service is not requested, so callers see the same null
        // as with no context.
        if (!PermissionUtils.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
