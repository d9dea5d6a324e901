/*
 * Holds one location fix (timestamps, a tag, coordinates, altitude, bearing, accuracy, speed, the
 * provider name and whether the fix came from a mock provider) as public fields with a log string.
 */
package cn.jiguang.commons.model;

public class LocationGpsInfo {
    /**
     * 时间
     */
    public long time;
    /**
     * 获取时间
     */
    public long fetchTime;
    public String tag;
    /**
     * 纬度
     */
    public double latitude;
    /**
     * 经度
     */
    public double longitude;
    /**
     * 海拔
     */
    public double altitude;
    /**
     * 朝向
     */
    public double bearing;
    /**
     * 精度
     */
    public double accuracy;
    /**
     * 速度
     */
    public double speed;
    public String provider;
    public boolean isFromMockProvider;

    @Override
    public String toString() {
        // The label differs from the class name, and the fields are printed exactly as set, with
        // no validation anywhere in the class.
        return "JLocationGpsInfo{" +
                "time=" + time +
                ", fetchTime=" + fetchTime +
                ", tag='" + tag + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", altitude=" + altitude +
                ", bearing=" + bearing +
                ", accuracy=" + accuracy +
                ", speed=" + speed +
                ", provider='" + provider + '\'' +
                ", isFromMockProvider=" + isFromMockProvider +
                '}';
    }
}
