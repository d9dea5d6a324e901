package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The type Process.
 */
public class AndroidProcess implements Parcelable {

    /**
     * The Process name.
     */
    public final String name;
    /**
     * The Pid.
     */
    public final int pid;

    /**
     * The Creator.
     */
    public static final Parcelable.Creator<AndroidProcess> CREATOR =
            new Parcelable.Creator<AndroidProcess>() {
                /**
                 * Create android process.
                 *
                 * @param in the in parcel
                 * @return the android process
                 */
                @Override
                public AndroidProcess createFromParcel(Parcel in) {
                    // Instances here are only built from a Parcel.
                    return new AndroidProcess(in);
                }

                /**
                 * New array android process [ ].
                 *
                 * @param size the size of list
                 * @return the process [ ]
                 */
                @Override
                public AndroidProcess[] newArray(int size) {
                    return new AndroidProcess[size];
                }
            };

    /**
     * Instantiates a new Process.
     *
     * @param in the in parcel
     */
    protected AndroidProcess(Parcel in) {
        // The read order, name then pid, must match writeToParcel exactly, or the fields shift.
        name = in.readString();
        pid = in.readInt();
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(pid);
    }
}
