/*
 * Declares static native entry points and loads the library that supplies them, either by name or
 * from a file path. A library must load before any native method is called, or the call throws
 * UnsatisfiedLinkError. Both loaders report any failure as false.
 */
package cn.jiguang.internal;

import android.os.Build;

import java.io.File;

public class JNAction {
  public static native void s(String key, long sessionId, int eventId, String value);
  public static native byte[] r(String key);
  public static native boolean w(String key, String value);
  public static native boolean a(String key, String value);
  public static native boolean d(String key);
  public static native void i(String key, long sessionId, int eventId);
  public static native void mi(int event, Object jsonValue);
  public static native String v();
  public static native String gs(String key);

  /**
   * The platform maps the name "jutils" to libjutils.so in the app's native library directories.
   */
  public static boolean load() {
    try {
      System.loadLibrary("jutils");
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  public static boolean loadPath(String path) {
    try {
      // Null, empty, missing or directory paths return false without attempting a load.
      if (path == null || path.isEmpty()) {
        return false;
      }
      File file = new File(path);
      if (!file.exists() || !file.isFile()) {
        return false;
      }
      // Newer Android versions refuse to load writable native libraries
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // The setReadOnly result is ignored; if it fails, System.load throws and this returns
        // false.
        if (file.canWrite()) file.setReadOnly();
      }
      System.load(path);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }
}
