package cn.jiguang.commons.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.jiguang.commons.bean.Peripheral;

/**
 * 蓝牙设备信息
 * <p>
 * 封装蓝牙相关状态信息，包括蓝牙名称、地址、状态和外围设备信息
 */
public final class BleDeviceInfo implements Parcelable {
    /** 蓝牙名称 */
    private String name = "";

    /** 蓝牙地址（MAC地址） */
    private String address = "";

    /** 扫描模式 */
    private int scanMode;

    /** 蓝牙状态 */
    private int state;

    /**
     * Never null after the public constructor; toJson still checks, since the parcel path may
     * differ.
     */
    private List<Peripheral> payloads;

    /**
     * -1 means unknown; toJson omits any of these four that are negative.
     */
    private int le2m = -1;
    private int leCoded = -1;
    private int leExtAdv = -1;
    private int leMaxAdvLen = -1;

    public BleDeviceInfo() {
        payloads = new ArrayList<>();
    }

    /**
     * Read order must match writeToParcel field for field, or values shift.
     */
    protected BleDeviceInfo(Parcel in) {
        name = in.readString();
        address = in.readString();
        scanMode = in.readInt();
        state = in.readInt();
        le2m = in.readInt();
        leCoded = in.readInt();
        leExtAdv = in.readInt();
        leMaxAdvLen = in.readInt();
        payloads = in.createTypedArrayList(Peripheral.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(scanMode);
        dest.writeInt(state);
        dest.writeInt(le2m);
        dest.writeInt(leCoded);
        dest.writeInt(leExtAdv);
        dest.writeInt(leMaxAdvLen);
        dest.writeTypedList(payloads);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDeviceInfo> CREATOR = new ParcelableItemCreator();

    /**
     * 转换为 JSONObject
     *
     * @return JSONObject 格式的蓝牙设备信息
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The setters map null to "", but a parcel read can still yield null.
        json.put("name", name != null ? name : "");
        json.put("address", address != null ? address : "");
        json.put("scan_m", scanMode);
        json.put("state", state);
        if (le2m >= 0) {
            json.put("le_2m", le2m);
        }
        if (leCoded >= 0) {
            json.put("le_coded", leCoded);
        }
        if (leExtAdv >= 0) {
            json.put("le_ext_adv", leExtAdv);
        }
        if (leMaxAdvLen >= 0) {
            json.put("le_max_adv_len", leMaxAdvLen);
        }
        JSONArray peripheralsArray = new JSONArray();
        if (payloads != null) {
            for (Peripheral peripheral : payloads) {
                if (peripheral != null) {
                    JSONObject peripheralJson = peripheral.toJson();
                    // Peripherals that serialise to empty JSON are dropped. "pls" is always
                    // written, possibly as an empty array.
                    if (peripheralJson.length() > 0) {
                        peripheralsArray.put(peripheralJson);
                    }
                }
            }
        }
        json.put("pls", peripheralsArray);
        return json;
    }

    // Setters

    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    public void setAddress(String address) {
        this.address = address != null ? address : "";
    }

    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void addPayload(Peripheral peripheral) {
        if (peripheral != null) payloads.add(peripheral);
    }
    public void setLe2m(int le2m) {
        this.le2m = le2m;
    }
    public void setLeCoded(int leCoded) {
        this.leCoded = leCoded;
    }
    public void setLeExtAdv(int leExtAdv) {
        this.leExtAdv = leExtAdv;
    }
    public void setLeMaxAdvLen(int leMaxAdvLen) {
        this.leMaxAdvLen = leMaxAdvLen;
    }
}
