/*
 * Runs every test once per bridge set. Each Bridge record bundles one set's method references and
 * is called in place of the plain URLConnection and WebView methods. A local HttpServer on a free
 * port is started before and stopped after each test; it copies every request body into received
 * and answers /ad with text/html, /missing with 404 and no body, and any other path with the same
 * fixed body. Tests check the link in NetworkBridge.linkedStreams and the exact log lines under
 * the creative-info tag, read back through Robolectric's ShadowLog.
 */
package com.safedk.android.internal.partials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.safedk.android.internal.ResponseInputStream;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** J1 to J5, through each network bridge, against a server on 127.0.0.1. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NetworkBridgesTest {
    /**
     * The java.util.function types can't throw checked exceptions, so this interface lets method
     * references to the bridges' IOException-throwing methods fit.
     */
    interface Io<T, R> {
        R apply(T t) throws IOException;
    }

    record Bridge(String sdk, Io<URLConnection, InputStream> in, Io<URLConnection, OutputStream> out,
                  Io<HttpURLConnection, Integer> code, Consumer<HttpURLConnection> disconnect,
                  BiConsumer<WebView, String> load) {
        @Override
        public String toString() {
            return sdk;
        }
    }

    @Parameters(name = "{0}")
    public static List<Object[]> bridges() {
        return Arrays.asList(
                new Object[] {new Bridge("com.supersonicads", ironSourceNetworkBridge::urlConnectionGetInputStream,
                        ironSourceNetworkBridge::urlConnectionGetOutputStream, ironSourceNetworkBridge::httpUrlConnectionGetResponseCode,
                        ironSourceNetworkBridge::httpUrlConnectionDisconnect, ironSourceNetworkBridge::webviewLoadUrl)},
                new Object[] {new Bridge("net.nend.android", nendNetworkBridge::urlConnectionGetInputStream,
                        nendNetworkBridge::urlConnectionGetOutputStream, nendNetworkBridge::httpUrlConnectionGetResponseCode,
                        nendNetworkBridge::httpUrlConnectionDisconnect, nendNetworkBridge::webviewLoadUrl)});
    }

    private static final byte[] BODY = "<html>ad creative</html>".getBytes(StandardCharsets.UTF_8);

    private final Bridge bridge;
    private HttpServer server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public NetworkBridgesTest(Bridge bridge) {
        this.bridge = bridge;
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, and url() reads it back, so no test hard-codes
        // one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The whole request body is drained before responding, so the POST test can check
            // exactly what arrived.
            exchange.getRequestBody().transferTo(received);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/ad")) {
                // The JDK's server sends this name as "Content-type"
                exchange.getResponseHeaders().add("Content-Type", "text/html");
            }
            boolean missing = path.equals("/missing");
            // A length of -1 sends no body; with the 404 status, HttpURLConnection.getInputStream
            // throws FileNotFoundException, which the missing-body test expects.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : BODY.length);
            if (!missing) {
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection) new URL(url(path)).openConnection();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> records() {
        // Only lines under the creative-info tag are kept, so the bridges' network-tag lines don't
        // disturb the exact-list assertions.
        return ShadowLog.getLogsForTag("CreativeInfoManager").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void readsBodyLinkedUntilFirstRelease() throws IOException {
        HttpURLConnection conn = open("/ad");
        InputStream in = bridge.in().apply(conn);
        assertTrue(in instanceof ResponseInputStream);
        // The bridge links the wrapper to its connection as soon as it returns it.
        assertSame(in, NetworkBridge.linkedStreams.get(conn));
        assertArrayEquals(BODY, in.readAllBytes());
        in.close();
        // The second close must not log again: the list below holds one read line, with bytes=24,
        // which is BODY.length.
        in.close();
        assertFalse(NetworkBridge.linkedStreams.containsKey(conn));
        String where = "sdk=" + bridge.sdk() + " url=" + url("/ad") + " contentType=text/html";
        assertEquals(Arrays.asList("response " + where, "response read " + where + " bytes=" + BODY.length), records());
    }

    @Test
    public void disconnectReleasesOnceAndDisconnects() throws IOException {
        HttpURLConnection conn = open("/plain");
        InputStream in = bridge.in().apply(conn);
        assertEquals('<', in.read());
        // Disconnect releases the stream after only one byte was read, so the read line says
        // bytes=1, and the repeated disconnect adds nothing.
        bridge.disconnect().accept(conn);
        bridge.disconnect().accept(conn);
        assertFalse(NetworkBridge.linkedStreams.containsKey(conn));
        String where = "sdk=" + bridge.sdk() + " url=" + url("/plain") + " contentType=none";
        assertEquals(Arrays.asList("response " + where, "response read " + where + " bytes=1"), records());
        // A disconnected connection can't be read again
        assertThrows(IOException.class, () -> in.read(new byte[BODY.length]));
    }

    @Test
    public void missingBodyThrowsAndLinksNothing() throws IOException {
        HttpURLConnection conn = open("/missing");
        // Nothing is linked or logged when getInputStream throws, because wrapping needs a body
        // stream to exist.
        assertThrows(FileNotFoundException.class, () -> bridge.in().apply(conn));
        assertFalse(NetworkBridge.linkedStreams.containsKey(conn));
        assertTrue(records().isEmpty());
    }

    @Test
    public void requestBodyReachesServerAndIsCounted() throws IOException {
        HttpURLConnection conn = open("/post");
        conn.setDoOutput(true);
        // Closing through try-with-resources logs the request line; 4 bytes plus 1 byte gives
        // bytes=5, and the server receives "<html".
        try (OutputStream out = bridge.out().apply(conn)) {
            out.write(BODY, 0, 4);
            out.write(BODY[4]);
        }
        // getResponseCode is called on conn directly, not through the bridge, so the request line
        // is the only record.
        assertEquals(200, conn.getResponseCode());
        assertEquals("<html", received.toString(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList("request sdk=" + bridge.sdk() + " url=" + url("/post") + " bytes=5"), records());
    }

    @Test
    public void responseCodeRecordsOnlySuccessAndLeavesBodyReadable() throws IOException {
        HttpURLConnection conn = open("/ad");
        // The response-code bridge logs the header line at once, and a later in() on the same
        // connection still reads the full body.
        assertEquals(200, (int) bridge.code().apply(conn));
        assertEquals(Arrays.asList("response sdk=" + bridge.sdk() + " url=" + url("/ad") + " contentType=text/html"), records());
        assertArrayEquals(BODY, bridge.in().apply(conn).readAllBytes());

        ShadowLog.clear();
        // A 404 through the same bridge leaves no creative-info line.
        assertEquals(404, (int) bridge.code().apply(open("/missing")));
        assertTrue(records().isEmpty());
    }

    @Test
    public void webViewLoadsUrlAndRequestIsLogged() {
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        bridge.load().accept(webView, "https://ads.example/creative");
        // The shadow reports the last loaded URL, which shows that the bridge still passes the
        // load through to the WebView.
        assertEquals("https://ads.example/creative", shadowOf(webView).getLastLoadedUrl());
        assertTrue(ShadowLog.getLogsForTag("SafeDKNetwork").stream().anyMatch(item -> item.msg.equals(
                "logWebviewLoadURLRequest webView=" + webView + " url=https://ads.example/creative")));
    }
}
