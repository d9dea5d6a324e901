/*
 * Drains queued StatsEntry records into the per-type count file. run takes up to 5000 entries from
 * StatsReporter's queue and passes them to saveBatch under the StatsReporter monitor. saveBatch
 * merges them into a copy of the cached counts and writes it as JSON; the cached map is replaced
 * only after the write succeeds, and if the write fails the valid entries go back on the queue.
 * Afterwards run either books another save for leftovers or clears lastFullSize. The saving flag,
 * shared with StatsReporter and ScheduleResetTask, marks a drain in progress and is released in
 * finally.
 */
package cn.jiguang.commons.device;

import android.text.TextUtils;

import cn.jiguang.commons.log.Logger;

final class QueueDrainTask implements Runnable {

    final StatsReporter stats;

    QueueDrainTask(StatsReporter stats) {
        this.stats = stats;
    }

    @Override
    public final void run() {
        // Submitters normally set saving before queuing this task; the compareAndSet covers a run
        // started any other way and does nothing if the flag is already true.
        stats.saving.compareAndSet(false, true);
        try {
            java.util.List<StatsEntry> batch = new java.util.ArrayList<>();
            int count = 0;
            StatsEntry entry;
            while ((entry = stats.queue.poll()) != null) {
                batch.add(entry);
                // queueSize is kept in step by hand with each poll, matching the increment made on
                // each accepted offer.
                stats.queueSize.decrementAndGet();
                // Capping a batch at 5000 keeps one write bounded; e.g. 12000 queued entries take
                // three runs, each rebooked by the check below.
                if (++count >= 5000) {
                    break;
                }
            }
            if (!batch.isEmpty()) {
                Logger.info("JEXS", "queue poll count:" + batch.size());
                // This is the same monitor ReportTask holds while moving the cache file aside, so
                // a save and that move never interleave.
                synchronized (stats) {
                    saveBatch(stats, batch);
                }
            }
            if (!stats.queue.isEmpty()) {
                // The flag is cleared before calling triggerSave, whose compareAndSet would
                // otherwise fail while this run still holds it.
                stats.saving.set(false);
                int remaining = stats.queueSize.get();
                // The counter is maintained beside the queue rather than read from it, so a
                // negative value is reset to zero before it is used.
                if (remaining < 0) {
                    stats.queueSize.set(0);
                    remaining = 0;
                }
                // A backlog of 500 or more is drained right away; a smaller one waits for the 100
                // ms delayed save.
                if (remaining >= 500) {
                    stats.triggerSave(remaining);
                } else {
                    stats.scheduleSave();
                }
            } else {
                // With the queue empty, resetting lastFullSize lets enqueue log the queue-full
                // warning again the next time a threshold is reached.
                stats.lastFullSize.set(0);
            }
        } catch (Throwable t) {
            Logger.warn("JEXS", "process bundles err: " + t.getMessage());
        } finally {
            stats.saving.set(false);
        }
    }

    /**
     * The in-memory cache is swapped for the merged copy only after the file write succeeds, so a
     * failed write leaves both the cache and the file as they were.
     */
    private static void saveBatch(StatsReporter stats, java.util.List<StatsEntry> batch) {
        if (batch == null || batch.isEmpty()) {
            return;
        }
        try {
            java.util.HashMap<String, java.util.HashMap<String, Integer>> cachedMap = stats.loadCache();
            // Each inner map is copied because loadCache returns the live cached map, and editing
            // it directly would change the cache even when the write fails. Types with no counts
            // are dropped here.
            java.util.HashMap<String, java.util.HashMap<String, Integer>> updatedMap = new java.util.HashMap<>();
            for (String key : cachedMap.keySet()) {
                java.util.HashMap<String, Integer> value = cachedMap.get(key);
                if (value != null && !value.isEmpty()) {
                    updatedMap.put(key, new java.util.HashMap<>(value));
                }
            }
            int successCount = 0;
            int invalidCount = 0;
            for (StatsEntry entry : batch) {
                if (entry == null) {
                    invalidCount++;
                    continue;
                }
                String content = entry.value;
                String exceptionType = entry.code;
                // Entries missing a type code or content are counted as invalid and skipped, and
                // the same test excludes them from requeueing.
                if (TextUtils.isEmpty(exceptionType) || TextUtils.isEmpty(content)) {
                    invalidCount++;
                    continue;
                }
                successCount++;
                java.util.HashMap<String, Integer> typeStats = updatedMap.get(exceptionType);
                if (typeStats == null) {
                    typeStats = new java.util.HashMap<>();
                    updatedMap.put(exceptionType, typeStats);
                }
                Integer currentCount = typeStats.get(content);
                // Counts are keyed first by type code, then by content; e.g. cache {"6":{"404":2}}
                // plus entries ("404","6") and ("x","8") gives {"6":{"404":3},"8":{"x":1}}.
                typeStats.put(content, (currentCount != null ? currentCount : 0) + 1);
            }
            // A batch with no valid entry writes nothing and leaves the cache untouched.
            if (successCount == 0) {
                return;
            }
            org.json.JSONObject jsonData = StatsReporter.mapToJson(updatedMap);
            int batchSize = batch.size();
            java.util.HashMap<String, Integer> batchStats = new java.util.HashMap<>();
            for (StatsEntry entry : batch) {
                if (entry == null) {
                    continue;
                }
                String exceptionType = entry.code;
                if (!TextUtils.isEmpty(exceptionType)) {
                    Integer currentCount = batchStats.get(exceptionType);
                    batchStats.put(exceptionType, currentCount == null ? 1 : currentCount + 1);
                }
            }
            boolean writeSuccess = FileUtils.writeInternalJson(StatsReporter.CACHE_FILE_NAME, jsonData);
            if (!writeSuccess) {
                // Requeued entries go to the tail, behind anything enqueued meanwhile, and
                // queueSize grows by one for each accepted offer.
                int requeueCount = 0;
                for (StatsEntry entry : batch) {
                    if (entry == null || TextUtils.isEmpty(entry.code) || TextUtils.isEmpty(entry.value)) {
                        continue;
                    }
                    boolean offered = stats.queue.offer(entry);
                    if (offered) {
                        requeueCount++;
                        stats.queueSize.incrementAndGet();
                    }
                }
                StringBuilder logMsg = new StringBuilder();
                logMsg.append("save failed, poll:").append(batchSize);
                logMsg.append(", valid:").append(successCount);
                if (invalidCount > 0) {
                    logMsg.append(", invalid:").append(invalidCount);
                }
                logMsg.append(", requeued:").append(requeueCount);
                if (requeueCount < successCount) {
                    logMsg.append(", requeue failed:").append(successCount - requeueCount);
                }
                Logger.warn("JEXS", logMsg.toString());
                return;
            }
            // This is reached only after the file holds updatedMap, so the cache and the file
            // agree.
            stats.cache.set(updatedMap);
            StringBuilder logMsg = new StringBuilder();
            logMsg.append("save ok, poll:").append(batchSize);
            logMsg.append(", valid:").append(successCount);
            if (invalidCount > 0) {
                logMsg.append(", invalid:").append(invalidCount);
            }
            logMsg.append(", final size:").append(updatedMap.size());
            Logger.info("JEXS", logMsg.toString());

        } catch (Throwable t) {
            Logger.warn("JEXS", "process data err: " + t.getMessage());
        }
    }
}
