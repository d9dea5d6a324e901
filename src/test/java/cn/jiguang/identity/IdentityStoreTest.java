/*
 * Checks that IdentityStore, in the app's main process, writes and reads back a registered
 * identity, clears it, and moves old profile prefs into its own store on the first read. It also
 * checks the app-key store and the push "unregistered" flag. Each test gets the application from
 * Robolectric and registers it with AppContextHolder first, so the stores run with an app context.
 * Robolectric's default process name is the package name, which makes this the main process.
 */
package cn.jiguang.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.logconfig.AppKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs in the app's main process, the owner of the stores when the app declares no other process. */
@RunWith(RobolectricTestRunner.class)
public class IdentityStoreTest {

    /**
     * Called at the start of each test so that AppContextHolder holds the current test's
     * application, since Robolectric builds a fresh one for every test.
     */
    private Context context() {
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.init(context);
        return context;
    }

    @Test
    public void registeredIdentityIsReadBackAndClearedOnRequest() {
        Context context = context();
        assertTrue(IdentityStore.commitRegister(context, 10001L, "secret", "rid-1", "device-1"));
        assertEquals(10001L, IdentityStore.getUid(context));
        assertEquals("secret", IdentityStore.getPwd(context));
        assertEquals("rid-1", IdentityStore.getRid(context));
        assertEquals("device-1", IdentityStore.getDeviceId(context));
        assertTrue(IdentityStore.hasCredential(context));

        // With false as the second argument, the clear drops the credential but keeps the device
        // id, as the last assertion shows.
        assertTrue(IdentityStore.commitClear(context, false));
        assertFalse(IdentityStore.hasCredential(context));
        assertEquals("device-1", IdentityStore.getDeviceId(context));
    }

    @Test
    public void oldPrefsAreMigratedOnFirstReadAndThenDeleted() {
        Context context = context();
        // Writes uid, pwd, rid and rid time under the old file and key names with commit(), so
        // they are on disk before the first IdentityStore read.
        context.getSharedPreferences("cn.jiguang.sdk.user.profile", Context.MODE_PRIVATE).edit()
                .putLong("key_uid", 42L).putString("key_pwd", "old-pwd").putString("key_rid", "old-rid")
                .putLong("key_rid_time", 99L).commit();

        assertEquals(42L, IdentityStore.getUid(context));
        assertEquals("old-pwd", IdentityStore.getPwd(context));
        assertEquals("old-rid", IdentityStore.getRid(context));
        assertEquals(99L, IdentityStore.getRidTime(context));
        // After the migrating reads, the old file no longer holds key_uid, so a later read cannot
        // migrate the same values a second time.
        assertFalse(context.getSharedPreferences("cn.jiguang.sdk.user.profile", Context.MODE_PRIVATE).contains("key_uid"));
    }

    @Test
    public void appKeyAndUnregisteredFlagAreStored() {
        Context context = context();
        assertTrue(AppKeyStore.saveAppKey(context, "app-key-1"));
        assertEquals("app-key-1", AppKeyStore.loadAppKey(context));
        // The flag reads false on a fresh application until setUnregistered stores true.
        assertFalse(PushRegisterStateStore.isUnregistered(context));
        assertTrue(PushRegisterStateStore.setUnregistered(context, true));
        assertTrue(PushRegisterStateStore.isUnregistered(context));
    }
}
