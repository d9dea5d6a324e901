package cn.jiguang.commons;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.device.ActiveConfigManager;
import cn.jiguang.commons.device.AppContextHolder;
import cn.jiguang.commons.exceptionstats.ExceptionStats;
import cn.jiguang.commons.scheduler.DataCollectionScheduler;
import cn.jiguang.commons.screen.ScreenMonitor;
import cn.jiguang.commons.userconfig.ConfigManager;
import cn.jiguang.commons.userconfig.UserConfigManager;

import org.json.JSONArray;

/**
 * What the host calls to set the module going: the app context, the SDK state, the server's
 * per-item config and the user's switches, then the heartbeat, screen monitoring, the
 * exception stats and the app-config fetch.
 */
public final class CommonsStarter {

    private CommonsStarter() {
    }

    public static void start(Context context, Bundle sdkState, JSONArray itemConfig, Bundle userSwitches) {
        AppContextHolder.init(context);
        SDKStateManager.getInstance().updateConfig(sdkState);
        ConfigManager.getInstance().updateConfig(itemConfig);
        UserConfigManager.getInstance().updateConfig(userSwitches);
        DataCollectionScheduler.getInstance().start();
        ScreenMonitor.getInstance().enableMonitoring();
        ExceptionStats.getInstance().reportIfDue();
        ActiveConfigManager.getInstance().loadConfig();
    }
}
