package cn.jiguang.commons.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import cn.jiguang.commons.cache.CacheManager;
import cn.jiguang.commons.datacollect.DataCollectionController;
import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.LocationGpsInfo;
import cn.jiguang.commons.threadpool.ThreadPoolManager;
import cn.jiguang.commons.threadpool.ThreadPoolManager.PoolType;
import cn.jiguang.commons.util.LocationProvider.CachedLocation;

/**
 * 地理位置管理
 */
@SuppressLint("MissingPermission")
public final class LocationUtils {

    /**
     * Order matters: requestFreshLocation takes the first enabled entry, so passive is preferred
     * once a fix has been cached. getLastKnownFromProviders checks all three.
     */
    private static final String[] providers = {
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER
    };

    private final LocationManager locationManager;
    /**
     * Last fix. It is written by listener callbacks on the handler thread and by loadLocation when
     * promoting the saved copy.
     */
    private final AtomicReference<LocationGpsInfo> cachedLocation = new AtomicReference<>();
    /**
     * Set to true only by cacheLocation. Until then requestFreshLocation skips the passive
     * provider, which only relays fixes that others requested.
     */
    private volatile boolean cacheUpdated = false;
    private volatile HandlerThread handlerThread;

    /**
     * Guards pendingCallbacks, bgRunning and pendingForce together. Keeping them in one block
     * stops a request from slipping between the running check and the flush.
     */
    private final Object lock = new Object();
    private final List<CallbackEntry> pendingCallbacks = new ArrayList<>();
    /**
     * True from task submission until callbacks are flushed, so at most one background request
     * runs at a time.
     */
    private boolean bgRunning;
    /**
     * Set by any forced request while a task is pending, and cleared only when callbacks are
     * flushed.
     */
    private boolean pendingForce;

    /**
     * Per-provider getLastKnownLocation result with the time it was read. Entries are reused for 2
     * s.
     */
    private final java.util.concurrent.ConcurrentHashMap<String, CachedLocation> lastResults =
            new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * makes that thread-safe.
     */
    private static final class LocationUtilsHolder {
        private static final LocationUtils instance = new LocationUtils();
    }

    public static LocationUtils getInstance() {
        return LocationUtilsHolder.instance;
    }

    /**
     * If there is no context at this moment, locationManager stays null for the process lifetime
     * and checkAvailable fails on every call.
     */
    private LocationUtils() {
        Context context = AppContextHolder.getContext();
        this.locationManager = context != null ? (LocationManager) context.getSystemService(Context.LOCATION_SERVICE) : null;
    }

    /**
     * Double-checked: the volatile read avoids locking on the fast path. A thread that is no
     * longer alive is replaced by a new one.
     */
    private void ensureHandlerThread() {
        HandlerThread temp = handlerThread;
        if (temp != null && temp.isAlive()) {
            return;
        }
        synchronized (this) {
            temp = handlerThread;
            if (temp == null || !temp.isAlive()) {
                temp = new HandlerThread("jg_c_location");
                temp.start();
                handlerThread = temp;
            }
        }
    }

    /**
     * 获取地理位置
     *
     * @return 地理位置数据
     */
    public final LocationGpsInfo getLocation() {
        // Never waits. It returns a cached fix or null, and in both cases starts a background
        // refresh that only updates the cache.
        if (!checkAvailable()) {
            return null;
        }
        Logger.info("LocationUtils", "loc:start");

        LocationGpsInfo cached = loadLocation();

        if (cached != null) {
            Logger.info("LocationUtils", "loc:cache_hit:lat=" + cached.latitude + ",lng=" + cached.longitude);
            ExceptionStats.getInstance().recordCode7(3000);
            // Refreshes even on a hit so later calls see a newer fix. With no callback and no
            // force, this merges into any task already running.
            enqueueCallback(null, false, false);
            return cached;
        } else {
            Logger.info("LocationUtils", "loc:cache_miss");
        }

        Logger.info("LocationUtils", "loc:no_data:trigger_bg");
        ExceptionStats.getInstance().recordCode7(3001);
        enqueueCallback(null, false, false);
        return null;
    }

    /**
     * 请求最新地理位置信息
     *
     * @param forceUpdate 是否强制更新
     * @param callback    位置更新回调
     */
    public final void requestLocation(boolean forceUpdate, LocationCallback callback) {
        // When unavailable, the callback still fires synchronously with whatever is cached,
        // possibly null.
        if (!checkAvailable()) {
            notifyCallback(callback, loadLocation());
            return;
        }
        enqueueCallback(callback, forceUpdate, true);
    }

