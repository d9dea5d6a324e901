/*
 * Shadows libcore.io.Linux so that fstat reports the real length of the open file in st_size.
 * Robolectric's own fstat reports 0 there. The length comes from a FileChannel on the descriptor,
 * and every other field is copied from the stat that ShadowLinux returns.
 */
package cn.jiguang.identity;

import android.system.ErrnoException;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** Robolectric's fstat gives size 0; this one answers with the open file's real size, as a device does. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class RealSizeFstat extends ShadowLinux {

    @Implementation
    @Override
    protected StructStat fstat(FileDescriptor fd) throws ErrnoException {
        StructStat st = super.fstat(fd);
        long size;
        try {
            // The channel's size is the current length of the file behind the descriptor.
            size = new FileInputStream(fd).getChannel().size();
        } catch (IOException e) {
            // If the size cannot be read, the value from the superclass stat is used instead.
            size = st.st_size;
        }
        return new StructStat(st.st_dev, st.st_ino, st.st_mode, st.st_nlink, st.st_uid, st.st_gid, st.st_rdev, size,
                st.st_atime, st.st_mtime, st.st_ctime, st.st_blksize, st.st_blocks);
    }
}
