/*
 * Counts exception events by type and status key, keeps the running totals as JSON in an internal
 * file, and reports them from time to time. The record methods and saveEvent push an Entry onto a
 * lock-free queue. Depending on queue size, event count and elapsed time, they then either submit
 * saveTask at once through triggerSave or arm a 100 ms delayed save through scheduleSave. The busy
 * flag and lock keep extra save submissions from being made while one is pending or running.
 * saveTask drains the queue into saveEntries, which merges counts into a copy of the cached map,
 * writes the file, and only then swaps the cache. reportIfDue runs reportTask when the configured
 * interval has passed or the file passes 512 KiB; reportTask moves the file aside under the same
 * monitor as saveEntries, turns each type's stats into a string and sends it in slices.
 */
package cn.jiguang.commons.exceptionstats;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.commons.device.DataUtils;
import cn.jiguang.commons.device.FileUtils;
import cn.jiguang.commons.schedule.DigestAlgorithms.CacheConfig;
import cn.jiguang.commons.schedule.CollectTask;
import cn.jiguang.commons.model.DataConfig;
import cn.jiguang.commons.userconfig.ConfigManager;
import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.util.ContextHolder;
import cn.jiguang.commons.device.PrefsStore;
import cn.jiguang.commons.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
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
 * 异常码统计管理器
 */
public class ExceptionStats {
    
    /**
     * Used both as the log tag and as the key for the last-report time in CollectTask.
     */
    private static final String TAG = "JEXS";
    private static final String cacheFileName = CacheConfig.exceptionStatsFile;
    /**
     * Temporary file that reportTask copies the cache into, so new saves can start a fresh cache
     * file while the report is sent.
     */
    private static final String reportFileName = CacheConfig.exceptionStatsTempFile;
    
    /**
     * Per-thread marker read by isThreadFlagged; recordCode8Or16 and recordCode9Or15 record under
     * a different type when it holds TRUE on the calling thread.
     */
    private static final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();
    
    /**
     * Captured once when the singleton is built; isFileTooLarge uses it to find the files
     * directory.
     */
    private Context context;
    /**
     * Starts true, so events are accepted before updateSwitch first runs; updateSwitch sets it
     * from whether the config is present.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);

    private final ConcurrentLinkedQueue<Entry> queue = new ConcurrentLinkedQueue<>();
    /**
     * Counter kept beside the queue, because ConcurrentLinkedQueue.size() walks every node;
     * saveTask decrements it per polled entry and clamps it to 0 if it goes negative.
     */
    private final AtomicInteger queueSize = new AtomicInteger(0);
    
    /**
     * In-memory copy of the cache file's counts, type to status key to count; null until
     * getCachedMap first loads it, and replaced only after a successful write or by reportTask.
     */
    private final AtomicReference<HashMap<String, HashMap<String, Integer>>> cachedData = new AtomicReference<>();
    /**
     * Time of the last counter reset, not of the last enqueue; saveEvent measures elapsed time
     * from it, and its start value 0 makes the first event trigger a save at once.
     */
    private final AtomicLong lastEnqueueTime = new AtomicLong(0);
    /**
     * Events accepted since the last counter reset; compared with EVENT_TRIGGER.
     */
    private final AtomicInteger eventCount = new AtomicInteger(0);
    /**
     * The pending delayed save, if any; read and written under lock, and cancelled by triggerSave
     * when an immediate save replaces it.
     */
    private volatile ScheduledFuture scheduledSave;
    private final Object lock = new Object();
    /**
     * True from the moment a save is claimed for submission until saveTask finishes; the
     * compareAndSet on it keeps extra submissions from being made while one is pending.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final AtomicInteger droppedCount = new AtomicInteger(0);
    /**
     * Queue size at the last "queue full" log, so each multiple of 5000 is logged once; saveTask
     * resets it to 0 when the queue empties.
     */
    private final AtomicInteger lastTriggerSize = new AtomicInteger(0);
    
