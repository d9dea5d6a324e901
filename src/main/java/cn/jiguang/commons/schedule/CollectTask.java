/*
 * Base for collectors that run through a thread pool after a per-tag delay and then record the
 * time in PrefsStore. A request builds a runnable, scheduleTask asks DataCollectionController for
 * the delay, and the runnable is submitted either at once or after that wait. It calls collect or
 * onCollectData and then stores the collect time. Subclasses supply getTag, which also keys the
 * stored times, and collect.
 */
package cn.jiguang.commons.schedule;

import cn.jiguang.commons.datacollect.DataCollectionController;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.device.PrefsStore;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class CollectTask {
    public abstract String getTag();

    /**
     * isForce is true for requestCollectNow and requestCollectWith and false for requestCollect.
     */
    public abstract void collect(boolean isForce);

    /**
     * Called instead of collect when a request carries extra JSON; does nothing unless overridden.
     */
    public void onCollectData(boolean isForce, JSONObject extra) {
    }

    private void scheduleCollect(final ThreadPoolManager.PoolType poolType, boolean runNow, JSONObject extra) {
        try {
            String tag = getTag();
            final String finalTag = tag;
            final boolean isRunNow = runNow;
            final JSONObject finalExtra = extra;
            Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        // The config id is read here only for the log line.
                        int configId = DataCollectionController.getInstance().getConfigId(finalTag);
                        Logger.info("TopicManager", finalTag + " real c, scd:" + configId);
                        JSONObject extra = finalExtra;
                        // A null extra selects collect, anything else onCollectData; only
                        // requestCollectWith can pass one, and a null passed there also falls back
                        // to collect.
                        if (extra == null) {
                            collect(isRunNow);
                        } else {
                            onCollectData(isRunNow, extra);
                        }
                        // Reached only when the collect call returns without throwing, so a failed
                        // run leaves the last collect time unchanged.
                        recordBizTime(finalTag);
                    } catch (Exception e) {
                        Logger.error("JCommon", "collect task failed, tag:" + finalTag + ", err:" + e.getMessage());
                    }
                }
            };
            // runNow does not skip the delay; every request goes through the same delay check.
            scheduleTask(tag, poolType, runnable);
        } catch (Exception e) {
            Logger.error("JCommon", "schedule collect failed, err:" + e.getMessage());
        }
    }

    private void scheduleTask(String tag, final ThreadPoolManager.PoolType poolType, final Runnable scheduleTask) {
        try {
            int configId = DataCollectionController.getInstance().getConfigId(tag);
            // The delay depends on the tag's config id. There is no extra delay: the request comes once
            // the topic's interval since its last collect time has passed.
            long scheduleDelay = DataCollectionController.getInstance().calcTaskDelay(tag, configId, 0L);
            // no delay due: submit right away, otherwise submit once the delay has passed
            if (scheduleDelay <= 0L) {
                ThreadPoolManager.getInstance().execute(scheduleTask, poolType);
            } else {
                // When the delay elapses, this wrapper only submits the original task to the
                // chosen pool type.
                Runnable delayTask = new Runnable() {
                    public void run() {
                        ThreadPoolManager.getInstance().execute(scheduleTask, poolType);
                    }
                };
                ThreadPoolManager.getInstance().schedule(delayTask, scheduleDelay, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            Logger.error("JCommon", "schedule task failed, tag:" + tag + ", err:" + e.getMessage());
        }
    }

    public void requestCollect(ThreadPoolManager.PoolType poolType) {
        scheduleCollect(poolType, false, null);
    }

    public void requestCollectNow(ThreadPoolManager.PoolType poolType) {
        scheduleCollect(poolType, true, null);
    }

    public void requestCollectWith(ThreadPoolManager.PoolType poolType, JSONObject extra) {
        scheduleCollect(poolType, true, extra);
    }

    protected void recordBizTime(String scheduleTaskTag) {
        try {
            // The key is the tag plus "_blt", so tag "wifi" stores under "wifi_blt";
            // getLastBizTime reads the same key.
            PrefsStore.getInstance().putLong(scheduleTaskTag + "_blt", System.currentTimeMillis());
        } catch (Exception e) {
            Logger.error("JCommon", "record biz time failed: " + e.getMessage());
        }
    }

    public static long getLastBizTime(String scheduleTaskTag) {
        try {
            // Returns 0 both when nothing was stored and when the read fails, so callers cannot
            // tell these apart.
            return PrefsStore.getInstance().getLong(scheduleTaskTag + "_blt", 0L);
        } catch (Exception e) {
            Logger.error("JCommon", "get last biz time failed: " + e.getMessage());
            return 0L;
        }
    }

    public static void setLastReportTime(String scheduleTaskTag) {
        try {
            // Stored under the tag plus "_rlt", a key separate from the collect time, and read
            // back by getLastReportTime with the same 0 default.
            PrefsStore.getInstance().putLong(scheduleTaskTag + "_rlt", System.currentTimeMillis());
        } catch (Exception e) {
            Logger.error("JCommon", "set last report time failed: " + e.getMessage());
        }
    }

    public static long getLastReportTime(String scheduleTaskTag) {
        try {
            return PrefsStore.getInstance().getLong(scheduleTaskTag + "_rlt", 0L);
        } catch (Exception e) {
            Logger.error("JCommon", "get last report time failed: " + e.getMessage());
            return 0L;
        }
    }
}
