/*
 * Decides, through a lazily created singleton, whether a collection config ID may be collected
 * right now. The entry points first check SDK authorization and the user switch, then load the
 * server DataConfig and run gates in a fixed order: registration protection window, foreground,
 * frequency and count. The frequency and count gates share one CacheValue per ID in a concurrent
 * map and change it when they pass, so each pass uses up allowance. Most outcomes are recorded by
 * code in ExceptionStats. calcTaskDelay separately adds a one-time cold-start delay the first time
 * each tag is seen.
 */
package cn.jiguang.commons.datacollect;

import cn.jiguang.commons.device.MapCompatUtils;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.model.CacheValue;
import cn.jiguang.commons.model.DataConfig;
import cn.jiguang.commons.schedule.CollectTask;
import cn.jiguang.commons.device.DataTypeRegistry;
import cn.jiguang.commons.userconfig.ConfigManager;
import cn.jiguang.commons.userconfig.UserConfigManager;
import cn.jiguang.commons.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据采集控制器（单例）
 */
public class DataCollectionController {
    /**
     * Copy of DataTypeRegistry.appListIds taken at construction, so later changes to that list are
     * not seen here.
     */
    private List configIds;
    /**
     * Tags that have already received their cold-start delay. This list is touched only inside the
     * synchronized calcTaskDelay.
     */
    private List seenTags;
    /**
     * Per-ID CacheValue, created on first use, that holds both the last frequency pass time and
     * the count of passes. Each state is changed only while its own monitor is held.
     */
    private ConcurrentHashMap controlStates;
    /**
     * IDs whose protection window isWithinInterval raises to at least seven days.
     */
    private List weeklyIds;

    private DataCollectionController() {
        init();
    }

    private void init() {
        this.configIds = new ArrayList(DataTypeRegistry.appListIds);
        this.seenTags = new ArrayList();
        this.controlStates = new ConcurrentHashMap();
        this.weeklyIds = new ArrayList();
        this.weeklyIds.add(1106);
    }

    // ==================== 单例入口 ====================

    private abstract static class InstanceHolder {
        /**
         * The holder class is initialized once, when getInstance first touches it, which gives
         * lazy, thread-safe creation of the singleton without explicit locks.
         */
        private static final DataCollectionController INSTANCE = new DataCollectionController();
    }

    public static DataCollectionController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // ==================== 全局判断 ====================

    private boolean shouldCollectFromService(int configId, boolean force) {
        // Gates stop at the first failure, so a config inside its protection window never touches
        // the frequency or count state. If the frequency gate passes but the count gate fails,
        // lastUpdated has still been advanced. Any exception yields false.
        try {
            // Skips the config lookup entirely, so a forced call succeeds even when the server has
            // no config. Auth and the user switch have already been checked by shouldCollectData.
            if (force) {
                // 强制采集，跳过所有校验
                ExceptionStats.getInstance().recordByCode(configId, 3009);
                return true;
            }
            DataConfig config = ConfigManager.getInstance().getConfig(configId);
            if (config == null) {
                Logger.info("DataCollectionController", "scd:" + configId + " disabled");
                ExceptionStats.getInstance().recordByCode(configId, 3010);
                return false;
            } else if (isWithinInterval(config)) {
                ExceptionStats.getInstance().recordByCode(configId, 3011);
                return false;
            } else if (!checkForeground(config)) {
                Logger.info("DataCollectionController", "scd:" + configId + " not fg");
                ExceptionStats.getInstance().recordByCode(configId, 3012);
                return false;
            } else if (!checkFrequency(configId, config)) {
                ExceptionStats.getInstance().recordByCode(configId, 3013);
                return false;
            } else if (!checkCount(configId, config)) {
                ExceptionStats.getInstance().recordByCode(configId, 3014);
                return false;
            } else {
                ExceptionStats.getInstance().recordByCode(configId, 3015);
                return true;
            }
        } catch (Throwable e) {
            Logger.warn("DataCollectionController", "shouldCollectDataFromService failed: " + e.getMessage());
            return false;
        }
    }

