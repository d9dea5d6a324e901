/*
 * Runs the network half of a ConfigLoadTask later. It is handed to
 * RetryDelayManager.scheduleDelayedExecution when a cached config is stale, and reuses that task's
 * manager and callback. Its steps match ConfigLoadTask's network path: offline falls back to a
 * cached or default config, one run owns manager.requesting and fetches, other runs queue their
 * callback, and the owner drains the queue in finally.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.userconfig.ConfigListener;

/**
 * 延迟任务：重新发起网络请求
 */
final class ConfigRetryTask implements Runnable {
    /**
     * Read only for its manager and callback; the wrapped task itself is not run again.
     */
    final ConfigLoadTask task;

    ConfigRetryTask(ConfigLoadTask task) {
        this.task = task;
    }

    @Override
    public final void run() {
        // 重新执行网络请求
        BaseConfigManager manager = task.manager;
        ConfigListener callback = task.callback;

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
                // This callback already received the stale cached value from ConfigLoadTask, so
                // this is its second answer.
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
            // A throw answers the callback with null; the owner still releases requesting below.
            BaseConfigManager.notifyCallback(callback, null);
        } finally {
            // Only the run that took the request clears it and answers the queued callbacks.
            if (owner) {
                manager.requesting.set(false);

                // 处理队列中的回调
                ConfigListener pendingCallback;
                // Each queued callback receives the config current after this fetch, whether
                // refreshed, cached or default.
                while ((pendingCallback = (ConfigListener) manager.pendingCallbacks.poll()) != null) {
                    pendingCallback.onResult(manager.cachedConfig.get());
                }
            }
        }
    }
}
