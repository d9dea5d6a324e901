/*
 * Generic base for managers that fetch a configuration from a host list, validate it, and keep it
 * in memory and an internal file. Subclasses provide initialize and the request, parse, validate
 * and default hooks. requestConfig and forceRequest hand a ConfigLoadTask to the network pool, and
 * that task works through the shared cachedConfig, requesting, forceRefresh and pendingCallbacks
 * fields. fetchConfig walks the hosts until fetchFromHost returns a validated body. The last
 * request time is stored under keyPrefix so the 24-hour expiry survives restarts.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.threadpool.ThreadPoolManager.PoolType;
import cn.jiguang.commons.userconfig.ConfigListener;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 配置管理器基类
 * 提供通用的配置缓存、请求和管理功能
 */
public abstract class BaseConfigManager<T> {

    // Logger tag
    String tag;

    /**
     * Consumed by the next ConfigLoadTask run, which resets it and skips the cache and expiry
     * checks.
     */
    final AtomicBoolean forceRefresh = new AtomicBoolean(false);
    /**
     * Holds callbacks from runs that found another run holding requesting. The owning run drains
     * them in its finally block with whatever cachedConfig holds then.
     */
    final ConcurrentLinkedQueue<ConfigListener<T>> pendingCallbacks = new ConcurrentLinkedQueue<>();

    /**
     * 请求配置并回调
     * @param callback 配置回调，为null时不发起请求
     */
    public final void requestConfig(ConfigListener<T> callback) {
        // No task is queued for a null callback. After forceRequest(null) the flag stays set until
        // a later request consumes it.
        if (callback == null) {
            return;
        }
        // 执行配置请求任务
        ThreadPoolManager.getInstance().execute(new ConfigLoadTask(this, callback), PoolType.NETWORK);
    }

    /**
     * 强制请求配置
     * @param callback 配置回调，为null时只设置强制刷新标志
     */
    public final void forceRequest(ConfigListener<T> callback) {
        // The flag is set before the task is queued so that task sees it, although any
        // concurrently running task may consume it first.
        forceRefresh.set(true);
        requestConfig(callback);
    }

    // 配置最后请求时间
    protected final AtomicLong lastRequestTime = new AtomicLong(0);

    // 配置主机列表
    protected final CopyOnWriteArrayList<String> hosts = new CopyOnWriteArrayList<>();

    // 配置缓存
    protected final AtomicReference<T> cachedConfig = new AtomicReference<>();

    // 配置过期时间（毫秒）
    protected final long cacheExpire;

    // 配置响应缓存文件名
    protected final String cacheKey;

    // 是否正在请求配置
    protected final AtomicBoolean requesting = new AtomicBoolean(false);

    // 存储键前缀
    protected final String keyPrefix;

    /**
     * 构造函数
     *
     * @param tag 日志标签
     * @param cacheKey 配置响应缓存文件名
     * @param cacheExpire 未使用，过期时间固定为24小时
     * @param keyPrefix 存储键前缀
     */
    protected BaseConfigManager(String tag, String cacheKey, long cacheExpire, String keyPrefix) {
        this.cacheKey = cacheKey;
        // 24*60*60*1000 = 86,400,000 ms, set whatever the argument is.
        this.cacheExpire = 24 * 60 * 60 * 1000L; // 24小时缓存过期
        this.keyPrefix = keyPrefix;
        this.tag = tag;

        // Runs inside the super constructor, before any subclass field initializers, so subclass
        // fields with initializers still hold default values here.
        initialize();

        // load last request time from storage
        String lastTimeKey = keyPrefix + "config_last_request_time";
        PrefsStore prefs = PrefsStore.getInstance();
        long lastLoadedTime = prefs.getLong(lastTimeKey, 0L);
        this.lastRequestTime.set(lastLoadedTime);
        Logger.info(this.tag, "loaded last request time:" + lastLoadedTime);
    }

    /**
     * 初始化方法，子类需要在此方法中初始化特定配置
     */
    protected abstract void initialize();

    /**
     * 构建请求参数
     *
     * @return 请求参数JSON对象，如果构建失败返回null
     */
    protected abstract JSONObject buildRequestParams();

    /**
     * 创建HTTP请求
     *
     * @param host 配置主机
     * @param requestParams 请求参数
     * @return HTTP请求对象，如果创建失败返回null
     */
    protected abstract HttpRequest createRequest(String host, JSONObject requestParams);

    /**
     * 解析配置数据
     *
     * @param configData 配置数据
     * @return 解析后的配置对象
     */
    protected abstract T parseConfig(String configData);

    /**
     * 验证配置数据
     *
     * @param config 配置对象
     * @return 验证通过返回true，否则返回false
     */
    protected abstract boolean validateConfig(T config);

