package cn.jiguang.commons.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import cn.jiguang.commons.device.PermissionUtils;
import cn.jiguang.commons.device.PrefsStore;
import cn.jiguang.commons.cache.CacheManager;
import cn.jiguang.commons.datacollect.DataCollectionController;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.LocationGpsInfo;
import cn.jiguang.commons.threadpool.ThreadPoolManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * 地理位置提供者
 * 通过系统位置服务获取当前GPS位置
 *
 */
public class LocationProvider {

    /**
     * The holder defers construction until the first getInstance call. If ContextHolder has no
     * context at that moment, locationManager stays null for the whole process.
     */
    private abstract static class InstanceHolder {
        private static final LocationProvider INSTANCE = new LocationProvider();
    }

    // 位置提供者优先级顺序
    private static final String[] PROVIDERS = {
            LocationManager.PASSIVE_PROVIDER,  // 被动位置（不主动请求，省电）
            LocationManager.NETWORK_PROVIDER,  // 网络定位（WiFi/基站）
            LocationManager.GPS_PROVIDER       // GPS定位（精度最高）
    };

    // 可用的位置服务管理器
    private final LocationManager locationManager;
    // 缓存的最后一次位置信息
    private final AtomicReference<LocationGpsInfo> lastLocation = new AtomicReference<>();
    // 当前活动的位置提供者名称
    private final AtomicReference<String> providerName = new AtomicReference<>();
    // 位置请求同步计数器
    private final AtomicReference<CountDownLatch> latchRef = new AtomicReference<>();
    // 位置监听器引用
    private final AtomicReference<LocationListener> listenerRef = new AtomicReference<>();
    // 标记是否已有可用缓存
    private final AtomicBoolean cacheUpdated = new AtomicBoolean(false);
    // 标记后台任务是否执行中
    private final AtomicBoolean bgRunning = new AtomicBoolean(false);

    private volatile HandlerThread handlerThread;
    private volatile Handler handler; // 位置请求专用线程的Handler

    // 上次获取的位置缓存（避免频繁读取系统服务）
    private final ConcurrentHashMap<String, CachedLocation> lastLocationCache = new ConcurrentHashMap<>();

    private final Runnable backgroundTask = new Runnable() {
        @Override
        public void run() {
            runBackgroundRequest();
        }
    };

    /**
     * 私有构造函数，初始化系统位置管理器
     */
    private LocationProvider() {
        LocationManager lm = null;
        Context ctx = ContextHolder.getContext();
        if (ctx != null) {
            lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        }
        this.locationManager = lm;
    }

