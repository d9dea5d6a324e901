package cn.jiguang.commons.device;

/** Callback that a caller hands to {@link LocationUtils#requestLocation}. */
public interface LocationCallback extends LocationReceiver {
}
