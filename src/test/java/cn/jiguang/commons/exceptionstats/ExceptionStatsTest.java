package cn.jiguang.commons.exceptionstats;

import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.device.FileUtils2;
import cn.jiguang.commons.schedule.DigestAlgorithms;
import cn.jiguang.commons.userconfig.ConfigManagerTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExceptionStatsTest {

    @Test
    public void recordedCodesAreReportedWhenDueAndNotSentAgain() throws Exception {
        AppContextHolder.init(RuntimeEnvironment.getApplication());
        ConfigManagerTest.use(new JSONArray().put(new JSONObject().put("ci", 3101)));
        ExceptionStats stats = ExceptionStats.getInstance();
        stats.recordCode9Or15(3000);
        stats.recordCode9Or15(3000);
        assertTrue(awaitSaved("3000"));
        String report = reportNow(stats);
        assertTrue(String.valueOf(report), report != null && report.contains("3000_2"));

        stats.recordCode4(4000);
        assertTrue(awaitSaved("4000"));
        report = reportNow(stats);
        assertTrue(String.valueOf(report), report != null && report.contains("4000_1") && !report.contains("3000"));
    }

    static boolean awaitSaved(String code) throws Exception {
        for (int i = 0; i < 60; i++) {
            if (String.valueOf(FileUtils2.readInternalJson(DigestAlgorithms.CacheConfig.exceptionStatsFile)).contains(code)) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static String reportNow(ExceptionStats stats) throws Exception {
        JCoreManager.clearEvents();
        stats.reportIfDue();
        for (int i = 0; i < 60; i++) {
            for (JCoreManager.Event event : JCoreManager.events()) {
                if (event.value != null && event.value.contains("exception_stats")) {
                    return event.value;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
