/*
 * Provides two helpers for a ConcurrentHashMap passed in by the caller, which is the only shared
 * state. getOrCompute fills a missing key by locking on the map itself, so callers that race
 * through this method run the function at most once. cleanupHalf shrinks a map holding more than
 * 1000 entries by removing about half of its keys in iteration order.
 */
package cn.jiguang.commons.device;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import cn.jiguang.commons.log.Logger;

/**
 * Map兼容性工具类
 */
public final class MapCompatUtils {

    /**
     * 原子性地获取或计算值
     * 如果key存在则返回现有值，否则通过mappingFunction计算新值并存储
     *
     * @param map             ConcurrentHashMap实例
     * @param key             键
     * @param mappingFunction 计算函数
     * @return 现有值或计算出的新值，计算失败时返回null
     */
    public static <K, V> V getOrCompute(ConcurrentHashMap<K, V> map, K key, Callable<V> mappingFunction) {
        // 第一次尝试：快速路径（无锁）
        V value = map.get(key);
        // A non-null hit returns without locking. ConcurrentHashMap holds no null values, so null
        // here means the key is absent.
        if (value != null) {
            return value;
        }

        // 以map本身作为同步锁
        synchronized (map) {
            // 双重检查：可能其他线程已经插入了值
            value = map.get(key);
            // Rechecking under the lock stops two callers that both missed above from both running
            // the function. The lock only orders callers of this method; direct puts elsewhere are
            // not held back.
            if (value != null) {
                return value;
            }

            // 执行映射函数计算值
            try {
                value = mappingFunction.call();
                // A null result is returned but not stored, so the next call for this key runs the
                // function again.
                if (value != null) {
                    map.put(key, value);
                }
            } catch (Throwable t) {
                // Any failure of the function yields null and leaves the map unchanged.
                return null;
            }
            return value;
        }
    }

    /**
     * Map超过1000个元素时清理半数元素
     *
     * @param map     需要清理的Map
     * @param maxSize 未使用，阈值固定为1000
     * @param ratio   未使用，比例固定为0.5
     * @return 清理的元素数量，出错时返回0
     */
    public static <K, V> int cleanupHalf(ConcurrentHashMap<K, V> map, int maxSize, double ratio) {
        if (map.size() <= 1000) {
            return 0;
        }

        int cleared = 0;
        try {
            // 获取清理目标数量
            int targetClear = (int) (map.size() * 0.5);

            // 通过迭代器遍历Map
            Iterator<K> iterator = ((AbstractMap<K, V>) map).keySet().iterator();
            // Keys are removed in the map's iteration order, which follows no defined ranking.
            // With 1001 entries targetClear is 500. Only removals that found the key are counted,
            // so keys deleted concurrently by other threads do not add to cleared.
            while (iterator.hasNext() && cleared < targetClear) {
                K keyToRemove = iterator.next();
                if (map.remove(keyToRemove) != null) {
                    cleared++;
                }
            }

            Logger.info("MapCompatUtils", "cleanup " + cleared + "/" + map.size());
        } catch (Throwable e) {
            Logger.warn("MapCompatUtils", "cleanup err:" + e.getMessage());
            return 0;
        }

        return cleared;
    }
}
