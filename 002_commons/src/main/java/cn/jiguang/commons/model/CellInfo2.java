package cn.jiguang.commons.model;

/**
 * Plain holder with no validation. Unset numeric fields stay 0.
 */
public class CellInfo2 {
    /**
     * 基站ID
     */
    public long cid;
    /**
     * 位置区域码
     */
    public int lac;
    /**
     * 移动国家代码
     */
    public int mcc;
    /**
     * 移动网络代码
     */
    public int mnc;
    /**
     * 运营商
     */
    public String operator;
    /**
     * 运营商名称
     */
    public String oprName;
    /**
     * 网络类型
     */
    public String networkType;
    public String radioType;
    /**
     * 信号强度
     */
    public int signalStrength;

    @Override
    public String toString() {
        // Logs label this as CellInfoResult and print signalStrength under the key "bsss", quoted
        // like a string.
        return "CellInfoResult{" +
                "cid=" + cid +
                ", lac=" + lac +
                ", mcc=" + mcc +
                ", mnc=" + mnc +
                ", operator='" + operator + '\'' +
                ", oprName='" + oprName + '\'' +
                ", networkType='" + networkType + '\'' +
                ", radioType='" + radioType + '\'' +
                ", bsss='" + signalStrength + '\'' +
                '}';
    }
}
