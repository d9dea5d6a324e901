/*
 * Checks two DeviceUtils formats. The screen resolution must be width*height from the display
 * metrics. The default time zone's offset must be given as signed whole hours.
 */
package cn.jiguang.commons.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.DisplayMetrics;

import cn.jiguang.commons.device.AppContextHolder;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {

    @Test
    public void screenResolutionIsWidthByHeight() {
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // The expected text is built from the same display metrics, so a display 320 wide and 470
        // high would give "320*470"; the test holds for any screen size.
        assertEquals(dm.widthPixels + "*" + dm.heightPixels, DeviceUtils.getScreenResolution());
    }

    @Test
    public void timeZoneOffsetIsSignedHours() {
        // TimeZone.setDefault changes the JVM-wide default, so the earlier zone is kept and put
        // back in finally even if an assertion fails.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            // GMT+08:00 gives "+8" and GMT-05:00 gives "-5"; GMT gives "0", with no sign.
            assertEquals("+8", DeviceUtils.getTimeZoneOffset());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
            assertEquals("-5", DeviceUtils.getTimeZoneOffset());
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            assertEquals("0", DeviceUtils.getTimeZoneOffset());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
