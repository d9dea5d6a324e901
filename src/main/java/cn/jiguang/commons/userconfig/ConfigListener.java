package cn.jiguang.commons.userconfig;

/**
 * Called by ConfigManager once the server's config is there.
 */
public interface ConfigListener<T> {
    void onResult(T result);
}
