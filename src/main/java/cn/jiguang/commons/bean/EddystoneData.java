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
 * The type Eddystone data.
 */
public final class EddystoneData implements Parcelable {

    private String advSid = "";
    /**
     * -1 is the value for flags that were never set.
     */
    private int advFlags = -1;
    private String name = "";
    private List manufacturerIds;
    private String serviceData = "";
    private List serviceUuids;
    private int txPowerLevel;
    private int txPower;
    private int primaryPhy;
    private int secondaryPhy;
    private int connectable;
    private List otherUuids;
    /**
     * The default constructor and the setters keep these lists non-null, and toJson iterates them
     * without null checks.
     */
    private List serviceUuidKeys;

    /**
     * The Creator.
     */
    public static final Creator<EddystoneData> CREATOR = new Creator<EddystoneData>() {
        /**
         * Create the parcel to init the class.
         */
        @Override
        public EddystoneData createFromParcel(Parcel in) {
            return new EddystoneData(in);
        }

        /**
         * New array
         */
        @Override
        public EddystoneData[] newArray(int size) {
            return new EddystoneData[size];
        }
    };

    /**
     * Instantiates a new Eddystone data.
     */
    public EddystoneData() {
        super();
        // Four empty lists, so toJson works on a freshly built object.
        this.manufacturerIds = new ArrayList();
        this.serviceUuids = new ArrayList();
        this.otherUuids = new ArrayList();
        this.serviceUuidKeys = new ArrayList();
    }

    /**
     * Instantiates a new Eddystone data.
     *
     * @param in parcel
     */
    protected EddystoneData(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them. Any change must be made
        // in both places.
        this.advSid = in.readString();
        this.advFlags = in.readInt();
        this.name = in.readString();
        // readList fills a list that already exists, so it is created first. The Integer class
        // loader matches the ids' element type.
        this.manufacturerIds = new ArrayList();
        in.readList(this.manufacturerIds, Integer.class.getClassLoader());
        this.serviceData = in.readString();
        // createStringArrayList gives back a null list if a null list was written.
        this.serviceUuids = in.createStringArrayList();
        this.txPowerLevel = in.readInt();
        this.txPower = in.readInt();
        this.primaryPhy = in.readInt();
        this.secondaryPhy = in.readInt();
        this.connectable = in.readInt();
        this.otherUuids = in.createStringArrayList();
        this.serviceUuidKeys = in.createStringArrayList();
    }

    /**
     * Write eddystone data class to parcel.
     *
     * @param dest  the dest
     * @param flags the flags
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.advSid);
        dest.writeInt(this.advFlags);
        dest.writeString(this.name);
        // writeList pairs with the readList call in the Parcel constructor. Switching it to
        // writeStringList would break the read.
        dest.writeList(this.manufacturerIds);
        dest.writeString(this.serviceData);
        dest.writeStringList(this.serviceUuids);
        dest.writeInt(this.txPowerLevel);
        dest.writeInt(this.txPower);
        dest.writeInt(this.primaryPhy);
        dest.writeInt(this.secondaryPhy);
        dest.writeInt(this.connectable);
        dest.writeStringList(this.otherUuids);
        dest.writeStringList(this.serviceUuidKeys);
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
        // advSid, name and serviceData are put as they are. After a null comes back from a parcel,
        // org.json drops that key instead of writing "".
        jsonObject.put("adv_sid", this.advSid);
        jsonObject.put("adv_f", this.advFlags);
        jsonObject.put("name", this.name);
        JSONArray manIdsArray = new JSONArray();
        Iterator manIdIterator = this.manufacturerIds.iterator();

        while (manIdIterator.hasNext()) {
            // Every element must be an Integer, or this cast throws ClassCastException.
            Integer manId = (Integer) manIdIterator.next();
            manIdsArray.put(manId);
        }

        jsonObject.put("man_id", manIdsArray);
        jsonObject.put("s_data", this.serviceData);
        JSONArray serviceUuidsArray = new JSONArray();
        Iterator serviceUuidIterator = this.serviceUuids.iterator();

        while (serviceUuidIterator.hasNext()) {
            // Elements must be Strings, or the cast throws.
            String serviceUuid = (String) serviceUuidIterator.next();
            serviceUuidsArray.put(serviceUuid);
        }

        jsonObject.put("s_uuids", serviceUuidsArray);
        jsonObject.put("tpl", this.txPowerLevel);
        jsonObject.put("tp", this.txPower);
        jsonObject.put("pphy", this.primaryPhy);
        jsonObject.put("sphy", this.secondaryPhy);
        jsonObject.put("isC", this.connectable);
        JSONArray otherUuidsArray = new JSONArray();
        Iterator otherUuidIterator = this.otherUuids.iterator();

        while (otherUuidIterator.hasNext()) {
            String otherUuid = (String) otherUuidIterator.next();
            otherUuidsArray.put(otherUuid);
        }

        // otherUuids is written under the key "o_uuids_k".
        jsonObject.put("o_uuids_k", otherUuidsArray);
        JSONArray serviceUuidKeysArray = new JSONArray();
        Iterator keysIterator = this.serviceUuidKeys.iterator();

        while (keysIterator.hasNext()) {
            String key = (String) keysIterator.next();
            serviceUuidKeysArray.put(key);
        }

        jsonObject.put("s_uuids_k", serviceUuidKeysArray);
        return jsonObject;
    }

    /**
     * Gets adv Flags.
     *
     * @return the adv Flags
     */
    public int getAdvFlags() {
        return this.advFlags;
    }

