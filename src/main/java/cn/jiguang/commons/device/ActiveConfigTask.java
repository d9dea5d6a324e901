/*
 * Decides on each run whether a server request is needed, performs it, and stores the answer. It
 * skips the request when DataManager already holds topic 1100 data, or when
 * DataCollectionController allows topic 1110 and storage permission is granted. Otherwise it calls
 * ActiveConfigManager.requestConfig, stamps the time, parses the response, and writes the returned
 * fields into ActiveConfigManager's statics and PrefsStore. A payload field is encrypted into a
 * per-index cache file before the directory merge is triggered.
 */
package cn.jiguang.commons.device;

import android.text.TextUtils;

import cn.jiguang.commons.datacollect.DataCollectionController;
import cn.jiguang.commons.datacollect.DataManager;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.utils.CryptoUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * 激活配置请求任务
 */
public final class ActiveConfigTask implements Runnable {

    ActiveConfigTask() {
    }

    @Override
    public final void run() {
        try {
            // 检查是否需要请求配置
            List<String> configsInMemory = DataManager.getInstance().getList(1100, false);
            boolean needRequest;

            // 已有应用列表数据时不需要请求
            if (configsInMemory != null && !configsInMemory.isEmpty()) {
                Logger.info("ActiveConfigManager", " al sz >0,not need req");
                needRequest = false;
            } else {
                // 没有应用列表数据时，检测文件里的数据
                DataCollectionController collectionPolicy = DataCollectionController.getInstance();
                int fileTopicId = 1110;
                boolean needCollectFromFile = collectionPolicy.shouldCollectData(fileTopicId, false);

                // 如果需要从文件收集，且有文件数据，则不需要请求配置
                if (needCollectFromFile && PermissionUtils.hasStoragePermission()) {
                    Logger.info("ActiveConfigManager", " app list file sz >0,not need req");
                    needRequest = false;
                } else {
                    Logger.info("ActiveConfigManager", "need req");
                    needRequest = true;
                }
            }

            if (!needRequest) {
                Logger.info("ActiveConfigManager", "Cannot request config");
                return;
            }

            // Execute HTTP request
            String httpResponse = ActiveConfigManager.requestConfig();
            // Update the last request time
            ActiveConfigManager.lastRequestTime = System.currentTimeMillis();

            // Process response
            if (TextUtils.isEmpty(httpResponse)) {
                return;
            }

            // Reset retry count
            RetryDelayManager.resetRetryCount("ActiveConfigManager");

            // Process response data
            JSONObject jsonObj = ActiveConfigManager.parseResponse(httpResponse);

            // Process response data
            if (jsonObj != null) {
                String p = jsonObj.optString("", "");
                ActiveConfigManager.sign = jsonObj.optString("sign", "");
                // Missing fields fall back to the same defaults loadConfig uses: 0, 12 h and 48 h
                // in seconds.
                ActiveConfigManager.alIndex = jsonObj.optInt("al_idx", 0);
                ActiveConfigManager.reqGap = jsonObj.optLong("req_gap", 12 * 60 * 60);
                ActiveConfigManager.tInterval = jsonObj.optLong("t_interval", 48 * 60 * 60);

                // Save local content
                PrefsStore prefs = PrefsStore.getInstance();
                // This is the only place "last_time" is persisted, and it is reached only when
                // parseResponse returned a data object.
                prefs.putLong("last_time", ActiveConfigManager.lastRequestTime);

                prefs.putString("sign", ActiveConfigManager.sign);
                prefs.putInt("al_idx", ActiveConfigManager.alIndex);
                prefs.putLong("req_gap", ActiveConfigManager.reqGap);
                prefs.putLong("t_interval", ActiveConfigManager.tInterval);

                if (!TextUtils.isEmpty(p) && !"null".equalsIgnoreCase(p)) {
                    String encryptString = CryptoUtil.encrypt(p, CryptoKeys.CONFIG_KEY);
                    // The file name comes from the just-updated index; for example, al_idx 3 gives
                    // "3.cache".
                    String OriAlCacheFileName = ActiveConfigManager.alIndex + ".cache";
                    FileUtils.writeStringToDirFile(OriAlCacheFileName, "", encryptString);
                    ActiveConfigManager.saveConfigFile("", true);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
