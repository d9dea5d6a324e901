package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Peripheral.
 */
public final class Peripheral implements Parcelable {
    private int type;
    private int deviceClass;
    private String address = "";
    private String name = "";
    private int bondState;
    private int rssi;
    private List uuids;
    private EddystoneData eddystoneData;
    private IBeaconData iBeaconData;

    /**
     * The Creator.
     */
    public static final Creator<Peripheral> CREATOR = new Creator<Peripheral>() {
        /**
         * Create the parcel to init the class.
         */
        @Override
        public Peripheral createFromParcel(Parcel in) {
            return new Peripheral(in);
        }

        /**
         * New array
         */
        @Override
        public Peripheral[] newArray(int size) {
            return new Peripheral[size];
        }
    };

    /**
     * Instantiates a new Peripheral.
     */
    public Peripheral() {
        super();
        // Starts empty, so addUuid can append straight away.
        this.uuids = new ArrayList();
    }

    /**
     * Instantiates a new Peripheral.
     *
     * @param in the in
     */
    protected Peripheral(Parcel in) {
        // Fields are read in the order writeToParcel writes them. The two nested objects come last
        // and may be null.
        this.type = in.readInt();
        this.deviceClass = in.readInt();
        this.address = in.readString();
        this.name = in.readString();
        this.bondState = in.readInt();
        this.rssi = in.readInt();
        this.uuids = in.createStringArrayList();
        // readParcelable returns null when null was written, so either beacon object can be absent
        // after a round trip.
        this.eddystoneData = (EddystoneData) in.readParcelable(EddystoneData.class.getClassLoader());
        this.iBeaconData = (IBeaconData) in.readParcelable(IBeaconData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.deviceClass);
        dest.writeString(this.address);
        dest.writeString(this.name);
        dest.writeInt(this.bondState);
        dest.writeInt(this.rssi);
        dest.writeStringList(this.uuids);
        // writeParcelable accepts null, which keeps missing beacon data valid in the parcel.
        dest.writeParcelable(this.eddystoneData, flags);
        dest.writeParcelable(this.iBeaconData, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", this.type);
        jsonObject.put("class", this.deviceClass);
        // address and name may be null after unparceling, so "" is written instead.
        jsonObject.put("address", (this.address != null ? this.address : ""));
        jsonObject.put("name", (this.name != null ? this.name : ""));
        jsonObject.put("b_state", this.bondState);
        jsonObject.put("rssi", this.rssi);
        JSONArray jsonArray = new JSONArray();
        // A null list still yields an empty "uuids" array.
        if (this.uuids != null) {
            Iterator uuidIterator = this.uuids.iterator();

            while (uuidIterator.hasNext()) {
                String uuid = (String) uuidIterator.next();
                // Null and empty UUIDs are skipped.
                if (!TextUtils.isEmpty(uuid)) {
                    jsonArray.put(uuid);
                }
            }
        }

        jsonObject.put("uuids", jsonArray);
        // "edd" and "iBe" are always present. A missing object is replaced by the JSON of a
        // freshly built default one, so consumers always see the same keys.
        jsonObject.put("edd", (this.eddystoneData != null ? this.eddystoneData.toJson() : new EddystoneData().toJson()));
        jsonObject.put("iBe", (this.iBeaconData != null ? this.iBeaconData.toJson() : new IBeaconData().toJson()));
        return jsonObject;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public int getType() {
        return this.type;
    }

    /**
     * Sets type.
     *
     * @param type the type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Gets device class.
     *
     * @return the device class
     */
    public int getDeviceClass() {
        return this.deviceClass;
    }

    /**
     * Sets device class.
     *
     * @param deviceClass the device class
     */
    public void setDeviceClass(int deviceClass) {
        this.deviceClass = deviceClass;
    }

    /**
     * Gets address.
     *
     * @return the address
     */
    public String getAddress() {
        return this.address;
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
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return this.name;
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
     * Gets bond state.
     *
     * @return the bond state
     */
    public int getBondState() {
        return this.bondState;
    }

    /**
     * Sets bond state.
     *
     * @param bondState the bond state
     */
    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

    /**
     * Gets rssi.
     *
     * @return the rssi
     */
    public int getRssi() {
        return this.rssi;
    }

    /**
     * Sets rssi.
     *
     * @param rssi the rssi
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Gets uuids.
     *
     * @return the uuids
     */
    public List getUuids() {
        // Returns the live list. Entries added to it directly bypass addUuid's empty check, but
        // toJson skips empty entries anyway.
        return this.uuids;
    }

    /**
     * Add uuid.
     *
     * @param uuids the uuids
     */
    public void addUuid(String uuids) {
        // Null and empty strings are ignored.
        if (uuids != null && !uuids.isEmpty()) {
            this.uuids.add(uuids);
        }

    }

    /**
     * Get Edd stone data
     *
     * @return Edd data
     */
    public EddystoneData getEddystoneData() {
        return this.eddystoneData;
    }

    /**
     * Set Edd data
     *
     * @param eddystoneData EddData
     */
    public void setEddystoneData(EddystoneData eddystoneData) {
        this.eddystoneData = eddystoneData;
    }

    /**
     * Gets I Beacon Data
     *
     * @return the I Beacon Data
     */
    public IBeaconData getIBeaconData() {
        return this.iBeaconData;
    }

    /**
     * Set I Beacon Data
     *
     * @param iBeaconData I Beacon Data
     */
    public void setIBeaconData(IBeaconData iBeaconData) {
        this.iBeaconData = iBeaconData;
    }

}
