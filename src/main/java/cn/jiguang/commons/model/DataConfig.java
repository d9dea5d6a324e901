/*
 * Holds per-ID collection settings: delays, intervals, background state, method frequency,
 * protection time, expiry and a collect count, exposed through getters, setters and a compact JSON
 * form. CacheManager reads getExpiredTime through ConfigManager to decide how long a cached item
 * stays valid. A negative value there falls back to its 72-hour default, and zero makes the entry
 * never expire.
 */
package cn.jiguang.commons.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DataConfig {
    private int id;
    /**
     * 冷启动采集延时
     */
    private long coolStartCollectDelay;
    /**
     * 上报延时
     */
    private long reportDelay;
    /**
     * 采集间隔
     */
    private long collectInterval;
    /**
     * 上报间隔
     */
    private long reportInterval;
    /**
     * 后台状态
     */
    private int backgroundState;
    /**
     * 采集方法频率
     */
    private int methodFreq;
    /**
     * 注册保护时间
     */
    private long registerProtectionTime;
    /**
     * 过期时间
     */
    private long expiredTime;

    private int collectCount;

    public long getCoolStartCollectDelay() {
        return coolStartCollectDelay;
    }

    /**
     * The setter takes an int although the field is a long, so values beyond the int range cannot
     * be set through it; the same holds for the report delay and both intervals.
     */
    public void setCoolStartCollectDelay(int coolStartCollectDelay) {
        this.coolStartCollectDelay = coolStartCollectDelay;
    }

    /**
     * The report delay has no getter, so it is reachable only through toJson and toString.
     */
    public void setReportDelay(int reportDelay) {
        this.reportDelay = reportDelay;
    }

    /**
     * Widens the int count to long on the way out.
     */
    public long getCollectCount() {
        return collectCount;
    }

    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }

    public int getId() {
        return id;
    }

    public long getReportInterval() {
        return reportInterval;
    }

    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getRegisterProtectionTime() {
        return registerProtectionTime;
    }

    /**
     * This setter and setExpiredTime take a full long, unlike the int-taking setters above.
     */
    public void setRegisterProtectionTime(long registerProtectionTime) {
        this.registerProtectionTime = registerProtectionTime;
    }

    public long getCollectInterval() {
        return collectInterval;
    }

    public void setCollectInterval(int collectInterval) {
        this.collectInterval = collectInterval;
    }

    public int getBackgroundState() {
        return backgroundState;
    }

    public void setBackgroundState(int backgroundState) {
        this.backgroundState = backgroundState;
    }

    public int getMethodFreq() {
        return methodFreq;
    }

    public void setMethodFreq(int methodFreq) {
        this.methodFreq = methodFreq;
    }


    public long getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = null;
        try {
            // Fields map to short keys: ci id, sc cold-start delay, sr report delay, bc collect
            // interval, br report interval, bg background state, md method frequency, rp
            // protection time, de expiry, scc collect count.
            jsonObject = new JSONObject()
                    .put("ci", id)
                    .put("sc", coolStartCollectDelay)
                    .put("sr", reportDelay)
                    .put("bc", collectInterval)
                    .put("br", reportInterval)
                    .put("bg", backgroundState)
                    .put("md", methodFreq)
                    .put("rp", registerProtectionTime)
                    .put("de", expiredTime)
                    .put("scc", collectCount);
        } catch (JSONException ignored) {
        }
        // Returns null if any put throws, so callers must check before using the result.
        return jsonObject;
    }

    @Override
    public String toString() {
        return "JDataConfig{" +
                "id=" + id +
                ", coolStartCollectDelay=" + coolStartCollectDelay +
                ", reportDelay=" + reportDelay +
                ", collectInterval=" + collectInterval +
                ", reportInterval=" + reportInterval +
                ", backgroundState=" + backgroundState +
                ", methodFreq=" + methodFreq +
                ", registerProtectionTime=" + registerProtectionTime +
                ", expiredTime=" + expiredTime +
                ", collectCount=" + collectCount +
                '}';
    }
}
