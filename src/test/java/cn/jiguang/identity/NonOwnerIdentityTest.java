/*
 * Runs IdentityStore in the ":push" process of the app, where writing the identity must fail and
 * be reported to the host. Reading must still work from a snapshot sent over ProcessBridge. The
 * process name is set before AppContextHolder.init in each setup, so the store sees itself as a
 * non-owner from its first call.
 */
package cn.jiguang.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.bridge.ProcessBridge;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.config.CryptoKeys;
import cn.jiguang.utils.CryptoUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** Runs in a second process of the app, which may read the identity but not write it. */
@RunWith(RobolectricTestRunner.class)
public class NonOwnerIdentityTest {

    private Context context;

    @Before
    public void inPushProcess() {
        context = RuntimeEnvironment.getApplication();
        // Appending ":push" to the package name makes the process differ from the main one.
        ShadowApplication.setProcessName(context.getPackageName() + ":push");
        AppContextHolder.init(context);
    }

    @Test
    public void writeIsRefusedAndReportedAsViolation() throws Exception {
        JCoreManager.clearEvents();
        // The write returns false rather than throwing. The report is sent to
        // JCoreManager.onEvent, which records it in its event list.
        assertFalse(IdentityStore.commitRegister(context, 7L, "pwd", "rid", "dev"));
        // The report arrives asynchronously, so this polls every 20 ms for at most 100 rounds,
        // about 2 seconds, until an event shows up.
        for (int i = 0; i < 100 && JCoreManager.events().isEmpty(); i++) {
            Thread.sleep(20);
        }
        // If no event arrived in time, get(0) throws, so the test also fails then.
        assertTrue(JCoreManager.events().get(0).value.contains("identity_violation"));
    }

    @Test
    public void snapshotSentOverTheBridgeReachesTheReader() {
        // The uid, pwd and rid values are encrypted with IDENTITY_KEY before they are put in the
        // snapshot. The uid travels as the string "77" and is read back as the long 77.
        Bundle snapshot = new Bundle();
        snapshot.putInt("state", 3);
        snapshot.putString("uid_n", CryptoUtil.encrypt("77", CryptoKeys.IDENTITY_KEY));
        snapshot.putString("pwd_n", CryptoUtil.encrypt("pw", CryptoKeys.IDENTITY_KEY));
        snapshot.putString("rid_n", CryptoUtil.encrypt("rid-77", CryptoKeys.IDENTITY_KEY));
        snapshot.putLong("ver", 1L);
        snapshot.putLong("owner_token", 5L);

        ProcessBridge.getInstance().send("identitySync", snapshot);
        // Idling the main looper runs any message that send queued there, so the snapshot is
        // applied before the reads below.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(77L, IdentityStore.getUid(context));
        assertEquals("rid-77", IdentityStore.getRid(context));
    }
}
