package cn.jiguang.commons.exceptionstats;

import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.device.FileUtils2;
import cn.jiguang.commons.schedule.DigestAlgorithms;
import cn.jiguang.commons.userconfig.ConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionStatsTest {

    @Test
    public void recordedCodesLandInTheFileAndAreReportedWhenDue() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        ConfigManager.getInstance().updateConfig(new JSONArray().put(new JSONObject().put("ci", 3101)));
        JCoreManager.clearEvents();
        ExceptionStats stats = ExceptionStats.getInstance();
        stats.recordCode9Or15(3000);
        stats.recordCode9Or15(3000);

        String file = DigestAlgorithms.CacheConfig.exceptionStatsFile;
        String saved = null;
        for (int i = 0; i < 60 && (saved == null || !saved.contains("3000")); i++) {
            Thread.sleep(50);
            saved = String.valueOf(FileUtils2.readInternalJson(file));
        }
        assertTrue(saved, saved.contains("3000"));

        stats.reportIfDue();
        String report = null;
        for (int i = 0; i < 60 && report == null; i++) {
            for (JCoreManager.Event event : JCoreManager.events()) {
                if (event.value != null && event.value.contains("exception_stats")) {
                    report = event.value;
                }
            }
            Thread.sleep(50);
        }
        assertTrue(String.valueOf(report), report != null && report.contains("3000"));
    }
}
