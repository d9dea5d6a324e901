/*
 * Delivers one configuration to one callback and refreshes it from the network when needed. With
 * forceRefresh set, it clears the flag and goes straight to the network path. Otherwise it answers
 * from memory or the cache file first, and continues only when RetryDelayManager reports the
 * 24-hour window elapsed and no delayed retry was scheduled, or when nothing is cached. On the
 * network path only the run that wins manager.requesting fetches; other runs queue their
 * callbacks, and the owner answers them after its fetch.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.userconfig.ConfigListener;

/**
 * 任务：加载配置（缓存/网络）
 */
final class ConfigLoadTask implements Runnable {
    final BaseConfigManager manager;
    final ConfigListener callback;

    ConfigLoadTask(BaseConfigManager manager, ConfigListener callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // 检查是否强制刷新
        boolean forceRefresh = manager.forceRefresh.get();
        if (forceRefresh) {
            // 重置强制刷新标志
            manager.forceRefresh.set(false);

            boolean owner = false;
            try {
                // 检查网络可用性
                boolean networkAvailable = NetworkUtils.isConnected();
                // Offline runs answer at once with the cached config, or a default that is stored
                // so later calls reuse it.
                if (!networkAvailable) {
                    Logger.d(manager.tag, "network not available, using cached/default config");
                    Object config = manager.cachedConfig.get();
                    if (config == null) {
                        config = manager.defaultConfig();
                        manager.cachedConfig.set(config);
                    }
                    BaseConfigManager.notifyCallback(callback, config);
                    return;
                }

                // 尝试获取请求权
                if (manager.requesting.compareAndSet(false, true)) {
                    owner = true;
                    Logger.info(manager.tag, "requesting config from network");

                    // 执行请求
                    String response = manager.fetchConfig();

                    if (response != null) {
                        // 请求成功
                        Logger.info(manager.tag, "network config request successful");
                        // 重置重试计数
                        RetryDelayManager.resetRetryCount(manager.tag);
                        BaseConfigManager.notifyCallback(callback, manager.cachedConfig.get());
                    } else {
                        // 请求失败，使用缓存或默认配置
                        Object cached = manager.cachedConfig.get();
                        if (cached == null) {
                            cached = manager.defaultConfig();
                            manager.cachedConfig.set(cached);
                        }
                        BaseConfigManager.notifyCallback(callback, cached);
                    }
                } else {
                    // 已有请求在进行中，加入回调队列
                    Logger.info(manager.tag, "request already in progress, adding callback to queue");
                    if (callback != null) {
                        manager.pendingCallbacks.offer(callback);
                    }
                }
            } catch (Throwable e) {
                // Any throw answers this callback with null. The owner still clears requesting and
                // drains the queue in finally.
                BaseConfigManager.notifyCallback(callback, null);
            } finally {
                // Only the run that took the request clears it and answers the queued callbacks.
                if (owner) {
                    manager.requesting.set(false);

                    // 处理队列中的回调
                    ConfigListener pendingCallback;
                    // Queued callbacks get cachedConfig as it stands after the fetch. That value
                    // may be null if the throw came before a default was stored.
                    while ((pendingCallback = (ConfigListener) manager.pendingCallbacks.poll()) != null) {
                        pendingCallback.onResult(manager.cachedConfig.get());
                    }
                }
            }
        } else {
            // 尝试使用缓存
            Object cached = manager.cachedConfig.get();
            // Cache lookup order: memory first, then the file through loadFromCache, which fills
            // cachedConfig only with a validated config.
            if (cached == null) {
                // 从文件恢复
                manager.loadFromCache();
                cached = manager.cachedConfig.get();
            }

            if (cached != null) {
                // 缓存可用，直接回调
                callback.onResult(cached);

                // 检查是否需要更新配置
                boolean isExpired = RetryDelayManager.isIntervalElapsed(
                    manager.tag,
                    manager.lastRequestTime.get(),
                    manager.cacheExpire
                );

                if (!isExpired) {
                    // 缓存未过期，不需要更新
                    return;
                }

                // 检查是否需要延迟执行
                boolean shouldDelay = RetryDelayManager.scheduleDelayedExecution(
                    manager.tag,
                    manager.lastRequestTime.get(),
                    manager.cacheExpire,
                    new ConfigRetryTask(this)
                );

                if (shouldDelay) {
                    // 已设置延迟任务，不需要立即更新
                    return;
                }

                // 继续执行网络请求
            } else {
                // With nothing cached, this callback's only answer comes from the network path
                // below.
                Logger.info(manager.tag, "no cached config, loading from network");
            }

            // 尝试网络请求
            boolean owner = false;
            try {
                // 检查网络可用性
                boolean networkAvailable = NetworkUtils.isConnected();
                if (!networkAvailable) {
                    Logger.d(manager.tag, "network not available, using cached/default config");
                    Object config = manager.cachedConfig.get();
                    if (config == null) {
                        config = manager.defaultConfig();
                        manager.cachedConfig.set(config);
                    }
                    BaseConfigManager.notifyCallback(callback, config);
                    return;
                }

                // 尝试获取请求权
                if (manager.requesting.compareAndSet(false, true)) {
                    owner = true;
                    Logger.info(manager.tag, "requesting config from network");

                    // 执行请求
                    String response = manager.fetchConfig();

                    if (response != null) {
                        // 请求成功
                        Logger.info(manager.tag, "network config request successful");
                        // 重置重试计数
                        RetryDelayManager.resetRetryCount(manager.tag);
                        BaseConfigManager.notifyCallback(callback, manager.cachedConfig.get());
                    } else {
                        // 请求失败，使用缓存或默认配置
                        Object defaultCache = manager.cachedConfig.get();
                        if (defaultCache == null) {
                            defaultCache = manager.defaultConfig();
                            manager.cachedConfig.set(defaultCache);
                        }
                        BaseConfigManager.notifyCallback(callback, defaultCache);
                    }
                } else {
                    // 已有请求在进行中，加入回调队列
                    Logger.info(manager.tag, "request already in progress, adding callback to queue");
                    if (callback != null) {
                        manager.pendingCallbacks.offer(callback);
                    }
                }
            } catch (Throwable e) {
                BaseConfigManager.notifyCallback(callback, null);
            } finally {
                // Only the run that took the request clears it and answers the queued callbacks.
                if (owner) {
                    manager.requesting.set(false);

                    // 处理队列中的回调
                    ConfigListener pendingCallback;
                    while ((pendingCallback = (ConfigListener) manager.pendingCallbacks.poll()) != null) {
                        pendingCallback.onResult(manager.cachedConfig.get());
                    }
                }
            }
        }
    }
}
