/*
 * Works out what kind of Android device the app runs on. It returns a JSON object holding an
 * integer type code, a number naming the rule that decided it, and the raw evidence behind it.
 * detectDeviceType runs six collectors in a fixed order: system features, foldable signals, build
 * strings, storage mount names, screen size and UI mode. Each collector builds its own JSONObject
 * with an optional "result" code or detection flags, and an if/else chain then ranks those signals
 * so that the first matching rule wins. The only shared input is the Context from
 * AppContextHolder; when it is null the Context-based collectors return empty or partial objects
 * and the ranking falls back to the rest. All members are static and nothing is cached, so each
 * call repeats every check.
 */
package cn.jiguang.commons.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.commons.datacollect.DataManager;
import cn.jiguang.commons.log.Logger;

/**
 * 设备类型检测工具类
 * 通过多种方法检测设备类型：系统特征、设置属性、存储挂载、屏幕尺寸等
 */
public final class DeviceTypeUtils {

    // 设备类型
    private static final int TYPE_PHONE = 0;
    /**
     * Codes 0 to 9 are the values written under "result" in every raw object and in the final
     * output. The value -1 means no decision throughout the class, and typeName maps it and any
     * other unlisted code to "unknown".
     */
    private static final int TYPE_TABLET = 1;
    private static final int TYPE_WATCH = 2;
    private static final int TYPE_AUTO = 3;
    private static final int TYPE_TV = 4;
    private static final int TYPE_APPLIANCE = 5;
    private static final int TYPE_DESKTOP = 6;
    private static final int TYPE_VR = 7;
    private static final int TYPE_IOT = 8;
    private static final int TYPE_EMBEDDED = 9;
    
    // 设备属性键名常量
    
    /** 折叠屏属性 */
    private static final String[] FOLD_PROP_KEYS = new String[]{"vendor.display.foldable", "sys.foldphone.status"};
    
    /** vivo 设备类型 */
    private static final String[] VIVO_TYPE_KEYS = new String[]{"ro.vivo.device.type"};
    
    /** 小米 OS 版本类型 */
    private static final String[] MI_OS_FLAVOR_KEYS = new String[]{"ro.mi.os.flavor"};
    
    /** 显示折叠配置 */
    private static final String[] FOLD_DISP_KEYS = new String[]{"ro.config.fold_disp"};
    
    /** 启动折叠屏状态 */
    private static final String[] BOOT_FOLDABLE_KEYS = new String[]{"ro.boot.foldable_state"};
    
    /** 供应商折叠屏状态 */
    private static final String[] VENDOR_FOLDABLE_KEYS = new String[]{
        "ro.vendor.foldable_state", 
        "sys.foldable.state", 
        "vendor.foldable.state", 
        "ro.vendor.vivo.hardware.display.xdr:foldable"
    };
    
    /** 华为手机类型 */
    private static final String[] HW_PHONE_TYPE_KEYS = new String[]{"hw_sc.build.os.phonetype"};
    
    /** 华为折叠显示配置 */
    private static final String[] HW_FOLD_DISP_KEYS = new String[]{"ro.config.hw_fold_disp"};
    
    /** 存储挂载属性 */
    private static final String[] STORAGE_MOUNT_KEYS = new String[]{
        "dev.mnt.blk.data", 
        "dev.mnt.blk.odm", 
        "dev.mnt.blk.product", 
        "dev.mnt.blk.vendor", 
        "dev.mnt.blk.system_ext"
    };
    
    // 设备特征关键词
    
    /** 折叠设备关键词 */
    private static final String[] FOLD_KEYWORDS = new String[]{
        "fold", "flip", "foldable", "duo", "mate x", "galaxy z", 
        "galaxy fold", "galaxy flip", "pixel fold", "oppo find n", 
        "xiaomi mix fold", "vivo x fold"
    };
    
    /** 三星折叠设备型号前缀 */
    private static final String[] SAMSUNG_FOLD_PREFIXES = new String[]{"sm-f", "sm-g"};
    
    /** 平板设备关键词 */
    private static final String[] TABLET_KEYWORDS = new String[]{
        "tab", "pad", "tablet", "mediapad", "sm-t", "lenovo tab"
    };
    
    /** 汽车设备关键词 */
    private static final String[] CAR_KEYWORDS = new String[]{
        "car", "auto", "automotive", "vehicle", "drive"
    };
    
    /** 手表设备关键词 */
    private static final String[] WATCH_KEYWORDS = new String[]{
        "watch", "wear", "gear", "wrist", "smartwatch"
    };
    
    /** 电视设备关键词 */
    private static final String[] TV_KEYWORDS = new String[]{
        "tv", "androidtv", "television", "settop", "stb", 
        "settopbox", "leanback", "mi box", "nexus player"
    };
    
    /** VR设备关键词 */
    private static final String[] VR_KEYWORDS = new String[]{
        "vr", "virtualreality", "daydream", "oculus", "gearvr", "cardboard", "pico"
    };
    
    /** 嵌入式设备关键词 */
    private static final String[] EMBEDDED_KEYWORDS = new String[]{
        "embedded", "industrial", "medical", "panel", "hmi", "kiosk"
    };
    
    /** 物联网设备关键词 */
    private static final String[] IOT_KEYWORDS = new String[]{
        "iot", "sbc", "rpi", "raspberry", "beaglebone", "orangepi", "nanopi"
    };

