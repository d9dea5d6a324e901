package cn.jiguang.commons.device;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Accepts a connection only for the host that the request named, with a certificate that the
 * platform's verifier accepts for it.
 */
final class HostMatchVerifier implements HostnameVerifier {
    private final String host;

    HostMatchVerifier(String host) {
        this.host = host;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return host != null && host.equalsIgnoreCase(hostname)
                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
