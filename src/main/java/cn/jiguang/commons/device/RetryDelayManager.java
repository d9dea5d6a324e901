/*
 * Decides whether a periodic task that is long overdue should run now or after a random delay, and
 * keeps a per-key level that shrinks the delay window on each delayed run.
 * scheduleDelayedExecution resets the level and lets the caller run when there was no earlier run
 * or the gap is under twice the interval. Otherwise it either reports a delay already pending or
 * schedules a DelayedTask through DelayedTaskManager and raises the stored level. Levels are kept
 * in PrefsStore under the key itself; expected run times are kept only in memory.
 * isIntervalElapsed is a plain gap check that never touches the level.
 */
package cn.jiguang.commons.device;

import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.commons.log.Logger;

public final class RetryDelayManager {
    
    /** 客户端延迟策略：重试次数 -> 最大随机延迟（毫秒），共9级 */
    private static final Map<Integer, Integer> retryDelays = new HashMap<>();
    
    /** 服务器配置延迟策略：重试次数 -> 最大随机延迟（毫秒），共9级 */
    private static final Map<Integer, Integer> serverRetryDelays = new HashMap<>();
    
    /**
     * Source of the random delay inside each level's window.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Expected execution time per key, written when a delay is scheduled and read only to log how
     * long a pending delay has left.
     */
    static final Map<String, Long> lastExecuteTimes = new ConcurrentHashMap<String, Long>();
    
    static {
        // 客户端延迟策略（毫秒），从长到短
        // retryCount: 最大随机延迟（毫秒）
        retryDelays.put(0, 600000);  // 20 * 30000
        retryDelays.put(1, 480000);  // 16 * 30000
        retryDelays.put(2, 360000);  // 12 * 30000
        retryDelays.put(3, 240000);  // 8 * 30000
        retryDelays.put(4, 180000);  // 6 * 30000
        retryDelays.put(5, 60000);   // 2 * 30000
        retryDelays.put(6, 30000);   // 30s
        retryDelays.put(7, 10000);   // 10s
        retryDelays.put(8, 5000);   // 5s
        
        // 服务器配置延迟策略（毫秒），从长到短
        // retryCount: 最大随机延迟（毫秒）
        serverRetryDelays.put(0, 300000);  // 10 * 30000 = 5min
        serverRetryDelays.put(1, 240000);   // 8 * 30000 = 4min
        serverRetryDelays.put(2, 180000);   // 6 * 30000 = 3min
        serverRetryDelays.put(3, 120000);   // 4 * 30000 = 2min
        serverRetryDelays.put(4, 60000);   // 2 * 30000 = 1min
        serverRetryDelays.put(5, 30000);   // 1 * 30000 = 30s
        serverRetryDelays.put(6, 20000);   // 20s
        serverRetryDelays.put(7, 10000);   // 10s
        serverRetryDelays.put(8, 5000);   // 5s
    }

