/*
 * Fetches a package configuration from a server, keeps it in static fields, preferences and an
 * encrypted internal file, and parses it into a package-to-process map. loadConfig restores the
 * request state from PrefsStore, asks RetryDelayManager whether the reqGap window (seconds,
 * converted to milliseconds) has passed, and posts the shared ActiveConfigTask three seconds
 * later. That task calls requestConfig, which checks appKey and uid, builds the body and posts it
 * to each host in turn; parseResponse then unwraps the "data" object. The package-visible statics
 * sign, alIndex, reqGap, tInterval and lastRequestTime are read and written both here and by
 * ActiveConfigTask.
 */
package cn.jiguang.commons.device;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.utils.CryptoUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 应用激活配置管理器
 * 负责从服务器获取应用包名配置信息
 */
public final class ActiveConfigManager {
    // 默认主备主机
    private static final String primaryHost = XorCodec.decodeBytesToString(new byte[]{});
    private static final String backupHost = XorCodec.decodeBytesToString(new byte[]{});

    // 配置缓存
    private static String cachedConfig = "";
    /**
     * Index echoed to the server as al_idx; ActiveConfigTask also uses it to name the per-index
     * cache file.
     */
    static int alIndex = 0;
    static String sign = "";
    static long lastRequestTime = 0;
    private static long lastAllRequestTime = 0;
    /**
     * Seconds: 12*60*60 = 43200. loadConfig multiplies by 1000, so the default window passed to
     * RetryDelayManager is 43,200,000 ms.
     */
    static long reqGap = 12 * 60 * 60;
    /**
     * Seconds: 48*60*60 = 172800. It is restored from and saved to prefs under "t_interval" with
     * this same default.
     */
    static long tInterval = 48 * 60 * 60;
    private static final int REQUEST_VERSION = 1;
    
    /**
     * One Runnable instance is shared, so every post from loadConfig reruns the same object
     * against the shared static state.
     */
    static final ActiveConfigTask requestTask = new ActiveConfigTask();
    /**
     * Built once in the static block. postConfig iterates a copy, so prepending a configured host
     * never alters this list.
     */
    private static final LinkedList<String> hosts = new LinkedList<>();
    
    static {
        hosts.clear();
        // Insertion order is try order: the primary host is attempted before the backup.
        hosts.add(primaryHost);
        hosts.add(backupHost);
    }

    // 单例模式
    private static class ActiveConfigManagerHolder {
        /**
         * The holder class is initialized only on the first getInstance call, and JVM class
         * initialization makes that creation happen once.
         */
        private static final ActiveConfigManager INSTANCE = new ActiveConfigManager();
    }

    public static ActiveConfigManager getInstance() {
        return ActiveConfigManagerHolder.INSTANCE;
    }

    private ActiveConfigManager() {
        // 单例模式
    }

    /**
     * 加载配置
     */
    public final void loadConfig() {
        // Each default matches the field initializer, so a first run with empty prefs still uses
        // 12 h and 48 h.
        PrefsStore prefs = PrefsStore.getInstance();
        lastRequestTime = prefs.getLong("last_time", 0);
        lastAllRequestTime = prefs.getLong("last_all_time", 0);
        sign = prefs.getString("sign", "");
        alIndex = prefs.getInt("al_idx", 0);
        reqGap = prefs.getLong("req_gap", 12 * 60 * 60);
        tInterval = prefs.getLong("t_interval", 48 * 60 * 60);

        // 检查是否到达请求间隔时间
        if (!RetryDelayManager.isIntervalElapsed("ActiveConfigManager", lastRequestTime, reqGap * 1000)) {
            return;
        }

        // 检查是否需要延迟执行
        if (RetryDelayManager.scheduleDelayedExecution("ActiveConfigManager", lastRequestTime, reqGap * 1000, new ActiveConfigRetryTask(this))) {
            return;
        }

        // 执行配置请求任务
        ThreadPoolManager.getInstance().postDelayed(requestTask, 3000L);
    }

    /**
     * 获取配置内容
     *
     * @return 配置内容
     */
    public synchronized static String getConfig() {
        // Only an empty in-memory value sends the call to the file, so after the first successful
        // decrypt later calls stay in memory.
        if (!TextUtils.isEmpty(cachedConfig)) {
            return cachedConfig;
        }
        
        // 从文件读取并解密
        String str = FileUtils.readInternalText(CacheKeys.ACTIVE_CONFIG_FILE);
        if (!TextUtils.isEmpty(str)) {
            // Decrypts with CONFIG_KEY, the same key saveConfigFile uses to write this file, so
            // the two must change together.
            cachedConfig = CryptoUtil.decrypt(str, CryptoKeys.CONFIG_KEY);
        }
        
        // 从配置目录重新合并并保存配置
        if (!TextUtils.isEmpty(cachedConfig)) {
            saveConfigFile("", true);
        }
        return cachedConfig;
    }

