/*
 * Holds one battery reading as public fields, with -1 and false as the "not read" defaults, and
 * renders it as a debug string, a base JSON object or a fuller JSON object.
 */
package cn.jiguang.commons.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryInfo {
    /**
     * 电池电量
     * -1表示未知
     */
    public int level = -1;
    /**
     * 电池最大电量
     */
    public int scale = -1;

    /**
     * 充电状态
     */
    public int status = -1;

    /**
     * 电池温度
     * -1表示未知
     */
    public int temperature = -1;

    /**
     * 电池电压
     * -1表示未知
     */
    public int voltage = -1;

    /**
     * 是否正在充电
     */
    public boolean isCharging = false;

    /**
     * 是否插电
     */
    public boolean isPlugged = false;

    /**
     * 充电方式
     */
    public int plugged = -1;

    @Override
    public String toString() {
        // The label in this string differs from the class name, which matters to anyone searching
        // logs for it.
        return "JBatteryInfo{" +
                "level=" + level +
                ", scale=" + scale +
                ", status=" + status +
                ", temperature=" + temperature +
                ", voltage=" + voltage +
                ", isCharging=" + isCharging +
                ", isPlugged=" + isPlugged +
                ", plugged=" + plugged +
                '}';
    }

    /**
     * 获取基础电池信息的JSON
     */
    public JSONObject toBaseJson() {
        JSONObject json = new JSONObject();
        // JSON errors are ignored, so the method returns a non-null object, possibly with fewer
        // keys.
        try {
            json.put("level", level);
            json.put("scale", scale);
            json.put("status",status);
            json.put("voltage", voltage);
            json.put("temperature", temperature);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * 获取完整电池信息的JSON
     */
    public JSONObject toFullJson() {
        // Builds on the base JSON and adds the plugging and charging fields, using keys that match
        // the field names.
        JSONObject json = toBaseJson();
        try {
            json.put("plugged", plugged);
            json.put("isPlugged", isPlugged);
            json.put("isCharging", isCharging);
        } catch (JSONException ignored) {
        }
        return json;
    }

}