    private static final int QUEUE_DEFAULT_SIZE = 1000;  // 队列满触发阈值
    private static final int EVENT_TRIGGER = 30;  // 触发批量保存的事件数阈值
    /**
     * In milliseconds, compared with the time since the counters were last reset.
     */
    private static final int TIME_TRIGGER = 1000;  // 触发批量保存的时间阈值（1s）
    /**
     * 512 * 1024 = 524288 bytes; the cache file must be strictly larger to force a report.
     */
    private static final int FILE_LIMIT = 512 * 1024;  // 超过此大小强制上报（字节）
    
    private ExceptionStats() {
        this.context = ContextHolder.getContext();
    }
    
    /**
     * 获取单例实例
     */
    public static ExceptionStats getInstance() {
        return SingletonHolder.instance;
    }
    
    /**
     * Holder方式单例
     */
    private static abstract class SingletonHolder {
        /**
         * Built on first getInstance call, when this holder class is initialised; JVM class
         * initialisation makes that happen once even with concurrent callers.
         */
        private static final ExceptionStats instance = new ExceptionStats();
    }
    
    /**
     * 检查当前线程是否带有标识
     */
    private boolean isThreadFlagged() {
        Boolean flag = threadFlag.get();
        // Unboxes safely: an unset ThreadLocal gives null, which counts as not flagged.
        return flag != null && flag;
    }
    
