/*
 * Decodes a response bundle into JSON and keeps its serial number in a static field.
 */
package cn.jiguang.commons.device;

import android.os.Bundle;

import java.nio.ByteBuffer;

import org.json.JSONObject;

import cn.jiguang.commons.log.Logger;

public final class CmdUtils {
    private static long responseSerial;
    private static long serial = 1;

    /**
     * `RESPONSE_BODY` is read as an 8-byte serial, a 2-byte length, then that many UTF-8 bytes of
     * JSON, in `ByteBuffer`'s default big-endian order. A missing body, a negative length, a short
     * buffer or bad JSON gives null.
     */
    public static JSONObject parseBundleToJson(Bundle resp){
        try {
            ByteBuffer responseBuffer = ByteBuffer.wrap(resp.getByteArray("RESPONSE_BODY"));
            responseSerial = responseBuffer.getLong();
            short jsonLen = responseBuffer.getShort();
            byte[] bytes = new byte[jsonLen];
            responseBuffer.get(bytes);
            String jsonString = new String(bytes, "UTF-8");
            Logger.debug("JCmdUtils","parseBundle2Json content: " + jsonString);
            return new JSONObject(jsonString);
        }catch (Throwable e){
            Logger.warn("JCmdUtils","parseBundle2Json exception:" + e.getMessage());
            return null;
        }
    }
}
