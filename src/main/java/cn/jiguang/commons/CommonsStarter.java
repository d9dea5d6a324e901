package cn.jiguang.commons;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.device.ActiveConfigManager;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.scheduler.DataCollectionScheduler;
import cn.jiguang.commons.screen.ScreenMonitor;
import cn.jiguang.commons.userconfig.UserConfigManager;

/**
 * What the host calls to set the module going: the app context, the SDK state and the user's
 * switches, then the heartbeat (which fetches the server's per-item config), screen monitoring,
 * the exception stats and the app-config fetch.
 */
public final class CommonsStarter {

    private CommonsStarter() {
    }

    public static void start(Context context, Bundle sdkState, Bundle userSwitches) {
        AppContextHolder.init(context);
        SDKStateManager.getInstance().updateConfig(sdkState);
        UserConfigManager.getInstance().updateConfig(userSwitches);
        DataCollectionScheduler.getInstance().start();
        ScreenMonitor.getInstance().enableMonitoring();
        ExceptionStats.getInstance().reportIfDue();
        ActiveConfigManager.getInstance().loadConfig();
    }
}
