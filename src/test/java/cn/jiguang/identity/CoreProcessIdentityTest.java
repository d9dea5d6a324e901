/*
 * Tests the identity store across two processes of one app. The package declares a service in the
 * ":core" process, and inProcess switches the process name the code sees. The first test has the
 * core process commit a registration that the main process then reads through both IdentityStore
 * classes. A commit from the main process is refused and reported as identity_violation. A later
 * core commit is broadcast with an identitySync action and read in the main process. The second
 * test has the core process migrate an older record file, and checks that its next commit writes a
 * mirror file with no record_file_error. The RealSizeFstat shadow is installed for every test.
 */
package cn.jiguang.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.bridge.ProcessBridge;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.device.PackageHelper;
import cn.jiguang.commons.device.ProcessRole;
import cn.jiguang.config.Constants;
import cn.jiguang.logconfig.IdentityStoreRecordFile;
import cn.jiguang.utils.CryptoUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** The app declares a service in its core process ":core", which owns the stores; the main process reads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSizeFstat.class)
public class CoreProcessIdentityTest {
    private Application app;

    @Before
    public void declareTheCoreProcess() {
        // The static holders are emptied before init, so AppContextHolder, the bridge, the record
        // file and the core process name are all tied to this test's app.
        app = RuntimeEnvironment.getApplication();
        // Each test's app is new: the holders that keep the first one are emptied.
        ReflectionHelpers.setStaticField(AppContextHolder.class, "appContext", null);
        ReflectionHelpers.setStaticField(ProcessBridge.class, "instance", null);
        ReflectionHelpers.setStaticField(IdentityStoreRecordFile.class, "recordFile", null);
        ReflectionHelpers.setStaticField(ProcessRole.class, "coreProcessName", null);
        AppContextHolder.init(app);
        // A service whose process is the package name plus ":core" is put into the package
        // manager's package info. A lookup of the app's services therefore finds the core process.
        ServiceInfo service = new ServiceInfo();
        service.name = "com.example.CoreService";
        service.packageName = app.getPackageName();
        service.processName = app.getPackageName() + ":core";
        service.applicationInfo = app.getApplicationInfo();
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .services = new ServiceInfo[]{service};
        // Events are cleared so hostGot sees only what this test produces.
        JCoreManager.clearEvents();
    }

    /**
     * Besides setting the process name, the cached processName and isMainProcess in PackageHelper
     * are nulled so the next check works them out from the new name.
     */
    private void inProcess(String suffix) {
        ShadowApplication.setProcessName(app.getPackageName() + suffix);
        ReflectionHelpers.setStaticField(PackageHelper.class, "processName", null);
        ReflectionHelpers.setStaticField(PackageHelper.class, "isMainProcess", null);
    }

    /**
     * Polls up to tries rounds of 50 ms for an event containing the text: 100 tries is about five
     * seconds, 40 about two.
     */
    private static boolean hostGot(String text, int tries) throws Exception {
        for (int i = 0; i < tries; i++) {
            for (JCoreManager.Event event : JCoreManager.events()) {
                if (event.value != null && event.value.contains(text)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void theCoreWritesAndPushesAndTheMainProcessReadsThePush() throws Exception {
        inProcess(":core");
        // Commit in the core process succeeds with uid 5.
        assertTrue(IdentityStore.commitRegister(app, 5L, "pw-5", "rid-5", "dev"));
        // Back in the main process, idling the main looper delivers pending broadcasts; uid 5 is
        // then read through both the identity and logconfig IdentityStore classes.
        inProcess("");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5L, IdentityStore.getUid(app));
        assertEquals(5L, cn.jiguang.logconfig.IdentityStore.getUid(app));
        // A commit from the main process returns false, and the host receives an
        // identity_violation report.
        assertFalse(IdentityStore.commitRegister(app, 6L, "pw-6", "rid-6", "dev"));
        assertTrue(hostGot("identity_violation", 100));

        inProcess(":core");
        assertTrue(IdentityStore.commitRegister(app, 7L, "pw-7", "rid-7", "dev"));
        // The last broadcast the app sent is taken as the push of this commit; its action must end
        // with identitySync.
        Intent pushed = Shadows.shadowOf(app).getBroadcastIntents().get(Shadows.shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(pushed.getAction().endsWith("identitySync"));
        inProcess("");
        // After the looper is idled, the main process reads uid 7 and rid "rid-7" through both
        // store classes.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7L, IdentityStore.getUid(app));
        assertEquals("rid-7", IdentityStore.getRid(app));
        assertEquals(7L, cn.jiguang.logconfig.IdentityStore.getUid(app));
        assertEquals("rid-7", cn.jiguang.logconfig.IdentityStore.getRid(app));
    }

    @Test
    public void theCoreMigratesTheOldRecordFileAndItsCommitsMirrorFilePassesItsVerify() throws Exception {
        inProcess(":core");
        // The old record has st 3 and rt 99, with uid, pwd and rid each encrypted by CryptoUtil
        // under Constants.CIPHER_KEY.
        JSONObject record = new JSONObject().put("st", 3).put("uid", CryptoUtil.encrypt("42", Constants.CIPHER_KEY))
                .put("pwd", CryptoUtil.encrypt("old-pwd", Constants.CIPHER_KEY))
                .put("rid", CryptoUtil.encrypt("old-rid", Constants.CIPHER_KEY)).put("rt", 99L);
        // ProbeRecordFile writes the record's UTF-8 bytes under the name "identity_v1" to the file
        // for "jcore_identity"; publish must return true.
        assertTrue(new ProbeRecordFile(RecordFile.getFile(app, "jcore_identity"), "identity_v1", null)
                .publish(record.toString().getBytes(StandardCharsets.UTF_8)));
        // The core process reads the migrated record: the encrypted "42" comes back as uid 42 and
        // the rid as "old-rid".
        assertEquals(42L, IdentityStore.getUid(app));
        assertEquals("old-rid", IdentityStore.getRid(app));

        // After the commit, the mirror file "identity_file_v1" in the "jcore_sp_diag_v1" location
        // is polled for up to 100 rounds of 50 ms, since it may be written after commit returns.
        assertTrue(IdentityStore.commitRegister(app, 43L, "pw", "rid-43", "dev"));
        File mirror = new File(ProbeRecordFile.getFile(app, "jcore_sp_diag_v1"), "identity_file_v1");
        for (int i = 0; i < 100 && !mirror.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(mirror.exists());
        // Over about two seconds, no record_file_error may reach the host, so the mirror file
        // passed its verify.
        assertFalse(hostGot("record_file_error", 40));
    }
}