    private boolean checkForeground(DataConfig config) {
        boolean isFg = SDKStateManager.getInstance().isForeground();
        Logger.info("DataCollectionController", "fg check:" + isFg);
        if (isFg) {
            return true;
        }
        // In the background, collection is allowed only when the config's background state is
        // non-zero.
        return config.getBackgroundState() != 0;
    }

    private boolean checkFrequency(int configId, DataConfig config) {
        // freq rules: 0 means no limit, -1 means one pass per control state, and a positive value
        // is the minimum gap in milliseconds. Any other negative value reaches the final return
        // true.
        int freq = config.getMethodFreq();
        if (freq == 0) {
            Logger.info("DataCollectionController", "scd:" + configId + " freq 0");
            return true;
        }
        CacheValue controlState = getControlState(configId, config);
        long now = System.currentTimeMillis();
        if (freq == -1) {
            // compareAndSet lets exactly one caller flip dirty to true even under concurrency.
            // Nothing in this class resets it, so every later call fails.
            if (controlState.dirty.compareAndSet(false, true)) {
                Logger.info("DataCollectionController", "scd:" + configId + " freq -1 check ok");
                return true;
            }
            Logger.info("DataCollectionController", "scd:" + configId + " freq -1 collected");
            return false;
        }
        if (freq > 0) {
            // Locking the per-ID state makes the read-compare-update of lastUpdated atomic.
            // Without the lock, two threads could both pass inside one interval.
            synchronized (controlState) {
                // A new state starts at 0, so the first elapsed value is the full epoch time and
                // passes. Example: freq 60000 and a pass 30s ago give elapsed 30000 < 60000, so
                // skip; 61s later the call is allowed and lastUpdated resets. Math.abs keeps a
                // backwards clock from giving a negative gap.
                long elapsed = Math.abs(now - controlState.lastUpdated);
                long elapsedSec = elapsed / 1000;
                // Integer division is used only for the log; freq 1500 prints as 1s.
                long limitSec = freq / 1000;
                if (elapsed < freq) {
                    Logger.info("DataCollectionController", "scd:" + configId +
                            " freq check: elapsed:" + elapsedSec +
                            "s, limit:" + limitSec + "s, result:skip");
                    return false;
                }
                controlState.lastUpdated = now;
                Logger.info("DataCollectionController", "scd:" + configId +
                        " freq check: elapsed:" + elapsedSec +
                        "s, limit:" + limitSec + "s, result:allow");
                return true;
            }
        }
        return true;
    }

    private boolean checkCount(int configId, DataConfig config) {
        long maxCount = config.getCollectCount();
        // A collect count of zero or less means unlimited, and no state is created.
        if (maxCount <= 0) {
            return true;
        }
        CacheValue controlState = getControlState(configId, config);
        // The counter only increases here. With maxCount 3, calls one to three pass (1/3 to 3/3),
        // and the fourth and every later call fail with 3/3.
        synchronized (controlState) {
            int current = controlState.retryCount;
            if (current < maxCount) {
                controlState.retryCount = current + 1;
                Logger.info("DataCollectionController", "scd:" + configId +
                        " count check ok:" + controlState.retryCount + "/" + maxCount);
                return true;
            }
            Logger.info("DataCollectionController", "scd:" + configId +
                    " count limited:" + controlState.retryCount + "/" + maxCount);
            return false;
        }
    }

    private CacheValue getControlState(int configId, final DataConfig config) {
        // A new state starts with timestamp 0 and retry count 0, which makes the first frequency
        // and count checks pass.
        return (CacheValue) MapCompatUtils.getOrCompute(this.controlStates, configId,
                new Callable() {
                    @Override
                    public CacheValue call() {
                        Logger.info("DataCollectionController", "create control state:" + configId);
                        CacheValue state = new CacheValue();
                        state.lastUpdated = 0L;
                        state.retryCount = 0;
                        return state;
                    }
                });
    }

    public boolean shouldCollect(int configId) {
        // Non-forced check that runs every server-side gate.
        return shouldCollectData(configId, false);
    }

