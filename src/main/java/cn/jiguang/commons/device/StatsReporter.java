/*
 * Collects exception events as (content, type code) pairs and turns them into per-type counts that
 * are saved to a file and reported in batches. The record methods map each call to a type code and
 * call enqueue. enqueue queues a StatsEntry and, depending on queue size, event count and time
 * since the last save, either starts QueueDrainTask at once or books a 100 ms delayed save through
 * ScheduleResetTask. The saving flag lets only one drain be submitted at a time, and lock guards
 * scheduledSave. reportIfNeeded starts ReportTask when the configured interval has passed or the
 * file exceeds 512 KiB, and the instance monitor keeps saves and the report's file move apart.
 */
package cn.jiguang.commons.device;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.DataConfig;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.threadpool.ThreadPoolManager.PoolType;
import cn.jiguang.commons.userconfig.ConfigManager;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 异常统计上报器
 */
public final class StatsReporter {

    final static String CACHE_FILE_NAME = CacheKeys.EXCEPTION_STATS_FILE;//异常上报文件地址
    final static String TEMP_FILE_NAME = CacheKeys.EXCEPTION_STATS_TEMP_FILE;//异常上报临时文件

    private Context context;//上下文

    /**
     * Set only by refreshSwitch; it starts true, so events are accepted before the first refresh.
     */
    private AtomicBoolean enabled; //上报开关

    final ConcurrentLinkedQueue<StatsEntry> queue;

    /**
     * Incremented on each accepted offer and decremented on each poll; the save thresholds read
     * this counter instead of the queue itself.
     */
    final AtomicInteger queueSize = new AtomicInteger(0);

    /**
     * Null until loadCache first reads the file; after that it holds the last successfully saved
     * counts, keyed by type code then content, and is replaced whole rather than edited.
     */
    final AtomicReference<HashMap<String, HashMap<String, Integer>>> cache = new AtomicReference<>();//异常统计的map
    /**
     * Starts at 0, so the first event sees a huge time gap and saves at once.
     */
    private final AtomicLong lastSaveTime = new AtomicLong(0);//上一次存储的当前时间
    /**
     * Events since the last threshold save; it is reset together with lastSaveTime.
     */
    private final AtomicInteger eventCount = new AtomicInteger(0);//记录次数的原子int数
    /**
     * Pending delayed save, read and written under lock; ScheduleResetTask sets it back to null
     * when it runs.
     */
    volatile ScheduledFuture<?> scheduledSave;
    final Object lock = new Object();

    /**
     * True while a drain is submitted or running; it is taken with compareAndSet so concurrent
     * triggers submit at most one.
     */
    final AtomicBoolean saving = new AtomicBoolean(false);

    private final AtomicInteger dropCount = new AtomicInteger(0);//记录丢弃的数量

    /**
     * Queue size at which the last queue-full warning was logged, so each multiple of 5000 is
     * logged only once.
     */
    final AtomicInteger lastFullSize = new AtomicInteger(0);//上一次的size值

    /**
     * Per-thread flag that makes recordException and recordCrash file events under "16" and "15"
     * instead of "8" and "9".
     */
    private static final ThreadLocal<Boolean> suppressed = new ThreadLocal<>();

    /**
     * INSTANCE is built when getInstance first touches this holder, and class initialisation makes
     * that happen only once.
     */
    private static final class TaskHolder {
        static final StatsReporter INSTANCE = new StatsReporter();
    }

    /**
     * Field initialisers run before the constructor body, so these tasks hold this reference from
     * the start.
     */
    final Runnable saveTask = new QueueDrainTask(this);
    private final Runnable reportTask = new ReportTask(this);

