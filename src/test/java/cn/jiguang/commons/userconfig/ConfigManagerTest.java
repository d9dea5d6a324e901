/*
 * Tests how ConfigManager loads and caches config, and provides use, which other tests call to put
 * config items in use without a request. The helpers reach private state by reflection:
 * lastRequestTime, cachedConfig, requesting, forceRefresh and pendingCallbacks. load builds the
 * device package's ConfigLoadTask, optionally wraps it in a ConfigRetryTask, and runs it on the
 * calling thread. One test covers loads that arrive during a request in flight and loads made
 * offline. The other covers a fetch from a server, the cached file after the server stops, and no
 * report once the cache is deleted.
 */
package cn.jiguang.commons.userconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.device.BaseConfigManager;
import cn.jiguang.commons.device.CacheKeys;
import cn.jiguang.commons.device.ConnectivityFactsTest;
import cn.jiguang.commons.device.FileUtils;
import cn.jiguang.commons.device.PrefsStore;
import cn.jiguang.commons.location.WifiLocatorTest;
import cn.jiguang.commons.scheduler.DataCollectionScheduler;
import cn.jiguang.commons.util.BatteryUtilsTest;
import cn.jiguang.stubs.ActiveConfigServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {

    /** Puts the items in use as if just fetched, so that the tests of other parts get no request. */
    public static void use(JSONArray items) {
        ConfigManager manager = ConfigManager.getInstance();
        // The items are serialized to text and passed through parseConfig, then validateConfig,
        // just as fetched text would be; lastRequestTime is then set to now.
        manager.validateConfig(manager.parseConfig(items.toString()));
        ((AtomicLong) ReflectionHelpers.getField(manager, "lastRequestTime")).set(System.currentTimeMillis());
    }

    /** A new process: nothing in memory, the files and prefs stay. */
    private static void restart() {
        ((AtomicReference<?>) ReflectionHelpers.getField(ConfigManager.getInstance(), "cachedConfig")).set(null);
    }

    /**
     * Clears the events and restarts the scheduler so a heartbeat runs against the current state.
     * It then polls up to 60 rounds of 50 ms, about three seconds, idling the main looper each
     * round. It returns true as soon as any event holds the quoted topic.
     */
    private static boolean heartbeatReports(String topic) throws Exception {
        JCoreManager.clearEvents();
        // Stopping first means a scheduler left running by an earlier step is restarted rather
        // than started twice.
        DataCollectionScheduler.getInstance().stop();
        DataCollectionScheduler.getInstance().start();
        for (int i = 0; i < 60; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            for (JCoreManager.Event event : JCoreManager.events()) {
                if (event.value != null && event.value.contains("\"" + topic + "\"")) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Runs the device package's load task, or its retry task, on this thread. */
    private static void load(boolean retry, ConfigListener<?> callback) throws Exception {
        // ConfigLoadTask is built by reflection through its (BaseConfigManager, ConfigListener)
        // constructor, with the ConfigManager singleton passed as the BaseConfigManager.
        Runnable task = (Runnable) ReflectionHelpers.callConstructor(Class.forName("cn.jiguang.commons.device.ConfigLoadTask"),
                ClassParameter.from(BaseConfigManager.class, ConfigManager.getInstance()),
                ClassParameter.from(ConfigListener.class, callback));
        // For a retry, the load task is handed to ConfigRetryTask's constructor, which takes a
        // ConfigLoadTask, and the wrapper is run instead.
        if (retry) {
            task = (Runnable) ReflectionHelpers.callConstructor(Class.forName("cn.jiguang.commons.device.ConfigRetryTask"),
                    new ClassParameter<Object>(Class.forName("cn.jiguang.commons.device.ConfigLoadTask"), task));
        }
        // run is called directly on the test thread, so no executor is involved.
        task.run();
    }

    @Test
    public void aLoadDuringARequestWaitsForItAndOfflineKeepsTheConfigInUse() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityFactsTest.connect(app, ConnectivityManager.TYPE_WIFI);
        // Item 1200 is in use before both phases, so there is a config whose survival can be
        // checked at the end.
        use(new JSONArray().put(new JSONObject().put("ci", 1200)));
        ConfigManager manager = ConfigManager.getInstance();
        // These are the manager's live AtomicBoolean fields, so setting them changes the manager's
        // state directly.
        AtomicBoolean requesting = ReflectionHelpers.getField(manager, "requesting");
        AtomicBoolean forceRefresh = ReflectionHelpers.getField(manager, "forceRefresh");
        final List<Object> answers = new ArrayList<>();
        ConfigListener<Object> callback = new ConfigListener<Object>() {
            @Override
            public void onResult(Object config) {
                answers.add(config);
            }
        };

        // A request is marked as in flight with a forced refresh pending. Neither the load nor the
        // retry answers, and requesting stays true, so both loads wait on that request.
        requesting.set(true);
        forceRefresh.set(true);
        load(false, callback);
        load(true, callback);
        assertTrue(requesting.get());
        assertEquals(0, answers.size());

        // The in-flight mark is cleared and the queued callbacks are dropped, so the two callbacks
        // left waiting above are never counted in the phase below.
        requesting.set(false);
        ((java.util.Queue<?>) ReflectionHelpers.getField(manager, "pendingCallbacks")).clear();
        // A null active network makes the device offline.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        forceRefresh.set(true);
        load(false, callback);
        load(true, callback);
        // Offline, each load answers exactly once, giving two answers, and item 1200 stays in use.
        assertEquals(2, answers.size());
        assertTrue(manager.getConfig(1200) != null);
    }

    @Test
    public void theHeartbeatCollectsTheFetchedOrCachedConfigsItemsAndNothingWithoutOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        ConnectivityFactsTest.connect(app, ConnectivityManager.TYPE_WIFI);
        BatteryUtilsTest.batteryAt(app, 57);
        WifiLocatorTest.scanFinds(app, ShadowScanResult.newInstance("office", "00:11:22:33:44:55", "", -70, 2412));
        Bundle state = new Bundle();
        state.putLong("uid", 42L);
        state.putString("appKey", "app-key");
        state.putBoolean("isForeground", true);
        SDKStateManager.getInstance().updateConfig(state);
        // The served config holds item 1200 with bc 1 and item 1500, written as UTF-8 JSON into
        // the cache directory.
        File served = new File(app.getCacheDir(), "server_config.json");
        Files.write(served.toPath(), new JSONArray().put(new JSONObject().put("ci", 1200).put("bc", 1))
                .put(new JSONObject().put("ci", 1500)).toString().getBytes(StandardCharsets.UTF_8));
        ActiveConfigServer server = new ActiveConfigServer(served, false);
        // The stored host setting is pointed at the server's URL, so the fetch goes there.
        PrefsStore.getInstance().putString("server_config_host", server.url());
        String cache = CacheKeys.SERVER_CONFIG_FILE;

        // The first heartbeat fetches the served config and reports JBattery; the cached config
        // file then contains item 1500.
        assertTrue(heartbeatReports("JBattery"));
        assertTrue(FileUtils.readInternalText(cache), FileUtils.readInternalText(cache).contains("1500"));

        // The server is stopped, the stored request time is noted and the in-memory config is
        // cleared. The heartbeat still reports, so the config comes from the cached file, and the
        // stored request time does not change.
        server.stop();
        long requested = PrefsStore.getInstance().getLong("server_config_last_request_time", 0L);
        restart();
        assertTrue(heartbeatReports("JBattery"));
        assertEquals(requested, PrefsStore.getInstance().getLong("server_config_last_request_time", 0L));

        // With the cached file deleted and memory cleared, no config is left. The heartbeat
        // reports nothing and item 1200 is absent.
        FileUtils.deleteInternalFile(cache);
        restart();
        assertFalse(heartbeatReports("JBattery"));
        assertEquals(null, ConfigManager.getInstance().getConfig(1200));
        // Stops the scheduler that the last heartbeatReports call left running.
        DataCollectionScheduler.getInstance().stop();
    }
}
