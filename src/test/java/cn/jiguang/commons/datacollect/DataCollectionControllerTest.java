package cn.jiguang.commons.datacollect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.model.DataConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionControllerTest {

    @Test
    public void protectionWindowCountsFromRegistrationAndEnds() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        DataConfig config = new DataConfig();
        config.setId(1200);
        config.setRegisterProtectionTime(60 * 60 * 1000L);
        Bundle state = new Bundle();
        state.putString("regId", "reg-1");
        SDKStateManager.getInstance().updateConfig(state);

        assertTrue(DataCollectionController.getInstance().isWithinInterval(config));
        config.setRegisterProtectionTime(1L);
        Thread.sleep(5);
        assertFalse(DataCollectionController.getInstance().isWithinInterval(config));
    }
}
