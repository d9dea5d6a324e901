/*
 * Checks that JNAction loads the native jutils library, first by a plain library search and then
 * by absolute path. A path that does not exist gives false instead of an exception.
 */
package cn.jiguang.internal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JNActionTest {

    @Test
    public void loadFindsTheLibraryOnTheLibraryPath() {
        assertTrue(JNAction.load());
    }

    @Test
    public void loadPathLoadsTheLibraryAndRefusesMissingOnes() {
        // The path is relative to the working directory of the run, so the library must have been
        // built into target/native there.
        File lib = new File("target/native/libjutils.so");
        assertTrue(JNAction.loadPath(lib.getAbsolutePath()));
        assertFalse(JNAction.loadPath(new File("target/native/missing.so").getAbsolutePath()));
    }
}
