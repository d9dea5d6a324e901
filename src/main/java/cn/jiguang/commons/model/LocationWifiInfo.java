/*
 * Holds one Wi-Fi observation (time, network name, state text, signal level and MAC address) as
 * public fields with a log string.
 */
package cn.jiguang.commons.model;

public class LocationWifiInfo {
    public long time;
    /**
     * wifi名称
     */
    public String ssid;
    /**
     * wifi状态
     */
    public String state;
    /**
     * wifi信号强度
     */
    public int level;
    /**
     * mac地址
     */
    public String macAddress;

    @Override
    public String toString() {
        // Text fields are printed inside quotes, so an empty name shows as '' and a null one as
        // 'null'.
        return "JLocationWifiInfo{" +
                "time=" + time +
                ", ssid='" + ssid + '\'' +
                ", state='" + state + '\'' +
                ", level=" + level +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }
}
