/*
 * Runs the commons module the way a host app would. It grants the network-state permission and
 * sends a battery broadcast at 64 of 100. It builds the SDK state bundle, serves a config file and
 * calls CommonsStarter.start. Then it pumps the main looper for about two seconds and stops the
 * scheduler and the server. Finally it prints every host event that has a value, or one line
 * saying nothing was collected. Nothing is asserted; the result is only printed.
 */
package cn.jiguang.example;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.CommonsStarter;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.device.PrefsStore;
import cn.jiguang.commons.scheduler.DataCollectionScheduler;
import cn.jiguang.stubs.ActiveConfigServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's start command: plays the host. Set -Dauth=false to start without auth.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app holds the network-state permission that the config fetch needs.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 64);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);

        Bundle state = new Bundle();
        state.putLong("uid", 10001L);
        state.putString("regId", "example-reg");
        state.putLong("serverTime", System.currentTimeMillis());
        state.putString("appKey", "example-app-key");
        state.putBoolean("isForeground", true);
        // The auth flag comes from the "auth" system property, defaulting to "true".
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value
        // starts without auth.
        state.putBoolean("auth", Boolean.parseBoolean(System.getProperty("auth", "true")));
        // The config server's stand-in serves the example's own config; the setting points the fetch at it.
        ActiveConfigServer server = new ActiveConfigServer(new File("src/test/resources/example-config.json"), false);
        // The app context is set up just before the host setting is written to the prefs. The
        // setting is in place before start, so the config fetch goes to the server.
        AppContextHolder.init(app);
        PrefsStore.getInstance().putString("server_config_host", server.url());

        // The second bundle passed to start is empty.
        CommonsStarter.start(app, state, new Bundle());
        // Forty rounds of 50 ms, about two seconds, idling the main looper each round so work
        // posted to it runs.
        for (int i = 0; i < 40; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        DataCollectionScheduler.getInstance().stop();
        server.stop();

        // Only events with a non-null value are printed and counted; a count of zero prints the
        // nothing-collected line.
        int reports = 0;
        for (JCoreManager.Event event : JCoreManager.events()) {
            if (event.value != null) {
                System.out.println("host got: " + event.value);
                reports++;
            }
        }
        if (reports == 0) {
            System.out.println("host got: nothing was collected");
        }
    }
}
