package cn.jiguang.utils;

/** This name's callers' entry to {@link DeviceIdUtils}. */
public class DeviceUtil extends DeviceIdUtils {
}
