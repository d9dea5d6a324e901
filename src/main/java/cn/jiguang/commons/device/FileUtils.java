package cn.jiguang.commons.device;

import android.content.Context;

import java.io.File;

public final class FileUtils {
    public static final String nameAlpha = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameBeta = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameGamma = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameDelta = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameEpsilon = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameZeta = XorCodec.decodeBytesToString(new byte[0]);

    public static final String nameEta = XorCodec.decodeBytesToString(new byte[0]);

    public static String getFilePath(Context context, String filename) {
        Context ctx = context == null ? AppContextHolder.getContext() : context;
        File baseDir = ctx.getFilesDir();
        File dir = new File(baseDir, "");
        if (dir.exists() || dir.mkdirs()) {
            return new File(dir, filename).getAbsolutePath();
        }
        return new File(baseDir, filename).getAbsolutePath();
    }
}