    /**
     * Sets adv Flags.
     *
     * @param advFlags the adv Flags
     */
    public void setAdvFlags(int advFlags) {
        this.advFlags = advFlags;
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
     * Gets manufacturer Ids.
     *
     * @return the manufacturer Ids
     */
    public List getManufacturerIds() {
        // Returns the live list, so changes to it show up in later toJson output.
        return this.manufacturerIds;
    }

    /**
     * Sets manufacturer Ids.
     *
     * @param manufacturerIds the manufacturer Ids
     */
    public void setManufacturerIds(List manufacturerIds) {
        // Null becomes a new empty list, so toJson can always iterate.
        this.manufacturerIds = manufacturerIds != null ? manufacturerIds : new ArrayList();
    }

    /**
     * Gets service Data.
     *
     * @return the service Data
     */
    public String getServiceData() {
        return this.serviceData;
    }

    /**
     * Sets service Data.
     *
     * @param serviceData the service Data
     */
    public void setServiceData(String serviceData) {
        this.serviceData = serviceData != null ? serviceData : "";
    }

    /**
     * Gets service Uuids.
     *
     * @return the service Uuids
     */
    public List getServiceUuids() {
        return this.serviceUuids;
    }

    /**
     * Sets service Uuids.
     *
     * @param serviceUuids the service Uuids
     */
    public void setServiceUuids(List serviceUuids) {
        this.serviceUuids = serviceUuids != null ? serviceUuids : new ArrayList();
    }

    /**
     * Gets txPowerLevel.
     *
     * @return the txPowerLevel
     */
    public int getTxPowerLevel() {
        return this.txPowerLevel;
    }

    /**
     * Sets txPowerLevel.
     *
     * @param txPowerLevel the txPowerLevel
     */
    public void setTxPowerLevel(int txPowerLevel) {
        this.txPowerLevel = txPowerLevel;
    }

    /**
     * Gets txPower.
     *
     * @return the txPower
     */
    public int getTxPower() {
        return this.txPower;
    }

    /**
     * Sets txPower.
     *
     * @param txPower the txPower
     */
    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    /**
     * Gets primary Phy.
     *
     * @return the primary Phy
     */
    public int getPrimaryPhy() {
        return this.primaryPhy;
    }

    /**
     * Sets primary Phy.
     *
     * @param primaryPhy the primary Phy
     */
    public void setPrimaryPhy(int primaryPhy) {
        this.primaryPhy = primaryPhy;
    }

    /**
     * Gets secondary Phy.
     *
     * @return the secondary Phy
     */
    public int getSecondaryPhy() {
        return this.secondaryPhy;
    }

    /**
     * Sets secondary Phy.
     *
     * @param secondaryPhy the secondary Phy
     */
    public void setSecondaryPhy(int secondaryPhy) {
        this.secondaryPhy = secondaryPhy;
    }

    /**
     * Gets connectable.
     *
     * @return the connectable
     */
    public int isConnectable() {
        // Returns the stored int, not a boolean.
        return this.connectable;
    }

    /**
     * Sets connectable.
     *
     * @param isConnectable the connectable flag
     */
    public void setConnectable(int isConnectable) {
        this.connectable = isConnectable;
    }

    /**
     * Gets other Uuids.
     *
     * @return the other Uuids
     */
    public List getOtherUuids() {
        return this.otherUuids;
    }

    /**
     * Sets other Uuids.
     *
     * @param otherUuids the other Uuids
     */
    public void setOtherUuids(List otherUuids) {
        this.otherUuids = otherUuids != null ? otherUuids : new ArrayList();
    }
}