    private StatsReporter() {
        context = AppContextHolder.getContext();//初始化上下文
        enabled = new AtomicBoolean(true);
        queue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Maps a type number given to recordCode onto a type code; numbers not listed are ignored.
     */
    private static final HashMap<Integer, String> EXCEPTION_CODES = new HashMap<>();

    static {
        EXCEPTION_CODES.put(1100, "11");
        EXCEPTION_CODES.put(1500, "6");
        EXCEPTION_CODES.put(1502, "7");
        EXCEPTION_CODES.put(1505, "9");
        EXCEPTION_CODES.put(1501, "8");
        EXCEPTION_CODES.put(1614, "14");
        EXCEPTION_CODES.put(1104, "18");
        EXCEPTION_CODES.put(1112, "19");
    }

    public final void refreshSwitch() {
        try {
            //获取配置规则
            DataConfig config = ConfigManager.getInstance().getConfig(3101);
            // Stats are enabled only while config 3101 exists; if the lookup throws, the previous
            // value stays.
            this.enabled.set(config != null);
        } catch (Throwable t) {
            Logger.warn("JEXS", "update switch err: " + t.getMessage());
        }
    }

    /**
     * e.g. recordCode(1500, 404) enqueues content "404" under type "6", while recordCode(1234,
     * 404) does nothing.
     */
    public final void recordCode(int type, int errorCode) {
        if (EXCEPTION_CODES.containsKey(type)) {
            String exceptionType = EXCEPTION_CODES.get(type);
            enqueue(String.valueOf(errorCode), exceptionType);
        }
    }

    public static StatsReporter getInstance() {
        return TaskHolder.INSTANCE;
    }

    /**
     * String.valueOf turns a null argument into "null", so a null is counted as that text rather
     * than dropped.
     */
    public final void recordInfo(Object contentObj) {
        enqueue(String.valueOf(contentObj), "4");
    }

    public final void recordWarn(Object contentObj) {
        enqueue(String.valueOf(contentObj), "7");
    }

    public final void recordError(Object contentObj) {
        enqueue(String.valueOf(contentObj), "6");
    }

    public final void recordException(Object contentObj) {
        if (isSuppressed()) {
            enqueue(String.valueOf(contentObj), "16");
            return;
        }
        enqueue(String.valueOf(contentObj), "8");
    }

    public final void recordCrash(Object contentObj) {
        if (isSuppressed()) {
            enqueue(String.valueOf(contentObj), "15");
            return;
        }
        enqueue(String.valueOf(contentObj), "9");
    }

    public final void recordAnr(Object contentObj) {
        enqueue(String.valueOf(contentObj), "11");
    }

    public final void recordNetwork(Object contentObj) {
        enqueue(String.valueOf(contentObj), "14");
    }

    public final void recordDevice(Object contentObj) {
        enqueue(String.valueOf(contentObj), "18");
    }

    public final void recordBattery(Object contentObj) {
        enqueue(String.valueOf(contentObj), "19");
    }

    public final void recordPerformance(Object contentObj) {
        enqueue(String.valueOf(contentObj), "10");
    }

    public final void recordFatal(Object contentObj) {
        enqueue(String.valueOf(contentObj), "15");
    }

    public final void recordSevere(Object contentObj) {
        enqueue(String.valueOf(contentObj), "16");
    }

    public final void recordMemory(Object contentObj) {
        enqueue(String.valueOf(contentObj), "17");
    }

    public final void recordOther(Object contentObj) {
        enqueue(String.valueOf(contentObj), "20");
    }

    /**
     * The flag stays set on this thread until clearSuppressed or another setSuppressed call.
     */
    public static void setSuppressed(boolean value) {
        suppressed.set(value);
    }

    private static boolean isSuppressed() {
        Boolean suppressedObj = suppressed.get();
        return suppressedObj != null && suppressedObj;
    }

    public static void clearSuppressed() {
        suppressed.remove();
    }

    /**
     * Empty content or type is dropped silently, and every event is dropped while stats are
     * disabled.
     */
    private void enqueue(String content, String exceptionType) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        if (TextUtils.isEmpty(exceptionType)) {
            return;
        }
        try {
            if (!enabled.get()) {
                Logger.info("JEXS", "stats disabled");
                return;
            }
            StatsEntry entry = new StatsEntry(content, exceptionType);

            boolean offered = queue.offer(entry);
            if (!offered) {
                int currentDropCount = dropCount.incrementAndGet();
                Logger.warn("JEXS", "queue offer failed, dropped:" + currentDropCount);
                return;
            }
            int currentQueueSize = queueSize.incrementAndGet();
            long currentTime = System.currentTimeMillis();
            long lastSaveMillis = lastSaveTime.get();
            long timeDiff = currentTime - lastSaveMillis;
            int count = eventCount.incrementAndGet();
            // A backlog of 1000 or more always takes the immediate-save path and skips the other
            // rules.
            boolean shouldForceSave = (currentQueueSize >= 1000);

            if (shouldForceSave) {
                int lastSize = lastFullSize.get();
                // The warning is logged at exactly 1000 and at each multiple of 5000 not already
                // logged; e.g. sizes 5000 and 10000 log once each, and the compareAndSet keeps two
                // threads from logging the same size.
                boolean shouldLogThreshold = (currentQueueSize == 1000) || ((currentQueueSize % 5000 == 0) && (currentQueueSize != lastSize));
                if (shouldLogThreshold && lastFullSize.compareAndSet(lastSize, currentQueueSize)) {
                    Logger.warn("JEXS", "queue full, size: " + currentQueueSize + ", trigger save");
                }
                triggerSave(currentQueueSize);
                resetCounters(currentTime);
                return;
            }

            // Otherwise a save runs when 5 or more are queued, 30 events have come since the last
            // reset, or 1000 ms have passed; e.g. a third event 200 ms after the last save with 3
            // queued is only scheduled.
            boolean shouldSave = (currentQueueSize >= 5) || (count >= 30) || (timeDiff >= 1000);
            if (shouldSave) {
                triggerSave(currentQueueSize);
                resetCounters(currentTime);
            } else {
                // Below every threshold a save is still booked 100 ms ahead, so queued events
                // don't wait for the next call.
                scheduleSave();
            }
        } catch (Throwable t) {
            Logger.warn("JEXS", "save data err: " + t.getMessage());
        }
    }

