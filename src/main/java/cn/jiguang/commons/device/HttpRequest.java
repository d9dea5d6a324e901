package cn.jiguang.commons.device;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

/**
 * One request for HttpUtils. Nothing here sets a network, timeouts, a trust manager or a host
 * verifier, so HttpUtils uses its defaults for them; a null method means its default for the call.
 */
public final class HttpRequest {
    private final String url;
    private final Map<String, String> headers = new HashMap<>();
    private String method;
    private byte[] body;
    private Object tag;

    public HttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** An android.net.Network to send through, or null for the default one. */
    public Object getNetwork() {
        return null;
    }

    public int getConnectTimeout() {
        return -1;
    }

    public int getReadTimeout() {
        return -1;
    }

    public boolean isFollowRedirects() {
        return true;
    }

    public X509TrustManager getTrustManager() {
        return null;
    }

    public HostnameVerifier getHostnameVerifier() {
        return null;
    }
}
