/*
 * Checks that IdentityViolationReporter sends the same violation to the host only once, even when
 * it is reported twice. The single event's value must be JSON whose type is business_exception,
 * whose sub_type is identity_violation, and whose data.op names the operation.
 */
package cn.jiguang.reporter;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cn.jiguang.api.JCoreManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityViolationReporterTest {

    @Test
    public void sameViolationReachesTheHostOnceAsBusinessException() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JCoreManager.clearEvents();
        Throwable violation = new IllegalStateException("not owner");
        IdentityViolationReporter.reportIdentityViolation(context, "commitRegister", violation);
        // The same throwable and the same op are reported again, which must not produce a second
        // event.
        IdentityViolationReporter.reportIdentityViolation(context, "commitRegister", violation);
        long end = System.currentTimeMillis() + 5000;
        // The test waits up to 5 seconds for the first event, checking every 20 ms.
        while (JCoreManager.events().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The extra 200 ms lets a duplicate event arrive before the count, so a second event would
        // be caught.
        Thread.sleep(200);
        assertEquals(1, JCoreManager.events().size());
        JSONObject report = new JSONObject(JCoreManager.events().get(0).value);
        assertEquals("business_exception", report.getString("type"));
        assertEquals("identity_violation", report.getString("sub_type"));
        assertEquals("commitRegister", report.getJSONObject("data").getString("op"));
    }
}
