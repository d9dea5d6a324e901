/*
 * Wraps one cached value with an expiry window and the time it was cached, decides whether it is
 * still valid, and converts it to and from JSON with the keys value, expiredTime and cacheTime.
 * toJson stores the value, while toJsonWithoutValue stores an empty one for metadata-only entries.
 * fromJson reads either form back, with the value as a String.
 */
package cn.jiguang.commons.model;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供缓存数据结构
 * 
 * 缓存数据封装类
 * 负责：数据存储、过期检查、序列化、JSON转换
 */
public class CacheValue {
    /**
     * 缓存的实际数据值
     * 可以是String、Number、Boolean等基本类型
     */
    private Object value;
    /**
     * A duration in milliseconds measured from cacheTime, not an absolute deadline; zero or less
     * means the entry never expires.
     */
    public long expiredTime;
    /**
     * 缓存时间
     * 记录数据被缓存的时间戳
     */
    public long cacheTime;
    public AtomicBoolean dirty = new AtomicBoolean(false);
    public int retryCount;
    public long lastUpdated;

    /**
     * 空构造函数
     * 用于JSON反序列化等场景
     */
    public CacheValue() {
    }

    /**
     * 构造函数
     * 
     * @param value       缓存数据
     * @param expiredTime 过期时间（毫秒）
     * @param cacheTime   缓存时间（时间戳）
     */
    public CacheValue(Object value, long expiredTime, long cacheTime) {
        this.value = value;
        this.expiredTime = expiredTime;
        this.cacheTime = cacheTime;
    }

    /**
     * 规范化值类型
     * 确保值始终是基本类型或转换为字符串
     */
    private Object normalizeValue(Object value) {
        if (value == null) {
            // null becomes "" because org.json's put with a null value removes the key instead of
            // storing it.
            return "";
        }
        // 如果是基本类型，直接返回
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // 对于其他对象，转换为字符串
        return String.valueOf(value);
    }

    /**
     * 从JSON字符串创建CacheValue
     * 用于从SharedPreferences读取数据
     * 
     * @param jsonString JSON格式字符串
     * @return CacheValue对象，解析失败返回null
     */
    public static CacheValue fromJson(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            CacheValue cacheValue = new CacheValue();
            // The value is always read back as a String, so a stored number 5 returns as "5";
            // missing timing keys give 0, which isValid treats as never expiring.
            cacheValue.value = json.optString("value", "");
            cacheValue.expiredTime = json.optLong("expiredTime", 0);
            cacheValue.cacheTime = json.optLong("cacheTime", 0);
            return cacheValue;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 检查缓存是否有效
     * 
     * @return true有效，false已过期
     */
    public boolean isValid() {
        if (expiredTime <= 0) {
            // 过期时间无效，认为缓存永不过期
            return true;
        }
        // Math.abs makes a cacheTime in the future count the same as one in the past; with
        // expiredTime 259,200,000, an entry cached 100,000,000 ms ago is valid and one cached
        // 300,000,000 ms ago is not.
        long elapsed = Math.abs(System.currentTimeMillis() - cacheTime);
        // 检查是否在过期时间内
        return elapsed < expiredTime;
    }

    /**
     * 更新缓存数据
     * 
     * @param value       新的数据值
     * @param expiredTime 过期时间
     * @param cacheTime   缓存时间
     */
    public void update(Object value, long expiredTime, long cacheTime) {
        // All three fields are overwritten, and CacheManager passes null here to keep only the
        // timing.
        this.value = value;
        this.expiredTime = expiredTime;
        this.cacheTime = cacheTime;
    }

    /**
     * 转换为JSON字符串
     * 用于持久化到SharedPreferences
     * 
     * @return JSON格式字符串
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("value", normalizeValue(value));
            json.put("expiredTime", expiredTime);
            json.put("cacheTime", cacheTime);
            return json.toString();
        } catch (Exception e) {
            // Returns null on failure, and that null is what CacheManager then hands to the
            // preferences store.
            return null;
        }
    }

    /**
     * 转换为JSON字符串，但不保存实际数据
     * 用于存储元数据
     * 
     * @return JSON格式字符串（value字段为空）
     */
    public String toJsonWithoutValue() {
        try {
            JSONObject json = new JSONObject();
            json.put("value", ""); // 不保存实际值
            json.put("expiredTime", expiredTime);
            json.put("cacheTime", cacheTime);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CacheValue{" +
                "value=" + value +
                ", expiredTime=" + expiredTime +
                ", cacheTime=" + cacheTime +
                '}';
    }
}