    /**
     * 解析应用包名配置
     * 格式: "processName&packageName&&processName&packageName"
     *
     * @param config 配置字符串
     * @return 包名对应的进程名映射
     */
    public static HashMap<String, List<String>> parsePackages(String config) {
        // Example: "p1@p2&com.a&&x&com.b" splits into two entries and yields com.a -> [p1, p2] and
        // com.b -> [x]; the key is the second part and the value is the first part split on '@'.
        // Counters: t counts every entry, attn counts entries with fewer than two parts, invalid
        // counts entries with an empty part, insuff counts packages failing the PackageHelper
        // check, and dup counts repeats, where the later entry replaces the earlier one.
        HashMap<String, List<String>> packagesMap = new HashMap<>();
        int t = 0;
        int attn = 0;
        int invalid = 0;
        int insuff = 0;
        int dup = 0;

        try {
            if (TextUtils.isEmpty(config)) {
                return packagesMap;
            }

            // 按 && 拆分各条目
            String[] processPackageStrings = config.split("&&");
            
            for (String s : processPackageStrings) {
                t++;
                // Parts after the second are ignored, and String.split drops trailing empty
                // strings, so "x&" gives one part and is counted in attn.
                String[] parts = s.split("&");
                if (parts.length < 2) {
                    attn++;
                    continue;
                }
                
                String processName = parts[0];
                String packageName = parts[1];
                
                if (TextUtils.isEmpty(processName) || TextUtils.isEmpty(packageName)) {
                    invalid++;
                    continue;
                }
                
                if (!PackageHelper.hasInternetPermissionOrActivity(packageName)) {
                    insuff++;
                    continue;
                }
                
                if (packagesMap.containsKey(packageName)) {
                    dup++;
                }
                
                // Arrays.asList returns a fixed-size list, so callers cannot add to or remove from
                // these values.
                packagesMap.put(packageName, Arrays.asList(processName.split("@")));
            }
        } catch (Throwable ignored) {
        }
        
        Logger.info("ActiveConfigManager", "parse pkg: t=" + t + "" + packagesMap.size() + "" + attn + "" + invalid + "" + insuff + "" + dup);
        return packagesMap;
    }

