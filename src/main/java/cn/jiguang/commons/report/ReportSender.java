package cn.jiguang.commons.report;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.api.JCoreManager;
import cn.jiguang.commons.device.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

/** The module's one report sender: it hands each report to the host, the SDK's core. */
public class ReportSender {

    /** A report goes to the host as action "report" with the JSON as its value. */
    public static void send(JSONObject json) {
        send(AppContextHolder.getContext(), json);
    }

    public static void send(Context context, JSONObject json, String type) throws JSONException {
        json.put("type", type);
        send(context, json);
    }

    private static void send(Context context, JSONObject json) {
        JCoreManager.onEvent(context, "report", 0, json.toString(), null);
    }

    /** A bundle goes to the host under the action that it carries. */
    public static void dispatch(Bundle bundle) {
        JCoreManager.onEvent(AppContextHolder.getContext(), bundle.getString("action"), 0, null, bundle);
    }
}
