/*
 * ProcFile subtype that adds no fields of its own; its only constructor is private and reads from
 * a Parcel, so instances come only through CREATOR.
 */
package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The type Status.
 */
public final class Status extends ProcFile {

    /** The creator */
    public static final Parcelable.Creator<Status> CREATOR =
            new Parcelable.Creator<Status>() {
                @Override
                public Status createFromParcel(Parcel in) {
                    return new Status(in);
                }

                @Override
                public Status[] newArray(int size) {
                    return new Status[size];
                }
            };

    /**
     * Instantiates a new Status.
     *
     * @param in the in
     */
    private Status(Parcel in) {
        // Reads the path and then the text, in the order ProcFile writes them.
        super(in);
    }
}
