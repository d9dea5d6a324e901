/*
 * Runs ActiveConfigManager against a local stub server that serves a JSON file. It then reads the
 * encrypted cache file 3.cache back to check the parsed package map and the stored sign. Next it
 * stops the server, waits past the last request and loads again, showing that a failed fetch
 * leaves the cache and the sign in place. Last, it round-trips text with characters beyond the BMP
 * through Base64 encryption and through internal cache files.
 */
package cn.jiguang.commons.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;

import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.stubs.ActiveConfigServer;
import cn.jiguang.utils.CryptoUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ActiveConfigTest {

    private static HashMap<String, List<String>> cachedPackages(File cache) {
        // Decrypts the cache text with CONFIG_KEY and parses it into a map from package name to
        // its list of names.
        return ActiveConfigManager.parsePackages(CryptoUtil.decrypt(FileUtils.readFileText(cache), CryptoKeys.CONFIG_KEY));
    }

    @Test
    public void configIsFetchedCachedAndParsedAndKeptWhenTheServerFails() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        // A connected Wi-Fi network plus ACCESS_NETWORK_STATE let the HTTP fetch go out.
        ConnectivityFactsTest.connect(app, ConnectivityManager.TYPE_WIFI);
        // Only com.example.chat is installed, with INTERNET granted; the other package named in
        // the served config is not installed.
        PackageInfo chat = new PackageInfo();
        chat.packageName = "com.example.chat";
        chat.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        chat.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        Shadows.shadowOf(app.getPackageManager()).installPackage(chat);
        Bundle state = new Bundle();
        state.putLong("uid", 42L);
        state.putString("appKey", "app-key");
        SDKStateManager.getInstance().updateConfig(state);

        File served = new File(app.getCacheDir(), "active_config.json");
        JSONObject data = new JSONObject().put("", "chat:push@chat&com.example.chat&&&com.example.none")
                .put("sign", "s1").put("al_idx", 3).put("req_gap", 1);
        // The reply body wraps the data object under a code of 2000.
        Files.write(served.toPath(), new JSONObject().put("code", 2000).put("data", data).toString()
                .getBytes(StandardCharsets.UTF_8));
        ActiveConfigServer server = new ActiveConfigServer(served);
        // The stub's URL is stored under active_config_host, and the manager fetches from that
        // address.
        PrefsStore.getInstance().putString("active_config_host", server.url());
        File cache = new File(app.getFilesDir(), "3.cache");

        // The fetch finishes after loadConfig returns, so the loop polls for up to ten seconds.
        ActiveConfigManager.getInstance().loadConfig();
        // Waits for the whole file: it may be read while it is still being written.
        for (int i = 0; i < 200 && (!cache.exists() || cachedPackages(cache).isEmpty()); i++) {
            Thread.sleep(50);
        }
        // The chat package maps to both names in order, and it is the only key in the map.
        assertEquals(Arrays.asList("chat:push", "chat"), cachedPackages(cache).get("com.example.chat"));
        assertEquals(1, cachedPackages(cache).size());
        assertEquals("s1", PrefsStore.getInstance().getString("sign", ""));

        server.stop();
        // lastRequestTime marks the first fetch. The wait below passes 1100 ms, against a req_gap
        // of 1, before loading again; a later value shows that the second load tried the stopped
        // server.
        long fetched = ActiveConfigManager.lastRequestTime;
        while (System.currentTimeMillis() - fetched < 1100) {
            Thread.sleep(20);
        }
        ActiveConfigManager.getInstance().loadConfig();
        for (int i = 0; i < 300 && ActiveConfigManager.lastRequestTime == fetched; i++) {
            Thread.sleep(50);
        }
        assertTrue(ActiveConfigManager.lastRequestTime > fetched);
        // After the failed fetch, the cache still gives the same list and the sign stays s1.
        assertEquals(Arrays.asList("chat:push", "chat"), cachedPackages(cache).get("com.example.chat"));
        assertEquals("s1", PrefsStore.getInstance().getString("sign", ""));

        // Encoded text and cache files give back what was put, characters beyond the BMP included.
        String text = "{\"name\":\"Chat \uD83D\uDE00\"}";
        assertEquals(text, DataUtils.decryptFromBase64(DataUtils.encryptToBase64(text, true), true));
        FileUtils.writeInternalText("text.cache", text);
        assertEquals(text, FileUtils.readInternalText("text.cache"));
    }
}
