/*
 * Holds one cell-tower observation (tower, area, country and network codes, operator strings,
 * network generation, radio type and signal strength) as public fields, with a log string.
 */
package cn.jiguang.commons.model;

public class CellInfoBean {
    /**
     * 基站ID
     */
    public long cellId;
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
    public String mccMnc;
    /**
     * 运营商名称
     */
    public String operatorName;
    /**
     * 网络类型
     */
    public String networkGeneration;
    public String radioType;
    /**
     * 信号强度
     */
    public int signalStrength;

    @Override
    public String toString() {
        // The log string uses short labels such as cid and bsss, and it quotes the integer signal
        // strength.
        return "CellInfoResult{" +
                "cid=" + cellId +
                ", lac=" + lac +
                ", mcc=" + mcc +
                ", mnc=" + mnc +
                ", operator='" + mccMnc + '\'' +
                ", oprName='" + operatorName + '\'' +
                ", networkType='" + networkGeneration + '\'' +
                ", radioType='" + radioType + '\'' +
                ", bsss='" + signalStrength + '\'' +
                '}';
    }
}