    /**
     * 安排延迟执行任务，如果调用之处需要延迟执行逻辑，就执行该方法
     * 
     * @param key            任务唯一标识
     * @param lastTime       上次执行时间（毫秒时间戳），0表示未执行过
     * @param intervalMillis 间隔时间（毫秒）
     * @param task        计划要执行的task，执行前会处理下延迟策略
     *                       
     * @return true-进入了延迟执行逻辑，计划task会延迟执行；false-不需要延迟，由调用方立即执行task
     */
    public static boolean scheduleDelayedExecution(String key, long lastTime, long intervalMillis, Runnable task) {
        long currentTime = System.currentTimeMillis();
        // No earlier run lets the caller run at once and resets the level to 0.
        if (lastTime <= 0) {
            Logger.info(key, "lt<=0 no need delay");
            saveRetryCount(key, 0);
            return false;
        }
        
        // The absolute difference treats a clock that moved backwards like time that has passed.
        long elapsed = Math.abs(currentTime - lastTime);
        // Example: with a 1 h interval, a last run 90 minutes ago returns false and resets the
        // level; 3 hours ago reaches the delay path.
        if (elapsed < intervalMillis * 2) {
            Logger.info(key, "not reach 2x, elapsed:" + elapsed/1000 + "s, limit:" + intervalMillis/1000 + "");
            saveRetryCount(key, 0);
            return false;
        }
        
        // While a delay for this key is pending, no second task is scheduled and the level is not
        // raised; true tells the caller not to run the task itself.
        if (DelayedTaskManager.getInstance().isPending(key)) {
            Long nextExecuteTime = lastExecuteTimes.get(key);
            long remaining = nextExecuteTime == null ? -1 : Math.max(0, nextExecuteTime - currentTime);
            Logger.info(key, "in delaying, after:" + remaining/1000 + "s, to real execute");
            return true;
        }
        
        // The stored level is clamped to 0..8, the keys of both tables.
        int retryCount = loadRetryCount(key);
        if (retryCount > 8) {
            retryCount = 8;
        }

        int retryLevel = retryCount;
        // Only the exact key "ServerConfigManager" uses the shorter server table; every other key
        // uses the client table.
        Map<Integer, Integer> delayMap = TextUtils.equals(key, "ServerConfigManager") ? serverRetryDelays : retryDelays;
        Integer delayMillis = delayMap.get(retryLevel);
        if (delayMillis == null || delayMillis <= 0) {
            delayMillis = 5 * 1000;
        }

        // nextInt gives 0 up to one less than the level's maximum. For example, level 0 of the
        // client table picks 0..599999 ms and level 8 picks 0..4999 ms.
        long randomDelay = delayMillis > 1 ? random.nextInt(delayMillis) : 0;
        lastExecuteTimes.put(key, currentTime + randomDelay);

        DelayedTaskManager.getInstance().schedule(key, new DelayedTask(key, task), randomDelay);
        Logger.info(key, "need delay,  delayTime:" + randomDelay/1000 + "s, currentRetryCount:" + retryCount);

        // Each delayed run raises the level by one up to 8, so later delays come from ever smaller
        // windows until a call resets the level.
        int nextRetryCount = retryCount < 8 ? retryCount + 1 : 8;
        saveRetryCount(key, nextRetryCount);
        return true;
    }

    /**
     * 检查距上次执行是否已达到间隔（非延迟策略）
     * 
     * @param key            任务唯一标识
     * @param lastTime       上次执行时间（毫秒时间戳），0表示未执行过
     * @param intervalMillis 间隔时间（毫秒）
     * @return true-已达到间隔，可执行task；false-未达到间隔，不执行
     */
    public static boolean isIntervalElapsed(String key, long lastTime, long intervalMillis) {
        // No earlier run counts as elapsed. Unlike scheduleDelayedExecution, this compares against
        // the interval itself, not twice it, and leaves the stored level alone.
        long currentTime = System.currentTimeMillis();
        if (lastTime <= 0) {
            Logger.info(key, "lt<=0 no need check");
            return true;
        }
        
        long elapsed = Math.abs(currentTime - lastTime);
        if (elapsed < intervalMillis) {
            Logger.info(key, "skip elapsed:" + elapsed/1000 + "s, limit:" + intervalMillis/1000 + "");
            return false;
        }
        
        return true;
    }

    /**
     * 保存重试次数
     */
    private static void saveRetryCount(String key, int retryCount) {
        // Empty keys and negative counts are never written, and storage errors are swallowed.
        if (!TextUtils.isEmpty(key) && retryCount >= 0) {
            try {
                PrefsStore.getInstance().putInt(key + "", retryCount);
            } catch (Throwable t) {
                // Ignore
            }
        }
    }
    
    /**
     * 读取重试次数
     */
    private static int loadRetryCount(String key) {
        if (TextUtils.isEmpty(key)) {
            return 0;
        }
        try {
            // Returns 0 when nothing is stored or the read throws, which starts the key at the
            // longest window.
            return PrefsStore.getInstance().getInt(key + "", 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * 重置重试次数
     * 
     * @param key 任务唯一标识
     */
    public static void resetRetryCount(String key) {
        // Callers use this to make the next delay start again from level 0.
        saveRetryCount(key, 0);
    }

}