    /**
     * 读取GPS位置信息
     */
    private LocationGpsInfo loadLocation() {
        // Memory is checked first (under 40 s old), then the saved copy (up to 24 h). A saved hit
        // is promoted into memory, but if its fix time is over 40 s old the next call reads
        // storage again.
        LocationGpsInfo memCache = getMemoryCache();
        if (memCache != null) {
            return memCache;
        }

        LocationGpsInfo spCache = readSavedLocation();
        if (spCache != null) {
            Logger.info("LocationUtils", "loc:sp_hit:lat=" + spCache.latitude + ",lng=" + spCache.longitude);
            cachedLocation.set(spCache);
            return spCache;
        }

        Logger.info("LocationUtils", "loc:sp_miss");

        return null;
    }

    /**
     * 内存缓存判断
     */
    private LocationGpsInfo getMemoryCache() {
        LocationGpsInfo memoryCache = cachedLocation.get();
        // abs also lets a fix dated up to 40 s ahead count. Example: a fix from 30 s ago is a hit;
        // one from 41 s ago is a miss.
        if (memoryCache != null && Math.abs(System.currentTimeMillis() - memoryCache.time) < 40000L) {
            return memoryCache;
        }
        return null;
    }

    /**
     * 可用性检查
     */
    private boolean checkAvailable() {
        // Checks run in order: manager present, runtime permission (API 23+), then the system
        // location switch. Each failure records its own warning code.
        if (locationManager == null) {
            Logger.error("LocationUtils", "loc:err:mgr_null");
            ExceptionStats.getInstance().recordCode7(3019);
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !PermissionUtils.hasLocationPermission()) {
            Logger.error("LocationUtils", "loc:err:no_perm");
            ExceptionStats.getInstance().recordCode7(3018);
            return false;
        }
        if (!isLocationEnabled()) {
            Logger.error("LocationUtils", "loc:err:service_disabled");
            ExceptionStats.getInstance().recordCode7(3024);
            return false;
        }
        return true;
    }

