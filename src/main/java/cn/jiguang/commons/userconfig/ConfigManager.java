package cn.jiguang.commons.userconfig;

import android.text.TextUtils;

import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.device.BaseConfigManager;
import cn.jiguang.commons.device.CacheKeys;
import cn.jiguang.commons.device.HttpRequest;
import cn.jiguang.commons.device.PrefsStore;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.model.ConfigInfo;
import cn.jiguang.commons.model.DataConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's per-item collection config, fetched by BaseConfigManager from the config server
 * (memory, then the 24 h cache file, then each host). Items without a config are not collected.
 * The "server_config_host" preference names the server; no built-in host is known.
 */
public class ConfigManager extends BaseConfigManager<ConfigInfo> {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private ConfigManager() {
        super("ServerConfigManager", CacheKeys.SERVER_CONFIG_FILE, 0L, "server_");
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public DataConfig getConfig(int id) {
        ConfigInfo current = cachedConfig.get();
        return current == null ? null : current.get(id);
    }

    /**
     * Answered on a pool thread with the cached config, or with the fetched one when there is none.
     */
    public void addListener(ConfigListener<ConfigInfo> listener) {
        requestConfig(listener);
    }

    @Override
    protected void initialize() {
        String host = PrefsStore.getInstance().getString("server_config_host", "");
        if (!TextUtils.isEmpty(host)) {
            hosts.add(host);
        }
    }

    @Override
    protected JSONObject buildRequestParams() {
        try {
            String appKey = SDKStateManager.getInstance().getAppKey();
            long uid = SDKStateManager.getInstance().getUid();
            if (TextUtils.isEmpty(appKey) || uid <= 0) {
                return null;
            }
            return new JSONObject().put("appkey", appKey).put("uid", uid);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected HttpRequest createRequest(String host, JSONObject requestParams) {
        HttpRequest request = new HttpRequest(host);
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept", "application/json");
        request.addHeader("X-App-Key", requestParams.optString("appkey"));
        request.setBody(requestParams.toString());
        return request;
    }

    /**
     * Each entry uses the short keys of DataConfig.toJson; "ci" is the item id.
     */
    @Override
    protected ConfigInfo parseConfig(String configData) {
        try {
            JSONArray items = new JSONArray(configData);
            Map<Integer, DataConfig> configs = new HashMap<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null || !item.has("ci")) {
                    continue;
                }
                DataConfig config = new DataConfig();
                config.setId(item.optInt("ci"));
                config.setCoolStartCollectDelay(item.optInt("sc"));
                config.setReportDelay(item.optInt("sr"));
                config.setCollectInterval(item.optInt("bc"));
                config.setReportInterval(item.optInt("br"));
                config.setBackgroundState(item.optInt("bg"));
                config.setMethodFreq(item.optInt("md"));
                config.setRegisterProtectionTime(item.optLong("rp"));
                config.setExpiredTime(item.optLong("de"));
                config.setCollectCount(item.optInt("scc"));
                configs.put(config.getId(), config);
            }
            return new ConfigInfo(configs);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A config that passes is the one in use from here on, so the exception-stats switch follows it.
     */
    @Override
    protected boolean validateConfig(ConfigInfo config) {
        if (config == null) {
            return false;
        }
        cachedConfig.set(config);
        ExceptionStats.getInstance().updateSwitch();
        return true;
    }

    /** No items, so nothing is collected. */
    @Override
    protected ConfigInfo defaultConfig() {
        return new ConfigInfo(new HashMap<Integer, DataConfig>());
    }
}