    public boolean shouldCollectTopic(String topic, long time) {
        // Topics map to IDs through DataTypeRegistry.nameToId; -1 means there is no mapping.
        int configId = getConfigId(topic);
        if (configId == -1) {
            Logger.info("TopicManager", topic + " no config mapping found, result:skip");
            return false;
        }
        try {
            if (!SDKStateManager.getInstance().isAuthed()) {
                Logger.info("TopicManager", topic + " scd:" + configId + " disabled use no auth. result:skip");
                ExceptionStats.getInstance().recordByCode(configId, 3007);
                return false;
            }
            if (!UserConfigManager.getInstance().isEnabled(configId)) {
                ExceptionStats.getInstance().recordByCode(configId, 3008);
                return false;
            }
            DataConfig config = ConfigManager.getInstance().getConfig(configId);
            if (config == null) {
                Logger.info("TopicManager", topic + " scd:" + configId + " disabled, result:skip");
                ExceptionStats.getInstance().recordByCode(configId, 3010);
                return false;
            }
            if (isWithinInterval(config)) {
                Logger.info("TopicManager", topic + " scd:" + configId + " disabled in rpp, result:skip");
                ExceptionStats.getInstance().recordByCode(configId, 3011);
                return false;
            }
            // Unlike shouldCollectData, the topic path skips the foreground, frequency and count
            // gates. It compares the caller-supplied time with the last business time recorded by
            // CollectTask, using the config interval or one day (86,400,000 ms) when that is not
            // positive.
            long lastTime = CollectTask.getLastBizTime(topic);
            long interval = config.getCollectInterval() > 0L ? config.getCollectInterval() : 24 * 60 * 60 * 1000L;
            // A last time of 0 is treated as never collected, so the call is allowed at once.
            if (lastTime == 0L) {
                Logger.info("TopicManager", topic + " scd:" + configId + " interval check: first, result:allow");
                ExceptionStats.getInstance().recordByCode(configId, 3015);
                return true;
            }
            long elapsed = Math.abs(time - lastTime);
            // The comparison is strict. With the default interval, a last time 10 hours earlier
            // gives 36000s < 86400s, so skip. Exactly one day also skips. Nothing here updates the
            // last time.
            boolean shouldCollect = elapsed > interval;
            long elapsedSec = elapsed / 1000;
            long limitSec = interval / 1000;
            if (shouldCollect) {
                Logger.info("TopicManager", topic + " scd:" + configId +
                        " interval check: elapsed:" + elapsedSec +
                        "s, limit:" + limitSec + "s, result:allow");
                ExceptionStats.getInstance().recordByCode(configId, 3015);
            } else {
                Logger.info("TopicManager", topic + " scd:" + configId +
                        " interval check: elapsed:" + elapsedSec +
                        "s, limit:" + limitSec + "s, result:skip");
                ExceptionStats.getInstance().recordByCode(configId, 3016);
            }
            return shouldCollect;
        } catch (Throwable e2) {
            Logger.warn("DataCollectionController", "shouldCollectTopic failed: " + e2.getMessage());
            return false;
        }
    }

    public boolean shouldCollectData(int configId, boolean force) {
        try {
            // Auth and the user switch are checked even when force is true; force only bypasses
            // the server-config gates.
            if (!SDKStateManager.getInstance().isAuthed()) {
                Logger.info("TopicManager", " scd:" + configId + " disabled use no auth");
                ExceptionStats.getInstance().recordByCode(configId, 3007);
                return false;
            }
            if (!UserConfigManager.getInstance().isEnabled(configId)) {
                ExceptionStats.getInstance().recordByCode(configId, 3008);
                return false;
            }
            return shouldCollectFromService(configId, force);
        } catch (Throwable e2) {
            Logger.warn("DataCollectionController", "shouldCollectData failed: " + e2.getMessage());
            return false;
        }
    }