    /**
     * 获取单例实例
     *
     * @return LocationProvider实例
     */
    public static LocationProvider getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 确保位置请求专用线程已启动
     */
    private void ensureHandlerThread() {
        // The thread is recreated if it has died. handler is always replaced together with
        // handlerThread, under the lock.
        if (handlerThread == null || !handlerThread.isAlive()) {
            synchronized (this) {
                if (handlerThread == null || !handlerThread.isAlive()) {
                    handlerThread = new HandlerThread("jg_c_location");
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper());
                }
            }
        }
    }

    /**
     * 解析位置信息
     * 优先返回有效缓存，并在后台触发获取
     *
     * @return 有效的位置信息 或 null（需异步获取）
     */
    private LocationGpsInfo resolveLocation() {
        Logger.info("LocationUtils", "loc:start");
        LocationGpsInfo cached = getCachedLocation();
        if (cached != null) {
            Logger.info("LocationUtils", "loc:cache_hit:lat=" + cached.latitude + ",lng=" + cached.longitude);
            ExceptionStats.getInstance().recordCode7(3000);
            // A cached hit returns immediately but still starts a refresh. When there is no data
            // at all, the caller gets null and must ask again later.
            scheduleBackground();
            return cached;
        }
        Logger.info("LocationUtils", "loc:cache_miss");

        LocationGpsInfo stored = loadFromPrefs();
        if (stored != null) {
            Logger.info("LocationUtils", "loc:sp_hit:lat=" + stored.latitude + ",lng=" + stored.longitude);
            ExceptionStats.getInstance().recordCode7(3000);
            // The stored fix is returned whatever its age. Putting it in lastLocation only helps
            // later calls if its fix time is within 40s.
            lastLocation.set(stored);
            scheduleBackground();
            return stored;
        }
        Logger.info("LocationUtils", "loc:sp_miss");

        Logger.info("LocationUtils", "loc:no_data:trigger_bg");
        ExceptionStats.getInstance().recordCode7(3001);
        scheduleBackground();
        return null;
    }

    private LocationGpsInfo getCachedLocation() {
        LocationGpsInfo last = lastLocation.get();
        // Freshness is measured from the fix time, not from fetchTime. abs also rejects fixes
        // stamped more than 40s in the future.
        if (last != null && Math.abs(System.currentTimeMillis() - last.time) < 40000L) {
            return last;
        }
        return null;
    }

    /**
     * 检查位置获取的前置条件（权限、设备状态等）
     *
     * @return true=条件满足，false=有条件不满足
     */
    private boolean checkPrerequisites() {
        // 检查位置管理器是否可用
        if (locationManager == null) {
            Logger.warn("LocationUtils", "loc:err:mgr_null");
            ExceptionStats.getInstance().recordCode7(3019);
            return false;
        }

        // Android 6.0+ 检查位置权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasLocationPermission()) {
            Logger.warn("LocationUtils", "loc:err:no_perm");
            ExceptionStats.getInstance().recordCode7(3018);
            return false;
        }

        // 检查位置服务是否开启
        if (!isLocationEnabled()) {
            Logger.warn("LocationUtils", "loc:err:service_disabled");
            ExceptionStats.getInstance().recordCode7(3024);
            return false;
        }
        return true;
    }

    /**
     * 从系统缓存获取最后一次位置
     *
     * @param allowExpired 是否允许使用较旧的缓存（5分钟内）
     * @return 可用的位置信息，或null
     */
    private LocationGpsInfo fetchLastKnown(boolean allowExpired) {
        // 遍历所有提供者，找到最优的最后位置
        Location bestFallback = null;

        try {
            // Provider order here does not pick the winner; isBetterLocation does. On a tie, the
            // earlier provider is kept. An exception from one provider is logged and does not stop
            // the others.
            for (String provider : PROVIDERS) {
                try {
                    if (isProviderEnabled(provider)) {
                        Location loc = getLastKnownLocation(locationManager, provider);
                        if (loc != null) {
                            Logger.info("LocationUtils", "loc:lk:" + provider + ":ok");
                            if (isBetterLocation(loc, bestFallback)) {
                                bestFallback = loc;
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.warn("LocationUtils", "loc:lk:" + provider + ":err:" + e.getMessage());
                }
            }

            // 检查选出的位置是否可用
            if (bestFallback != null) {
                long age = Math.abs(System.currentTimeMillis() - bestFallback.getTime());
                boolean isValid = age < 40000L;

                // The 40s limit is widened to 5 minutes only for fallback lookups. For example, a
                // fix 2 minutes old is valid only when allowExpired is true.
                if (allowExpired && age < 300000L) {
                    isValid = true; // 放宽过期限制
                }

                if (isValid) {
                    Logger.info("LocationUtils", "loc:lk:valid:age=" + age + "ms,provider=" + bestFallback.getProvider());
                    return toGpsInfo(bestFallback);
                } else {
                    Logger.info("LocationUtils", "loc:lk:old:age=" + age + "ms");
                }
            } else {
                Logger.info("LocationUtils", "loc:lk:null");
            }
        } catch (Exception e) {
            Logger.warn("LocationUtils", "loc:lk:err:" + e.getMessage());
        }
        return null;
    }

    /**
     * 根据不同的位置提供者，设置不同的超时时间。
     * 例如，被动位置更快，GPS可能需要更长时间。
     *
     * @param provider 位置提供者名称
     * @return 超时时间（毫秒）
     */
    private long getTimeoutMillis(String provider) {
        if (provider == null) {
            return 5000L;
        }

        // Passive waits 2s, gps waits 8s, and network or any other name waits 5s.
        switch (provider) {
            case LocationManager.PASSIVE_PROVIDER:
                return 2000L;
            case LocationManager.GPS_PROVIDER:
                return 8000L;
            default:
                return 5000L;
        }
    }

    /**
     * 请求最新的位置信息
     *
     * @param excludeProvider 要排除的位置提供者
     * @return 位置信息，或null
     */
    private LocationGpsInfo requestFreshLocation(String excludeProvider) {
        // 选择最佳的位置提供者
        String targetProvider = selectBestProvider(excludeProvider);
        if (targetProvider == null) {
            // 如果没有可用的提供者，尝试从系统缓存或SP获取
            LocationGpsInfo fallback = fetchLastKnown(true);
            if (fallback != null) return fallback;

            return loadFromPrefs();
        }

        // The collection gate is checked only after a provider is found. The no-provider fallback
        // above relies on getLastKnownLocation's own gate and on the stored value.
        // Frequency and count are left to the caller's gate (DataManager), so a fetch is counted once.
        if (!Boolean.TRUE.equals(DataCollectionController.getInstance().shouldCollectAll(1502, true, true, true, false, false))) {
            return null;
        }

        // providerName, latchRef and listenerRef must all be set before requestUpdates, which
        // reads them back. A missing value releases the latch at once.
        this.providerName.set(targetProvider);

        // 使用CountDownLatch实现位置信息的异步获取和同步等待
        final CountDownLatch latch = new CountDownLatch(1);
        this.latchRef.set(latch);

        // 创建位置监听器
        final LocationListener listener = createListener(latch);
        this.listenerRef.set(listener);

        try {
            long start = System.currentTimeMillis();
            requestUpdates();

            boolean success = latch.await(getTimeoutMillis(targetProvider), TimeUnit.MILLISECONDS);
            // cost is whole seconds, truncated, so a 1999 ms wait logs as 1s.
            long cost = Math.abs(System.currentTimeMillis() - start) / 1000;

            if (success) {
                Logger.info("LocationUtils", "loc:req_ok:time=" + cost + "s");
                // The latch is also counted down on provider disabled, out of service or a failed
                // registration. In those cases this returns whatever lastLocation already holds,
                // which may be an older fix or null.
                return lastLocation.get();
            }

            Logger.warn("LocationUtils", "loc:req_timeout:" + targetProvider + ":" + cost + "s");

            LocationGpsInfo fallback = fetchLastKnown(true);
            if (fallback != null) {
                return fallback;
            }

            // This allows only one retry. The first call passes a null exclude, and the retry
            // excludes the provider that timed out, so it cannot recurse again. For example, a
            // network wait of 5s followed by a gps wait of 8s blocks for about 13s at most.
            if (excludeProvider == null) {
                Logger.info("LocationUtils", "loc:req_retry");
                return requestFreshLocation(targetProvider);
            }
        } catch (InterruptedException e) {
            Logger.warn("LocationUtils", "loc:err:interrupted:" + e.getMessage());
            Thread.currentThread().interrupt();
        } finally {
            // The local listener is removed explicitly because a retry overwrites and then clears
            // latchRef and listenerRef. After that, cleanupRequest only sees nulls and would leave
            // this listener registered.
            removeListener(listener);
            cleanupRequest();
        }
        return null;
    }

    private String selectBestProvider(String exclude) {
        // Passive is skipped until the first fresh fix reaches updateCache, because passive only
        // repeats fixes that other requests produce. After cacheUpdated is set it is never cleared
        // here, so passive becomes the first choice for the rest of the process.
        boolean useCache = !cacheUpdated.get();
        for (String provider : PROVIDERS) {
            if (provider.equals(exclude)) continue;
            if (useCache && LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;

            if (isProviderEnabled(provider)) {
                Logger.info("LocationUtils", "loc:best_provider:" + provider);
                return provider;
            }
        }
        Logger.warn("LocationUtils", "loc:no_provider");
        return null;
    }

    private void cleanupRequest() {
        try {
            removeListener(listenerRef.get());
            releaseLatch(latchRef.get());
            latchRef.set(null);
            listenerRef.set(null);
            providerName.set(null);
        } catch (Exception e) {
            Logger.warn("LocationUtils", "loc:err:cleanup:" + e.getMessage());
        }
    }

    private void removeListener(LocationListener l) {
        try {
            if (locationManager != null && l != null) {
                locationManager.removeUpdates(l);
            }
        } catch (Exception e) {
            Logger.warn("LocationUtils", "loc:err:remove_updates:" + e.getMessage());
        }
    }

    private LocationListener createListener(final CountDownLatch latch) {
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location loc) {
                try {
                    LocationGpsInfo info = toGpsInfo(loc);
                    if (info != null) {
                        updateCache(info);
                        Logger.info("LocationUtils", "loc:callback:ok:" + loc.getProvider());
                    }
                } catch (Exception e) {
                    Logger.warn("LocationUtils", "loc:callback:err:" + e.getMessage());
                } finally {
                    // The latch is released even when conversion or caching throws, so the waiting
                    // thread does not sit out the full timeout.
                    releaseLatch(latch);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Only OUT_OF_SERVICE ends the wait. Other statuses keep waiting until the
                // timeout.
                if (status == android.location.LocationProvider.OUT_OF_SERVICE) {
                    Logger.warn("LocationUtils", "loc:provider_out:" + provider);
                    releaseLatch(latch);
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                Logger.warn("LocationUtils", "loc:provider_disabled:" + provider);
                releaseLatch(latch);
            }
        };
    }

    private void requestUpdates() {
        try {
            ensureHandlerThread();
            final String p = providerName.get();
            final LocationListener l = listenerRef.get();

            if (locationManager == null || p == null || l == null) {
                Logger.warn("LocationUtils", "loc:req_err:null_param");
                releaseLatch(latchRef.get());
                return;
            }

            if (!isProviderEnabled(p)) {
                Logger.warn("LocationUtils", "loc:req_err:provider_disabled:" + p);
                releaseLatch(latchRef.get());
                return;
            }

            // Registration is posted to the dedicated looper thread so callbacks arrive there. The
            // calling pool thread stays blocked on the latch and has no looper of its own.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 注册位置更新
                        locationManager.requestLocationUpdates(
                                p,
                                2000,
                                0f,
                                l
                        );
                        Logger.info("LocationUtils", "loc:req_registered:" + p);
                    } catch (Exception e) {
                        Logger.warn("LocationUtils", "loc:req_err:" + e.getMessage());
                        releaseLatch(latchRef.get());
                    }
                }
            });
        } catch (Exception e) {
            Logger.warn("LocationUtils", "loc:req_err:" + e.getMessage());
            releaseLatch(latchRef.get());
        }
    }

    private void scheduleBackground() {
        // Only one background request runs at a time. The flag is cleared in
        // runBackgroundRequest's finally, even when that request throws.
        if (!bgRunning.compareAndSet(false, true)) {
            Logger.info("LocationUtils", "loc:bg:skip:running");
            return;
        }
        ThreadPoolManager.getInstance().execute(backgroundTask, ThreadPoolManager.PoolType.LIGHT_TASK);
    }

    private void runBackgroundRequest() {
        try {
            Logger.info("LocationUtils", "loc:bg:start request");
            LocationGpsInfo info = requestFreshLocation(null);
            Logger.info("LocationUtils", info != null ? "loc:bg:ok" : "loc:bg:failed");
        } catch (Exception e) {
            Logger.warn("LocationUtils", "loc:bg:err:" + e.getMessage());
        } finally {
            bgRunning.set(false);
            Logger.info("LocationUtils", "loc:bg:done");
        }
    }

    private void updateCache(LocationGpsInfo info) {
        if (info == null) {
            Logger.warn("LocationUtils", "loc:err:cache_null");
            return;
        }
        Logger.info("LocationUtils", "loc:cache:updating");
        lastLocation.set(info);
        cacheUpdated.set(true);
        CacheManager.getInstance().updateCache(1502, info);
        saveToPrefs(info);
        Logger.info("LocationUtils", "loc:cache:updated");
    }

    private LocationGpsInfo toGpsInfo(Location loc) {
        if (loc == null) {
            return null;
        }

        LocationGpsInfo info = new LocationGpsInfo();
        info.latitude = loc.getLatitude();
        info.longitude = loc.getLongitude();
        info.accuracy = loc.getAccuracy();
        info.bearing = loc.getBearing();
        info.speed = loc.getSpeed();
        info.altitude = loc.getAltitude();
        info.provider = loc.getProvider();
        info.time = loc.getTime();
        info.fetchTime = System.currentTimeMillis();
        // This is always false below Android 6.0.
        info.isFromMockProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && loc.isFromMockProvider();
        return info;
    }

    // 检查位置提供者是否可用
    private boolean isProviderEnabled(String p) {
        try {
            if (locationManager == null) return false;
            return locationManager.isProviderEnabled(p);
        } catch (Exception e) {
            Logger.warn("LocationUtils", "loc:provider:err:" + e.getMessage());
            return false;
        }
    }

    private static final long TWO_MINUTES = 2 * 60 * 1000;

    /**
     * 判断两个位置信息的质量优劣
     * 优先考虑时间（新的优先），其次是精度（高的优先）
     *
     * @param newLoc 新的位置信息
     * @param oldLoc 旧的位置信息
     * @return true-newLoc更优，false-oldLoc更优
     */
    private boolean isBetterLocation(Location newLoc, Location oldLoc) {
        if (newLoc == null) {
            return false;
        }
        if (oldLoc == null) {
            return true;
        }

        long timeDelta = newLoc.getTime() - oldLoc.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        }
        if (timeDelta < -TWO_MINUTES) {
            return false;
        }

        float accuracyDelta = newLoc.getAccuracy() - oldLoc.getAccuracy();

        // A lower accuracy value is better. The new fix wins if it is more accurate, or if it is
        // newer and at most 200 m worse. For example, a fix 30s newer with accuracy 150 against 20
        // gives a delta of 130, so it wins. Fixes more than two minutes apart are decided by time
        // alone.
        return accuracyDelta < 0 || (timeDelta > 0 && accuracyDelta <= 200);
    }

    /**
     * 释放信号量，使等待的线程继续执行
     *
     * @param latch 需要释放的CountDownLatch对象
     */
    private void releaseLatch(CountDownLatch latch) {
        if (latch != null) {
            try {
                // The count check makes release idempotent. The callback, the failure paths and
                // cleanupRequest may all release the same latch.
                if (latch.getCount() > 0) {
                    latch.countDown();
                }
            } catch (Exception e) {
                Logger.warn("LocationUtils", "loc:signal:err:" + e.getMessage());
            }
        }
    }

    /**
     * 保存位置信息到持久化存储
     *
     * @param info 需要保存的位置信息
     */
    private void saveToPrefs(LocationGpsInfo info) {
        if (info == null) {
            Logger.warn("LocationUtils", "loc:sp:save:null");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("lat", info.latitude);
            json.put("lng", info.longitude);
            json.put("acc", info.accuracy);
            json.put("alt", info.altitude);
            json.put("bearing", info.bearing);
            json.put("speed", info.speed);
            json.put("time", info.time);
            json.put("fetch", info.fetchTime);
            // A null provider is stored as an empty string, and loading gives an empty string when
            // the key is missing.
            json.put("provider", info.provider != null ? info.provider : "");
            json.put("mock", info.isFromMockProvider);

            // 保存到SharedPreferences
            String locate = json.toString();
            Logger.info("LocationUtils", "loc:sp:saving:data=" + locate);
            PrefsStore
                    .getInstance()
                    .putString("loc_gps_cache", locate);
            Logger.info("LocationUtils", "loc:sp:saved");
        } catch (Exception e) {
            Logger.warn("LocationUtils", "loc:sp:save:err:" + e.getMessage());
        }
    }

    /**
     * 获取当前设备的位置信息
     *
     * @return 位置信息，或null（权限不足/服务关闭/获取失败）
     */
    public LocationGpsInfo getLocation() {
        if (!checkPrerequisites()) {
            return null;
        }

        return resolveLocation();
    }

    /**
     * 检查位置服务是否开启
     *
     * @return true-位置服务已开启，false-未开启
     */
    public boolean isLocationEnabled() {
        try {
            if (locationManager == null) {
                return false;
            }

            // Android 12+ 统一接口
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return locationManager.isLocationEnabled();
            }

            // 旧版本检查各个提供者
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return true;
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return true;
            return locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception e) {
            Logger.warn("LocationUtils", "gps:err:check:" + e.getMessage());
            return false;
        }
    }

    /**
     * 从持久化存储加载位置信息
     *
     * @return 加载到的位置信息，或null（无数据/数据无效）
     */
    public LocationGpsInfo loadFromPrefs() {
        try {
            String jsonStr = PrefsStore
                    .getInstance()
                    .getString("loc_gps_cache", null);
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }

            JSONObject json = new JSONObject(jsonStr);

            LocationGpsInfo info = new LocationGpsInfo();
            info.latitude = json.optDouble("lat", 0);
            info.longitude = json.optDouble("lng", 0);
            info.accuracy = json.optDouble("acc", 0);
            info.altitude = json.optDouble("alt", 0);
            info.bearing = json.optDouble("bearing", 0);
            info.speed = json.optDouble("speed", 0);
            info.time = json.optLong("time", 0);
            info.fetchTime = json.optLong("fetch", 0);
            info.provider = json.optString("provider", "");
            info.isFromMockProvider = json.optBoolean("mock", false);

            // Missing keys default to 0, so a record with lat 0 and lng 0 is treated the same as
            // no stored data.
            if (info.latitude == 0 && info.longitude == 0) {
                return null;
            }
            return info;
        } catch (Exception e) {
            Logger.warn("LocationUtils", "loc:sp:err:" + e.getMessage());
            return null;
        }
    }


    /**
     * This is a short-lived per-provider memo that is valid for 2 seconds from the system call,
     * not from the fix time.
     */
    public static class CachedLocation {
        public final Location location;
        public final long timestamp;

        public CachedLocation(Location location, long timestamp) {
            this.location = location;
            this.timestamp = timestamp;
        }

        public boolean isFresh(long currentTime) {
            return Math.abs(currentTime - timestamp) < 2000; // 2秒内有效
        }
    }

    /**
     * 获取设备最后已知位置（带缓存）
     * 短时间内的重复调用直接返回缓存结果
     */
    public Location getLastKnownLocation(LocationManager locationManager, String provider) {
        if (locationManager == null || provider == null) {
            Logger.warn("LocationUtils", "get:null_param");
            return null;
        }

        long now = System.currentTimeMillis();
        CachedLocation cached = lastLocationCache.get(provider);
        if (cached != null && cached.isFresh(now)) {
            Logger.info("LocationUtils", "hit:" + provider);
            return cached.location;
        }

        Location location = null;
        try {
            if (Boolean.TRUE.equals(DataCollectionController.getInstance().shouldCollectAll(1502, true, true, true, false, false))) {
                location = locationManager.getLastKnownLocation(provider);
            }
            Logger.info("LocationUtils", "call:" + provider + ":ret=" + (location != null));
        } catch (SecurityException e) {
            Logger.warn("LocationUtils", "err:perm:" + provider + ":" + e.getMessage());
        } catch (Exception e) {
            Logger.warn("LocationUtils", "err:" + provider + ":" + e.getMessage());
        }
        // A null result is cached too, so a provider that returned nothing is not asked again for
        // 2 seconds.
        lastLocationCache.put(provider, new CachedLocation(location, now));
        return location;
    }
}
