package cn.jiguang.commons.device;

/** Names of the module's files in the app's files folder. */
public final class CacheKeys {
    public static final String CACHE_FILE_PREFIX = "jg_cache_";
    public static final String ACTIVE_CONFIG_FILE = "jg_active_config";
    public static final String EXCEPTION_STATS_FILE = "jg_exception_stats";
    public static final String EXCEPTION_STATS_TEMP_FILE = "jg_exception_stats_tmp";
    public static final String SERVER_CONFIG_FILE = "jg_server_config";

    private CacheKeys() {
    }
}
