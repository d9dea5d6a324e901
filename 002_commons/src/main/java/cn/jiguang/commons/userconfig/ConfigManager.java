package cn.jiguang.commons.userconfig;

import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.ConfigInfo;
import cn.jiguang.commons.model.DataConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server's per-item collection config, handed over by the host with updateConfig. Items
 * without a config are not collected. Listeners added before the first config wait for it; once
 * it is there they are answered at once.
 */
public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();

    private final CopyOnWriteArrayList<ConfigListener<ConfigInfo>> waiting = new CopyOnWriteArrayList<>();
    private volatile ConfigInfo info;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public DataConfig getConfig(int id) {
        ConfigInfo current = info;
        return current == null ? null : current.get(id);
    }

    /**
     * A listener that is already waiting is not added twice.
     */
    public void addListener(ConfigListener<ConfigInfo> listener) {
        if (info == null) {
            waiting.addIfAbsent(listener);
            // The config may have come while the listener was being added.
            if (info == null || !waiting.remove(listener)) {
                return;
            }
        }
        listener.onResult(info);
    }

    /**
     * Each entry uses the short keys of DataConfig.toJson; "ci" is the item id.
     */
    public void updateConfig(JSONArray items) {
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
        info = new ConfigInfo(configs);
        Logger.info("ConfigManager", "config updated, items:" + configs.size());
        ExceptionStats.getInstance().updateSwitch();
        for (ConfigListener<ConfigInfo> listener : waiting) {
            if (waiting.remove(listener)) {
                listener.onResult(info);
            }
        }
    }
}