    public Object shouldCollectAll(int configId, boolean checkSwitch, boolean checkRpp, boolean checkFg,
                                   boolean checkFreq, boolean checkCountLimit) {
        // Each flag turns on one gate, while auth and a non-null config are always required.
        // Unlike the other entry points, nothing is recorded in ExceptionStats. The frequency and
        // count gates, when enabled, still change the shared state.
        try {
            if (!SDKStateManager.getInstance().isAuthed()) {
                Logger.info("TopicManager", " scd:" + configId + " disabled use no auth");
                return Boolean.FALSE;
            }
            if (checkSwitch && !UserConfigManager.getInstance().isEnabled(configId)) {
                return Boolean.FALSE;
            }
            DataConfig config = ConfigManager.getInstance().getConfig(configId);
            if (config == null) {
                Logger.info("DataCollectionController", "scd:" + configId + " disabled");
                return Boolean.FALSE;
            }
            if (checkRpp && isWithinInterval(config)) {
                return Boolean.FALSE;
            }
            if (checkFg && !checkForeground(config)) {
                return Boolean.FALSE;
            }
            if (checkFreq && !checkFrequency(configId, config)) {
                return Boolean.FALSE;
            }
            if (checkCountLimit && !checkCount(configId, config)) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        } catch (Throwable e2) {
            Logger.warn("DataCollectionController", "shouldCollectData all enable failed: " + e2.getMessage());
            return Boolean.FALSE;
        }
    }

    public boolean isWithinInterval(DataConfig config) {
        int configId = config.getId();
        long protectionTime = config.getRegisterProtectionTime();
        // For weekly IDs the window becomes the larger of the configured time and 604,800,000 ms.
        if (weeklyIds.contains(configId)) {
            protectionTime = Math.max(protectionTime, 7 * 24 * 60 * 60 * 1000L);
        }
        if (protectionTime <= 0) {
            return false;
        }
        long serverTime = SDKStateManager.getInstance().getRtime();
        // An unknown server time counts as inside the window, so collection is held until a
        // positive time is available.
        if (serverTime <= 0) {
            Logger.info("DataCollectionController", "scd:" + configId +
                    " server time <=0,value=" + serverTime + "result: in rpp");
            return true;
        }
        // Example: a 3-day window (259,200,000 ms) with 1 day elapsed since the server time gives
        // true, so collection is blocked.
        long elapsed = Math.abs(System.currentTimeMillis() - serverTime);
        boolean inRpp = elapsed < protectionTime;
        long elapsedSec = elapsed / 1000;
        long limitSec = protectionTime / 1000;
        if (inRpp) {
            Logger.info("DataCollectionController", "scd:" + configId +
                    " elapsed:" + elapsedSec + "s, limit:" + limitSec + "s, result: in rpp");
        }
        return inRpp;
    }

    public synchronized long calcTaskDelay(String tag, int configId, long totalACT) {
        // The synchronized method makes the contains-then-add on seenTags atomic. Example: cold
        // start 30000 and totalACT 5000 give 35000 on the first call for a tag and 5000 on later
        // calls.
        try {
            DataConfig config = ConfigManager.getInstance().getConfig(configId);
            if (config == null) {
                Logger.info("DataCollectionController", "tag:" + tag +
                        " scd:" + configId + " no config, delay:" + (totalACT / 1000) + "s");
                // The tag is not marked as seen here, so the cold-start delay can still apply on a
                // later call once a config exists.
                return totalACT;
            }
            long coldStart = config.getCoolStartCollectDelay();
            long bizDelay;
            if (seenTags.contains(tag)) {
                bizDelay = 0L;
            } else {
                seenTags.add(tag);
                bizDelay = coldStart;
            }
            long result = bizDelay + totalACT;
            Logger.info("DataCollectionController", "tag:" + tag +
                    " scd:" + configId + " calc delay:" + (result / 1000) +
                    "s (cold:" + (bizDelay / 1000) + "s + extra:" + (totalACT / 1000) + "s)");
            return result;
        } catch (Exception ex) {
            Logger.error("DataCollectionController", "calc task delay failed, tag:" +
                    tag + " scd:" + configId + ", err:" + ex.getMessage());
            return totalACT;
        }
    }

    public int getConfigId(String key) {
        Integer val = DataTypeRegistry.nameToId.get(key);
        // -1 means the name is not registered.
        return val != null ? val : -1;
    }

    public long getLongValue(String key) {
        Long val = DataTypeRegistry.nameToInterval.get(key);
        // 0 means no interval is registered for the name.
        return val != null ? val : 0L;
    }
}
