package cn.jiguang.stubs;

import cn.jiguang.config.CryptoKeys;
import cn.jiguang.utils.CryptoUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the config servers. It listens on this machine and answers each POST with the JSON
 * file that the run gives it. For the app-config server that ActiveConfigManager asks
 * ({"code":2000,"data":{...}}) the file is encoded as the client decodes it: gzipped, encrypted,
 * Base64. For the per-item config server that ConfigManager asks (a JSON array) it is sent as it
 * is. A missing file answers 500.
 */
public final class ActiveConfigServer {
    private final ServerSocket server;
    private final File configFile;
    private final boolean encoded;

    public ActiveConfigServer(File configFile) throws IOException {
        this(configFile, true);
    }

    public ActiveConfigServer(File configFile, boolean encoded) throws IOException {
        this.configFile = configFile;
        this.encoded = encoded;
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "active-config-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** The address to give the client's "active_config_host" or "server_config_host" setting. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getLocalPort() + "/";
    }

    public void stop() throws IOException {
        server.close();
    }

    // A plain HTTP/1.1 reader: the client sends a header with an empty name, which stricter
    // servers refuse.
    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                int length = 0;
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                in.skip(length);
                byte[] reply;
                String status = "200 OK";
                try {
                    reply = Files.readAllBytes(configFile.toPath());
                    reply = encoded ? encode(reply) : reply;
                } catch (Exception e) {
                    status = "500 Internal Server Error";
                    reply = String.valueOf(e).getBytes("UTF-8");
                }
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + reply.length
                        + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.write(reply);
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away
            }
        }
    }

    private static byte[] encode(byte[] json) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(json);
        }
        byte[] encrypted = CryptoUtil.process(zipped.toByteArray(), CryptoKeys.IDENTITY_KEY, CryptoKeys.IDENTITY_KEY, true);
        return Base64.getEncoder().encode(encrypted);
    }
}