    /**
     * 保存任务：从队列取出事件并持久化
     */
    private final Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            // When started by triggerSave or the delayed task, busy is already true and this
            // leaves it so; it only claims the flag if the task runs by some other path.
            busy.compareAndSet(false,true);
            try {
                // null值说明队列为空
                ArrayList<Entry> poll = new ArrayList<>();
                int i = 0;
                while (true) {
                    Entry p = queue.poll();
                    if (p == null) {
                        break;
                    }
                    poll.add(p);
                    queueSize.decrementAndGet();
                    // Caps one batch at 5000 entries so one save writes a bounded amount; anything
                    // left is handled by the rescheduling below.
                    if (++i >= QUEUE_DEFAULT_SIZE * 5) { // 单次最多取出5000条
                        break;
                    }
                }
                if (!poll.isEmpty()) {
                    Logger.info(TAG, "queue poll count:" + poll.size());
                    // On a failed write saveEntries puts the valid entries back on the queue, so
                    // the non-empty check below schedules another attempt.
                    saveEntries(poll);
                }
                
                if (!queue.isEmpty()) { // 队列中仍有数据
                    // Released before triggerSave, whose compareAndSet on busy would otherwise
                    // fail and return without submitting anything.
                    busy.set(false);
                    int s = queueSize.get();
                    if (s < 0) {
                        queueSize.set(0);
                        s = 0;
                    }
                    // A backlog of 500 or more is saved again right away; a smaller remainder
                    // waits for the 100 ms delayed save so it can gather more events.
                    if (s >= 500) { // 连续处理
                        triggerSave(s, 0, 0);
                    } else {
                        scheduleSave();
                    }
                } else {
                    // Queue drained, so the next multiple of 5000 in saveEvent can log again.
                    lastTriggerSize.set(0);
                }
            } catch (Throwable e) {
                Logger.warn(TAG, "process bundles err: " + e.getMessage());
            } finally {
                busy.set(false);
            }
        }
    };
    
    /**
     * 触发待执行的保存任务
     */
    private void triggerSave(int pendingCount, int queuedEvents, long timeSinceLastEvent) {
        // Only one caller wins the flag; others return, relying on the save that is already
        // pending or running to drain their entries.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        // 取消之前的延迟执行任务，如果存在的话
        synchronized (lock) {
            // An immediate save supersedes the 100 ms delayed one, so the delayed task is
            // cancelled to avoid a second run.
            if (scheduledSave != null && !scheduledSave.isDone()) {
                scheduledSave.cancel(false);
                scheduledSave = null;
            }
        }
        // 立即提交到线程执行
        if (!ThreadPoolManager.getInstance().execute(saveTask, ThreadPoolManager.PoolType.DEVICE_INFO)) {
            // If the pool refuses the task, busy is released so later events can trigger again;
            // otherwise it stays set until saveTask's finally.
            busy.set(false);
        }
        Logger.info(TAG, "trigger save, qsize:" + pendingCount);
    }
    
    /**
     * 调度延迟执行保存任务
     */
    private void scheduleSave() {
        synchronized (lock) {
            // One delayed save at a time: a still-pending one already covers the new events.
            if (scheduledSave != null && !scheduledSave.isDone()) {
                return; // 已有待执行的延迟任务
            }
            // A running or submitted saveTask reschedules itself if entries remain, so no delayed
            // task is needed.
            if (busy.get()) { // 保存任务执行中
                return;
            }
            scheduledSave = ThreadPoolManager.getInstance().schedule(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // Cleared first, under lock, so scheduleSave can arm a new delay while
                        // this run goes on.
                        scheduledSave = null;
                    }
                    // Fails if triggerSave has already claimed busy, in which case that save will
                    // drain the queue.
                    if (!busy.compareAndSet(false, true)) {
                        return;
                    }
                    // 提交保存任务到线程池
                    if (!ThreadPoolManager.getInstance().execute(saveTask, ThreadPoolManager.PoolType.DEVICE_INFO)) {
                        busy.set(false);
                    }
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
    }
    
    /**
     * 重置批量计数器
     */
    private void resetCounters(long currentTime) {
        // Called after every triggered save, so the count and elapsed time restart from this
        // moment.
        eventCount.set(0);
        lastEnqueueTime.set(currentTime);
    }

    /**
     * Synchronized on the instance, the same monitor reportTask holds while it moves the cache
     * file aside, so a merge never mixes with that move. Example: cache {"8":{"3":2}} and events
     * ("3","8"), ("5","8"), ("","6") give {"8":{"3":3,"5":1}} with valid 2, invalid 1.
     */
    private synchronized void saveEntries(List<Entry> events) {
        if (events == null || events.isEmpty()) return;

        try {
            HashMap<String, HashMap<String, Integer>> src = getCachedMap();

            // Inner maps are copied too, so the cached map stays unchanged if the write below
            // fails.
            HashMap<String, HashMap<String, Integer>> dst = new HashMap<>();
            for (String exceptionType : src.keySet()) {
                HashMap<String, Integer> m = src.get(exceptionType);
                if (m != null && !m.isEmpty()) {
                    dst.put(exceptionType, new HashMap<>(m));
                }
            }

            int poll = events.size();
            int invalid = 0;
            int valid = 0;

            for (Entry event : events) {
                if (event == null) { 
                    invalid++; 
                    continue;
                }
                String statKey = event.statKey;
                String exceptionType = event.exceptionType;
                // Entries with an empty type or key are counted as invalid and skipped, never
                // written.
                if (TextUtils.isEmpty(exceptionType) || TextUtils.isEmpty(statKey)) {
                    invalid++;
                } else {
                    valid++;
                    HashMap<String, Integer> statsMap = dst.get(exceptionType);
                    if (statsMap == null) {
                        statsMap = new HashMap<>();
                        dst.put(exceptionType, statsMap);
                    }
                    // key不存在时从0开始计数
                    Integer cur = statsMap.get(statKey);
                    int v = (cur != null) ? cur : 0;
                    statsMap.put(statKey, v + 1);
                }
            }
            // Nothing to merge, so the file and cache are left as they were.
            if (valid == 0) { // 所有数据都无效
                return;
            }

            JSONObject root = mapToJson(dst);
            // 调试信息
            HashMap<String, Integer> dbg = new HashMap<>();
            for (Entry event : events) {
                if (event == null || TextUtils.isEmpty(event.exceptionType)) {
                    continue;
                }
                String type = event.exceptionType;
                Integer c = dbg.get(type);
                dbg.put(type, (c == null) ? 1 : (c + 1));
            }

            // 持久化
            boolean ok = FileUtils.writeInternalJson(cacheFileName, root);

            if (ok) {
                // The cache is swapped only after the file holds the same counts, so memory and
                // disk agree.
                cachedData.set(dst);
                String m = "save ok, poll:" + poll + ", valid:" + valid;
                if (invalid > 0) { 
                    m += ", invalid:" + invalid; 
                }
                m += ", final size= :" + dst.size();
                Logger.info(TAG, m);
            } else {
                int requeued = 0;
                int requeueFail = 0;
                // Only entries that were valid are put back, so invalid ones are dropped for good;
                // queueSize is raised to match each requeued entry.
                for (Entry event : events) {
                    if (event == null ||
                        TextUtils.isEmpty(event.exceptionType) ||
                        TextUtils.isEmpty(event.statKey)) {
                        continue;
                    }
                    if (queue.offer(event)) {
                        requeued++;
                        queueSize.incrementAndGet();
                    } else {
                        requeueFail++;
                    }
                }
                String m = "save failed, poll:" + poll + ", valid:" + valid;
                if (invalid > 0) { 
                    m += ", invalid:" + invalid; 
                }
                m += ", requeued:" + requeued;
                if (requeueFail > 0) { 
                    m += ", requeue failed:" + requeueFail; 
                }
                Logger.warn(TAG, m);
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "process data err: " + e.getMessage());
        }
    }
    
    /**
     * One recorded event: statKey is the status value counted, exceptionType the group it is
     * counted under.
     */
    private static class Entry {
        final String statKey;
        final String exceptionType;
        Entry(String statKey, String exceptionType) {
            this.statKey = statKey;
            this.exceptionType = exceptionType;
        }
    }
    
    /**
     * 检查上报间隔是否到期
     */
    private boolean isReportIntervalElapsed() {
        try {
            // A missing config means no report is due.
            DataConfig exceptionStatsConfig = ConfigManager.getInstance().getConfig(3101);
            if (exceptionStatsConfig == null) {
                return false;
            }
            
            long lastReportTime = CollectTask.getLastReportTime(TAG);
            long now = System.currentTimeMillis();
            long interval = exceptionStatsConfig.getReportInterval();
            
            // Uses the absolute difference, so a clock set back still counts the distance from the
            // last report.
            return Math.abs(now - lastReportTime) >= interval;
        } catch (Exception e) {
            Logger.warn(TAG, "check report interval error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 检查文件大小是否超过阈值
     */
    private boolean isFileTooLarge() {
        try {
            // Looks in the directory that the internal file helpers are assumed to use; a missing
            // file never forces a report.
            File file = new File(context.getFilesDir(), cacheFileName);
            if (!file.exists()) {
                return false;
            }
            long fileSize = file.length();
            if (fileSize > FILE_LIMIT) {
                Logger.warn(TAG, "data too large: " + fileSize + " bytes, force report");
                return true;
            }
            return false;
        } catch (Throwable e) {
            Logger.warn(TAG, "check file size err: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * stats转字符串格式
     */
    private String statsToString(JSONObject stats) {
        // Example: {"3":3,"5":1} becomes "3_3&5_1", in the JSONObject's key order; a non-numeric
        // value is written as 0.
        if (stats == null || stats.length() == 0) {
            return "";
        }
        
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        try {
            java.util.Iterator<String> keys = stats.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!first) {
                    sb.append("&");
                }
                int value = stats.optInt(key, 0);
                sb.append(key).append("_").append(value);
                first = false;
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "convert stats err: " + e.getMessage());
            return "";
        }
        
        return sb.toString();
    }
    
    /**
     * 异常码至异常类型映射表
     */
    private static final HashMap<Integer, String> codeMap = new HashMap<>();
    static {
        codeMap.put(1100, "11");
        codeMap.put(1500, "6");
        codeMap.put(1502, "7");
        codeMap.put(1505, "9");
        codeMap.put(1501, "8");
        codeMap.put(1614, "14");
        codeMap.put(1104, "18");
        codeMap.put(1112, "19");
    }
    
    
    /**
     * 通过异常码记录异常
     */
    public void recordByCode(int code, int value) {
        // Codes not in codeMap are ignored. Example: recordByCode(1500, 42) saves status "42"
        // under type "6".
        if (codeMap.containsKey(code)) {
            String exceptionType = codeMap.get(code);
            saveEvent(String.valueOf(value), exceptionType);
        }
    }
    

    public void recordCode4(Object value) {
        // String.valueOf turns a null value into "null", which is non-empty, so it is still
        // recorded under that key; the same holds for each recordCode method.
        saveEvent(String.valueOf(value), "4");
    }

    public void recordCode7(Object value) {
        saveEvent(String.valueOf(value), "7");
    }

    
    /**
     * 记录异常码6
     */
    public void recordCode6(Object value) {
        saveEvent(String.valueOf(value), "6");
    }
    
    /**
     * 记录异常码8或16（根据线程标识区分）
     */
    public void recordCode8Or16(Object value) {
        if (isThreadFlagged()) {
            // 带标识的线程，记录为16
            saveEvent(String.valueOf(value), "16");
        } else {
            // 其他线程，记录为8
            saveEvent(String.valueOf(value), "8");
        }
    }
    
    /**
     * 记录异常码9或15（根据线程标识区分）
     */
    public void recordCode9Or15(Object value) {
        if (isThreadFlagged()) {
            // 带标识的线程，记录为15
            saveEvent(String.valueOf(value), "15");
        } else {
            // 其他线程，记录为9
            saveEvent(String.valueOf(value), "9");
        }
    }
    

    public void recordCode11(Object value) {
        saveEvent(String.valueOf(value), "11");
    }
    
    /**
     * 记录异常码14
     */
    public void recordCode14(Object value) {
        saveEvent(String.valueOf(value), "14");
    }

    public void recordCode18(Object value) {
        saveEvent(String.valueOf(value), "18");
    }

    public void recordCode19(Object value) {
        saveEvent(String.valueOf(value), "19");
    }

    public void recordCode10(Object value) {
        saveEvent(String.valueOf(value), "10");
    }

    public void recordCode20(Object value) {
        saveEvent(String.valueOf(value), "20");
    }
    
    /**
     * Returns without queuing when either argument is empty or recording is switched off; every
     * failure is logged, never thrown.
     */
    public void saveEvent(String status, String type) {
        if (TextUtils.isEmpty(status) || TextUtils.isEmpty(type)) {
            return;
        }
        try {
            if (!enabled.get()) {
                Logger.info(TAG, "stats disabled");
                return;
            }
            Entry entry = new Entry(status, type);
            if (!queue.offer(entry)) {
                // 入队失败，增加丢弃计数
                int dropped = droppedCount.incrementAndGet();
                Logger.warn(TAG, "queue offer failed, dropped:" + dropped);
                return;
            }
            int qSize = queueSize.incrementAndGet();
            long currentTime = System.currentTimeMillis();
            long timeSinceLastEvent = currentTime - lastEnqueueTime.get();
            int currentEventCount = eventCount.incrementAndGet();
    
            // Past 1000 queued entries a save is triggered on every event. The log line appears at
            // exactly 1000 and then once per multiple of 5000; for example 1000 and 5000 log,
            // while 1001 to 4999 only trigger.
            if (qSize >= QUEUE_DEFAULT_SIZE) {
                int last = lastTriggerSize.get();
                if (qSize == QUEUE_DEFAULT_SIZE ||
                        (qSize % 5000 == 0 && qSize != last)) {
                    // The compareAndSet lets only one of several threads reaching the same size
                    // log it.
                    if (lastTriggerSize.compareAndSet(last, qSize)) {
                        Logger.warn(TAG, "queue full, size: " + qSize + ", trigger save");
                    }
                }
                triggerSave(qSize, currentEventCount, timeSinceLastEvent);
                resetCounters(currentTime);
                return;
            }
            // 检查是否应该立即触发批量保存
            if (qSize >= 5 ||
                    currentEventCount >= EVENT_TRIGGER ||
                    timeSinceLastEvent >= TIME_TRIGGER) {
                triggerSave(qSize, currentEventCount, timeSinceLastEvent);
                resetCounters(currentTime);
            } else {
                scheduleSave();
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "save data err: " + e.getMessage());
        }
    }

    /**
     * 转换map为json
     */
    private JSONObject mapToJson(HashMap<String, HashMap<String, Integer>> statsMap) {
        // Output shape is {"data":[{"exception_type":t,"stats":{key:count}}]}; types with no
        // entries and counts of zero or less are left out.
        JSONObject result = new JSONObject();
        
        if (statsMap == null || statsMap.isEmpty()) {
            return result;
        }
        
        try {
            JSONArray dataArray = new JSONArray();
            
            for (String exceptionType : statsMap.keySet()) {
                HashMap<String, Integer> stats = statsMap.get(exceptionType);
                if (stats == null || stats.isEmpty()) {
                    continue;
                }
                
                JSONObject item = new JSONObject();
                item.put("exception_type", exceptionType);
                
                JSONObject statsJson = new JSONObject();
                for (String key : stats.keySet()) {
                    Integer value = stats.get(key);
                    if (value != null && value > 0) {
                        statsJson.put(key, value);
                    }
                }
                item.put("stats", statsJson);
                
                dataArray.put(item);
            }
            
            result.put("data", dataArray);
        } catch (Throwable e) {
            Logger.warn(TAG, "convert map to json err: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 提取数据map
     */
    private HashMap<String, HashMap<String, Integer>> parseDataMap(JSONObject root) {
        // Inverse of mapToJson: items with an empty type or no stats object are skipped, and
        // non-numeric counts load as 0.
        HashMap<String, HashMap<String, Integer>> result = new HashMap<>();
        
        if (root == null) {
            return result;
        }
        
        try {
            JSONArray dataArray = root.optJSONArray("data");
            if (dataArray == null) {
                return result;
            }
            
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject item = dataArray.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                
                String exceptionType = item.optString("exception_type");
                JSONObject statsJson = item.optJSONObject("stats");
                
                if (TextUtils.isEmpty(exceptionType) || statsJson == null) {
                    continue;
                }
                
                HashMap<String, Integer> stats = new HashMap<>();
                java.util.Iterator<String> keys = statsJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    stats.put(key, statsJson.optInt(key, 0));
                }
                
                result.put(exceptionType, stats);
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "extract data map err: " + e.getMessage());
        }
        
        return result;
    }
    
    /**
     * 获取缓存数据map
     */
    private HashMap<String, HashMap<String, Integer>> getCachedMap() {
        HashMap<String, HashMap<String, Integer>> cached = cachedData.get();
        if (cached != null) {
            // The cached map itself is returned, not a copy; saveEntries copies it before changing
            // anything.
            return cached;
        }
        
        try {
            JSONObject root = FileUtils.readInternalJson(cacheFileName);
            if (root == null) {
                root = new JSONObject();
            }
            
            HashMap<String, HashMap<String, Integer>> statsMap = parseDataMap(root);
            cachedData.set(statsMap);
            return statsMap;
        } catch (Throwable e) {
            Logger.warn(TAG, "get cache err: " + e.getMessage());
            HashMap<String, HashMap<String, Integer>> empty = new HashMap<>();
            // On a read error an empty map is cached, so the file is not read again and the next
            // successful save overwrites it.
            cachedData.set(empty);
            return empty;
        }
    }
    
    /**
     * 转换所有结果
     */
    private void convertResults(JSONArray data) {
        if (data == null) {
            return;
        }
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                
                JSONObject stats = item.optJSONObject("stats");
                // Items whose stats are missing or empty keep their original fields and get no
                // result string.
                if (stats != null && stats.length() > 0) {
                    String result = statsToString(stats);
                    item.put("result", result);
                    item.remove("stats");
                }
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "convert result err: " + e.getMessage());
        }
    }
    
    /**
     * 更新开关状态
     */
    public void updateSwitch() {
        try {
            DataConfig exceptionStatsConfig = ConfigManager.getInstance().getConfig(3101);
            // Recording is on only while the config exists; on an exception the previous setting
            // stays.
            enabled.set(exceptionStatsConfig != null);
        } catch (Throwable e) {
            Logger.warn(TAG, "update switch err: " + e.getMessage());
        }
    }
    
    /**
     * 读取缓存并上报
     */
    private final Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            try {
                try {
                    // The cache file is moved aside before reading, and the cached counts with it,
                    // so saves made during the report start a new cache file from zero. If the copy
                    // throws, the method returns before the delete and the cache file is kept.
                    synchronized (ExceptionStats.this) {
                        FileUtils.copyInternalFile(cacheFileName, reportFileName);
                        FileUtils.deleteInternalFile(cacheFileName);
                        cachedData.set(new HashMap<String, HashMap<String, Integer>>());
                    }
                    Logger.info(TAG, "file copied to temp");
                } catch (Throwable e) {
                    Logger.warn(TAG, "file ops err: " + e.getMessage());
                    return;
                }
                
                JSONObject root = FileUtils.readInternalJson(reportFileName);
                if (root == null) {
                    root = new JSONObject();
                }
                
                JSONArray data = root.optJSONArray("data");
                if (data == null) {
                    data = new JSONArray();
                }
                
                // With nothing to send, the temp file is kept and the last-report time is not
                // updated, so the interval check stays due.
                if (data.length() == 0) {
                    Logger.info(TAG, "no data to report");
                    return;
                }
                
                Logger.info(TAG, "data types to report:" + data.length());
                
                // stats转换为result字符串
                convertResults(data);

                // 拆包
                ArrayList<JSONArray> slices = DataUtils.splitJsonArrayBySize(data);
                if (slices == null || slices.isEmpty()) {
                    Logger.info(TAG, "partition failed");
                    return;
                }

                Logger.info(TAG, "report slices:" + slices.size());

                // 上报
                int total = slices.size();
                int idx = 0;
                for (JSONArray sliceArr : slices) {
                    JSONObject payload = new JSONObject();
                    // Slice numbers run from 1 to total, and each payload gets its own random
                    // sequence id.
                    payload.put("slice_index", ++idx);
                    payload.put("slice_count", total);
                    payload.put("data", sliceArr);
                    payload.put("sequence", UUID.randomUUID().toString());

                    SDKStateManager.getInstance().report(payload, "exception_stats");
                    Logger.info(TAG, "report slice " + idx + "/" + total);
                }
                
                PrefsStore.getInstance().putLong("exception_report_mills", System.currentTimeMillis());

                // The temp file is deleted and the last-report time set only after every slice has
                // been handed to report; an exception earlier leaves both unchanged.
                FileUtils.deleteInternalFile(reportFileName);
                CollectTask.setLastReportTime(TAG);

                Logger.info(TAG, "report completed");
            } catch (Throwable e) {
                Logger.warn(TAG, "report err: " + e.getMessage());
            }
        }
    };
    
    /**
     * 定期上报JEXS数据
     */
    public void reportIfDue() {
        // Does nothing while recording is switched off, even if old data is still on disk.
        if (!enabled.get()) {
            Logger.info(TAG, "stats disabled, skip report");
            return;
        }
        boolean reportDue = isReportIntervalElapsed();
        // Either condition is enough: the interval has elapsed, or the cache file has grown past
        // FILE_LIMIT.
        boolean sizeExceeded = isFileTooLarge();
        if (!reportDue && !sizeExceeded) {
            return;
        }
        Logger.info(TAG, "start report");
        // 在网络线程中执行上报
        ThreadPoolManager.getInstance().execute(reportTask, ThreadPoolManager.PoolType.NETWORK);
    }
}
