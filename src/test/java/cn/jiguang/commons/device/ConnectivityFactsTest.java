/*
 * Checks network facts through Robolectric shadows. It covers Wi-Fi and mobile state and
 * connection info from NetworkUtils and WifiUtils, with and without permissions. It also covers
 * the parsing of GSM, WCDMA, LTE and NR cells into CellInfoBean, and HttpUtils GET and POST
 * against a loopback HttpServer that echoes the method and the body. connect() is public so that
 * other tests can set up an active network before an HTTP call.
 */
package cn.jiguang.commons.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import cn.jiguang.commons.model.CellInfoBean;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityFactsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
    }

    /** An active, connected network of the type, as the HTTP calls need. */
    public static void connect(Application app, int type) {
        // The subtype is passed as 0; callers give only the network type.
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void wifiGettersGiveTheConnectedNetworkAndNothingWithoutPermission() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE);
        connect(app, ConnectivityManager.TYPE_WIFI);
        // ACCESS_WIFI_STATE is listed among the package's requested permissions as well as
        // granted.
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .requestedPermissions = new String[]{Manifest.permission.ACCESS_WIFI_STATE};
        WifiInfo info = ShadowWifiInfo.newInstance();
        Shadows.shadowOf(info).setSSID("office");
        Shadows.shadowOf(info).setBSSID("00:11:22:33:44:55");
        Shadows.shadowOf(info).setRssi(-50);
        Shadows.shadowOf(info).setNetworkId(7);
        Shadows.shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        assertTrue(NetworkUtils.isWifiConnected());
        assertFalse(NetworkUtils.isMobileConnected());
        WifiInfo connected = WifiUtils.getConnectionInfo();
        // The SSID comes back wrapped in quotes, while the BSSID and the network id come back as
        // set.
        assertEquals("\"office\"", connected.getSSID());
        assertEquals("00:11:22:33:44:55", connected.getBSSID());
        assertEquals(7, connected.getNetworkId());

        // After the denials, isConnected is false and the cell list is null.
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(NetworkUtils.isConnected());
        assertNull(TelephonyUtils.getAllCellInfo());
    }

    @Test
    public void cellsOfEachKindAreParsedWithLeadingZerosAndWideNrTac() {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // One cell of each kind. The LTE operator name has spaces around it, and the NR tac of
        // 0x123456 is wider than 16 bits.
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(Arrays.asList(
                CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder()
                        .setCid(1001).setLac(11).setMcc("460").setMnc("00").build()).build(),
                CellInfoWcdmaBuilder.newBuilder().setCellIdentity(CellIdentityWcdmaBuilder.newBuilder()
                        .setCid(2002).setLac(22).setMcc("460").setMnc("01").build()).build(),
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setCi(3003).setTac(33).setMcc("310").setMnc("026").setLongOperatorName(" Carrier ").build()).build(),
                CellInfoNrBuilder.newBuilder().setCellIdentity(CellIdentityNrBuilder.newBuilder()
                        .setNci(0x123456789L).setTac(0x123456).setMcc("310").setMnc("260").build()).build()));

        StringBuilder parsed = new StringBuilder();
        for (android.telephony.CellInfo cell : TelephonyUtils.getAllCellInfo()) {
            CellInfoBean bean = CellInfoParser.parseCellInfo(cell);
            parsed.append(bean.networkGeneration).append('/').append(bean.cellId).append('/').append(bean.lac)
                    .append('/').append(bean.mccMnc).append('/').append(bean.operatorName).append(' ');
        }
        // MCC and MNC are joined as text, so leading zeros survive: 460 and 00 give 46000. The LTE
        // name is trimmed to Carrier, cells without a name print empty, and the NR nci and tac
        // print in full.
        assertEquals("2G/1001/11/46000/ 3G/2002/22/46001/ 4G/3003/33/310026/Carrier 5G/"
                + 0x123456789L + "/" + 0x123456 + "/310260/ ", parsed.toString());
        // CellUtils.parseCellInfo also keeps the whole NR tac as lac.
        assertEquals(0x123456, cn.jiguang.commons.util.CellUtils.parseCellInfo(TelephonyUtils.getAllCellInfo().get(3)).lac);
    }

    @Test
    public void httpGetAndPostReturnTheLocalServersBody() throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        connect(app, ConnectivityManager.TYPE_WIFI);
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            try (InputStream body = exchange.getRequestBody()) {
                body.transferTo(in);
            }
            // The reply is the method, a colon and the request body, so GET gives "GET:" and POST
            // echoes its JSON.
            byte[] reply = (exchange.getRequestMethod() + ":" + in.toString("UTF-8")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                    + server.getAddress().getPort() + "/cfg";
            HttpRequest get = new HttpRequest(url);
            get.setMethod("GET");
            HttpResponse got = HttpUtils.execute(get);
            assertEquals(200, got.getResponseCode());
            assertEquals("GET:", got.getResponseBody());

            // No method is set here, and HttpUtils.post sends it as POST, as the echo shows.
            HttpRequest post = new HttpRequest(url);
            post.setBody("{\"a\":1}");
            assertEquals("POST:{\"a\":1}", HttpUtils.post(post).getResponseBody());
        } finally {
            // Stopping with a delay of 0 frees the port even when an assertion has failed.
            server.stop(0);
        }
    }
}
