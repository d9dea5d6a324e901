/*
 * Forwards debug status, data status, report counts and proxied HTTP requests to
 * JCoreManager.onEvent, each as a Bundle under the same event code. The "sm" int tells the
 * receiver which kind it is: 1 debug, 2 HTTP, 3 data status, 4 count. Only the HTTP call returns
 * the result and lets exceptions escape; the others swallow them.
 */
package cn.jiguang.commons.bridge;

import android.os.Bundle;

import cn.jiguang.api.JCoreManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JCoreBridge {
    /**
     * 将debug状态的运行信息通过 JCoreManager 事件发出
     */
    public static void sendDebugStatus(String status) {
        // Catches Throwable, not just Exception, so even errors raised on the event path never
        // reach the caller.
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("sm", 1);
            bundle.putString("ds", status);
            JCoreManager.onEvent(null, null, 133, null, bundle);
        } catch (Throwable e) {
        }
    }

    /**
     * 代理发送 http 请求
     *
     * @param method POST/GET
     */
    public static Object sendHttpRequest(String method, String url, Map<String, String> headers, byte[] body) {

        Bundle bundle = new Bundle();
        bundle.putString("m", method);
        bundle.putString("u", url);
        // Headers go as a JSON string; a null or empty map, or one that fails to serialize, puts
        // null under "h".
        bundle.putString("h", headers != null ? mapToJsonString(headers) : null);
        bundle.putByteArray("b", body);
        bundle.putInt("sm", 2);
        return JCoreManager.onEvent(null, null, 133, null, bundle);
    }

    /**
     * 将数据上报状态发给相应模块
     */
    public static void sendDataStatus(String status) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("sm", 3);
            bundle.putString("ds", status);
            JCoreManager.onEvent(null, null, 133, null, bundle);
        } catch (Exception e) {
        }
    }


    /**
     * 发送上报的数据量
     */
    public static void sendDataCount(int count) {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("sm", 4);
            bundle.putInt("dc", count);
            JCoreManager.onEvent(null, null, 133, null, bundle);
        } catch (Exception e) {
        }
    }



    public static String mapToJsonString(Map<String, String> header) {
        // Example: a map holding k→v gives {"k":"v"}; null and empty maps both return null.
        if (header != null && header.size() > 0) {
            JSONObject heads = new JSONObject();
            try {
                for (String key : header.keySet()) {
                    heads.put(key, header.get(key));
                }
                return heads.toString();
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }
}