    /**
     * 解析配置响应
     *
     * @param response 响应字符串
     * @return 解析后的JSON对象
     */
    static JSONObject parseResponse(String response) {
        // Every failure path returns null: empty input, a decrypt or JSON error, a code other than
        // 2000, or a missing "data" object. Callers cannot tell these cases apart.
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        
        try {
            String decoded = DataUtils.decryptFromBase64(response, true);
            JSONObject jsonObj = new JSONObject(decoded);

            // Logs the full decoded response, including the "data" payload.
            Logger.info("ActiveConfigManager", "" + jsonObj);
            if (jsonObj.optInt("code") != 2000) {
                return null;
            }

            JSONObject jsonObject = jsonObj.optJSONObject("data");
            if (jsonObject == null) {
                return null;
            }
            
            return jsonObject;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 构建请求体
     *
     * @param appKey 应用标识
     * @param uid    用户标识
     * @return 请求体JSON对象
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static JSONObject buildRequestBody(String appKey, long uid) {
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put("appkey", appKey);
            requestJson.put("uid", uid);

            String signToUse = "";
            // The stored sign is sent only when it is non-empty and not the literal text "null" in
            // any case. optString can yield that text for a JSON null.
            if (!TextUtils.isEmpty(sign)) {
                if (!"null".equalsIgnoreCase(sign)) {
                    signToUse = sign;
                }
            }
            requestJson.put("sign", signToUse);

            requestJson.put("", "");
            requestJson.put("", REQUEST_VERSION);
            // Sends the index from the last parsed response, or 0 when none has been stored.
            requestJson.put("al_idx", alIndex);
            
            return requestJson;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 请求配置
     *
     * @return 配置响应内容
     */
    static String requestConfig() {
        try {
            SDKStateManager sdkPrefs = SDKStateManager.getInstance();
            String appKey = sdkPrefs.getAppKey();
            long uid = sdkPrefs.getUid();

            // 前置校验：appKey/uid 任一不可用直接终止
            if (TextUtils.isEmpty(appKey) || uid <= 0) {
                Logger.d("ActiveConfigManager", "appkey or uid unavailable, skip active config request");
                return null;
            }

            JSONObject requestJson = buildRequestBody(appKey, uid);
            // buildRequestBody returns null only when building the JSON throws.
            if (requestJson == null) {
                return null;
            }
            
            return postConfig(requestJson, appKey, uid);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * 发送配置请求
     *
     * @param body   请求体
     * @param appKey 应用标识
     * @param uid    用户标识
     * @return 响应内容
     */
    private static String postConfig(JSONObject body, String appKey, long uid) {
        String responseUrl = null;
        // Encrypts once outside the loop; every host receives the same body.
        String encryptedData = DataUtils.encryptToBase64(body.toString(), true);
        // The "active_config_host" setting, when present, is tried before the built-in hosts.
        LinkedList<String> targets = new LinkedList<>(hosts);
        String configuredHost = PrefsStore.getInstance().getString("active_config_host", "");
        if (!TextUtils.isEmpty(configuredHost)) {
            targets.addFirst(configuredHost);
        }
        
        for (String host : targets) {
            try {
                HttpRequest request = new HttpRequest(host);
                request.addHeader("Content-Type", "text/plain");
                request.addHeader("Accept", "application/json");
                request.addHeader("Charset", "UTF-8");
                request.addHeader("", SDKStateManager.encodeUid(uid));
                request.addHeader("X-App-Key", appKey);

                request.setBody(encryptedData);
                
                HttpResponse response = HttpUtils.post(request);
                // A null response, a status other than 200 or an empty body moves on to the next
                // host. A thrown error is caught below and does the same.
                if (response != null && response.getResponseCode() == 200 && !TextUtils.isEmpty(response.getResponseBody())) {
                    responseUrl = response.getResponseBody();
                    break;
                }
            } catch (Throwable ignored) {
                // 继续尝试下一个主机
            }
        }
        
        // Null when every host failed; otherwise the first accepted body, still Base64-encrypted
        // for parseResponse.
        return responseUrl;
    }

    /**
     * 保存配置文件
     *
     * @param filePath 配置目录名
     * @param isEnd    未使用
     */
    public static void saveConfigFile(String filePath, boolean isEnd) {
        // Each early return leaves cachedConfig and the encrypted file unchanged.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        StringBuilder configBuilder = new StringBuilder();
        File configDir = new File(AppContextHolder.getContext().getFilesDir(), filePath);
        
        try {
            if (!configDir.exists() || !configDir.isDirectory()) {
                return;
            }
            
            // File.listFiles gives no ordering guarantee, so the order of merged entries may
            // differ between runs.
            File[] configFiles = configDir.listFiles();
            if (configFiles == null || configFiles.length == 0) {
                return;
            }
            
            // Decrypts every file and joins the results with "&&", the entry separator
            // parsePackages splits on.
            appendFiles(configFiles, configBuilder, true);
            String config = configBuilder.toString();
            
            if (TextUtils.isEmpty(config)) {
                return;
            }
            
            // The merged text replaces the in-memory copy and is re-encrypted into the single
            // ACTIVE_CONFIG_FILE that getConfig reads.
            cachedConfig = config;
            String encrypted = CryptoUtil.encrypt(config, CryptoKeys.CONFIG_KEY);
            FileUtils.writeInternalText(CacheKeys.ACTIVE_CONFIG_FILE, encrypted);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 追加配置文件内容
     *
     * @param files         文件数组
     * @param configBuilder 配置构建器
     * @param isEnd         是否追加解密后的内容
     */
    private static void appendFiles(File[] files, StringBuilder configBuilder, boolean isEnd) {
        // Files that are missing, not regular, empty, or empty after decryption contribute
        // nothing.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.exists() && file.isFile()) {
                String json = FileUtils.readFileText(file);
                if (!TextUtils.isEmpty(json)) {
                    String decrypted = CryptoUtil.decrypt(json, CryptoKeys.CONFIG_KEY);
                    if (!TextUtils.isEmpty(decrypted)) {
                        if (isEnd) {
                            configBuilder.append(decrypted);
                            // The separator depends on the index, not on whether a later file
                            // contributes. A trailing "&&" left this way yields no extra entry,
                            // because String.split drops trailing empty strings.
                            if (i < files.length - 1) {
                                configBuilder.append("&&");
                            }
                        }
                    }
                }
            }
        }
    }
}
