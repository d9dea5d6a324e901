package cn.jiguang.commons.model;

import java.util.Collections;
import java.util.Map;

/**
 * The server's per-item config as last handed over, by item id.
 */
public class ConfigInfo {
    private final Map<Integer, DataConfig> configs;

    public ConfigInfo(Map<Integer, DataConfig> configs) {
        this.configs = Collections.unmodifiableMap(configs);
    }

    public DataConfig get(int id) {
        return configs.get(id);
    }
}
