/*
 * Collects device and build facts as plain strings, most of them falling back to an empty string
 * when the source is null or empty, and returns the supported ABIs as a JSON array. Build fields
 * are read directly, and display and configuration values come from the application context that
 * ContextHolder returns. Baseband and ROM values are looked up in system properties through
 * DataUtils, with a getprop command run through CommandUtils as a last resort. A static block
 * fills a table from decoded path keys to short labels when the class loads. The public methods
 * share no mutable state and can be called in any order.
 */
package cn.jiguang.commons.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;

import cn.jiguang.commons.device.XorCodec;
import cn.jiguang.commons.device.DataUtils;
import cn.jiguang.commons.log.Logger;

/**
 * 设备工具类
 * 提供设备硬件信息的获取功能
 * 
 */
public abstract class DeviceUtils {

    private static final byte[] RESERVED_BYTES = {};
    private static final byte[] RESERVED_EXTRA_BYTES = {};

    // Runtime decoded values
    private static final String rootPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String dataPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String cachePathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String filesPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String tempPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String userPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String sharedPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String appPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String privateAppPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String binPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String libPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String accountPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String devicePathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String mediaPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String dataListPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String sdcardPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String assetPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String fontPathKey = XorCodec.decodeBytesToString(new byte[]{});
    private static final String framePathKey = XorCodec.decodeBytesToString(new byte[]{});
    /**
     * Maps each decoded path key to a short label, and several keys get an empty label; since this
     * is a HashMap, a later put with an equal key replaces the earlier label.
     */
    private static Map pathNames = new HashMap();
    /**
     * Holds the data and user path keys, added in that order by the static block.
     */
    private static List dataPathList = new ArrayList();
    private static List timeSuffixes = new ArrayList();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("");
    /**
     * 365 days in milliseconds: 365 * 24 = 8760 is computed as an int, and multiplying by the long
     * 3600000L gives 31,536,000,000, which is well past the int range.
     */
    private static long ONE_YEAR_MILLIS = 365 * 24 * 3600000L;

    static {
        pathNames.put(rootPathKey, "p_root");
        pathNames.put(dataPathKey, "p_data");
        pathNames.put(cachePathKey, "");
        pathNames.put(filesPathKey, "");
        pathNames.put(tempPathKey, "");

        pathNames.put(userPathKey, "p_user");
        pathNames.put(sharedPathKey, "");

        pathNames.put(appPathKey, "p_app");
        pathNames.put(privateAppPathKey, "p_papp");
        pathNames.put(binPathKey, "p_bin");
        pathNames.put(libPathKey, "");

        pathNames.put(accountPathKey, "p_acct");
        pathNames.put(devicePathKey, "p_dev");

        pathNames.put(mediaPathKey, "");

        pathNames.put(dataListPathKey, "p_datas");
        pathNames.put(sdcardPathKey, "");
        pathNames.put(assetPathKey, "");

        pathNames.put(fontPathKey, "p_sfont");
        pathNames.put(framePathKey, "p_fram");

        dataPathList.add(dataPathKey);
        dataPathList.add(userPathKey);

        timeSuffixes.add(":00:00.");
    }

