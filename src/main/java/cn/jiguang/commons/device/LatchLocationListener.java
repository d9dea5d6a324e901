package cn.jiguang.commons.device;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import java.util.concurrent.CountDownLatch;

import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.LocationGpsInfo;

/**
 * Bridges location updates into the blocking wait in requestFreshLocation. Every terminal event
 * releases the latch.
 */
final class LatchLocationListener implements LocationListener {
    final CountDownLatch latch;
    final LocationUtils owner;

    LatchLocationListener(LocationUtils utils, CountDownLatch latch) {
        this.owner = utils;
        this.latch = latch;
    }

    /**
     * Runs on the handler thread. The fix is cached before the latch is released so the waiter
     * finds it in cachedLocation.
     */
    public final void onLocationChanged(Location location) {
        try {
            LocationGpsInfo data = LocationUtils.fromAndroidLocation(location);
            if (data != null) {
                owner.cacheLocation(data);
                Logger.info("LocationUtils", "loc:callback:ok:" + location.getProvider());
            }
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:callback:err:" + t.getMessage());
        } finally {
            LocationUtils.releaseLatch(latch);
        }
    }

    /**
     * Only OUT_OF_SERVICE ends the wait; other statuses wait for the timeout.
     */
    public final void onStatusChanged(String provider, int status, Bundle extras) {
        if (status == LocationProvider.OUT_OF_SERVICE) {
            Logger.error("LocationUtils", "loc:provider_out:" + provider);
            LocationUtils.releaseLatch(latch);
        }
    }

    public final void onProviderEnabled(String provider) { /* no-op */
    }

    public final void onProviderDisabled(String provider) {
        Logger.error("LocationUtils", "loc:provider_disabled:" + provider);
        LocationUtils.releaseLatch(latch);
    }
}
