package cn.jiguang.commons.device;

import android.os.Parcel;
import android.os.Parcelable;

final class CgroupCreator implements Parcelable.Creator<ProcCgroup> {
    @Override
    public final ProcCgroup createFromParcel(Parcel source) {
        return new ProcCgroup(source);
    }

    @Override
    public final ProcCgroup[] newArray(int size) {
        return new ProcCgroup[size];
    }
}