    /**
     * 获取设备型号
     * 
     * @return 设备型号，例如"Pixel 6"
     */
    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL; // Device model, such as Pixel 6
    }

    /**
     * 获取设备制造商
     * 
     * @return 设备制造商，例如"Google"
     */
    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER; // Device manufacturer, such as Huawei
    }

    /**
     * 获取产品名称
     *
     * @return 产品名称，例如"oriole"
     */
    public static String getProduct() {
        return Build.PRODUCT == null ? "" : Build.PRODUCT;          // Product name
    }

    /**
     * 获取品牌名称
     *
     * @return 品牌名称，例如"google"
     */
    public static String getBrand() {
        return Build.BRAND == null ? "" : Build.BRAND;              // Device brand
    }

    /**
     * 获取操作系统版本
     *
     * @return 操作系统版本，例如"12"
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;  // Operating system version number, such as 12
    }

    /**
     * 获取构建指纹
     *
     * @return 构建指纹，包含产品、品牌、设备等信息
     */
    public static String getFingerprint() {
        return Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;  // Build identifier
    }

    /**
     * 获取设备支持的ABI列表
     *
     * @return 支持的ABI列表，例如["arm64-v8a"]
     */
    public static JSONArray getSupportedAbis() {
        JSONArray jsonArray = new JSONArray();
        String[] abis;
        // Build.SUPPORTED_ABIS exists only from API 21 (Lollipop), and the list is ordered with
        // the most preferred ABI first. Older releases expose only a primary and a secondary ABI,
        // so the fallback always yields exactly two entries in that order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS; // Supported instruction set architectures, such as ["arm64-v8a"]
        } else{
            abis = new String[]{ Build.CPU_ABI, Build.CPU_ABI2};
        }
        // The array order is kept, so the preferred ABI stays first in the JSON array.
        for (String abi : abis) {
            jsonArray.put(abi);
        }
        return jsonArray;
    }

    /**
     * 获取屏幕分辨率
     *
     * @return 屏幕分辨率，格式为"宽度*高度"（像素），例如"1080*2300"
     */
    public static String getScreenResolution() {
        // Width and height come from two separate display-metrics lookups, both in physical
        // pixels, and are joined with an asterisk.
        return  ContextHolder.getContext().getResources().getDisplayMetrics().widthPixels +
                "*" +
                ContextHolder.getContext().getResources().getDisplayMetrics().heightPixels; // Screen resolution, such as 1080*2300
    }

    /**
     * 获取时区偏移量
     *
     * @return 时区偏移量（小时），正数表示东时区，负数表示西时区，例如"+8"表示东八区
     */
    public static String getTimeZoneOffset() {
        // Uses the raw offset, so daylight saving time is not counted; a UTC+8 zone gives
        // 28,800,000 ms.
        long rawOffset = TimeZone.getDefault().getRawOffset();
        // Integer division truncates toward zero, so a +5:30 zone (19,800,000 ms) yields 5 and a
        // -3:30 zone yields -3.
        long timeZoneOffset = rawOffset / 3600000L;
        String result;
        if (timeZoneOffset > 0) {
            result = "+" + timeZoneOffset;
        } else if (timeZoneOffset < 0) {
            // A negative offset already carries its own sign, so -5 becomes "--5" here, and the
            // replace below turns it back into "-5".
            result = "-" + timeZoneOffset;
        } else {
            // Only a zero offset reaches this branch, and it gives "0" with no sign.
            result = "" + timeZoneOffset;
        }
        // Remove duplicate negative signs if present
        return result.replace("--", "-");
    }

    /**
     * 获取基带版本
     *
     * @return 基带版本字符串，如果获取失败则返回空字符串
     */
    public static String getBasebandVersion() {
        // Each source is tried in turn and the first non-empty value wins; an exception from any
        // lookup is logged and turned into an empty string.
        try {
            // 方案1: 使用 Build.getRadioVersion() - 最标准的方法
            String radioVersion = Build.getRadioVersion();
            if (!TextUtils.isEmpty(radioVersion)) {
                return radioVersion;
            }

            // 方案2: 使用系统属性 gsm.version.baseband
            String baseband = DataUtils.getSystemProperty("gsm.version.baseband", "");
            if (!TextUtils.isEmpty(baseband)) {
                return baseband;
            }

            // 方案3: 尝试多个可能的属性key
            String[] basebandKeys = {
                    "ro.baseband",
                    "ro.boot.baseband",
                    "ro.radio.version",
                    "ril.version"
            };

            // Keys are tried in array order, so a value under an earlier key hides the values of
            // any later keys.
            for (String key : basebandKeys) {
                baseband = DataUtils.getSystemProperty(key, "");
                if (!TextUtils.isEmpty(baseband)) {
                    return baseband;
                }
            }

            // 方案4: 通过 getprop 命令获取
            List<String> result = CommandUtils.execute(new String[]{"getprop", "gsm.version.baseband"}, 1);
            // Only the first output line is used, and a null or empty result falls through to the
            // warning.
            if (result != null && !result.isEmpty() && !TextUtils.isEmpty(result.get(0))) {
                return result.get(0);
            }

            // Reached only when every source above came back empty.
            Logger.warn("DeviceUtils","Failed to get baseband information");
            return "";
        } catch (Exception e) {
            Logger.error("DeviceUtils","Error getting baseband: " + e.getMessage());
            return "";
        }
    }

    /**
     * 获取屏幕尺寸（英寸）
     *
     * @return 按屏幕对角线尺寸（英寸）格式化的字符串
     */
    public static String getScreenSize() {
        // Finds the diagonal in inches by Pythagoras, where each side's pixel count divided by its
        // dots per inch gives inches. For example, 1080/400 = 2.7 and 2300/400 = 5.75, so
        // sqrt(7.29 + 33.06) ≈ 6.35. Locale.ENGLISH keeps the number formatting the same whatever
        // the device locale.
        DisplayMetrics displayMetrics = ContextHolder.getContext().getResources().getDisplayMetrics();
        return String.format(Locale.ENGLISH, "",
                Math.sqrt(
                        Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2)
                                + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi,2))
        );
    }

    /**
     * 获取字体缩放比例
     *
     * @return 字体缩放比例，例如"1.0"表示正常大小
     */
    public static String getFontScale() {
        // Float.toString output, for example 1.0 at the default size and a larger value such as
        // 1.15 when text is enlarged.
        return String.valueOf(ContextHolder.getContext().getResources().getConfiguration().fontScale); // Font scaling factor
    }

    /**
     * 获取当前语言区域
     *
     * @return 语言区域，例如"zh_CN"表示中文（中国大陆）
     */
    public static String getLocale() {
        // Uses the configuration's primary locale; its toString joins language and country with an
        // underscore.
        Locale locale = ContextHolder.getContext().getResources().getConfiguration().locale;
        return  locale != null ? locale.toString() : ""; // Locale, such as zh_CN
    }

    /**
     * 获取ROM版本信息
     * 根据不同厂商返回对应的ROM版本号
     *
     * @return ROM版本号，如果无法获取则返回null
     */
    public static String getRomVersion() {
        // 根据厂商来获取rom版本号
        String manufacturer = getManufacturer();
        // An empty or missing manufacturer returns an empty string, but a manufacturer that
        // matches no branch below returns null, so callers must handle both.
        if (TextUtils.isEmpty(manufacturer)) {
            return "";
        }
        // Lowercasing makes the substring checks below case-insensitive, so "OPPO" and "oppo"
        // match alike. Branches are checked from top to bottom and the first match wins, so their
        // order decides which property is read.
        manufacturer = manufacturer.toLowerCase();
        if (manufacturer.contains("")) {
            // A non-empty platform version takes precedence and is returned with a prefix, so
            // 2.0.0 becomes "harmony_os_2.0.0"; otherwise the EMUI property is returned.
            String harmonyVersion = DataUtils.getSystemProperty("hw_sc.build.platform.version", "");
            if (!TextUtils.isEmpty(harmonyVersion)) {
                return "harmony_os_" + harmonyVersion;
            }
            return DataUtils.getSystemProperty("ro.build.version.emui", "");
        } else if (manufacturer.contains("honor")){
            return DataUtils.getSystemProperty("ro.build.display.id", "");
        } else if (manufacturer.contains("") || manufacturer.contains("blackshark")){
            return DataUtils.getSystemProperty("", "");
        } else if (manufacturer.contains("")){
            return DataUtils.getSystemProperty("ro.build.display.id", "");
        } else if (manufacturer.contains("oppo") || manufacturer.contains("realme")) {
            // For OPPO and realme, the oplusrom property is preferred, and opporom is read only
            // when oplusrom is empty.
            String colorOS = DataUtils.getSystemProperty("ro.build.version.oplusrom", "");
            if (!TextUtils.isEmpty(colorOS)) {
                return colorOS;
            }
            return DataUtils.getSystemProperty("ro.build.version.opporom", "");
        } else if (manufacturer.contains("vivo")) {
            return DataUtils.getSystemProperty("ro.vivo.os.build.display.id", "");
        } else if (manufacturer.contains("oneplus")) {
            return DataUtils.getSystemProperty("", "");
        }
        return null;
    }
}
