package cn.jiguang.commons.device;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class CacheValue {

    private Object value;

    /**
     * Maximum age in milliseconds, measured from cacheTime. A value of 0 or less means the value
     * never expires.
     */
    public long expiredTime;

    public long cacheTime;

    public long updateTime;

    public int status;

    public AtomicBoolean loaded = new AtomicBoolean(false);

    public CacheValue() {
    }

    public CacheValue(Object value, long expiredTime, long cacheTime) {
        this.value = value;
        this.expiredTime = expiredTime;
        this.cacheTime = cacheTime;
    }

    /**
     * 判断是否过期
     *
     * @return is_not_expired
     */
    public final boolean isNotExpired() {
        if (expiredTime <= 0) {
            return true;
        }
        // Because of abs, a cacheTime in the future counts by its distance too. With expiredTime
        // 10000, an age of exactly 10000 ms is already expired.
        return Math.abs(System.currentTimeMillis() - this.cacheTime) < expiredTime;
    }

    public final void set(Object value, long expiredTime, long cacheTime) {
        this.value = value;
        this.expiredTime = expiredTime;
        this.cacheTime = cacheTime;
    }

    public final String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            Object cacheVal;
            // Strings, numbers and booleans are stored as they are. Other objects are stored via
            // String.valueOf, and null becomes "".
            if (this.value == null) {
                cacheVal = "";
            } else if (!(this.value instanceof String)
                    && !(this.value instanceof Number)
                    && !(this.value instanceof Boolean)) {
                cacheVal = String.valueOf(this.value);
            } else {
                cacheVal = this.value;
            }
            jsonObject.put("value", cacheVal);
            jsonObject.put("expiredTime", this.expiredTime);
            jsonObject.put("cacheTime", this.cacheTime);
            return jsonObject.toString();
        } catch (Throwable ex) {
            return null;
        }
    }

    public final String toJsonWithoutValue() {
        try {
            JSONObject object = new JSONObject();
            object.put("value", "");
            object.put("expiredTime", this.expiredTime);
            object.put("cacheTime", this.cacheTime);
            return object.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static CacheValue fromJson(String json) {
        try {
            JSONObject object = new JSONObject(json);
            CacheValue cacheValue = new CacheValue();
            // The value always comes back as a String, so a stored number or boolean returns as
            // text. Missing times default to 0, which makes the entry never expire.
            cacheValue.value = object.optString("value", "");
            cacheValue.expiredTime = object.optLong("expiredTime", 0L);
            cacheValue.cacheTime = object.optLong("cacheTime", 0L);
            return cacheValue;
        } catch (JSONException e) {
            return null;
        }
    }

    public final Object getValue() {
        return value;
    }

    @Override
    public final String toString() {
        return "CacheValue{" +
                "value=" + value +
                ", expiredTime=" + expiredTime +
                ", cacheTime=" + cacheTime +
                '}';
    }
}
