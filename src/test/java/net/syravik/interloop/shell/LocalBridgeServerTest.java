/*
 * Tests the local HTTP bridge on LocalBridgeServer.PORT over real sockets while a
 * LocationUpdateService started by the tests runs. call sends a request and keeps its
 * HttpURLConnection in a field; answer and the header checks then read that field, so they have to
 * follow the call they refer to. fromPage writes raw HTTP instead, because a test needs an Origin
 * header. Actions posted to /control take effect on the main looper, so the tests idle it before
 * checking prefs or the service.
 */
package net.syravik.interloop.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;

public class LocalBridgeServerTest extends ShellTestBase {
    /**
     * Connection of the most recent call; answer and getHeaderField read it.
     */
    private HttpURLConnection connection;

    /** Sends a request to the bridge, waiting for it to listen, and answers the status code. */
    private int call(String method, String path, String body) throws Exception {
        // Only a refused connection is retried: 51 attempts 100 ms apart, about 5 s for the bridge
        // to start listening; any other exception propagates at once.
        for (int tries = 0; ; tries++) {
            connection = (HttpURLConnection) new URL("http://127.0.0.1:" + LocalBridgeServer.PORT + path).openConnection();
            connection.setRequestMethod(method);
            connection.setReadTimeout(5000);
            try {
                if (body != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Sends the request; 4xx and 5xx come back as codes rather than exceptions.
                return connection.getResponseCode();
            } catch (java.net.ConnectException e) {
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** A POST as a page in the browser sends it, with its Origin (which HttpURLConnection drops); answers the whole response. */
    private static String fromPage(String origin, String path, String body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", LocalBridgeServer.PORT)) {
            // Content-Length is the body's char count, which equals its UTF-8 byte count for the
            // ASCII bodies these tests send.
            socket.getOutputStream().write(("POST " + path + " HTTP/1.1\r\nOrigin: " + origin + "\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
            // Reads until the bridge closes the socket, so the result holds the status line,
            // headers and body.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private JSONObject answer() throws Exception {
        // Responses of 400 and above are read from the error stream, so their JSON bodies can be
        // checked too.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void statusAndConfigureStartSyncing() throws Exception {
        LocationUpdateService service = startService(null);
        assertEquals(200, call("GET", "/status", null));
        assertFalse(answer().getBoolean("configured"));
        assertEquals(200, call("GET", "/", null));
        assertTrue(answer().getBoolean("running"));

        String base = startServer();
        // The server URL has a trailing slash that /status reports without; the nickname checks
        // that non-ASCII survives as UTF-8, and the snake_case threshold comes back as
        // notMovedThresholdHours.
        assertEquals(200, call("POST", "/configure", "{\"serverUrl\":\"" + base + "/\",\"token\":\"t5\",\"uid\":\"u5\","
                + "\"nickname\":\"Zoë 🚶\",\"not_moved_threshold_hours\":6}"));
        JSONObject status = answer();
        assertTrue(status.getBoolean("configured"));
        assertEquals(base, status.getString("serverUrl"));
        assertEquals("Zoë 🚶", status.getString("nickname"));
        assertEquals(6, status.getInt("notMovedThresholdHours"));
        // Configuring starts a sync, whose first request carries the token as a Bearer header.
        waitFor(() -> service.getSyncCount() == 1);
        assertEquals("Bearer t5", requests.get(0)[1]);
    }

    @Test
    public void configureWithoutServerOrTokenIsRefused() throws Exception {
        startService(null);
        // A server without a token, or a token without a server, is a 400 and stores nothing.
        assertEquals(400, call("POST", "/configure", "{\"server_url\":\"https://a.example\"}"));
        assertEquals(400, call("POST", "/configure", "{\"token\":\"t5\"}"));
        assertEquals("", prefs.getString("token", ""));
        assertEquals("", prefs.getString("server_url", ""));
    }

    @Test
    public void controlActions() throws Exception {
        LocationUpdateService service = startService(null);
        prefs.edit().putString("server_url", "https://a.example").apply();
        assertEquals(200, call("POST", "/control", "{\"action\":\"pause\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        // An Origin other than the stored server gets 403, and tracking stays paused.
        assertTrue(fromPage("https://other.example", "/control", "{\"action\":\"resume\"}").startsWith("HTTP/1.1 403"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        // The matching origin is echoed in Access-Control-Allow-Origin, and the action name
        // matches regardless of case.
        assertTrue(fromPage("https://a.example", "/control", "{\"action\":\"Resume\"}")
                .contains("\r\nAccess-Control-Allow-Origin: https://a.example\r\n"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("tracking_enabled", false));
        assertEquals(200, call("POST", "/control", "{\"action\":\"recalibrate\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isCalibrating());
        assertEquals(200, call("POST", "/control", "{\"action\":\"stop\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isTrackingActive());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void optionsAnswersCorsAndUnknownPathsAreNotFound() throws Exception {
        startService(null);
        assertEquals(204, call("OPTIONS", "/configure", null));
        assertEquals("https://tracker.example", connection.getHeaderField("Access-Control-Allow-Origin"));
        assertEquals("GET, POST, OPTIONS", connection.getHeaderField("Access-Control-Allow-Methods"));
        assertEquals(404, call("GET", "/nothing", null));
        // An unknown method on a known path is also a 404.
        assertEquals(404, call("DELETE", "/status", null));
    }
}
