/*
 * Checks that both OAID listener classes, one per SDK interface, pass the supplier's OAID through
 * when supported and pass an empty string otherwise.
 */
package cn.jiguang.supp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OaidCallbackTest {

    @Test
    public void oldSdkSupplierHandsOaidToQueue() throws Exception {
        cn.jiguang.y.a call = new cn.jiguang.y.a();
        MittIdSupplier listener = new MittIdSupplier(call);
        listener.OnSupport(true, () -> "oaid-old");
        // With isSupported false, the supplier's value is ignored and an empty string is handed on
        // instead.
        listener.OnSupport(false, () -> "ignored");
        assertEquals("oaid-old", call.a.take());
        assertEquals("", call.a.take());
    }

    @Test
    public void newSdkSupplierHandsOaidToQueue() throws Exception {
        cn.jiguang.z.a call = new cn.jiguang.z.a();
        MittIdSupplierv2 listener = new MittIdSupplierv2(call);
        listener.OnSupport(true, () -> "oaid-new");
        // In the new-SDK listener, a null OAID is handed on as an empty string.
        listener.OnSupport(true, () -> null);
        assertEquals("oaid-new", call.a.take());
        assertEquals("", call.a.take());
    }
}