    /**
     * 安全地将JSON对象放入容器中
     * 
     * @param container 容器JSON对象
     * @param key 键名
     * @param data 要放入的JSON对象
     */
    private static void putJsonIfNotEmpty(JSONObject container, String key, JSONObject data) {
        // A null or empty object is dropped, so the evidence only keeps sections that produced
        // something. For example, with no Context the system-feature object is empty and no "sf"
        // key appears.
        if (data != null && data.length() > 0) {
            try {
                container.put(key, data);
            } catch (JSONException e) {
                // A failed put is only logged; detection goes on without that section of evidence.
                Logger.error("DeviceTypeUtils", "put " + key + " data err: " + e.getMessage());
            }
        }
    }

    /**
     * 记录设备类型检测结果
     * 
     * @param method 检测方法名
     * @param resultType 检测结果类型
     */
    private static void logDetection(String method, int resultType) {
        // Because -1 is the shared "no decision" value, only real results are logged.
        if (resultType != -1) {
            String typeName = typeName(resultType);
            Logger.info("DeviceTypeUtils", "detected as " + typeName + " by " + method);
        }
    }

    /**
     * 检测设备类型
     * 通过多种方法综合判断设备类型
     * 
     * @return 设备类型检测结果JSON对象
     */
    public static JSONObject detectDeviceType() {
        Logger.info("DeviceTypeUtils", "start detect device type");
        JSONObject finalResult = new JSONObject();

        // 1. 系统特征检测
        JSONObject systemFeatureRaw = collectSystemFeatureRawData();
        putJsonIfNotEmpty(finalResult, "sf", systemFeatureRaw);

        // An empty system-feature object has no "result" key, so optInt falls back to -1. That is
        // the same value the collector writes when telephony comes with a tablet-sized screen.
        int featureType = systemFeatureRaw.optInt("result", -1);
        if (featureType != -1) {
            String featureDesc = typeName(featureType);
            Logger.info("DeviceTypeUtils", "detected by system feature: " + featureDesc);
        }

        // 2. 折叠屏检测
        JSONObject foldableRaw = collectFoldableRawData();
        putJsonIfNotEmpty(finalResult, "fold", foldableRaw);
        // Both flags are read with false as the default, so an object whose collection stopped
        // early counts as not foldable.
        boolean isFoldable = foldableRaw.optBoolean("det", false);
        boolean isMultiwindowCandidate = foldableRaw.optBoolean("mw_c", false);

        if (isFoldable) {
            Logger.info("DeviceTypeUtils", "detected as foldable phone");
        } else if (isMultiwindowCandidate) {
            Logger.info("DeviceTypeUtils", "detected foldable candidate (large screen + multiwindow)");
        }

        // 3. 构建属性检测
        JSONObject buildPropertyRaw = collectBuildPropertyRawData();
        putJsonIfNotEmpty(finalResult, "bp", buildPropertyRaw);
        int buildPropertyType = buildPropertyRaw.optInt("result", -1);
        logDetection("build property", buildPropertyType);

        // 4. 存储检测
        JSONObject storageRaw = collectStorageRawData();
        putJsonIfNotEmpty(finalResult, "stor", storageRaw);
        // The two flags come from separate prefix checks over several mount keys, so both can be
        // true at once. They are only consulted at the very end of the ranking, as weak evidence.
        boolean isPhoneStorage = storageRaw.optBoolean("p_det", false);
        boolean isTabletStorage = storageRaw.optBoolean("t_det", false);
        if (isPhoneStorage) {
            Logger.info("DeviceTypeUtils", "detected as phone by storage mount");
        }
        if (isTabletStorage) {
            Logger.info("DeviceTypeUtils", "detected as tablet by storage mount");
        }

        // 5. 屏幕尺寸检测
        JSONObject screenRaw = collectScreenRawData();
        putJsonIfNotEmpty(finalResult, "scr", screenRaw);
        int screenResult = screenRaw.optInt("result", -1);
        // Screen results reuse the type codes: 0 means phone, 1 means tablet and -1 means
        // undecided.
        if (screenResult == 0) {
            Logger.info("DeviceTypeUtils", "detected as phone by screen size");
        }
        if (screenResult == 1) {
            // A tablet-sized screen on a device not yet marked foldable is upgraded to foldable
            // when the package manager reports freeform window management. The det flag and the
            // method "multiwindow" are written into foldableRaw itself, and any method already
            // stored there is kept.
            if (!isFoldable && screenResult == 1) {
                Context context = AppContextHolder.getContext();
                if (context != null) {
                    try {
                        android.content.pm.PackageManager packageManager = context.getPackageManager();
                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT)) {
                            try {
                                foldableRaw.put("det", true);
                                if (!foldableRaw.has("m")) {
                                    foldableRaw.put("m", "multiwindow");
                                }
                            } catch (JSONException e) {
                                Logger.error("DeviceTypeUtils", "put foldable multiwindow data err: " + e.getMessage());
                            }
                            Logger.info("DeviceTypeUtils", "large screen with multiwindow support, detected as foldable phone");
                        }
                    } catch (Throwable t) {
                        // Any failure from the package manager is logged and leaves the foldable
                        // flag as it was.
                        Logger.info("DeviceTypeUtils", "check multiwindow err: " + t.getMessage());
                    }
                }
            }
            // Re-reading det keeps isFoldable in step with foldableRaw, whether the upgrade above
            // ran, was skipped or threw.
            isFoldable = foldableRaw.optBoolean("det", false);
            Logger.info("DeviceTypeUtils", "detected as tablet by screen size");
        }

        // 6. UI模式检测
        JSONObject uiModeRaw = collectUiModeRawData();
        putJsonIfNotEmpty(finalResult, "ui", uiModeRaw);
        int uiModeType = uiModeRaw.optInt("result", -1);
        logDetection("ui mode", uiModeType);

        // 生成最终结果
        int finalScreenResult = screenResult;
        // A tablet result from build strings only fills in an undecided screen result. For
        // example, buildPropertyType 1 with screenResult -1 becomes 1, while a screen result of 0
        // stays phone.
        if (buildPropertyType == 1 && finalScreenResult == -1) {
            finalScreenResult = 1;
            Logger.info("DeviceTypeUtils", "enhanced screen result by build property");
        }

        Logger.info("DeviceTypeUtils", "=== detection summary ===");
        Logger.info("DeviceTypeUtils", "system_feature:" + featureType + 
            ", foldable:" + isFoldable + 
            ", build_property:" + buildPropertyType + 
            ", phone_storage:" + isPhoneStorage + 
            ", tablet_storage:" + isTabletStorage + 
            ", screen:" + finalScreenResult + 
            ", ui_mode:" + uiModeType);

        // These copies hold the values the ranking reads; only the foldable one can still change
        // below.
        boolean isPhoneDetected = isPhoneStorage;
        boolean isTabletDetected = isTabletStorage;
        boolean isFoldableDetected = isFoldable;

        // A multiwindow candidate combined with a tablet-sized screen result is also promoted to
        // foldable at this point, after the screen-size upgrade above.
        if (!isFoldableDetected && isMultiwindowCandidate && finalScreenResult == 1) {
            isFoldableDetected = true;
            Logger.info("DeviceTypeUtils", "enhanced foldable detection: multiwindow candidate + tablet screen");
        }

        // 最终结果判断
        DeviceTypeResult finalDeviceResult = null;

        // 最高优先级：系统特征检测结果
        if (featureType == TYPE_AUTO) {
            // The chain runs top-down and stops at the first hit. Dedicated system features for
            // car, watch, VR, TV, desktop and embedded beat everything else; next comes an
            // appliance UI mode, then the foldable flag, which is reported as phone. For example,
            // a foldable device whose screen collector said tablet ends as phone with number 7.
            finalDeviceResult = new DeviceTypeResult(TYPE_AUTO, 0, "system feature");
        } else if (featureType == TYPE_WATCH) {
            finalDeviceResult = new DeviceTypeResult(TYPE_WATCH, 1, "system feature");
        } else if (featureType == TYPE_VR) {
            finalDeviceResult = new DeviceTypeResult(TYPE_VR, 2, "system feature");
        } else if (featureType == TYPE_TV) {
            finalDeviceResult = new DeviceTypeResult(TYPE_TV, 3, "system feature");
        } else if (featureType == TYPE_DESKTOP) {
            finalDeviceResult = new DeviceTypeResult(TYPE_DESKTOP, 4, "system feature");
        } else if (featureType == TYPE_EMBEDDED) {
            finalDeviceResult = new DeviceTypeResult(TYPE_EMBEDDED, 5, "system feature");
        } else if (uiModeType == TYPE_APPLIANCE) {
            finalDeviceResult = new DeviceTypeResult(TYPE_APPLIANCE, 6, "ui mode");
        } else if (isFoldableDetected) {
            finalDeviceResult = new DeviceTypeResult(TYPE_PHONE, 7, "foldable");
        } else if (featureType == TYPE_PHONE) {
            finalDeviceResult = new DeviceTypeResult(TYPE_PHONE, 8, "system feature");
        } else if (featureType == TYPE_TABLET) {
            finalDeviceResult = new DeviceTypeResult(TYPE_TABLET, 9, "system feature");
        } else if (buildPropertyType == TYPE_VR) {
            // Build-string results follow, with the specialised types before tablet and phone. A
            // build-string car, watch or TV code has no branch here and falls through to the
            // screen-size rules.
            finalDeviceResult = new DeviceTypeResult(TYPE_VR, 10, "build property");
        } else if (buildPropertyType == TYPE_IOT) {
            finalDeviceResult = new DeviceTypeResult(TYPE_IOT, 11, "build property");
        } else if (buildPropertyType == TYPE_EMBEDDED) {
            finalDeviceResult = new DeviceTypeResult(TYPE_EMBEDDED, 12, "build property");
        } else if (buildPropertyType == TYPE_TABLET) {
            finalDeviceResult = new DeviceTypeResult(TYPE_TABLET, 13, "build property");
        } else if (buildPropertyType == TYPE_PHONE) {
            finalDeviceResult = new DeviceTypeResult(TYPE_PHONE, 14, "build property");
        } else if (finalScreenResult == TYPE_PHONE) {
            // Screen size, then UI mode, then storage decide only when every stronger signal
            // stayed at -1 or false.
            finalDeviceResult = new DeviceTypeResult(TYPE_PHONE, 15, "screen size");
        } else if (finalScreenResult == TYPE_TABLET) {
            finalDeviceResult = new DeviceTypeResult(TYPE_TABLET, 16, "screen size");
        } else if (uiModeType == TYPE_PHONE) {
            finalDeviceResult = new DeviceTypeResult(TYPE_PHONE, 17, "ui mode");
        } else if (uiModeType == TYPE_TABLET) {
            finalDeviceResult = new DeviceTypeResult(TYPE_TABLET, 18, "ui mode");
        } else if (isPhoneDetected) {
            // Storage prefixes are the weakest evidence. With nothing else to go on, the result is
            // -1 with number 21.
            finalDeviceResult = new DeviceTypeResult(TYPE_PHONE, 19, "storage mount (weak)");
        } else if (isTabletDetected) {
            finalDeviceResult = new DeviceTypeResult(TYPE_TABLET, 20, "storage mount (weak)");
        } else {
            finalDeviceResult = new DeviceTypeResult(-1, 21, "unknown");
        }

        // typeName turns -1 into "unknown" for the log line.
        Logger.info("DeviceTypeUtils", "final result: " + typeName(finalDeviceResult.result) + " (" + finalDeviceResult.source + ")");
        // The numeric desc of the chosen branch, rising from 0 to 21 in chain order, is what
        // leaves as resultDesc; the source text only appears in the log.
        return buildResult(finalDeviceResult.result, finalDeviceResult.desc, finalResult);
    }

    private static JSONObject buildResult(int result, int desc, JSONObject otherData) {
        // The output always carries "result" and "resultDesc"; "evidences" is added only when at
        // least one collector produced a non-empty object.
        JSONObject newResult = new JSONObject();
        try {
            newResult.put("result", result);
            newResult.put("resultDesc", desc);
            if (otherData.length() > 0) {
                newResult.put("evidences", otherData);
            }
            return newResult;
        } catch (JSONException e) {
            // If the full object cannot be built, the two scalar fields are written again without
            // the evidence. If even that fails, an empty object is returned.
            Logger.error("DeviceTypeUtils", "build json result err: " + e.getMessage());
            try {
                newResult.put("result", result);
                newResult.put("resultDesc", desc);
                return newResult;
            } catch (JSONException e2) {
                Logger.error("DeviceTypeUtils", "build basic json result err: " + e2.getMessage());
                return new JSONObject();
            }
        }
    }

    /**
     * 应用属性规则进行设备检测
     * 
     * @param result 结果JSON对象
     * @param propKeys 要检查的属性键名数组
     * @param ruleType 检测规则类型
     * @param detectionMethod 检测方法名称
     */
    private static void applyPropertyRules(JSONObject result, String[] propKeys, int ruleType, String detectionMethod)
            throws JSONException {
        // An "fp" object left by an earlier call on the same result is extended rather than
        // replaced. This lets one raw object gather the property values from every rule set
        // applied to it.
        JSONObject fingerprintData = null;
        try {
            if (result.has("fp")) {
                fingerprintData = result.getJSONObject("fp");
            }
        } catch (JSONException e) {
            // 忽略异常
        }
        if (fingerprintData == null) {
            fingerprintData = new JSONObject();
        }
        boolean hasData = false;
        for (String key : propKeys) {
            // Each key is read with an empty default, and an empty value is skipped without being
            // recorded.
            String value = DataUtils.getSystemProperty(key, "");
            if (!TextUtils.isEmpty(value)) {
                // Every non-empty value is recorded in fp whether it matches or not, so the
                // evidence shows what was read even when nothing was detected.
                fingerprintData.put(key, value);
                hasData = true;
                // 根据规则类型检查是否匹配
                boolean matches = false;
                // Rule 1 needs exactly "1"; rule 2 exactly "foldable"; rule 3 any comma; rule 4
                // any non-empty value. Rule 5 needs a lowercase form that equals "foldphone" or
                // contains "fold", so "FoldPhone" matches. Rule 6 needs a comma with digits on
                // both sides, so "0,1" matches but "a,b" does not. Rule 7 needs exactly "fold",
                // and any other rule number never matches.
                switch (ruleType) {
                    case 1:
                        matches = "1".equals(value);
                        break;
                    case 2:
                        matches = "foldable".equals(value);
                        break;
                    case 3:
                        matches = value.contains(",");
                        break;
                    case 4:
                        matches = true;
                        break;
                    case 5:
                        matches = "foldphone".equals(value.toLowerCase()) || value.toLowerCase().contains("fold");
                        break;
                    case 6:
                        matches = value.contains(",") && value.matches(".*\\d+.*,.*\\d+.*");
                        break;
                    case 7:
                        matches = "fold".equals(value);
                        break;
                }
                // A match sets det, and m only keeps the first method that matched. This method
                // never sets det back to false.
                if (matches) {
                    result.put("det", true);
                    if (!result.has("m")) {
                        result.put("m", detectionMethod);
                    }
                }
            }
        }
        // 添加所有指纹数据
        if (hasData) {
            // fp is written back only when this call read at least one value, so an object with no
            // readable keys gets no fp entry from it.
            result.put("fp", fingerprintData);
        }
    }

    private static String getManufacturer() {
        // The value is lowercased here, so every manufacturer comparison in this class works on
        // lowercase text. A null becomes an empty string, which contains no brand name.
        String manufacturer = DataManager.getInstance().getString(1011, false);
        return manufacturer != null ? manufacturer.toLowerCase() : "";
    }

    private static String getModel() {
        // Null or empty becomes "", but the letter case is kept; callers lowercase the model
        // themselves.
        String model = DataManager.getInstance().getString(1013, false);
        return !TextUtils.isEmpty(model) ? model : "";
    }

    /**
     * 收集折叠屏设备检测的原始数据
     * 通过各种属性和配置来识别折叠屏设备
     * 
     * @return 包含折叠屏检测结果的JSON对象
     */
    private static JSONObject collectFoldableRawData() {
        JSONObject rawData = new JSONObject();
        try {
            // det is written first, so the object is never empty and the caller always stores it
            // under "fold".
            rawData.put("det", false);

            // 获取制造商和应用上下文
            String manufacturer = getManufacturer();
            // vivo requires an exact manufacturer match, while huawei, samsung and xiaomi only
            // need to appear as a substring.
            boolean isVivo = "vivo".equals(manufacturer);
            boolean isHuawei = manufacturer.contains("huawei");
            boolean isSamsung = manufacturer.contains("samsung");
            boolean isXiaomi = manufacturer.contains("xiaomi");
            Context context = AppContextHolder.getContext();

            // 检查各厂商的折叠屏属性
            if (isVivo) {
                // Brand rules run before the generic ones, so when several fire, m names the
                // brand-specific method.
                applyPropertyRules(rawData, VIVO_TYPE_KEYS, 2, "prop_foldable");
            }
            if (isXiaomi) {
                applyPropertyRules(rawData, MI_OS_FLAVOR_KEYS, 7, "prop_xiaomi_fold");
            }
            if (isHuawei) {
                applyPropertyRules(rawData, HW_PHONE_TYPE_KEYS, 5, "prop_foldphone");
                applyPropertyRules(rawData, HW_FOLD_DISP_KEYS, 6, "prop_fold_disp");
            }

            // 通用折叠屏属性检查
            applyPropertyRules(rawData, FOLD_PROP_KEYS, 1, "prop_1");
            applyPropertyRules(rawData, FOLD_DISP_KEYS, 3, "prop_comma");
            applyPropertyRules(rawData, BOOT_FOLDABLE_KEYS, 4, "prop_exists");

            // 检查设备折叠状态
            if (context != null) {
                try {
                    // The device_folded global setting is only read from API 31 (S) on. "1" or
                    // "true" marks the device foldable, and any non-empty value is kept under
                    // "folded".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String deviceFolded = Settings.Global.getString(context.getContentResolver(), "device_folded");
                        if (!TextUtils.isEmpty(deviceFolded)) {
                            rawData.put("folded", deviceFolded);
                            if ("1".equals(deviceFolded) || "true".equals(deviceFolded)) {
                                rawData.put("det", true);
                                if (!rawData.has("m")) {
                                    rawData.put("m", "settings");
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.error("DeviceTypeUtils", "get device_folded setting err: " + t.getMessage());
                }
            }

            // 检查设备型号关键词
            String model = getModel();
            String device = TextUtils.isEmpty(Build.DEVICE) ? "" : Build.DEVICE;
            if (!TextUtils.isEmpty(device)) {
                // Build.DEVICE is stored under "bd" as evidence when it is not empty.
                rawData.put("bd", device);
            }
            String lowerModel = model.toLowerCase();
            String lowerDevice = device.toLowerCase();
            // Keywords are matched as substrings of the lowercased model and device. For example,
            // a model "Galaxy Z Flip5" hits "flip". The loop stops at the first keyword found.
            for (String keyword : FOLD_KEYWORDS) {
                if (lowerModel.contains(keyword) || lowerDevice.contains(keyword)) {
                    rawData.put("det", true);
                    if (!rawData.has("m")) {
                        rawData.put("m", "keyword");
                    }
                    break;
                }
            }

            // 检查三星折叠屏特殊型号
            if (isSamsung) {
                // On Samsung, a model starting with "sm-f" or "sm-g" counts as foldable; for
                // example "SM-F946B" lowercases to "sm-f946b".
                for (String prefix : SAMSUNG_FOLD_PREFIXES) {
                    if (lowerModel.startsWith(prefix)) {
                        rawData.put("det", true);
                        if (!rawData.has("m")) {
                            rawData.put("m", "keyword");
                        }
                        break;
                    }
                }
            }

            // 检查供应商折叠屏状态属性（vivo 专有属性仅在 vivo 设备上读取）
            JSONObject fingerprintData = null;
            // This repeats the fp merge from applyPropertyRules inline, because these keys use
            // their own test and a brand filter.
            try {
                if (rawData.has("fp")) {
                    fingerprintData = rawData.getJSONObject("fp");
                }
            } catch (JSONException e) {
                // 忽略异常
            }
            if (fingerprintData == null) {
                fingerprintData = new JSONObject();
            }
            boolean hasData = false;
            for (String key : VENDOR_FOLDABLE_KEYS) {
                // A key containing "vivo" is only read on vivo devices; the other keys are read
                // everywhere.
                if (!key.contains("vivo") || isVivo) {
                    String value = DataUtils.getSystemProperty(key, "");
                    if (!TextUtils.isEmpty(value)) {
                        fingerprintData.put(key, value);
                        hasData = true;
                        // Only "true" or "1" marks the device foldable, under the method
                        // "prop_true1"; other non-empty values are just recorded.
                        if ("true".equals(value) || "1".equals(value)) {
                            rawData.put("det", true);
                            if (!rawData.has("m")) {
                                rawData.put("m", "prop_true1");
                            }
                        }
                    }
                }
            }
            if (hasData) {
                rawData.put("fp", fingerprintData);
            }

            // 检查屏幕布局配置
            if (context != null) {
                try {
                    android.content.res.Configuration config = context.getResources().getConfiguration();
                    // A large or xlarge screen layout together with freeform window management
                    // also counts as foldable, under the method "multiwindow".
                    int screenSize = config.screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK;
                    boolean hasFreeform = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT);
                    if ((screenSize == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE || 
                        screenSize == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) && hasFreeform) {
                        rawData.put("det", true);
                        if (!rawData.has("m")) {
                            rawData.put("m", "multiwindow");
                        }
                    }
                } catch (Throwable t) {
                    Logger.error("DeviceTypeUtils", "check screen config for foldable err: " + t.getMessage());
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the remaining checks, but the object built up to that point is
            // still returned.
            Logger.error("DeviceTypeUtils", "collect foldable raw data err: " + e.getMessage());
        }
        return rawData;
    }

    private static JSONObject collectStorageRawData() {
        JSONObject rawData = new JSONObject();
        try {
            // Both flags start false, so the object is never empty and is always stored under
            // "stor".
            rawData.put("p_det", false);
            rawData.put("t_det", false);
            for (String key : STORAGE_MOUNT_KEYS) {
                String value = DataUtils.getSystemProperty(key, "");
                if (!TextUtils.isEmpty(value)) {
                    // All five keys are checked. Values starting with "dm-", "sdc" or "sda" set
                    // p_det, and values starting with "mmcblk0p" set t_det. For example, "dm-5" on
                    // one key and "mmcblk0p40" on another set both flags.
                    if (value.startsWith("dm-") || value.startsWith("sdc") || value.startsWith("sda")) {
                        rawData.put("p_det", true);
                    }
                    if (value.startsWith("mmcblk0p")) {
                        rawData.put("t_det", true);
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect storage raw data err: " + e.getMessage());
        }
        return rawData;
    }

    private static JSONObject collectScreenRawData() {
        JSONObject rawData = new JSONObject();
        try {
            Context context = AppContextHolder.getContext();
            if (context == null) {
                // Without a Context nothing is written, so the caller reads result -1 and the
                // section is left out of the evidence.
                return rawData;
            }
            Resources resources = context.getResources();
            Configuration config = resources.getConfiguration();
            DisplayMetrics dm = resources.getDisplayMetrics();
            int screenLayout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            rawData.put("size_m", screenLayout);
            int smallestScreenWidthDp = config.smallestScreenWidthDp;
            rawData.put("sw_dp", smallestScreenWidthDp);
            float diagonal = 0.0f;
            // The diagonal in inches needs both densities above zero. For example, 1080×2400
            // pixels at 400 dpi gives 2.7 and 6.0 inches, for a diagonal of about 6.58.
            if (dm.xdpi > 0.0f && dm.ydpi > 0.0f) {
                float widthInches = dm.widthPixels / dm.xdpi;
                float heightInches = dm.heightPixels / dm.ydpi;
                diagonal = (float) Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
                rawData.put("diag", diagonal);
            }
            int result = -1;
            // The smallest width in dp decides first: 600 or more is tablet, and 480 to 599 is
            // phone. Below 480 the result stays -1 and the next rule is tried.
            if (smallestScreenWidthDp >= 600) {
                result = 1;
            } else if (smallestScreenWidthDp >= 480) {
                result = 0;
            }
            // The diagonal only decides when the dp width left the result open: 7.0 inches or more
            // is tablet, and 5.5 up to 7 is phone. With sw_dp 411 and the 6.58 diagonal above, the
            // result is 0.
            if (result == -1 && diagonal > 0.0f) {
                if (diagonal >= 7.0f) {
                    result = 1;
                } else if (diagonal >= 5.5f) {
                    result = 0;
                }
            }
            if (result == -1) {
                // The screen-layout bucket is the last resort. An undefined layout leaves -1, for
                // example with sw_dp 360 and a 5-inch diagonal.
                if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    result = 1;
                } else if (screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL || screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                    result = 0;
                }
            }
            rawData.put("result", result);
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect screen raw data err: " + e.getMessage());
        }
        return rawData;
    }

    private static JSONObject collectSystemFeatureRawData() {
        JSONObject rawData = new JSONObject();
        try {
            Context context = AppContextHolder.getContext();
            if (context == null) {
                // Without a Context the object stays empty, so detectDeviceType reads -1 and
                // stores no "sf" section.
                return rawData;
            }
            PackageManager pm = context.getPackageManager();
            Resources resources = context.getResources();
            boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            boolean isTabletScreen = isTabletSizedScreen(resources.getConfiguration());
            boolean hasAutomotive = false;
            boolean hasWatch = false;
            boolean hasTV = false;
            boolean hasVR = false;
            boolean hasDesktop = false;
            boolean hasEmbedded = false;
            // Feature names are passed as strings behind API checks: automotive from API 23 (M);
            // watch, television and embedded from 21 (LOLLIPOP); VR mode, high-performance VR and
            // pc from 24 (N).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hasAutomotive = hasFeature(pm, "android.hardware.type.automotive");
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                hasWatch = hasFeature(pm, "android.hardware.type.watch");
                hasTV = hasFeature(pm, "android.hardware.type.television");
                hasEmbedded = hasFeature(pm, "android.hardware.type.embedded");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    hasVR = hasFeature(pm, "android.software.vr.mode");
                    hasDesktop = hasFeature(pm, "android.hardware.type.pc");
                }
            }
            boolean hasVRHighPerformance = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                hasVRHighPerformance = hasFeature(pm, "android.hardware.vr.high_performance");
            }
            // tel and lg_s are always written; the type flags are written only when true.
            rawData.put("tel", hasTelephony);
            rawData.put("lg_s", isTabletScreen);
            if (hasAutomotive) {
                rawData.put("auto", true);
            }
            if (hasWatch) {
                rawData.put("watch", true);
            }
            if (hasTV) {
                rawData.put("tv", true);
            }
            if (hasVR || hasVRHighPerformance) {
                rawData.put("vr", true);
            }
            if (hasDesktop) {
                rawData.put("desk", true);
            }
            if (hasEmbedded) {
                rawData.put("emb", true);
            }
            // One result is picked in a fixed order: automotive, watch, VR, television, embedded,
            // desktop. If none of these is present, telephony on a screen under 600dp gives phone,
            // telephony on a wider screen gives -1, no telephony on a wider screen gives tablet,
            // and anything else gives -1.
            if (hasAutomotive) {
                rawData.put("result", TYPE_AUTO);
            } else if (hasWatch) {
                rawData.put("result", TYPE_WATCH);
            } else if (hasVR || hasVRHighPerformance) {
                rawData.put("result", TYPE_VR);
            } else if (hasTV) {
                rawData.put("result", TYPE_TV);
            } else if (hasEmbedded) {
                rawData.put("result", TYPE_EMBEDDED);
            } else if (hasDesktop) {
                rawData.put("result", TYPE_DESKTOP);
            } else if (hasTelephony) {
                if (isTabletScreen) {
                    rawData.put("result", -1);
                } else {
                    rawData.put("result", TYPE_PHONE);
                }
            } else if (isTabletScreen) {
                rawData.put("result", TYPE_TABLET);
            } else {
                rawData.put("result", -1);
            }
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect system feature raw data err: " + e.getMessage());
        }
        return rawData;
    }

    private static JSONObject collectBuildPropertyRawData() {
        JSONObject rawData = new JSONObject();
        try {
            String product = DataManager.getInstance().getString(1015, false);
            // Product, model, device and board are lowercased, with null becoming empty. Board is
            // then kept under "b" when it is not empty.
            product = toLowerOrEmpty(TextUtils.isEmpty(product) ? "" : product);
            String model = toLowerOrEmpty(getModel());
            String device = toLowerOrEmpty(Build.DEVICE != null ? Build.DEVICE : "");
            String board = toLowerOrEmpty(Build.BOARD != null ? Build.BOARD : "");
            String manufacturer = getManufacturer();

            if (!TextUtils.isEmpty(board)) {
                rawData.put("b", board);
            }
            Logger.info("DeviceTypeUtils", "build property check - product:" + product + ", model:" + model + 
                ", device:" + device + ", board:" + board + ", manufacturer:" + manufacturer);

            String combined = product + " " + model + " " + device + " " + board;
            // Keyword groups are tried in a fixed order: car, watch, TV, VR, embedded, IoT,
            // tablet. The first group that hits any of the four strings sets result and returns;
            // for example, a model "sm-t510" stops at the tablet group on "sm-t".
            if (matchKeywords(rawData, product, model, device, board, CAR_KEYWORDS, TYPE_AUTO)) {
                return rawData;
            }
            if (matchKeywords(rawData, product, model, device, board, WATCH_KEYWORDS, TYPE_WATCH)) {
                return rawData;
            }
            if (matchKeywords(rawData, product, model, device, board, TV_KEYWORDS, TYPE_TV)) {
                return rawData;
            }
            if (matchKeywords(rawData, product, model, device, board, VR_KEYWORDS, TYPE_VR)) {
                return rawData;
            }
            if (matchKeywords(rawData, product, model, device, board, EMBEDDED_KEYWORDS, TYPE_EMBEDDED)) {
                return rawData;
            }
            if (matchKeywords(rawData, product, model, device, board, IOT_KEYWORDS, TYPE_IOT)) {
                return rawData;
            }
            if (matchKeywords(rawData, product, model, device, board, TABLET_KEYWORDS, TYPE_TABLET)) {
                return rawData;
            }

            boolean isKnownTablet = false;
            // Known tablet models are a Samsung "sm-t" prefix, lenovo with "tab" or "yb", huawei
            // with "m2", "m3", "m5" or "m6", and xiaomi with "pad". For example, manufacturer
            // "lenovo" with model "yb1-x90f" is a tablet.
            if (!TextUtils.isEmpty(model) && model.startsWith("sm-t")) {
                isKnownTablet = true;
            } else if (!TextUtils.isEmpty(manufacturer) && manufacturer.contains("lenovo") && !TextUtils.isEmpty(model) && 
                    (model.contains("tab") || model.contains("yb"))) {
                isKnownTablet = true;
            } else if (!TextUtils.isEmpty(manufacturer) && manufacturer.contains("huawei") && !TextUtils.isEmpty(model) && 
                    (model.contains("m2") || model.contains("m3") || model.contains("m5") || model.contains("m6"))) {
                isKnownTablet = true;
            } else if (!TextUtils.isEmpty(manufacturer) && manufacturer.contains("xiaomi") && 
                    !TextUtils.isEmpty(model) && model.contains("pad")) {
                isKnownTablet = true;
            }

            if (isKnownTablet) {
                rawData.put("result", TYPE_TABLET);
                Logger.info("DeviceTypeUtils", "build property detected as tablet by known model");
                return rawData;
            }

            if (!TextUtils.isEmpty(manufacturer) && manufacturer.contains("xiaomi") && 
                !TextUtils.isEmpty(model) && model.matches("^[0-9]+.*")) {
                Logger.info("DeviceTypeUtils", "build property: xiaomi device with numeric model pattern, but cannot confirm without additional evidence");
            }

            Context context = AppContextHolder.getContext();
            // Last, telephony on a screen under 600dp sets phone. Telephony with a wider screen,
            // no telephony, a null Context or a failure all leave "result" absent, which callers
            // read as -1.
            if (context != null) {
                try {
                    boolean hasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
                    if (hasTelephony) {
                        boolean isTablet = isTabletSizedScreen(context.getResources().getConfiguration());
                        if (!isTablet) {
                            rawData.put("result", TYPE_PHONE);
                            Logger.info("DeviceTypeUtils", "build property detected as phone by telephony + small screen");
                            return rawData;
                        } else {
                            Logger.info("DeviceTypeUtils", "build property: has telephony but tablet size, no result set");
                        }
                    } else {
                        Logger.info("DeviceTypeUtils", "build property: no telephony feature, no result set");
                    }
                } catch (Throwable t) {
                    Logger.error("DeviceTypeUtils", "build property check telephony err: " + t.getMessage());
                }
            } else {
                Logger.info("DeviceTypeUtils", "build property: context is null, no result set");
            }

            if (!rawData.has("result")) {
                Logger.info("DeviceTypeUtils", "build property: no keywords matched, result unknown");
            }
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "collect build property raw data err: " + e.getMessage());
        }
        return rawData;
    }

    private static boolean isTabletSizedScreen(Configuration config) {
        try {
            // A smallest width of 600dp is the single tablet threshold shared by the
            // system-feature and build-property checks; any failure counts as not tablet.
            return config.smallestScreenWidthDp >= 600;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 匹配关键词并设置结果
     * 
     * @param result 结果JSON对象
     * @param product 产品信息
     * @param model 型号信息
     * @param device 设备信息
     * @param board 主板信息
     * @param keywords 关键词数组
     * @param deviceType 设备类型
     * @return 如果匹配成功返回true，否则返回false
     */
    private static boolean matchKeywords(JSONObject result, String product, String model, String device, String board, String[] keywords, int deviceType) {
        try {
            int matchedResult = -1;
            // The strings are checked in the order product, model, device, board, and the first
            // hit short-circuits. True is returned only after result has been written.
            if (containsAnyKeyword(product, keywords) || containsAnyKeyword(model, keywords) || 
                containsAnyKeyword(device, keywords) || containsAnyKeyword(board, keywords)) {
                matchedResult = deviceType;
            }
            if (matchedResult != -1) {
                result.put("result", matchedResult);
                return true;
            }
        } catch (JSONException e) {
            Logger.error("DeviceTypeUtils", "detect keyword result err: " + e.getMessage());
        }
        return false;
    }

    /**
     * 检查字符串是否包含任意关键词
     * 
     * @param value 要检查的字符串
     * @param keywords 关键词数组
     * @return 如果包含任意关键词返回true，否则返回false
     */
    private static boolean containsAnyKeyword(String value, String[] keywords) {
            // Null or empty never matches. Only the value is lowercased, so matching is
            // case-insensitive because every keyword array here is lowercase.
            if (TextUtils.isEmpty(value)) {
            return false;
        }
            String lowerValue = value.toLowerCase();
        for (String keyword : keywords) {
            if (lowerValue.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private static String toLowerOrEmpty(String value) {
        return !TextUtils.isEmpty(value) ? value.toLowerCase() : "";
    }

    private static boolean hasFeature(PackageManager pm, String feature) {
        try {
            // Any Throwable from the package manager counts as the feature being absent.
            return pm.hasSystemFeature(feature);
        } catch (Throwable t) {
            return false;
        }
    }

    private static String typeName(int resultType) {
        // Used by every log line; -1 and any unlisted code give "unknown".
        switch (resultType) {
            case TYPE_PHONE:
                return "phone";
            case TYPE_TABLET:
                return "tablet";
            case TYPE_WATCH:
                return "watch";
            case TYPE_AUTO:
                return "automotive";
            case TYPE_TV:
                return "tv";
            case TYPE_EMBEDDED:
                return "embedded";
            case TYPE_VR:
                return "vr";
            case TYPE_APPLIANCE:
                return "appliance";
            case TYPE_IOT:
                return "iot";
            case TYPE_DESKTOP:
                return "desktop";
            default:
                return "unknown";
        }
    }

    private static JSONObject collectUiModeRawData() {
        JSONObject rawData = new JSONObject();
        try {
            Context context = AppContextHolder.getContext();
            // Without a Context the object stays empty, so detectDeviceType reads -1 and stores no
            // "ui" section.
            if (context == null) {
                return rawData;
            }
            Configuration config = context.getResources().getConfiguration();
            // The mask keeps the UI mode type. The VR headset type is only mapped from API 24 on.
            // Any other type gives -1, which is still written.
            int uiModeType = config.uiMode & Configuration.UI_MODE_TYPE_MASK;
            rawData.put("ui_t", uiModeType);
            int uiModeResult = -1;
            // Car, television, appliance and watch map to their type codes. Of these,
            // detectDeviceType ranks only the appliance code above the foldable rule.
            switch (uiModeType) {
                case Configuration.UI_MODE_TYPE_CAR:
                    uiModeResult = TYPE_AUTO;
                    break;
                case Configuration.UI_MODE_TYPE_TELEVISION:
                    uiModeResult = TYPE_TV;
                    break;
                case Configuration.UI_MODE_TYPE_APPLIANCE:
                    uiModeResult = TYPE_APPLIANCE;
                    break;
                case Configuration.UI_MODE_TYPE_WATCH:
                    uiModeResult = TYPE_WATCH;
                    break;
                default:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && uiModeType == Configuration.UI_MODE_TYPE_VR_HEADSET) {
                        uiModeResult = TYPE_VR;
                    }
                    break;
            }
            rawData.put("result", uiModeResult);
        } catch (Throwable t) {
            Logger.error("DeviceTypeUtils", "collect ui mode raw data err: " + t.getMessage());
        }
        return rawData;
    }
}
