/*
 * Decides whether a data type (scenario id) or a message topic may be collected now, and computes
 * how long a scheduled collection task should wait. Both decision paths first need SDK
 * authorization and the user switch from UserConfigManager, then a DataConfig from ConfigManager,
 * then the registration-protection window checked in isInRpp. The scenario path then goes on
 * through foreground, frequency and count checks, while the topic path compares against the last
 * business time that CollectTask holds. Most outcomes are logged and reported to StatsReporter as
 * numeric codes. Per-scenario frequency and count state lives in a shared ConcurrentHashMap of
 * CacheValue objects on the single instance, and each object is locked while it is read and
 * updated.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.DataConfig;
import cn.jiguang.commons.userconfig.ConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 数据采集总控服务
 *
 * <p>整合采集控制逻辑，提供统一的采集决策入口。
 */
public final class DataCollectionController {

    /**
     * Package-private so ControlStateFactory logs under the same tag.
     */
    static final String TAG = "DataCollectionController";

    private static final long SECOND = 1000L;

    /**
     * 7 × 24 × 3600 × 1000 = 604800000 ms, the minimum RPP applied to the ids in longIntervalIds.
     */
    private static final long RUPLOAD_TIME = 604800000L;

    private List<Integer> allowedIds;

    /** 已计算过冷启动延迟的 tag */
    private List<String> seenTags;

    /** 缓存采集状态（使用 ConcurrentHashMap 保证线程安全） */
    private ConcurrentHashMap<Integer, CacheValue> controlStates;

    /** 长间隔 RPP 的数据类型列表 */
    private List<Integer> longIntervalIds;

    /**
     * 私有构造，初始化内部状态
     */
    private DataCollectionController() {
        this.allowedIds = new ArrayList<>(DataTypeRegistry.appListIds);
        this.seenTags = new ArrayList<>();
        this.controlStates = new ConcurrentHashMap<>();
        this.longIntervalIds = new java.util.ArrayList<>();
        // 该类型的 RPP 至少为 7 天
        this.longIntervalIds.add(1106);
    }


    /**
     * The JVM initializes this holder class, and with it the single instance, on the first
     * getInstance call.
     */
    private static class DataCollectionControllerHolder {
        private static final DataCollectionController instance = new DataCollectionController();
    }

    public static DataCollectionController getInstance() {
        return DataCollectionControllerHolder.instance;
    }

    // ==================== Topic 级别的采集判断 ====================

