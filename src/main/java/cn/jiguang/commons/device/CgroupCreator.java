package cn.jiguang.commons.device;

import android.os.Parcel;
import android.os.Parcelable;

final class CgroupCreator implements Parcelable.Creator<ProcCgroup> {
    @Override
    public final ProcCgroup createFromParcel(Parcel source) {
        // The byte only selects the package-visible ProcCgroup constructor, and its value is
        // unused.
        return new ProcCgroup(source, (byte) 0);
    }

    @Override
    public final ProcCgroup[] newArray(int size) {
        return new ProcCgroup[size];
    }
}
