package cn.jiguang.commons.device;

import cn.jiguang.commons.bean.ControlGroup;
import cn.jiguang.commons.bean.ProcFile;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

public final class ProcCgroup extends ProcFile {

    public final ArrayList<ControlGroup> entries;

    public static final Parcelable.Creator<ProcCgroup> CREATOR = new CgroupCreator();

    /**
     * Locale.ENGLISH keeps the pid in ASCII digits in the path.
     */
    public static ProcCgroup forProcess(int pid) {
        return new ProcCgroup(
                String.format(Locale.ENGLISH, "/proc/%d/cgroup", pid));
    }

    private ProcCgroup(String filename) {
        super(filename);
        // path holds the file's text from ProcFile, as one cgroup per line. Lines whose parse throws are
        // dropped, so entries may be shorter than the line count.
        String[] cgroupLines = path.split("\n");
        entries = new ArrayList<>();
        for (String line : cgroupLines) {
            try {
                ControlGroup entry = new ControlGroup(line);
                entries.add(entry);
            } catch (Throwable ignored) {
            }
        }
    }

    ProcCgroup(Parcel in) {
        super(in);
        entries = in.createTypedArrayList(ControlGroup.CREATOR);
    }

    /**
     * 查找包含指定控制器的条目
     */
    public final ControlGroup findByController(String controller) {
        // Controllers are split on commas and matched exactly. The first entry that lists the
        // controller wins, and null means none did.
        for (ControlGroup entry : entries) {
            String[] controllers = entry.controllers.split(",");
            for (String currentController : controllers) {
                if (currentController.equals(controller)) {
                    return entry;
                }
            }
        }
        return null;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Entries are written after the superclass fields and must be read back in that same
        // order.
        out.writeTypedList(entries);
    }
}
