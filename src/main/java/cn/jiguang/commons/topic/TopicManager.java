/*
 * Holds a fixed list of collectors and, on each heartbeat, asks the collection controller per tag
 * whether that topic is due, then calls requestCollect with the device-info pool on each due one.
 * The battery and wifi collectors each fetch one snapshot, turn it into JSON and report it to
 * SDKStateManager under their tag; a missing snapshot sends nothing.
 */
package cn.jiguang.commons.topic;

import cn.jiguang.commons.datacollect.DataCollectionController;
import cn.jiguang.commons.datacollect.DataManager;
import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.location.WifiLocator;
import cn.jiguang.commons.log.Logger;
import cn.jiguang.commons.model.BatteryInfo;
import cn.jiguang.commons.model.LocationWifiInfo;
import cn.jiguang.commons.schedule.CollectTask;
import cn.jiguang.commons.screen.ScreenMonitor;
import cn.jiguang.commons.threadpool.ThreadPoolManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the topics' collectors on each heartbeat. A topic runs when DataCollectionController
 * allows it (its item id and interval come from DataTypeRegistry through the controller).
 */
public class TopicManager {
    private static final TopicManager INSTANCE = new TopicManager();

    /**
     * Arrays.asList gives a fixed-size list, so adding a collector means editing this call;
     * heartbeats check them in this order.
     */
    private final List<CollectTask> collectors = Arrays.asList(
            ScreenMonitor.getInstance(), new BatteryCollector(), new WifiLocationCollector());

    private TopicManager() {
    }

    public static TopicManager getInstance() {
        return INSTANCE;
    }

    public void onHeartbeat() {
        // Read once so every collector in one heartbeat is judged against the same time.
        long now = System.currentTimeMillis();
        for (CollectTask task : collectors) {
            if (DataCollectionController.getInstance().shouldCollectTopic(task.getTag(), now)) {
                task.requestCollect(ThreadPoolManager.PoolType.DEVICE_INFO);
            }
        }
    }

    /** Item 1200, reported as the topic's own type. */
    static final class BatteryCollector extends CollectTask {
        @Override
        public String getTag() {
            return "JBattery";
        }

        @Override
        public void collect(boolean isForce) {
            // isForce is passed straight to DataManager together with item id 1200.
            BatteryInfo info = DataManager.getInstance().getTyped(BatteryInfo.class, 1200, isForce);
            if (info != null) {
                SDKStateManager.getInstance().report(info.toFullJson(), getTag());
            }
        }
    }

    /** The wifi list for location, reported as the topic's own type. */
    static final class WifiLocationCollector extends CollectTask {
        @Override
        public String getTag() {
            return "JLocation";
        }

        @Override
        public void collect(boolean isForce) {
            // The list is raw, so each element is cast below; an element of another type throws
            // ClassCastException, caught at the end so nothing is reported.
            List list = WifiLocator.collectWifiList(isForce);
            if (list == null || list.isEmpty()) {
                Logger.info(getTag(), "no wifi for location");
                return;
            }
            try {
                JSONArray wifi = new JSONArray();
                for (Object item : list) {
                    LocationWifiInfo info = (LocationWifiInfo) item;
                    // Each access point becomes one object with the keys ssid, mac, level, state
                    // and time.
                    wifi.put(new JSONObject().put("ssid", info.ssid).put("mac", info.macAddress)
                            .put("level", info.level).put("state", info.state).put("time", info.time));
                }
                SDKStateManager.getInstance().report(new JSONObject().put("wifi", wifi), getTag());
            } catch (Exception e) {
                Logger.warn(getTag(), "wifi report err:" + e.getMessage());
            }
        }
    }
}
