package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type iBeacon data.
 */
public final class IBeaconData implements Parcelable {

    private String proximityUuid = "";
    private int major;
    private int minor;
    private int measuredPower;

    /**
     * The Creator.
     */
    public static final Creator<IBeaconData> CREATOR = new Creator<IBeaconData>() {
        /**
         * Create the parcel to init the class.
         */
        @Override
        public IBeaconData createFromParcel(Parcel in) {
            return new IBeaconData(in);
        }

        /**
         * New array
         */
        @Override
        public IBeaconData[] newArray(int size) {
            return new IBeaconData[size];
        }
    };

    /**
     * Instantiates a new iBeacon data.
     */
    public IBeaconData() {
        // Defaults: empty proximity UUID and 0 for major, minor and measured power.
        super();
    }

    /**
     * Instantiates a new iBeacon data.
     *
     * @param in parcel
     */
    protected IBeaconData(Parcel in) {
        // The read order, UUID, major, minor, measured power, must match writeToParcel.
        this.proximityUuid = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.measuredPower = in.readInt();
    }

    /**
     * Write data class to parcel.
     *
     * @param dest  the dest
     * @param flags the flags
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.proximityUuid);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeInt(this.measuredPower);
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
        // The UUID can be null after unparceling, so "" is written instead.
        jsonObject.put("pUuid", (this.proximityUuid != null ? this.proximityUuid : ""));
        jsonObject.put("major", this.major);
        jsonObject.put("minor", this.minor);
        jsonObject.put("mPo", this.measuredPower);
        // A default instance yields {"pUuid":"","major":0,"minor":0,"mPo":0}. Peripheral uses this
        // as its placeholder for missing iBeacon data.
        return jsonObject;
    }

    /**
     * Gets proximity Uuid.
     *
     * @return the proximity Uuid
     */
    public String getProximityUuid() {
        return this.proximityUuid;
    }

    /**
     * Sets proximity Uuid.
     *
     * @param proximityUuid the proximity Uuid
     */
    public void setProximityUuid(String proximityUuid) {
        // Null becomes "", so getProximityUuid never returns null after this setter.
        this.proximityUuid = proximityUuid != null ? proximityUuid : "";
    }

    /**
     * Gets major.
     *
     * @return the major
     */
    public int getMajor() {
        return this.major;
    }

    /**
     * Sets major.
     *
     * @param major the major
     */
    public void setMajor(int major) {
        this.major = major;
    }

    /**
     * Gets minor.
     *
     * @return the minor
     */
    public int getMinor() {
        return this.minor;
    }

    /**
     * Sets minor.
     *
     * @param minor the minor
     */
    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * Gets measured Power.
     *
     * @return the measured Power
     */
    public int getMeasuredPower() {
        return this.measuredPower;
    }

    /**
     * Sets measured Power.
     *
     * @param measuredPower the measured Power
     */
    public void setMeasuredPower(int measuredPower) {
        this.measuredPower = measuredPower;
    }
}
