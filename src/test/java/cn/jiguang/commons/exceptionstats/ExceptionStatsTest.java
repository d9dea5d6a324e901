/*
 * Checks that ExceptionStats saves each recorded code under its type with a running count. The
 * code then goes into the next due report as code_count, and a later report leaves it out.
 * reportNow clears the host's events, runs the given report and polls for an event that mentions
 * exception_stats.
 */
package cn.jiguang.commons.exceptionstats;

import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.datacollect.DataManagerTest;
import cn.jiguang.commons.device.AppContextHolder;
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
        // Config item 3101 is put in use as already fetched before anything is recorded, so the
        // report path makes no config request.
        ConfigManagerTest.use(new JSONArray().put(new JSONObject().put("ci", 3101)));
        ExceptionStats stats = ExceptionStats.getInstance();
        // Two recordings of code 3000 are stored as type "9" with count 2, which appears in the
        // report as "3000_2".
        stats.recordCode9Or15(3000);
        stats.recordCode9Or15(3000);
        assertTrue(DataManagerTest.savedStat("9", "3000", 2));
        String report = reportNow(stats::reportIfDue);
        assertTrue(String.valueOf(report), report != null && report.contains("3000_2"));

        stats.recordCode4(4000);
        assertTrue(DataManagerTest.savedStat("4", "4000", 1));
        report = reportNow(stats::reportIfDue);
        // The second report carries only the new code 4000 with count 1; code 3000, already
        // reported, must not appear again.
        assertTrue(String.valueOf(report), report != null && report.contains("4000_1") && !report.contains("3000"));
    }

    /** Runs the report and waits up to three seconds for the exception-stats report to reach the host. */
    public static String reportNow(Runnable report) throws Exception {
        // Events are cleared first so a report from an earlier step cannot be matched.
        JCoreManager.clearEvents();
        report.run();
        // Sixty rounds of 50 ms give the three-second wait; if no event mentions exception_stats
        // by then, the result is null.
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
