/*
 * Wraps a File whose path field, despite its name, stores the file's text, read once at
 * construction, and parcels the absolute path followed by that text. Subclasses build on the
 * Parcel constructor, so their own fields follow these two strings.
 */
package cn.jiguang.commons.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class ProcFile extends File implements Parcelable {
    public final String path;


    /** The creator */
    public static final Parcelable.Creator<ProcFile> CREATOR =
            new Parcelable.Creator<ProcFile>() {
                @Override
                public ProcFile createFromParcel(Parcel in) {
                    return new ProcFile(in);
                }

                @Override
                public ProcFile[] newArray(int size) {
                    return new ProcFile[size];
                }
            };

    /**
     * Instantiates a new proc file.
     *
     * @param in the in
     */
    protected ProcFile(Parcel in) {
        super(in.readString());
        path = in.readString();
    }

    /**
     * Reads the whole file as text, one line per line; an unreadable file gives empty text.
     */
    protected ProcFile(String filename) {
        super(filename);
        StringBuilder text = new StringBuilder();
        // Lines are joined with \n and no trailing newline, so a file holding "a\nb\n" gives
        // "a\nb". A read error is swallowed and keeps whatever text was read before it.
        try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.FileReader(filename))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(text.length() > 0 ? "\n" : "").append(line);
            }
        } catch (Exception ignored) {
        }
        path = text.toString();
    }

    @Override
    public long length() {
        // Reports the stored text's length in chars, not the size on disk.
        return path.length();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
        dest.writeString(path);
    }
}