    /**
     * Submits saveTask now unless a save is already in progress, in which case the call does
     * nothing; the running drain books another save for any leftovers.
     */
    final void triggerSave(int queueSize) {
        if (!saving.compareAndSet(false, true)) {
            return;
        }
        synchronized (lock) {
            // A pending delayed save is cancelled because the immediate one covers it.
            if (scheduledSave != null && !scheduledSave.isDone()) {
                scheduledSave.cancel(false);
                scheduledSave = null;
            }
        }
        // When execute returns false the flag is released, so later triggers can try again.
        if (!ThreadPoolManager.getInstance().execute(saveTask, PoolType.DEVICE_INFO)) {
            saving.set(false);
        }
        Logger.info("JEXS", "trigger save, qsize:" + queueSize);
    }

    /**
     * Books ScheduleResetTask 100 ms ahead unless one is already pending or a save is running, so
     * repeated calls while one is pending do nothing.
     */
    final void scheduleSave() {
        synchronized (lock) {
            if (scheduledSave != null && !scheduledSave.isDone()) {
                return;
            }
            if (saving.get()) {
                return;
            }
            scheduledSave = ThreadPoolManager.getInstance().schedule(new ScheduleResetTask(this), 100L, TimeUnit.MILLISECONDS);
        }
    }

    private void resetCounters(long currentTime) {
        eventCount.set(0);
        lastSaveTime.set(currentTime);
    }

    public final void reportIfNeeded() {
        if (!enabled.get()) {
            Logger.info("JEXS", "stats disabled, skip report");
            return;
        }
        // Both checks always run, and either one is enough to start a report.
        boolean intervalChecked = isIntervalElapsed();
        boolean fileSizeChecked = isFileTooLarge();
        if (!intervalChecked && !fileSizeChecked) {
            return;
        }
        Logger.info("JEXS", "start report");
        ThreadPoolManager.getInstance().execute(reportTask, PoolType.NETWORK);
    }

    private static boolean isIntervalElapsed() {
        try {
            DataConfig config = ConfigManager.getInstance().getConfig(3101);
            if (config == null) {
                return false;
            }
            long lastCheckedTime = cn.jiguang.commons.schedule.CollectTask.getLastReportTime("JEXS");
            long currentTime = System.currentTimeMillis();
            long reportInterval = config.getReportInterval();
            // Math.abs makes a clock set backwards count as elapsed time too; e.g. interval
            // 3600000 ms, last report at 1000 and now 3601000 gives true.
            return Math.abs(currentTime - lastCheckedTime) >= reportInterval;
        } catch (Throwable t) {
            Logger.warn("JEXS", "check report interval err: " + t.getMessage());
            return false;
        }
    }

    private boolean isFileTooLarge() {
        try {
            File dataFile = new File(context.getFilesDir(), CACHE_FILE_NAME);
            if (!dataFile.exists()) {
                return false;
            }
            long fileSize = dataFile.length();
            // 524288 bytes is 512 KiB; a larger cache file forces a report regardless of the
            // interval.
            boolean isTooLarge = fileSize > 524288;
            if (isTooLarge) {
                Logger.warn("JEXS", "data too large: " + fileSize + " bytes, force report");
            }
            return isTooLarge;
        } catch (Throwable t) {
            Logger.warn("JEXS", "check file size err: " + t.getMessage());
            return false;
        }
    }

