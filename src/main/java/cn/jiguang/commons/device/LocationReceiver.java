package cn.jiguang.commons.device;

import cn.jiguang.commons.model.LocationGpsInfo;

/** Receives the fix (or null) that a queued location request ends with. */
public interface LocationReceiver {
    void onLocation(LocationGpsInfo data);
}
