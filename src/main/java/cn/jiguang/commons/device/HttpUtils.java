/*
 * Sends an HttpRequest over HttpURLConnection and returns an HttpResponse in every case, using
 * code -1 plus a message body for failures. execute checks the request, SDK auth state and
 * connectivity, then executeWithRetry makes up to three attempts with exponential backoff and
 * jitter, choosing from the status code or the error text whether to try again. doRequest performs
 * one exchange: it applies timeouts, headers and optional TLS settings, writes the body, and reads
 * the response through readResponseBody under a 10 MiB cap. Client exceptions are encoded into the
 * body as "CLIENT_EXCEPTION|class|message", which the retry loop parses back for logging.
 */
package cn.jiguang.commons.device;

import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.commons.datacollect.SDKStateManager;
import cn.jiguang.commons.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpUtils {
    /**
     * Total attempts, counting the first request.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Backoff before retry n is BASE_DELAY_MS * 2^(n-1), capped at MAX_DELAY_MS.
     */
    private static final long BASE_DELAY_MS = 1000;
    private static final long MAX_DELAY_MS = 30 * 1000;

    /**
     * Jitter spans ±5% of the delay, because Math.random() - 0.5 lies in [-0.5, 0.5).
     */
    private static final double JITTER_FACTOR = 0.1;
    /**
     * Response bodies larger than 10 MiB are discarded by readResponseBody.
     */
    private static final int DEFAULT_MAX_RESPONSE_SIZE = 10 * 1024 * 1024;
    /**
     * Initial capacity of the body buffer; it still grows up to the 10 MiB cap.
     */
    private static final int SMALL_BUFFER_SIZE = 1024 * 32;

    /**
     * Each thread keeps its own SecureRandom for TLS setup. The WeakReference lets the garbage
     * collector reclaim it, after which doRequest creates a new one.
     */
    private static final ThreadLocal<WeakReference<SecureRandom>> secureRandomHolder = new SecureRandomHolder();

    /**
     * The request object itself is changed to POST before execution.
     */
    public static HttpResponse post(HttpRequest request) {
        if (request == null) {
            return null;
        }
        request.setMethod("POST");
        return execute(request);
    }

    /**
     * Failing checks return at once with code -1 and a reason body, without retrying: a null
     * request, an empty URL, an SDK that is not authed, or no network. Only requests that pass
     * every check go to executeWithRetry.
     */
    public static HttpResponse execute(HttpRequest request) {
        if (request == null) {
            HttpResponse response = new HttpResponse("");
            response.setResponseCode(-1);
            response.setResponseBody("request is null");
            return response;
        }
        String urlStr = request.getUrl();
        if (TextUtils.isEmpty(urlStr)) {
            HttpResponse response = new HttpResponse("");
            response.setResponseCode(-1);
            response.setResponseBody("url is null or empty");
            return response;
        }
        if (!SDKStateManager.getInstance().isAuthed()) {
            HttpResponse response = new HttpResponse(urlStr);
            response.setResponseCode(-1);
            response.setResponseBody("no auth");
            return response;
        }
        if (!NetworkUtils.isConnected()) {
            HttpResponse response = new HttpResponse(urlStr);
            response.setResponseCode(-1);
            response.setResponseBody("no network connection");
            return response;
        }
        return executeWithRetry(request);
    }

    /**
     * The log line shows POST when the method is null, while doRequest falls back to GET. Whatever
     * the outcome, the request's tag is cleared in the finally block.
     */
    private static HttpResponse executeWithRetry(HttpRequest request) {
        String urlStr = request.getUrl();
        String method = request.getMethod() != null ? request.getMethod() : "POST";
        long startTime = System.currentTimeMillis();

        try {
            long delay;
            for (int i = 1; i <= MAX_RETRIES; i++) {
                boolean isPost = "POST".equalsIgnoreCase(method);
                Logger.info("JHttpUtils", String.format("http request attempt %d/%d, method:%s, url:%s",
                        i, MAX_RETRIES, isPost ? "POST" : "other", urlStr));
                HttpResponse response = doRequest(request);
                // Only exactly 200 counts as success; a 201 or 204 goes through the non-retry path
                // below and is logged as a warning.
                if (response != null && response.getResponseCode() == 200) {
                    long totalTime = System.currentTimeMillis() - startTime;
                    Logger.info("JHttpUtils", String.format("http request successful on attempt %d, total time:%dms",
                            i, totalTime));
                    return response;
                }
                boolean shouldRetry = false;
                // On the last attempt shouldRetry stays false, so the loop always returns a
                // response by its third pass.
                if (i < MAX_RETRIES) {
                    if (response == null) {
                        shouldRetry = true;
                    } else {
                        int responseCode = response.getResponseCode();
                        if (responseCode >= 200 && responseCode < 300) {
                            shouldRetry = false;
                        } else if (responseCode >= 300 && responseCode < 400) {
                            shouldRetry = false;
                        } else if (responseCode >= 400 && responseCode < 500) {
                            shouldRetry = false;
                        } else if (responseCode >= 500 && responseCode < 600) {
                            // 5xx 服务器错误（504除外）
                            // 504网关超时不重试，其他5xx错误可重试
                            if (responseCode == 504) {
                                shouldRetry = false;
                            } else {
                                // With three attempts, a 5xx other than 504 is retried only after
                                // attempt 1. Attempt 2 returns the response, so a 5xx gets at most
                                // two attempts.
                                shouldRetry = i < MAX_RETRIES - 1;
                            }
                        } else if (responseCode < 0) {
                            // Negative codes come from setErrorResponse, so the body is the
                            // encoded client exception. It is retried unless its text names a
                            // malformed URL, an invalid method or an unresolvable host; a failed
                            // connection is retried only after attempt 1.
                            String errorBody = response.getResponseBody();
                            if (errorBody != null) {
                                String lowerError = errorBody.toLowerCase();
                                shouldRetry = !(lowerError.contains("malformed url") ||
                                                      lowerError.contains("invalid method") ||
                                                      lowerError.contains("unable to resolve host") ||
                                                      lowerError.contains("unknown host") ||
                           (lowerError.contains("failed to create connection") && i > 1));
                            } else {
                                shouldRetry = true;
                            }
                        }
                    }
                }
                
                if (!shouldRetry) {
                    int responseCode = response.getResponseCode();
                    String errorBody = response.getResponseBody();
                    
                    String errorDetail = null;
                    if (isClientException(errorBody)) {
                        // Splitting with limit 3 keeps pipes inside the message. For example,
                        // "CLIENT_EXCEPTION|java.io.IOException|a||b" gives class
                        // "java.io.IOException" and message "a|b" once the "||" escape is undone,
                        // and only the message is logged.
                        String[] parsed = isClientException(errorBody) ? 
                                (errorBody.split("\\|", 3).length >= 3 ?
                                        new String[]{errorBody.split("\\|", 3)[1], errorBody.split("\\|", 3)[2].replace("||", "|")} : null) : null;
                        if (parsed != null && parsed.length >= 2) {
                            errorDetail = parsed[1];
                        } else {
                            errorDetail = errorBody;
                        }
                    } else {
                        errorDetail = errorBody;
                    }
                    Logger.warn("JHttpUtils", String.format("not retrying on attempt %d, response code:%d, error:%s",
                            i, responseCode, errorDetail));
                    return response;
                }
                if (i < MAX_RETRIES) {
                    // Attempt 1 waits about 1000 ms and attempt 2 about 2000 ms; the 30 s cap is
                    // not reached with three attempts. Jitter moves 1000 ms to somewhere between
                    // 950 and 1050.
                    delay = (long) (BASE_DELAY_MS * Math.pow(2, i - 1));
                    delay = Math.min(delay, MAX_DELAY_MS);
                    
                    double jitter = delay * JITTER_FACTOR * (Math.random() - 0.5);
                    delay = delay + (long) jitter;
                    
                    // Keeps at least 100 ms between attempts.
                    delay = Math.max(delay, 100);
                    String errorInfo = response.getResponseBody();
                    Logger.info("JHttpUtils", String.format("request failed, retrying in %dms%s", 
                            delay, 
                            errorInfo != null ? ", error:" + errorInfo : ""));
                    long timeToWait = delay;
                    try {
                        Thread.sleep(timeToWait);
                    } catch (InterruptedException e) {
                        // The interrupt flag is set again so callers can see it; the loop still
                        // goes on to the next attempt.
                        Thread.currentThread().interrupt();
                        // 中断时继续循环
                    }
                }
            }
            
            long totalTime = System.currentTimeMillis() - startTime;
            Logger.warn("JHttpUtils", String.format("all retry attempts failed after %dms total time", totalTime));
            HttpResponse failedResponse = new HttpResponse(urlStr);
            failedResponse.setResponseCode(-1);
            failedResponse.setResponseBody("all retry attempts failed");
            return failedResponse;
            
        } finally {
            request.setTag(null);
        }
    }

    /**
     * Performs one exchange. Status, headers and body are read before disconnect in the finally
     * block. On an exception, a body the server did send is still returned with its status if one
     * can be read; otherwise the response carries -1 and an encoded client-exception message.
     */
    private static HttpResponse doRequest(HttpRequest request) {
        HttpURLConnection connection = null;
        int responseCode = -1;
        String urlStr = request.getUrl();
        String method = request.getMethod() != null ? request.getMethod() : "GET";
        byte[] body = request.getBody();
        Map<String, String> headers = request.getHeaders();

        try {
            Object network = request.getNetwork();
            // A Network from the request binds the connection to that network on API 21 and above;
            // otherwise the default route is used.
            if (network != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) ((Network) network).openConnection(url);
            } else {
                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestMethod(method);

            // Negative timeouts become 30 s. Zero is passed through, and HttpURLConnection treats
            // zero as no timeout.
            int connectTimeout = request.getConnectTimeout() >= 0 ? request.getConnectTimeout() : 30000;
            connection.setConnectTimeout(connectTimeout);

            int readTimeout = request.getReadTimeout() >= 0 ? request.getReadTimeout() : 30000;
            connection.setReadTimeout(readTimeout);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(request.isFollowRedirects());

            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with a null key or value are skipped.
                    if (key != null && value != null) {
                        connection.setRequestProperty(key, value);
                    }
                }
            }

            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
                X509TrustManager tm = request.getTrustManager();
                HostnameVerifier hv = request.getHostnameVerifier();
                try {
                    // A custom trust manager gets a fresh TLS SSLContext per request, seeded from
                    // the thread's cached SecureRandom. Without one, the connection's default
                    // socket factory stays in place.
                    if (tm != null) {
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        TrustManager[] tmArray = new TrustManager[]{tm};
                        WeakReference<SecureRandom> weakRef = secureRandomHolder.get();
                        SecureRandom secureRandom = weakRef != null ? weakRef.get() : null;
                        if (secureRandom == null) {
                            secureRandom = new SecureRandom();
                            WeakReference<SecureRandom> newWeakRef = new WeakReference<SecureRandom>(secureRandom);
                            secureRandomHolder.set(newWeakRef);
                        }
                        sslContext.init(null, tmArray, secureRandom);
                        httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                    if (hv != null) {
                        httpsConn.setHostnameVerifier(hv);
                    } else {
                        // Without a verifier from the request, one is built from the host of the
                        // connection's URL.
                        httpsConn.setHostnameVerifier(new HostMatchVerifier(httpsConn.getURL().getHost()));
                    }
                } catch (Throwable t) {
                    // TLS setup errors are only logged, and the request goes ahead with the
                    // connection's current settings.
                    Logger.warn("JHttpUtils", "set ssl config error:" + t.getMessage());
                }
            }

            // Output is enabled only for a non-empty body, so requests with no body send none.
            if (body != null && body.length > 0) {
                connection.setDoOutput(true);
                OutputStream os = null;
                try {
                    os = connection.getOutputStream();
                    os.write(body);
                    os.flush();
                } finally {
                    IoUtils.closeQuietly(os);
                }
            }

            // This call sends the request and blocks until the status line arrives or a timeout
            // throws.
            responseCode = connection.getResponseCode();

            HttpResponse response = new HttpResponse(urlStr);
            response.setResponseCode(responseCode);

            Map<String, List<String>> headerFields = connection.getHeaderFields();
            if (headerFields != null) {
                for (Map.Entry<String, List<String>> entry : headerFields.entrySet()) {
                    // The null key holds the HTTP status line and is skipped.
                    if (entry.getKey() != null) {
                        String key = entry.getKey();
                        List<String> values = entry.getValue();
                        String value;
                        if (values == null || values.isEmpty()) {
                            value = "";
                        } else if (values.size() == 1) {
                            value = values.get(0);
                        } else {
                            // Multiple values are joined with ", ", for example ["a", "b"] becomes
                            // "a, b".
                            StringBuilder sb = new StringBuilder(values.size() * 25);
                            for (int i = 0; i < values.size(); i++) {
                                if (i > 0) {
                                    sb.append(", ");
                                }
                                sb.append(values.get(i));
                            }
                            value = sb.toString();
                        }
                        response.addHeader(key, value);
                    }
                }
            }

            byte[] responseBytes = readResponseBody(connection, responseCode, DEFAULT_MAX_RESPONSE_SIZE);
            // A null result means the body could not be read or exceeded 10 MiB; the response then
            // keeps its status code with an empty body.
            if (responseBytes == null) {
                responseBytes = new byte[0];
            }
            response.setResponseBytes(responseBytes);
            
            String responseBody;
            if (responseBytes != null && responseBytes.length > 0) {
                responseBody = new String(responseBytes, "UTF-8");
            } else {
                responseBody = "";
            }
            response.setResponseBody(responseBody);

            return response;

        } catch (Throwable e) {
            Throwable th = e;
            Logger.warn("JHttpUtils", "execute request error: " + th.getMessage());
            HttpResponse response = new HttpResponse(urlStr);
            
            // If the failure came before a status was read, a second read of the status is tried,
            // which may also fail and give -1.
            if (responseCode == -1) {
                responseCode = getResponseCodeSafely(connection);
            }

            if (th instanceof ResponseSizeException) {
                setErrorResponse(response, th);
                return response;
            }

            try {
                if (connection != null) {
                    // Servers can send an error body even when the exchange threw; if any bytes
                    // can be read, they and the status replace the exception message.
                    byte[] responseBytes = readResponseBody(connection, responseCode, DEFAULT_MAX_RESPONSE_SIZE);
                    if (responseBytes != null && responseBytes.length > 0) {
                        response.setResponseCode(responseCode);
                        response.setResponseBytes(responseBytes);
                        String responseBody = new String(responseBytes, "UTF-8");
                        response.setResponseBody(responseBody);
                    } else {
                        setErrorResponse(response, th);
                    }
                } else {
                    setErrorResponse(response, th);
                }
            } catch (Throwable th2) {
                setErrorResponse(response, th);
            }

            return response;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Throwable th) {
                }
            }
        }
    }

    /**
     * Codes below 400 read the input stream first; -1 and 400 and above read the error stream
     * first. Each falls back to the other stream. No stream gives an empty array.
     */
    private static byte[] readResponseBody(URLConnection connection, int responseCode, long maxSize) {
        if (connection == null) {
            return new byte[0];
        }
        
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        InputStream inputStream = null;
        
        if (responseCode != -1 && responseCode < 400) {
            try {
                inputStream = connection.getInputStream();
            } catch (Throwable e) {
                // Ignore
            }
            
            if (inputStream == null) {
                try {
                    inputStream = httpConnection.getErrorStream();
                } catch (Throwable e) {
                    // Ignore
                }
            }
        } else {
            try {
                inputStream = httpConnection.getErrorStream();
            } catch (Throwable e) {
                // Ignore
            }
            
            if (inputStream == null) {
                try {
                    inputStream = connection.getInputStream();
                } catch (Throwable e) {
                    // Ignore
                }
            }
        }

        if (inputStream == null) {
            return new byte[0];
        }

        ByteArrayOutputStream baos = null;
        InputStream is = inputStream;
        long maxResponseSize = DEFAULT_MAX_RESPONSE_SIZE;
        try {
            if (is == null) {
                return new byte[0];
            }
            
            baos = new ByteArrayOutputStream(SMALL_BUFFER_SIZE);
            byte[] buffer = new byte[4096];
            int bytesRead;
            long totalBytesRead = 0;

            while ((bytesRead = is.read(buffer)) != -1) {
                totalBytesRead += bytesRead;
                // The running total is checked before each write, so at most 10 MiB is buffered.
                // Exceeding it throws, and the catch below turns that into null.
                if (totalBytesRead > maxResponseSize) {
                    throw new ResponseSizeException(totalBytesRead, maxResponseSize);
                }
                baos.write(buffer, 0, bytesRead);
            }

            return baos.toByteArray();
        } catch (Throwable e) {
            return null;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    private static int getResponseCodeSafely(HttpURLConnection connection) {
        if (connection == null) {
            return -1;
        }
        try {
            return connection.getResponseCode();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Sets code -1 and stores the encoded exception as both bytes and text. If encoding fails,
     * both become empty.
     */
    private static void setErrorResponse(HttpResponse response, Throwable throwable) {
        response.setResponseCode(-1);
        try {
            String errorMsg = buildErrorMessage(throwable);
            response.setResponseBytes(errorMsg.getBytes("UTF-8"));
            response.setResponseBody(errorMsg);
        } catch (Throwable ignored) {
            response.setResponseBytes(new byte[0]);
            response.setResponseBody("");
        }
    }

    private static String buildErrorMessage(Throwable throwable) {
        if (throwable == null) {
            return "CLIENT_EXCEPTION|Unknown|null exception";
        }
        String exceptionClassName = throwable.getClass().getName();
        String message = throwable.getMessage();
        if (message == null) {
            message = "";
        }
        // Pipes in the message are doubled so a split with limit 3 keeps the class and message
        // fields apart.
        String escapedMessage = message.replace("|", "||");
        return "CLIENT_EXCEPTION|" + exceptionClassName + "|" + escapedMessage;
    }

    /**
     * Recognizes only bodies produced by buildErrorMessage; a server body starting with the same
     * prefix would match too.
     */
    private static boolean isClientException(String responseBody) {
        if (responseBody == null) {
            return false;
        }
        String clientExceptionPrefix = "CLIENT_EXCEPTION|";
        return responseBody.startsWith(clientExceptionPrefix);
    }
}
