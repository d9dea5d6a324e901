package cn.jiguang.commons.device;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableItemCreator implements Parcelable.Creator<BleDeviceInfo> {
    @Override
    public final BleDeviceInfo createFromParcel(Parcel source) {
        return new BleDeviceInfo(source);
    }

    @Override
    public final BleDeviceInfo[] newArray(int size) {
        return new BleDeviceInfo[size];
    }
}
