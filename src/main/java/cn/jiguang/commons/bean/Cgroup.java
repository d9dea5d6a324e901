/*
 * Holds a proc file's text with its parsed control-group entries and carries both across a Parcel;
 * the ProcFile fields come first and the list after, so reads and writes must keep that order.
 */
package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Cgroup extends ProcFile {
    public final ArrayList controlGroups;
    public static final Parcelable.Creator<Cgroup> CREATOR =
            new Parcelable.Creator<Cgroup>() {
                @Override
                public Cgroup createFromParcel(Parcel in) {
                    return new Cgroup(in);
                }

                @Override
                public Cgroup[] newArray(int size) {
                    return new Cgroup[size];
                }
            };

    private Cgroup(Parcel in) {
        super(in);
        controlGroups = in.createTypedArrayList(ControlGroup.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must follow super.writeToParcel to match the read order in the Parcel constructor.
        dest.writeTypedList(controlGroups);
    }
}