    /**
     * Builds "key_count" pairs joined by "&", e.g. {"404":3,"500":1} gives "404_3&500_1"; values
     * that are not ints become 0, and empty input or an error gives "".
     */
    static String joinCounts(JSONObject stats) {
        if (stats == null || stats.length() == 0) {
            return "";
        }
        StringBuilder resultBuilder = new StringBuilder();
        try {
            Iterator<String> keysIterator = stats.keys();
            boolean isFirstEntry = true;
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                if (!isFirstEntry) {
                    resultBuilder.append("&");
                }
                int value = stats.optInt(key, 0);
                resultBuilder.append(key).append("_").append(value);
                isFirstEntry = false;
            }
        } catch (Throwable t) {
            Logger.warn("JEXS", "convert stats err: " + t.getMessage());
            return "";
        }
        return resultBuilder.toString();
    }

    /**
     * Writes {"data":[{"exception_type":type,"stats":{content:count}}]}; types with no counts and
     * counts of zero or below are left out, and an empty map gives {} with no data key.
     */
    static JSONObject mapToJson(HashMap<String, HashMap<String, Integer>> map) {
        JSONObject rootObj = new JSONObject();
        if (map.isEmpty()) {
            return rootObj;
        }
        try {
            JSONArray dataArray = new JSONArray();
            String[] typeKeys = map.keySet().toArray(new String[0]);
            for (String typeKey : typeKeys) {
                HashMap<String, Integer> typeStats = map.get(typeKey);
                if (typeStats == null || typeStats.isEmpty()) {
                    continue;
                }
                JSONObject typeObj = new JSONObject();
                typeObj.put("exception_type", typeKey);
                JSONObject statsObj = new JSONObject();
                String[] exceptionKeys = typeStats.keySet().toArray(new String[0]);
                for (String exceptionKey : exceptionKeys) {
                    Integer count = typeStats.get(exceptionKey);
                    if (count != null && count > 0) {
                        statsObj.put(exceptionKey, count);
                    }
                }
                typeObj.put("stats", statsObj);
                dataArray.put(typeObj);
            }
            rootObj.put("data", dataArray);
        } catch (Throwable t) {
            Logger.warn("JEXS", "convert map to json err: " + t.getMessage());
        }
        return rootObj;
    }

    /**
     * Rebuilds the type-to-content-to-count map from mapToJson's layout, skipping items without a
     * type or stats object; null or malformed input gives an empty or partial map.
     */
    private static HashMap<String, HashMap<String, Integer>> jsonToMap(JSONObject rootObj) {
        HashMap<String, HashMap<String, Integer>> resultMap = new HashMap<>();
        if (rootObj == null) {
            return resultMap;
        }
        try {
            JSONArray dataArray = rootObj.optJSONArray("data");
            if (dataArray == null) {
                return resultMap;
            }
            int arrayLength = dataArray.length();
            for (int index = 0; index < arrayLength; index++) {
                JSONObject typeObj = dataArray.optJSONObject(index);
                if (typeObj == null) {
                    continue;
                }
                String typeKey = typeObj.optString("exception_type");
                JSONObject statsObj = typeObj.optJSONObject("stats");
                if (TextUtils.isEmpty(typeKey) || statsObj == null) {
                    continue;
                }
                HashMap<String, Integer> typeStats = new HashMap<>();
                Iterator<String> exceptionKeys = statsObj.keys();
                while (exceptionKeys.hasNext()) {
                    String exceptionKey = exceptionKeys.next();
                    int count = statsObj.optInt(exceptionKey, 0);
                    typeStats.put(exceptionKey, count);
                }
                resultMap.put(typeKey, typeStats);
            }
        } catch (Throwable t) {
            Logger.warn("JEXS", "extract data map err: " + t.getMessage());
        }
        return resultMap;
    }

    /**
     * Returns the live cached map, not a copy, so callers must copy it before changing it. On a
     * read failure an empty map is cached, and later saves start from it.
     */
    final HashMap<String, HashMap<String, Integer>> loadCache() {
        HashMap<String, HashMap<String, Integer>> cachedMap = cache.get();
        if (cachedMap != null) {
            return cachedMap;
        }
        try {
            JSONObject cachedData = FileUtils.readInternalJson(CACHE_FILE_NAME);
            // A missing or unreadable file is treated as holding no counts.
            if (cachedData == null) {
                cachedData = new JSONObject();
            }
            HashMap<String, HashMap<String, Integer>> newMap = jsonToMap(cachedData);
            cache.set(newMap);
            return newMap;
        } catch (Throwable t) {
            Logger.warn("JEXS", "get cache err: " + t.getMessage());
            HashMap<String, HashMap<String, Integer>> emptyMap = new HashMap<>();
            cache.set(emptyMap);
            return emptyMap;
        }
    }
}
