package cn.jiguang.utils;

import android.content.Context;
import android.provider.Settings;

/** The device id that the identity stores fall back to when none is stored: the system's ANDROID_ID. */
public class DeviceIdUtils {

    public static String getDeviceId(Context context) {
        if (context == null) {
            context = cn.jiguang.commons.device.AppContextHolder.getContext();
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
