package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Ble info.
 */
public final class BleInfo implements Parcelable {

    /**
     * The setters replace null with "", but unparceling can still leave name or address null.
     * toJson writes "" in that case.
     */
    private String name = "";
    private String address = "";
    private int scanMode;
    private int state;
    /**
     * Holds Peripheral objects only, because toJson casts each element and the parcel round trip
     * uses Peripheral.CREATOR.
     */
    private List peripherals;

    /**
     * The Creator.
     */
    public static final Creator<BleInfo> CREATOR = new Creator<BleInfo>() {
        /**
         * Create the parcel to init the class.
         */
        @Override
        public BleInfo createFromParcel(Parcel in) {
            return new BleInfo(in);
        }

        /**
         * New array
         */
        @Override
        public BleInfo[] newArray(int size) {
            return new BleInfo[size];
        }
    };

    /**
     * Instantiates a new Ble info.
     */
    public BleInfo() {
        super();
        // Starts empty, so addPeripheral can append straight away.
        this.peripherals = new ArrayList();
    }

    /**
     * Instantiates a new Ble info.
     *
     * @param in parcel
     */
    protected BleInfo(Parcel in) {
        this.name = in.readString();
        this.address = in.readString();
        this.scanMode = in.readInt();
        this.state = in.readInt();
        // Fields are read in the same order writeToParcel writes them. Change both together.
        this.peripherals = in.createTypedArrayList(Peripheral.CREATOR);
    }

    /**
     * Write ble info class to parcel.
     *
     * @param dest  the dest
     * @param flags the flags
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeInt(this.scanMode);
        dest.writeInt(this.state);
        dest.writeTypedList(this.peripherals);
    }

    /**
     * Describe contents int.
     *
     * @return the int
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Convert object to json object.
     *
     * @return the json object
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", (this.name != null ? this.name : ""));
        jsonObject.put("address", (this.address != null ? this.address : ""));
        jsonObject.put("scan_m", this.scanMode);
        jsonObject.put("state", this.state);
        JSONArray jsonArray = new JSONArray();
        // A null list still yields an empty "pls" array.
        if (this.peripherals != null) {
            Iterator peripheralIterator = this.peripherals.iterator();

            while (peripheralIterator.hasNext()) {
                Peripheral peripheral = (Peripheral) peripheralIterator.next();
                if (peripheral != null) {
                    JSONObject perJsonObject = peripheral.toJson();
                    // Null peripherals and peripherals that produce empty JSON are left out of
                    // "pls".
                    if (perJsonObject != null && perJsonObject.length() > 0) {
                        jsonArray.put(perJsonObject);
                    }
                }
            }
        }

        jsonObject.put("pls", jsonArray);
        return jsonObject;
    }

    /**
     * Sets name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name != null ? name : "";
    }

    /**
     * Sets address.
     *
     * @param address the address
     */
    public void setAddress(String address) {
        this.address = address != null ? address : "";
    }

    /**
     * Sets scan mode.
     *
     * @param scanMode the scan mode
     */
    public void setScanMode(int scanMode) {
        this.scanMode = scanMode;
    }

    /**
     * Sets state.
     *
     * @param state the state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Add peripheral.
     *
     * @param peripheral the peripheral
     */
    public void addPeripheral(Peripheral peripheral) {
        // Null peripherals are ignored.
        if (peripheral != null) {
            this.peripherals.add(peripheral);
        }
    }
}
