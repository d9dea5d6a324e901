package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ControlGroup implements Parcelable {

    /**
     * Cgroup hierarchy ID.
     * An integer that specifies a unique cgroup on the system associated with this control group.
     */
    public final int hierarchyId;
    /**
     * Subsystem names.
     * Cgroup subsystems (controllers) implemented for the kernel.
     */
    public final String controllers;
    /**
     * Control group.
     * The path to the cgroup relative to the mount point of the hierarchy.
     */
    public final String path;

    /**
     * Instantiates a new Control group.
     *
     * @param in the in parcel
     */
    protected ControlGroup(Parcel in) {
        // The read order, hierarchyId then controllers then path, must match writeToParcel.
        hierarchyId = in.readInt();
        controllers = in.readString();
        path = in.readString();
    }

    /**
     * Parses one line of /proc/[pid]/cgroup, for example "4:memory:/apps". The path may hold
     * colons; a malformed line throws.
     */
    public ControlGroup(String line) {
        String[] fields = line.split(":", 3);
        hierarchyId = Integer.parseInt(fields[0]);
        controllers = fields[1];
        path = fields[2];
    }

    public static final Parcelable.Creator<ControlGroup> CREATOR =
            new Parcelable.Creator<ControlGroup>() {

                @Override
                public ControlGroup createFromParcel(Parcel in) {
                    return new ControlGroup(in);
                }

                @Override
                public ControlGroup[] newArray(int size) {
                    return new ControlGroup[size];
                }
            };

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(hierarchyId);
        dest.writeString(controllers);
        dest.writeString(path);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Produces hierarchyId:controllers:path, for example 4:memory:/apps. Locale.ENGLISH keeps
        // the number in ASCII digits whatever the default locale is.
        return String.format(Locale.ENGLISH, "%d:%s:%s", hierarchyId, controllers, path);
    }
}