    /**
     * 获取默认配置
     *
     * @return 默认配置对象
     */
    protected abstract T defaultConfig();

    /**
     * 通知回调
     *
     * @param callback 配置回调
     * @param config 配置对象
     */
    static void notifyCallback(ConfigListener callback, Object config) {
        // Raw types let the task classes pass Object configs. A null callback is skipped silently.
        if (callback != null) {
            callback.onResult(config);
        }
    }

    /**
     * 发送配置请求
     *
     * @return 配置响应数据，请求失败返回null
     */
    String fetchConfig() {
        // Returns the first non-null host result. It returns null when offline, when
        // buildRequestParams gives null, when every host fails, or on any throw.
        try {
            // 检查网络可用性
            boolean networkAvailable = NetworkUtils.isConnected();
            if (!networkAvailable) {
                Logger.d(tag, "network not available, skipping config request");
                return null;
            }

            // 构建请求参数
            JSONObject requestParams = buildRequestParams();
            if (requestParams == null) {
                Logger.d(tag, "failed to build request parameters");
                return null;
            }

            Logger.info(tag, "requesting config with params:" + requestParams.toString());

            // 遍历主机列表发送请求
            for (String host : hosts) {
                String response = fetchFromHost(host, requestParams);
                if (response != null) {
                    return response;
                }
            }

            return null;
        } catch (Throwable e) {
            Logger.e(tag, "request config failed:" + e.getMessage());
            return null;
        }
    }

    /**
     * 从指定主机请求配置
     *
     * @param host 配置主机
     * @param requestParams 请求参数
     * @return 配置响应数据，请求失败返回null
     */
    private String fetchFromHost(String host, JSONObject requestParams) {
        // Null for each failure (no request, null response, non-200, empty body, parse or
        // validation failure), which makes fetchConfig try the next host.
        try {
            // 创建HTTP请求
            HttpRequest request = createRequest(host, requestParams);
            if (request == null) {
                Logger.d(tag, "failed to create config request for " + host);
                return null;
            }

            // 保存请求时间
            long currentTime = System.currentTimeMillis();
            String lastTimeKey = keyPrefix + "config_last_request_time";
            PrefsStore prefs = PrefsStore.getInstance();
            prefs.putLong(lastTimeKey, currentTime);
            this.lastRequestTime.set(currentTime);
            Logger.info(tag, "saved last request time:" + currentTime);

            // 发送请求
            HttpResponse response = HttpUtils.post(request);

            if (response == null) {
                Logger.d(tag, "empty http response from " + host);
                return null;
            }

            // 检查响应码
            int code = response.getResponseCode();
            Logger.info(tag, "response code from " + host + ":" + code);

            if (code != 200) {
                Logger.d(tag, "response code is not 200 from " + host + ": " + code);
                return null;
            }

            // 检查响应数据
            String responseData = response.getResponseBody();
            Logger.info(tag, "ori response=" + responseData);

            if (TextUtils.isEmpty(responseData)) {
                Logger.d(tag, "response body is empty from " + host);
                return null;
            }

            try {
                // 解析配置
                T config = parseConfig(responseData);

                // 验证配置
                if (!validateConfig(config)) {
                    return null;
                }

                // 保存配置到文件
                FileUtils.writeInternalText(cacheKey, responseData);

                // 更新缓存
                cachedConfig.set(config);

                return responseData;
            } catch (Throwable e) {
                Logger.e(tag, "error parsing config from " + host + ":" + e.getMessage());
                return null;
            }
        } catch (Throwable e) {
            Logger.e(tag, "error sending request to " + host + ":" + e.getMessage());
            return null;
        }
    }

    /**
     * 从缓存恢复配置
     */
    protected final void loadFromCache() {
        // Runs when cachedConfig is empty. An invalid file is deleted so it is not parsed again. A
        // parse exception is only logged and leaves the file in place.
        try {
            String cacheResponse = FileUtils.readInternalText(cacheKey);
            if (TextUtils.isEmpty(cacheResponse)) {
                return;
            }

            Logger.info(tag, "recovering config from cache:" + cacheKey);

            // 解析配置
            T config = parseConfig(cacheResponse);

            // 验证配置
            if (!validateConfig(config)) {
                // delete this file
                FileUtils.deleteInternalFile(cacheKey);
                Logger.d(tag, "invalid config recovered from cache");
                return;
            }

            // 更新缓存
            cachedConfig.set(config);
            Logger.info(tag, "config recovered from cache successfully");
        } catch (Throwable e) {
            Logger.e(tag, "error recovering config from cache:" + e.getMessage());
        }
    }
}