    /**
     * 判断 topic 是否能采集
     *
     * @param topic        消息主题名称
     * @param currentTime  当前时间戳
     * @return true=允许采集，false=禁止采集
     */
    public final boolean shouldCollectTopic(String topic, long currentTime) {
        // -1 means the topic has no entry in DataTypeRegistry.nameToId, so there is no id to
        // attach a stats code to and none is recorded.
        int scd = getTopicId(topic);
        if (scd == -1) {
            Logger.debug("TopicManager", topic + " no config mapping, skip");
            return false;
        }

        try {
            // The checks run in the same order as in shouldCollect and checkControl: auth (3007),
            // user switch (3008), config (3010), RPP (3011); the first failure returns false.
            if (!SDKStateManager.getInstance().isAuthed()) {
                Logger.debug("TopicManager", topic + " scd:" + scd + ",no_auth");
                StatsReporter.getInstance().recordCode(scd, 3007);
                return false;
            }
            if (!UserConfigManager.getInstance().isEnabled(scd)) {
                Logger.debug("TopicManager", topic + " scd:" + scd + ",usr=f");
                StatsReporter.getInstance().recordCode(scd, 3008);
                return false;
            }
            DataConfig config = ConfigManager.getInstance().getConfig(scd);
            if (config == null) {
                Logger.debug("TopicManager", topic + " scd:" + scd + " disabled");
                StatsReporter.getInstance().recordCode(scd, 3010);
                return false;
            }
            if (isInRpp(config)) {
                Logger.debug("TopicManager", topic + " scd:" + scd + " in rpp");
                StatsReporter.getInstance().recordCode(scd, 3011);
                return false;
            }

            // Unlike checkControl, this path skips the foreground, frequency and count checks, so
            // no CacheValue is touched. Collections are spaced by the last business time
            // CollectTask holds for this topic.
            long lastTime = cn.jiguang.commons.schedule.CollectTask.getLastBizTime(topic);
            // A non-positive configured interval falls back to 86400000 ms, one day.
            long interval = config.getCollectInterval() > 0 ? config.getCollectInterval() : 86400000L;

            // A last time of 0 is taken as never collected, so collection is allowed at once and
            // recorded as 3015.
            if (lastTime == 0) {
                Logger.debug("TopicManager", topic + " scd:" + scd + " interval:first,allow");
                StatsReporter.getInstance().recordCode(scd, 3015);
                return true;
            }

            // Math.abs makes a clock that moved backwards count as elapsed time too. Example:
            // lastTime 1,000 and currentTime 90,001,000 with the default interval give elapsed
            // 90,000,000 > 86,400,000, so it allows and records 3015; at exactly the interval it
            // skips with 3016, because the test is strict.
            long elapsed = Math.abs(currentTime - lastTime);
            boolean result = elapsed > interval;

            long sec = (elapsed / SECOND);
            long sec2 = (interval / SECOND);

            if (result) {
                Logger.debug("TopicManager", topic + " scd:" + scd + " elapsed:" + sec + "s,limit:" + sec2 + "s,allow");
                StatsReporter.getInstance().recordCode(scd, 3015);
            } else {
                Logger.debug("TopicManager", topic + " scd:" + scd + " elapsed:" + sec + "s,limit:" + sec2 + "s,skip");
                StatsReporter.getInstance().recordCode(scd, 3016);
            }
            return result;
        } catch (Throwable e) {
            // Any exception from the collaborators is logged and treated as a denial, with no
            // stats code.
            Logger.warn("DataCollectionController", "shouldCollectTopic failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Entry point for scenario ids. It applies the auth and user-switch checks itself, recording
     * 3007 or 3008 on failure, and then hands over to checkControl for the config-driven checks.
     * Any throwable gives false.
     */
    public final boolean shouldCollect(int scenarioId, boolean isEnhanced) {
        try {
            if (!SDKStateManager.getInstance().isAuthed()) {
                Logger.debug(TAG, "scd:" + scenarioId + ",no_auth");
                StatsReporter.getInstance().recordCode(scenarioId, 3007);
                return false;
            }
            if (!UserConfigManager.getInstance().isEnabled(scenarioId)) {
                Logger.debug(TAG, "scd:" + scenarioId + ",usr=f");
                StatsReporter.getInstance().recordCode(scenarioId, 3008);
                return false;
            }
            return checkControl(scenarioId, isEnhanced);
        } catch (Throwable e) {
            Logger.warn(TAG, "scd:" + scenarioId + ",err=" + e.getMessage());
            return false;
        }
    }

    /**
     * 判断数据类型是否可以采集
     *
     * <p>
     *      enhanced = true 时跳过后续采集判断，直接返回 true
     * </p>
     *
     * @param scenarioId     采集的数据类型ID
     * @param enhanced  是否为增强数据类型
     * @return true=允许采集，false=禁止采集
     */
    private boolean checkControl(int scenarioId, boolean enhanced) {
        try {
            // 1. 增强类型直接允许
            if (enhanced) {
                // Enhanced types are allowed even with no DataConfig at all, and they never
                // consume frequency or count state.
                StatsReporter.getInstance().recordCode(scenarioId, 3009);
                return true;
            }

            // 2. 检查是否有配置
            DataConfig config = ConfigManager.getInstance().getConfig(scenarioId);
            if (config == null) {
                Logger.debug(TAG, "scd:" + scenarioId + " disabled");
                StatsReporter.getInstance().recordCode(scenarioId, 3010);
                return false;
            }

            // 3. 检查 RPP
            if (isInRpp(config)) {
                StatsReporter.getInstance().recordCode(scenarioId, 3011);
                return false;
            }

            // 4. 检查前台可见性
            if (!isForeground(config)) {
                Logger.debug(TAG, "scd:" + scenarioId + " not fg");
                StatsReporter.getInstance().recordCode(scenarioId, 3012);
                return false;
            }

            // 5. 检查采集时隔
            if (!checkFrequency(scenarioId, config)) {
                StatsReporter.getInstance().recordCode(scenarioId, 3013);
                return false;
            }

            // 6. 检查采集次数
            if (!checkCount(scenarioId, config)) {
                // checkFrequency has already stamped updateTime by this point, so a call denied by
                // the count limit has still restarted the frequency interval.
                StatsReporter.getInstance().recordCode(scenarioId, 3014);
                return false;
            }

            Logger.debug(TAG, "scd:" + scenarioId + ",allow");
            StatsReporter.getInstance().recordCode(scenarioId, 3015);
            return true;
        } catch (Throwable e) {
            Logger.warn(TAG, "scd:" + scenarioId + ",svc err=" + e.getMessage());
            return false;
        }
    }

    /**
     * 按需组合各项检查，返回 Boolean 结果
     */
    public final Object checkAllConditions(int scenarioId, boolean checkUser, boolean checkRpp, boolean checkBackground, boolean checkFreq, boolean checkCount) {
        // Callers choose which checks run, but auth and a non-null DataConfig are always required,
        // even with every flag false. Unlike checkControl, nothing is sent to StatsReporter, and
        // the result is a boxed Boolean returned as Object. When the frequency and count checks
        // run and pass, they still update the shared per-scenario state.
        try {
            if (!SDKStateManager.getInstance().isAuthed()) {
                Logger.debug(TAG, "scd:" + scenarioId + ",no_auth");
                return false;
            }
            if (checkUser && !UserConfigManager.getInstance().isEnabled(scenarioId)) {
                Logger.debug(TAG, "scd:" + scenarioId + ",usr=f");
                return false;
            }

            DataConfig config = ConfigManager.getInstance().getConfig(scenarioId);
            if (config == null) {
                Logger.debug(TAG, "scd:" + scenarioId + " disabled");
                return false;
            }

            if (checkRpp && isInRpp(config)) {
                return false;
            }
            if (checkBackground && !isForeground(config)) {
                return false;
            }
            if (checkFreq && !checkFrequency(scenarioId, config)) {
                return false;
            }
            if (checkCount && !checkCount(scenarioId, config)) {
                return false;
            }

            return true;
        } catch (Throwable e) {
            Logger.warn(TAG, "scd:" + scenarioId + ",all err=" + e.getMessage());
            return false;
        }
    }

    // ==================== RPP ====================

    public final boolean isInRpp(DataConfig config) {
        // config must be non-null; every caller in this class checks for null before calling. The
        // window is measured from SDKStateManager's rtime to the device clock.
        int scenario = config.getId();
        long rpp = config.getRegisterProtectionTime();

        // 长间隔类型的 RPP 至少 7 天
        if (longIntervalIds.contains(scenario)) {
            // Example: id 1106 with a configured 1-day RPP gets 604800000 ms. With 0 configured it
            // still gets 7 days, so the rpp <= 0 shortcut below never applies to it.
            rpp = Math.max(rpp, RUPLOAD_TIME);
        }

        if (rpp <= 0) {
            return false;
        }
        SDKStateManager state = SDKStateManager.getInstance();
        long serverTime = state.getRtime();
        // Without a positive server time the window cannot be measured, so the type is treated as
        // still protected.
        if (serverTime <= 0) {
            Logger.debug(TAG, "scd:" + scenario + " server time <=0,value=" + serverTime + "result: in rpp");
            return true;
        }
        // Example: rtime 3 days ago with a 7-day rpp gives elapsed 259200000 < 604800000, so the
        // type is in RPP. The window ends once elapsed reaches rpp, because the test is strict.
        long elapsed = Math.abs(System.currentTimeMillis() - serverTime);
        long sec = (elapsed / SECOND);
        long sec2 = (rpp / SECOND);
        boolean result = elapsed < rpp;
        if (result) {
            Logger.debug(TAG, "scd:" + scenario + " elapsed:" + sec + "s, limit:" + sec2 + "s, result: in rpp");
        }
        return result;
    }

    // ==================== 工具方法 ====================

    /**
     * 检查前台可见性
     */
    private static boolean isForeground(DataConfig config) {
        SDKStateManager state = SDKStateManager.getInstance();
        boolean fg = state.isForeground();
        Logger.debug(TAG, "fg check:" + fg);

        // Passes when the app is in the foreground, or when the config's background state is any
        // non-zero value.
        if (fg) {
            return Boolean.TRUE;
        } else {
            if (config.getBackgroundState() != 0) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }

    /**
     * 检查调用时隔
     */
    private boolean checkFrequency(int scenario, DataConfig config) {
        // The value is compared with milliseconds below. 0 means unlimited, -1 means once for as
        // long as this scenario's CacheValue exists, and a positive value is the minimum gap
        // between passes. Any other negative value falls through to the final allow.
        int freq = config.getMethodFreq();
        // 不限制时间
        if (freq == 0) {
            Logger.debug(TAG, "scd:" + scenario + " freq 0");
            return Boolean.TRUE;
        }

        // 获取缓存
        CacheValue cache = getControlState(scenario);
        long now = System.currentTimeMillis();

        // 只允许采集一次
        if (freq == -1) {
            // compareAndSet lets exactly one caller flip loaded from false to true, so concurrent
            // first calls cannot both pass.
            if (cache.loaded.compareAndSet(false, true)) {
                Logger.debug(TAG, "scd:" + scenario + " freq -1 check ok");
                return Boolean.TRUE;
            }
            Logger.debug(TAG, "scd:" + scenario + " freq -1 collected");
            return Boolean.FALSE;
        }

        // 限制时间调用
        if (freq > 0) {
            // Locking the CacheValue makes reading updateTime and setting it one step, so two
            // threads cannot both pass within the same interval.
            synchronized (cache) {
                // updateTime starts at 0, so the first call sees elapsed equal to now and passes.
                // Example: with freq 60000 and the last pass at 1,000,000, a call at 1,030,000
                // gives 30,000 < 60,000 and skips; a call at 1,060,000 passes and sets updateTime
                // to 1,060,000.
                long elapsed = Math.abs(now - cache.updateTime);
                long sec = (elapsed / SECOND);
                long sec2 = (freq / 1000);

                boolean result = elapsed >= freq;
                if (!result) {
                    Logger.debug(TAG, "scd:" + scenario + " freq check: elapsed:" + sec + "s, limit:" + sec2 + "s, result:skip");
                    return Boolean.FALSE;
                }

                cache.updateTime = now;
                Logger.debug(TAG, "scd:" + scenario + " freq check: elapsed:" + sec + "s, limit:" + sec2 + "s, result:allow");
                return Boolean.TRUE;
            }
        }

        return Boolean.TRUE;
    }

    /**
     * 检查调用次数
     */
    private boolean checkCount(int scenario, DataConfig config) {
        // status counts the calls allowed so far for this scenario, and nothing in this class
        // resets it. Example: a limit of 3 lets calls 1 to 3 through (status 1, 2, 3) and denies
        // the 4th and all later calls. A non-positive limit skips counting and leaves status
        // untouched.
        long maxCount = config.getCollectCount();
        // 不限制次数
        if (maxCount <= 0) {
            return Boolean.TRUE;
        }

        // 获取缓存
        CacheValue cache = getControlState(scenario);

        // The lock ties the comparison and the increment together so concurrent callers cannot
        // push status past the limit.
        synchronized (cache) {
            if (cache.status >= maxCount) {
                Logger.debug(TAG, "scd:" + scenario + " count limited:" + cache.status + "/" + maxCount);
                return Boolean.FALSE;
            }
            cache.status++;
            Logger.debug(TAG, "scd:" + scenario + " count check ok:" + cache.status + "/" + maxCount);
            return Boolean.TRUE;
        }
    }

    /**
     * 获取采集控制状态
     */
    private CacheValue getControlState(int scenario) {
        // Every check for one scenario shares this CacheValue from controlStates. The
        // ControlStateFactory passed in yields one with time 0 and count 0.
        return MapCompatUtils.getOrCompute(
                controlStates,
                scenario,
                new ControlStateFactory(this, scenario)
        );
    }
    // ==================== 任务延迟计算 ====================
    /**
     * 计算任务执行延迟
     * <p>
     * 计算公式：最终延迟 = 冷启动延迟 + 业务额外延迟
     * <p>
     * 1. 第一次执行：冷启动延迟 + 额外延迟
     * 2. 后续执行：额外延迟
     *
     * @param topic        消息主题
     * @param scd  数据类型
     * @param extraDelay   业务额外延迟
     * @return 最终延迟时间（毫秒）
     */
    public final synchronized long calcTaskDelay(String topic, int scd, long extraDelay) {
        // synchronized guards seenTags, a plain ArrayList, so each topic is added to it by one
        // caller only.
        try {
            DataConfig config = ConfigManager.getInstance().getConfig(scd);
            // With no config the topic is not marked as seen, so the cold-start delay still
            // applies on the first call after a config appears.
            if (config == null) {
                Logger.debug(TAG, "tag:" + topic + " scd:" + scd + " no config, delay:" + extraDelay / 1000 + "s");
                return extraDelay;
            }

            long coldDelay = config.getCoolStartCollectDelay();
            // Example: a cold delay of 5000 ms and an extra delay of 2000 ms give 7000 ms the
            // first time a topic is seen and 2000 ms afterwards. seenTags only grows, so the cold
            // delay is added once per topic for this instance.
            if (this.seenTags.contains(topic)) {
                // 非首次执行，不加冷启动延迟
                coldDelay = 0;
            } else {
                this.seenTags.add(topic);
            }

            long total = coldDelay + extraDelay;

            Logger.debug(TAG, "tag:" + topic + " scd:" + scd + " calc delay:"
                    + total / 1000 + "s (cold:" + coldDelay / 1000 + "s + extra:" + extraDelay / 1000 + "s)");

            return total;
        } catch (Throwable e) {
            // On error only the extra delay is returned; a topic already added to seenTags stays
            // there.
            Logger.error(TAG, "calc task delay failed, tag:" + topic + " scd:" + scd + ", err:" + e.getMessage());
            return extraDelay;
        }
    }

    /**
     * 获取 topic 对应的数据类型ID
     *
     * @param topic 消息主题
     * @return 数据类型ID，-1 表示没有映射
     */
    public static int getTopicId(String topic) {
        // An unmapped topic yields -1, which shouldCollectTopic treats as "no config mapping".
        Integer scd = DataTypeRegistry.nameToId.get(topic);
        return scd != null ? scd : -1;
    }

    /**
     * 获取 topic 对应的调用时隔
     *
     * @param topic 消息主题
     * @return 调用时隔毫秒数，0 表示没有映射
     */
    public static long getTopicInterval(String topic) {
        Long interval = DataTypeRegistry.nameToInterval.get(topic);
        // A topic mapped to 0 and an unmapped topic return the same value.
        return interval != null ? interval : 0;
    }

}
