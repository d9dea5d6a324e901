/*
 * Sends the saved exception counts and clears them locally. Under the StatsReporter monitor it
 * copies the cache file to a temp file, deletes the cache file and resets the in-memory cache, so
 * later saves start a fresh file. It then reads the temp file and turns each type's stats object
 * into a "result" string with joinCounts. It splits the array with DataUtils.splitJsonArrayBySize
 * and reports each slice, then records the report time and deletes the temp file.
 */
package cn.jiguang.commons.device;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.jiguang.commons.log.Logger;

final class ReportTask implements Runnable {

    final StatsReporter stats;

    ReportTask(StatsReporter stats) {
        this.stats = stats;
    }

    @Override
    public final void run() {
        try {
            try {
                // The counts moved aside with the file are not saved again.
                synchronized (stats) {
                    FileUtils.copyInternalFile(StatsReporter.CACHE_FILE_NAME, StatsReporter.TEMP_FILE_NAME);
                    FileUtils.deleteInternalFile(StatsReporter.CACHE_FILE_NAME);
                    // The cache is set to an empty map, not null, so loadCache returns it without
                    // reading the file that was just deleted.
                    stats.cache.set(new java.util.HashMap<String, java.util.HashMap<String, Integer>>());
                }
                Logger.info("JEXS", "file copied to temp");
            } catch (Throwable t) {
                Logger.warn("JEXS", "file ops err: " + t.getMessage());
                // If moving the file fails, nothing is reported on this run.
                return;
            }

            // A missing or unreadable temp file is treated as holding no data.
            JSONObject rootObj = FileUtils.readInternalJson(StatsReporter.TEMP_FILE_NAME);
            if (rootObj == null) {
                rootObj = new JSONObject();
            }

            JSONArray dataArray = rootObj.optJSONArray("data");
            if (dataArray == null) {
                dataArray = new JSONArray();
            }

            if (dataArray == null || dataArray.length() == 0) {
                Logger.info("JEXS", "no data to report");
                // Returning here skips both the temp-file delete and the report-time update.
                return;
            }

            Logger.info("JEXS", "data types to report:" + dataArray.length());

            if (dataArray != null) {
                try {
                    int length = dataArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject typeObj = dataArray.optJSONObject(i);
                        if (typeObj == null) {
                            continue;
                        }
                        JSONObject statsObj = typeObj.optJSONObject("stats");
                        if (statsObj == null || statsObj.length() <= 0) {
                            continue;
                        }
                        String resultStr = StatsReporter.joinCounts(statsObj);
                        // e.g. stats {"404":3,"500":1} becomes result "404_3&500_1"; if conversion
                        // throws partway, the remaining types keep their stats object and are sent
                        // in that form.
                        typeObj.put("result", resultStr);
                        typeObj.remove("stats");
                    }
                } catch (Throwable t) {
                    Logger.warn("JEXS", "convert result err: " + t.getMessage());
                }
            }

            java.util.ArrayList<JSONArray> partitions = DataUtils.splitJsonArrayBySize(dataArray);
            if (partitions == null || partitions.isEmpty()) {
                Logger.info("JEXS", "partition failed");
                return;
            }

            Logger.info("JEXS", "report slices:" + partitions.size());
            int totalSlices = partitions.size();
            for (int index = 0; index < totalSlices; index++) {
                JSONObject reportData = new JSONObject();
                JSONArray sliceData = partitions.get(index);

                // Slices are numbered from 1, every slice of one run shares slice_count, and each
                // carries a fresh random sequence id.
                reportData.put("slice_index", index + 1);
                reportData.put("slice_count", totalSlices);
                reportData.put("data", sliceData);
                reportData.put("sequence", java.util.UUID.randomUUID().toString());

                SdkStateManager.getInstance().reportStat(reportData, "exception_stats");
                Logger.info("JEXS", "report slice " + (index + 1) + "/" + totalSlices);
            }

            // This is reached only after every slice has been passed to reportStat; an exception
            // before this point leaves the temp file in place. The report time is stored both in
            // PrefsStore and through CollectTask, and isIntervalElapsed reads the CollectTask
            // value.
            PrefsStore.getInstance().putLong("exception_report_mills", System.currentTimeMillis());
            FileUtils.deleteInternalFile(StatsReporter.TEMP_FILE_NAME);
            cn.jiguang.commons.schedule.CollectTask.setLastReportTime("JEXS");
            Logger.info("JEXS", "report completed");

        } catch (Throwable t) {
            Logger.warn("JEXS", "report err: " + t.getMessage());
        }
    }
}
