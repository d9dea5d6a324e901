/*
 * Sets each logging flag in LogConfig to a value other than its default and reads it back, so a
 * key mix-up between a setter and its getter fails the test.
 */
package cn.jiguang.logconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogConfigTest {

    @Test
    public void flagsAreReadBackAsSet() {
        Context context = RuntimeEnvironment.getApplication();
        LogConfig.setExternalLogEnabled(context, true);
        LogConfig.setLogLastTimestamp(context, 1234L);
        LogConfig.setLogRefCount(context, 3);
        LogConfig.setLocalUploadEnable(context, true);
        // The value 2 only needs to come back unchanged; the test gives it no other meaning.
        LogConfig.setServerUploadState(context, 2);
        assertTrue(LogConfig.isExternalLogEnabled(context));
        assertEquals(1234L, LogConfig.getLogLastTimestamp(context));
        assertEquals(3, LogConfig.getLogRefCount(context));
        assertTrue(LogConfig.isLocalUploadEnable(context));
        assertEquals(2, LogConfig.getServerUploadState(context));
    }
}
