/*
 * Checks that four JCoreBridge calls each reach the host recorder as event code 133, in call
 * order, with each call's arguments under their own bundle keys.
 */
package cn.jiguang.commons.bridge;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import cn.jiguang.api.JCoreManager;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCoreBridgeTest {

    @Test
    public void eachCallReachesTheHostAsEvent133WithItsKeys() {
        // Clears events left by earlier tests, so indexes 0 to 3 line up with the four calls
        // below.
        JCoreManager.clearEvents();
        JCoreBridge.sendDebugStatus("dbg");
        JCoreBridge.sendHttpRequest("GET", "http://localhost/x", Collections.singletonMap("A", "b"), null);
        JCoreBridge.sendDataStatus("ok");
        JCoreBridge.sendDataCount(7);

        List<JCoreManager.Event> events = JCoreManager.events();
        assertEquals(4, events.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(133, events.get(i).code);
            // The sm values follow call order: 1 for the debug status up to 4 for the data count.
            assertEquals(i + 1, events.get(i).bundle.getInt("sm"));
        }
        assertEquals("dbg", events.get(0).bundle.getString("ds"));
        Bundle http = events.get(1).bundle;
        assertEquals("GET", http.getString("m"));
        assertEquals("http://localhost/x", http.getString("u"));
        // The header map arrives as JSON text, so the one-entry map becomes {"A":"b"}.
        assertEquals("{\"A\":\"b\"}", http.getString("h"));
        assertEquals("ok", events.get(2).bundle.getString("ds"));
        assertEquals(7, events.get(3).bundle.getInt("dc"));
    }
}
