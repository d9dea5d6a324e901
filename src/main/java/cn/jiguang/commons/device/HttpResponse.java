/*
 * Mutable holder that HttpUtils fills in for one HTTP exchange: the status code, headers, raw body
 * bytes and their UTF-8 string, and the request URL.
 */
package cn.jiguang.commons.device;

import java.util.HashMap;
import java.util.Map;

public final class HttpResponse {
    private Map<String, String> headers;
    private int responseCode;
    private String responseBody;
    private byte[] responseBytes;
    private String requestUrl;

    public HttpResponse(String url) {
        // -1 means no status was received; HttpUtils also uses it for client-side failures.
        this.responseCode = -1;
        this.headers = new HashMap<>();
        this.requestUrl = url;
    }

    public HttpResponse() {
        this.responseCode = -1;
        this.headers = new HashMap<>();
    }

    public final String getResponseBody() {
        return this.responseBody;
    }

    public final void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }

    public final byte[] getResponseBytes() {
        return this.responseBytes;
    }

    public final void setResponseBytes(byte[] responseBytes) {
        this.responseBytes = responseBytes;
    }

    public final int getResponseCode() {
        return this.responseCode;
    }

    public final void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public final Map<String, String> getHeaders() {
        return this.headers;
    }

    /**
     * A repeated key replaces the earlier value; HttpUtils joins multi-valued headers into one
     * string before adding them.
     */
    public final void addHeader(String key, String value) {
        if (this.headers != null) {
            this.headers.put(key, value);
        }
    }

    /**
     * Headers, raw bytes and the URL are left out of this output.
     */
    public final String toString() {
        return "HttpResponse{responseBody='" + this.responseBody + '\'' + ", responseCode=" + this.responseCode + '}';
    }
}