    /**
     * 检查是否允许在后台请求GPS位置
     * 规则：
     * 1. 前台运行时允许
     * 2. 后台运行时，如果targetSdk<29 允许
     * 3. 后台运行时，如果 targetSdk>=29，需要有后台定位权限
     */
    public static boolean isBackgroundLocationAllowed() {
        // Below API 29 there is no separate background location permission to check.
        if (SDKStateManager.getInstance().isForeground() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }

        // 后台情况下，检查 targetSdk 和后台定位权限
        try {
            Context context = AppContextHolder.getContext();
            if (context != null) {
                int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
                // 如果 targetSdk < 29，允许后台请求
                if (targetSdkVersion < Build.VERSION_CODES.Q) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
            // 获取 targetSdk 失败，默认需要检查权限
        }

        // Reached when the app is in the background and targetSdk is 29+ or could not be read. Any
        // failure to read it falls through to this permission check.
        boolean hasPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? PermissionUtils.checkPermission("android.permission.ACCESS_BACKGROUND_LOCATION")
                : true;
        if (!hasPermission) {
            Logger.info("LocationUtils", "loc:api_blocked:no_bg_pern");
        }
        return hasPermission;
    }

    /**
     * Picks the best last-known fix across enabled providers and returns it only if it is under 5
     * min old. An exception from one provider does not stop the others.
     */
    private LocationGpsInfo getLastKnownFromProviders(boolean trackLastResult, boolean isForce) {
        try {
            Location best = null;
            for (String provider : providers) {
                try {
                    if (isProviderEnabled(provider)) {
                        Location pl = queryProviderLocation(locationManager, provider, isForce);
                        if (pl != null) {
                            Logger.info("LocationUtils", "loc:lk:" + provider + ":ok");
                        }
                        // A candidate wins if it is more than 2 min newer. Otherwise it must be no
                        // more than 2 min older, and either more accurate, or newer and at most
                        // 200 worse. Example: best t=0 acc 50; candidate t=+10 s acc 240 wins, acc
                        // 260 loses. A candidate 3 min older never wins.
                        if (pl != null && (best == null
                                || (pl.getTime() - best.getTime() > 120000L)
                                || (pl.getTime() - best.getTime() >= -120000L
                                && (pl.getAccuracy() - best.getAccuracy() < 0
                                || (pl.getTime() > best.getTime() && pl.getAccuracy() - best.getAccuracy() <= 200)
                        )
                        )
                        )) {
                            best = pl;
                        }
                    }
                } catch (Throwable t) {
                    Logger.error("LocationUtils", "loc:lk:" + provider + ":err:" + t.getMessage());
                }
            }
            if (best != null) {
                long age = Math.abs(System.currentTimeMillis() - best.getTime());
                // A fix is accepted when under 300 000 ms (5 min); the 40 s bound lies inside
                // that.
                boolean memOk = age < 40000L;
                boolean lastOk = age < 300000L;
                if (memOk || lastOk) {
                    Logger.info("LocationUtils", "loc:lk:valid:age=" + age + "ms,provider=" + best.getProvider());
                    return fromAndroidLocation(best);
                } else {
                    Logger.info("LocationUtils", "loc:lk:old:age=" + age + "ms");
                }
            } else {
                Logger.info("LocationUtils", "loc:lk:null");
            }
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:lk:err:" + t.getMessage());
        }
        return null;
    }

    private static boolean isPolicyAllowed() {
        try {
            // Policy check for item 1502. Any exception counts as allowed.
            return (Boolean) DataCollectionController.getInstance().shouldCollectAll(
                    1502, true,
                    true,
                    true,
                    false,
                    false
            );
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Read under lock because pendingForce is only written inside lock.
     */
    final boolean isPendingForce() {
        synchronized (lock) {
            return pendingForce;
        }
    }

    /**
     * 尝试通过各种提供者获取当前位置
     * <p>
     * 该方法会依次尝试不同的位置提供者来获取位置信息。
     * 请求失败时先尝试最近一次已知位置，再换一个提供者重试一次。
     *
     * @param excludeProvider 本次不使用的提供者，首次请求为null
     * @return 获取到的位置信息，如果无法获取则返回null
     */
    private LocationGpsInfo requestFreshLocation(String excludeProvider) {
        // Blocks the background thread for up to the provider timeout, at most twice with the
        // retry. Example: network 5 s, then GPS 8 s, gives 13 s.
        final boolean isFirst = !cacheUpdated;
        String bestProvider = null;
        for (String p : providers) {
            // Skips the provider that just failed, and skips passive before any fix has been
            // cached.
            if (!p.equals(excludeProvider) && !(isFirst && LocationManager.PASSIVE_PROVIDER.equals(p)) && isProviderEnabled(p)) {
                bestProvider = p;
                Logger.info("LocationUtils", "loc:best_provider:" + p);
                break;
            }
        }
        // With no enabled provider it falls back to last-known, then the saved copy.
        // queryProviderLocation still applies its own gating.
        if (bestProvider == null) {
            Logger.error("LocationUtils", "loc:no_provider");
            LocationGpsInfo last = getLastKnownFromProviders(true, isPendingForce());
            return last != null ? last : readSavedLocation();
        }

        // A forced request bypasses the policy check; background permission is still required.
        if (!isPendingForce() && !isPolicyAllowed()) {
            Logger.info("LocationUtils", "loc:req:fail:po");
            return null;
        }

        if (!isBackgroundLocationAllowed()) {
            return null;
        }

        // The listener counts down on a fix, on out-of-service, or on disable. The failure paths
        // below count down too, so await returns early instead of waiting out the timeout.
        final CountDownLatch latch = new CountDownLatch(1);
        LocationListener listener = new LatchLocationListener(this, latch);
        try {
            long startTime = System.currentTimeMillis();
            try {
                ensureHandlerThread();

                if (locationManager != null && bestProvider != null && listener != null) {
                    if (isProviderEnabled(bestProvider)) {
                        if (!isBackgroundLocationAllowed()) {
                            releaseLatch(latch);
                        } else {
                            // Updates arrive on the handler thread's looper. minDistance 0 means
                            // the first fix is delivered.
                            locationManager.requestLocationUpdates(
                                    bestProvider,
                                    2000L,
                                    0f,
                                    listener,
                                    handlerThread.getLooper()
                            );
                            Logger.info("LocationUtils", "loc:req_registered:" + bestProvider);
                        }
                    } else {
                        Logger.error("LocationUtils", "loc:req_err:provider_disabled:" + bestProvider);
                        releaseLatch(latch);
                    }
                } else {
                    Logger.error("LocationUtils", "loc:req_err:null_param");
                    releaseLatch(latch);
                }
            } catch (Throwable t) {
                Logger.error("LocationUtils", "loc:req_err:" + t.getMessage());
                releaseLatch(latch);
            }
            long timeout = 5000L;
            if (bestProvider != null) {
                switch (bestProvider) {
                    case LocationManager.PASSIVE_PROVIDER:
                        timeout = 2000L;
                        break;
                    case LocationManager.NETWORK_PROVIDER:
                        timeout = 5000L;
                        break;
                    case LocationManager.GPS_PROVIDER:
                        timeout = 8000L;
                        break;
                }
            }
            // Timeout per provider: passive 2 s, network 5 s, GPS 8 s. Any other name keeps 5 s.
            boolean ok = latch.await(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
            long used = Math.abs(System.currentTimeMillis() - startTime) / 1000L;
            if (ok) {
                LocationGpsInfo cached = cachedLocation.get();
                // The latch may be released without a fix, so only a fix received after this
                // request started is accepted.
                if (cached != null && cached.fetchTime >= startTime) {
                    Logger.info("LocationUtils", "loc:req_ok:time=" + used + "s");
                    return cached;
                }
                Logger.error("LocationUtils", "loc:req:fail:latch_ok:no_fresh");

            } else {
                Logger.error("LocationUtils", "loc:req_timeout:" + bestProvider + ":" + used + "s");
            }

            LocationGpsInfo fresh = getLastKnownFromProviders(true, isPendingForce());
            if (fresh != null) {
                return fresh;
            }

            // Retries once with another provider. The retry's non-null excludeProvider stops
            // further recursion.
            if (excludeProvider == null) {
                Logger.info("LocationUtils", "loc:req_retry");
                return requestFreshLocation(bestProvider);
            }

            return null;
        } catch (InterruptedException t) {
            Logger.error("LocationUtils", "loc:err:interrupted:" + t.getMessage());
            // Restores the interrupt flag for the executor.
            Thread.currentThread().interrupt();
            return null;
        } finally {
            // Always unregisters after the wait, whether it ended in success, timeout or error, so
            // the system stops delivering updates.
            removeListenerAndRelease(listener, latch);
        }
    }

    private void removeListenerAndRelease(LocationListener listener, CountDownLatch latch) {
        try {
            unregisterListener(listener);
            releaseLatch(latch);
        } catch (Throwable e) {
            Logger.error("LocationUtils", "loc:err:cleanup:" + e.getMessage());
        }
    }

    private void unregisterListener(LocationListener listener) {
        try {
            if (locationManager != null && listener != null) {
                locationManager.removeUpdates(listener);
            }
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:err:remove_updates:" + t.getMessage());
        }
    }

    /**
     * Coalesces requests. Callbacks and the force flag accumulate under lock, and a task is
     * submitted only if none is running. useCache decides whether a callback gets the stored fix
     * when the refresh yields nothing.
     */
    private void enqueueCallback(LocationReceiver callback, boolean forceUpdate, boolean useCache) {
        synchronized (lock) {
            if (callback != null) {
                pendingCallbacks.add(new CallbackEntry(callback, useCache));
            }
            if (forceUpdate) {
                pendingForce = true;
            }
            if (bgRunning) {
                Logger.info("LocationUtils", "loc:bg:skip:running");
                return;
            }
            bgRunning = true;
        }
        // Submitted outside the lock. On rejection, queued callbacks are flushed immediately.
        boolean submitted = ThreadPoolManager.getInstance().execute(new BackgroundLocationTask(this), PoolType.LIGHT_TASK);
        if (!submitted) {
            Logger.error("LocationUtils", "loc:bg:submit_fail");
            flushCallbacks(null);
        }
    }

    private void flushCallbacks(LocationGpsInfo data) {
        runCallbacks(null, isPendingForce());
    }

    /**
     * If this run got no data and a force request arrived after it started, callbacks stay queued,
     * bgRunning stays true, and a rerun is submitted. If that submission fails, forceRetry=true
     * forces a flush on the next pass.
     */
    private void runCallbacks(LocationGpsInfo data, boolean forceRetry) {
        List<CallbackEntry> callbacks;
        while (true) {
            boolean needRerun = false;
            synchronized (lock) {
                if (data == null && pendingForce && !forceRetry) {
                    needRerun = true;
                    callbacks = null;
                } else {
                    callbacks = new ArrayList<>(pendingCallbacks);
                    pendingCallbacks.clear();
                    pendingForce = false;
                    bgRunning = false;
                }
            }
            if (!needRerun) {
                break;
            }
            FallbackLocationTask rerun = new FallbackLocationTask(this);
            boolean resubmitted = ThreadPoolManager.getInstance().execute(rerun, PoolType.LIGHT_TASK);
            if (resubmitted) {
                return;
            }
            Logger.error("LocationUtils", "loc:bg:rerun_submit_fail");
            forceRetry = true;
            data = null;
            continue;
        }
        LocationGpsInfo fallback = null;
        boolean fallbackReady = false;
        // Callbacks run outside the lock on the executor thread. The stored fix is loaded at most
        // once per flush, and only when some entry wants it.
        for (CallbackEntry entry : callbacks) {
            LocationGpsInfo targetData = data;
            if (targetData == null && entry.useCache) {
                if (!fallbackReady) {
                    fallback = loadLocation();
                    fallbackReady = true;
                }
                targetData = fallback;
            }
            notifyCallback(entry.callback, targetData);
        }
    }

    private static void notifyCallback(LocationReceiver callback, LocationGpsInfo data) {
        // A throwing receiver is logged so it cannot stop the remaining ones.
        if (callback == null) return;
        try {
            callback.onLocation(data);
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:cb:err:" + t.getMessage());
        }
    }

    /**
     * Called from the handler thread (listener) and from the background task. It overwrites
     * memory, cache entry 1502 and the saved JSON.
     */
    void cacheLocation(LocationGpsInfo data) {
        if (data == null) {
            Logger.error("LocationUtils", "loc:err:cache_null");
            return;
        }

        Logger.info("LocationUtils", "loc:cache:updating");
        cachedLocation.set(data);
        // From now on fresh requests may choose the passive provider.
        cacheUpdated = true;  // 标记缓存已更新
        CacheManager.getInstance().updateCache(1502, data);

        // 持久化保存位置信息
        saveLocation(data);
        Logger.info("LocationUtils", "loc:cache:updated");
    }

    static LocationGpsInfo fromAndroidLocation(Location location) {
        if (location == null) return null;
        LocationGpsInfo ld = new LocationGpsInfo();
        ld.latitude = location.getLatitude();
        ld.longitude = location.getLongitude();
        ld.accuracy = location.getAccuracy();
        ld.bearing = location.getBearing();
        ld.speed = location.getSpeed();
        ld.altitude = location.getAltitude();
        ld.provider = location.getProvider();
        ld.time = location.getTime();
        // fetchTime is when this code received the fix; time is the fix's own timestamp and may be
        // older. requestFreshLocation compares fetchTime against its start.
        ld.fetchTime = System.currentTimeMillis();
        // Below API 23, mock is always recorded as false.
        ld.isFromMockProvider = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && location.isFromMockProvider();
        return ld;
    }

    public final boolean isLocationEnabled() {
        try {
            if (locationManager == null) {
                return false;
            }
            // API 31+ uses the system switch. Older versions count location as on if any of the
            // three providers is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                return locationManager.isLocationEnabled();
            } else {
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (Throwable t) {
            Logger.error("LocationUtils", "gps:err:check:" + t.getMessage());
            return false;
        }
    }

    private boolean isProviderEnabled(String provider) {
        try {
            return locationManager != null && locationManager.isProviderEnabled(provider);
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:provider:err:" + t.getMessage());
            return false;
        }
    }

    static void releaseLatch(CountDownLatch latch) {
        try {
            // May be called repeatedly from several paths; only the first call has an effect.
            if (latch != null && latch.getCount() > 0) {
                latch.countDown();
            }
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:signal:err:" + t.getMessage());
        }
    }

    /**
     * 读取位置信息
     *
     * @return 位置信息，如果不存在则返回null
     */
    public final LocationGpsInfo readSavedLocation() {
        try {
            // Entries at (0,0), with no timestamp, or older than 24 h (86 400 000 ms) are deleted
            // and yield null.
            String locationJson = PrefsStore.getInstance().getString("loc_gps_cache", null);
            if (TextUtils.isEmpty(locationJson)) {
                return null;
            }

            JSONObject json = new JSONObject(locationJson);
            LocationGpsInfo data = new LocationGpsInfo();
            data.latitude = json.optDouble("lat", 0);
            data.longitude = json.optDouble("lng", 0);
            data.accuracy = json.optDouble("acc", 0);
            data.altitude = json.optDouble("alt", 0);
            data.bearing = json.optDouble("bearing", 0);
            data.speed = json.optDouble("speed", 0);
            data.time = json.optLong("time", 0);
            data.fetchTime = json.optLong("fetch", 0);
            data.provider = json.optString("provider", "");
            data.isFromMockProvider = json.optBoolean("mock", false);  // 读取 mock 状态

            if (data.latitude == 0 && data.longitude == 0) {
                clearSavedLocation();
                return null;
            }

            // Age is measured from fetch time, or from fix time if fetch is missing. Example:
            // fetch 0, time 1 000 gives base 1 000.
            long baseTime = data.fetchTime > 0 ? data.fetchTime : data.time;
            if (baseTime <= 0) {
                clearSavedLocation();
                return null;
            }

            // abs means a timestamp ahead of the clock also expires.
            long age = Math.abs(System.currentTimeMillis() - baseTime);
            if (age > 86400000L) {
                Logger.info("LocationUtils", "loc:sp:expired:age_s=" + (age / 1000L));
                clearSavedLocation();
                return null;
            }

            return data;
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:sp:err:" + t.getMessage());
            return null;
        }
    }

    private static void clearSavedLocation() {
        try {
            PrefsStore.getInstance().remove("loc_gps_cache");
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:sp:clear:err:" + t.getMessage());
        }
    }

    /**
     * 持久化保存位置信息
     *
     * @param data 位置数据
     */
    private static void saveLocation(LocationGpsInfo data) {
        // Keys must match readSavedLocation. A null provider is stored as "".
        if (data == null) {
            Logger.error("LocationUtils", "loc:sp:save:null");
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("lat", data.latitude);
            json.put("lng", data.longitude);
            json.put("acc", data.accuracy);
            json.put("alt", data.altitude);
            json.put("bearing", data.bearing);
            json.put("speed", data.speed);
            json.put("time", data.time);
            json.put("fetch", data.fetchTime);
            json.put("provider", data.provider != null ? data.provider : "");
            json.put("mock", data.isFromMockProvider);

            String jsonStr = json.toString();
            Logger.info("LocationUtils", "loc:sp:saving:data=" + jsonStr);
            PrefsStore.getInstance().putString("loc_gps_cache", jsonStr);
            Logger.info("LocationUtils", "loc:sp:saved");
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:sp:save:err:" + t.getMessage());
        }
    }

    /**
     * Non-forced lookup, so the policy check applies.
     */
    public final Location queryProvider(LocationManager lm, String provider) {
        return queryProviderLocation(lm, provider, false);
    }

    /**
     * Results, including null from a denied policy or an exception, are cached per provider for 2
     * s. The cache is checked before the background-permission check, so a cached fix is returned
     * within that window. Force bypasses only the policy.
     */
    private Location queryProviderLocation(LocationManager lm, String provider, boolean forceUpdate) {
        if (lm == null || provider == null) {
            Logger.error("LocationUtils", "loc:get:null_param");
            return null;
        }

        long now = System.currentTimeMillis();
        CachedLocation cached = lastResults.get(provider);
        if (cached != null && cached.isFresh(now)) {
            Logger.info("LocationUtils", "loc:hit:" + provider);
            return cached.location;
        }

        if (!isBackgroundLocationAllowed()) {
            return null;
        }

        Location location = null;
        try {
            boolean policyAllowed = isPolicyAllowed();

            if (forceUpdate || policyAllowed) {
                location = lm.getLastKnownLocation(provider);
            }
            Logger.info("LocationUtils", "loc:call:" + provider + ":ret=" + (location != null));

        } catch (SecurityException e) {
            Logger.error("LocationUtils", "loc:err:perm:" + provider + ":" + e.getMessage());
        } catch (Throwable e) {
            Logger.error("LocationUtils", "loc:err:" + provider + ":" + e.getMessage());
        }
        lastResults.put(provider, new CachedLocation(location, now));
        return location;
    }

    /**
     * Reads the force flag before the request so runCallbacks knows whether this run already
     * honoured it. Callbacks are flushed in finally, even after an exception.
     */
    static void runBackgroundRequest(LocationUtils utils) {
        LocationGpsInfo data = null;
        boolean forceRetry = false;
        try {
            forceRetry = utils.isPendingForce();
            Logger.info("LocationUtils", "loc:bg:start request");
            data = utils.requestFreshLocation(null);
            if (data != null) {
                utils.cacheLocation(data);
                Logger.info("LocationUtils", "loc:bg:ok");
            } else {
                Logger.info("LocationUtils", "loc:bg:failed");
            }
        } catch (Throwable t) {
            Logger.error("LocationUtils", "loc:bg:err:" + t.getMessage());
        } finally {
            utils.runCallbacks(data, forceRetry);
            Logger.info("LocationUtils", "loc:bg:done");
        }
    }
}
