/*
 * Checks app facts read through the Robolectric package manager and system services. These are
 * labels and first install times from PackageUtils, foreground seconds from UsageStatsCollector
 * under the usage-stats app-op, and the device type verdict. It also covers the current process's
 * cgroups, the per-command limits of CmdCollectController and the notification switch. install()
 * registers a package with a label and an install time, and setUp binds the application before
 * each test.
 */
package cn.jiguang.commons.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import cn.jiguang.commons.bean.ControlGroup;
import cn.jiguang.commons.model.AppInfo;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppFactsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
    }

    /**
     * Builds a PackageInfo whose ApplicationInfo carries a non-localized label, so getAppLabel has
     * a label to return.
     */
    private void install(String packageName, String label, long installed) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = installed;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void installedAppsGiveTheirLabelsAndInstallTimes() {
        install("com.example.mail", "Mail", 1000L);
        install("com.example.maps", "Maps", 2000L);
        PackageInfo mail = PackageUtils.getPackageInfo("com.example.mail", true);
        PackageInfo maps = PackageUtils.getPackageInfo("com.example.maps", true);
        assertEquals("Mail", PackageUtils.getAppLabel(mail));
        assertEquals("Maps", PackageUtils.getAppLabel(maps));
        assertEquals(1000L, PackageUtils.getFirstInstallTime(mail, true));
        assertEquals(2000L, PackageUtils.getFirstInstallTime(maps, true));
        // With false as the second argument, the install time comes back as 0.
        assertEquals(0L, PackageUtils.getFirstInstallTime(maps, false));

        AppInfo first = new AppInfo();
        first.packageName = "com.example.mail";
        AppInfo second = new AppInfo();
        second.packageName = "com.example.mail";
        // Two AppInfo objects sharing only the package name are equal, so the HashSet keeps one.
        assertEquals(1, new HashSet<>(Arrays.asList(first, second)).size());
    }

    @Test
    public void labelsLoseTabsAndLineBreaksAndAreCutToThirtyBytes() {
        install("com.example.notes", "Notes\tPro", 1000L);
        install("com.example.long", "Weather\nForecast for the whole week", 1000L);
        assertEquals("NotesPro", PackageUtils.getAppLabel(PackageUtils.getPackageInfo("com.example.notes", true)));
        // Tabs and line breaks are dropped first, then the label is cut to 30 bytes.
        // "WeatherForecast for the whole week" is 34 ASCII bytes, so it keeps its first 30, ending
        // in a space.
        assertEquals("WeatherForecast for the whole ", PackageUtils.getAppLabel(PackageUtils.getPackageInfo("com.example.long", true)));
    }

    @Test
    public void usageStatsGiveEachAppsForegroundSecondsOnlyWithTheGrant() {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = Shadows.shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        for (String pkg : new String[]{"com.example.mail", "com.example.maps"}) {
            // Mail gets 90500 ms and maps gets 30000 ms of foreground time, in a daily bucket that
            // ends now.
            usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(pkg).setFirstTimeStamp(now - 1000L).setLastTimeStamp(now)
                    .setTotalTimeInForeground(pkg.endsWith("mail") ? 90500L : 30000L).build());
        }
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        int uid = app.getApplicationInfo().uid;
        // MODE_IGNORED for this app's usage-stats op gives an empty map.
        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(UsageStatsCollector.collectUsageStats().isEmpty());

        Shadows.shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Map<String, AppActiveInfo> stats = UsageStatsCollector.collectUsageStats();
        // Milliseconds become whole seconds with the remainder dropped, so 90500 ms gives 90.
        assertEquals(90L, stats.get("com.example.mail").foregroundTime);
        assertEquals(30L, stats.get("com.example.maps").foregroundTime);

        // The day that is queried is the local one: each zone gets its own midnight.
        TimeZone zone = TimeZone.getDefault();
        try {
            // Zones twelve hours behind and fourteen hours ahead of UTC put local midnight on
            // different UTC days, so each must get its own start.
            for (String id : new String[]{"Etc/GMT+12", "Etc/GMT-14"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(id));
                Calendar midnight = Calendar.getInstance();
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);
                // getDayStart is reached by reflection and must equal today's local midnight built
                // with Calendar.
                assertEquals(midnight.getTimeInMillis(), (long) (Long) ReflectionHelpers.callStaticMethod(UsageStatsCollector.class, "getDayStart"));
            }
        } finally {
            // The default zone is restored so later tests do not run in a shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deviceTypeIsAJsonVerdict() throws Exception {
        JSONObject type = DeviceTypeUtils.detectDeviceType();
        // The verdict always carries result and resultDesc, whatever the shadow device reports.
        assertTrue(type.toString(), type.has("result") && type.has("resultDesc"));

        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.type.embedded", true);
        // With the embedded system feature turned on, result becomes 9.
        assertEquals("embedded", 9, DeviceTypeUtils.detectDeviceType().getInt("result"));
    }

    @Test
    public void processCgroupsAreReadFromProc() {
        // Reads the cgroups of the JVM's own pid, so at least one entry must be found.
        ProcCgroup cgroup = ProcCgroup.forProcess((int) ProcessHandle.current().pid());
        assertFalse(cgroup.entries.isEmpty());
        ControlGroup first = cgroup.entries.get(0);
        assertNotNull(first.path);
        // Looking up the first controller named by the first entry returns that same entry.
        assertEquals(first, cgroup.findByController(first.controllers.split(",")[0]));
    }

    @Test
    public void commandIsAllowedUntilItsPeriodLimit() throws Exception {
        JSONObject paras = new JSONObject().put("cmd", 4).put("content",
                new JSONObject().put("col_delay_times", 1).put("hour_on", 24).put("hour_times", 2));
        CmdCollectController controller = CmdCollectController.getInstance();
        // The command is refused before increaseColdStartCount. After one cold start it passes
        // twice, matching hour_times 2, and is refused on the third call.
        assertFalse(controller.checkCollect(4, paras));
        controller.increaseColdStartCount();
        assertTrue(controller.checkCollect(4, paras));
        assertTrue(controller.checkCollect(4, paras));
        assertFalse(controller.checkCollect(4, paras));
        // A cmd of 5 checked against paras whose cmd is 4 is refused.
        assertFalse(controller.checkCollect(5, paras));
    }

    @Test
    public void notificationStateFollowsTheSystemSwitch() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Shadows.shadowOf(manager).setNotificationsEnabled(true);
        assertTrue(NotificationUtils.isNotificationEnabled(app));
        Shadows.shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(NotificationUtils.isNotificationEnabled(app));
    }
}
