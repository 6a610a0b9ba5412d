/*
 * Runs a small HTTP/1.1 server on the loopback interface that lets local clients read the tracking
 * status and change its settings. start runs the server on a daemon thread, which binds the socket
 * and serves one connection at a time through handleClient. handleClient parses the request line
 * and headers, reads the body and routes the request: GET /status or / goes to buildStatusJson,
 * POST /configure writes the service's SharedPreferences and calls onWebConfigured, and POST
 * /control calls onWebControl. buildStatusJson reads those same preferences back after each
 * change. stopServer clears the running flag and closes the socket to end the accept loop.
 */
package net.syravik.interloop.shell;

import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class LocalBridgeServer implements Runnable {

    private static final String TAG = "LocalBridgeServer";
    /**
     * Fixed port that local clients must know in advance; if another process already holds it,
     * binding throws and run logs the failure and exits.
     */
    public static final int PORT = 19845;

    private final LocationUpdateService service;
    /**
     * Written by stopServer on the caller's thread and read by the accept loop on the server
     * thread, hence volatile.
     */
    private volatile boolean running = true;
    /**
     * Null until run binds it on the server thread; stopServer closes it from another thread.
     */
    private volatile ServerSocket serverSocket;

    public LocalBridgeServer(LocationUpdateService service) {
        this.service = service;
    }

    public void start() {
        Thread t = new Thread(this, "InterLoopLocalBridge");
        // As a daemon thread, the listener never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    public void stopServer() {
        running = false;
        try {
            if (serverSocket != null) {
                // Closing the socket makes a blocked accept throw, so run leaves through its
                // catch, and the exit is not logged because running is already false.
                serverSocket.close();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(PORT, 8, InetAddress.getByName("127.0.0.1"));
            Log.i(TAG, "Local bridge listening on 127.0.0.1:" + PORT);

            while (running) {
                Socket client = serverSocket.accept();
                // handleClient catches its own errors, so one bad client does not end the loop,
                // but a slow client delays later connections by up to 3 s for each read.
                handleClient(client);
            }
            // Reached when stopServer ran before the socket was bound; closing it frees the port.
            serverSocket.close();
        } catch (Exception e) {
            if (running) {
                Log.w(TAG, "Local bridge stopped: " + e.getMessage());
            }
        }
    }

    private void handleClient(Socket client) {
        try {
            // A read that waits longer than 3000 ms throws, and the catch below logs the error
            // before the socket is closed.
            client.setSoTimeout(3000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream output = client.getOutputStream();

            String requestLine = reader.readLine();
            if (requestLine == null || requestLine.isEmpty()) {
                client.close();
                return;
            }

            String method = "GET";
            String path = "/";
            // For example, "POST /configure HTTP/1.1" gives method POST and path /configure; any
            // query string stays on the path, which the startsWith checks below tolerate.
            String[] parts = requestLine.split(" ");
            if (parts.length > 0) {
                method = parts[0].toUpperCase();
            }
            if (parts.length > 1) {
                path = parts[1];
            }

            int contentLength = 0;
            String origin = null;
            String line;
            // Reads headers until the blank line or the end of the stream, keeping only
            // Content-Length and Origin, matched case-insensitively; a repeated header overwrites
            // the earlier value.
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    break;
                }
                String lower = line.toLowerCase();
                if (lower.startsWith("content-length:")) {
                    try {
                        // An unparseable length leaves the previous value, which is 0 if no
                        // earlier Content-Length header was seen.
                        contentLength = Integer.parseInt(line.substring("content-length:".length()).trim());
                    } catch (Exception ignored) {
                    }
                } else if (lower.startsWith("origin:")) {
                    origin = line.substring("origin:".length()).trim();
                }
            }

            if ("OPTIONS".equals(method)) {
                // Preflight requests get 204 with the CORS headers from sendResponse, and their
                // body is never read.
                sendResponse(output, 204, "");
                client.close();
                return;
            }

            String body = "";
            // A length of zero, a negative length or one of 65536 or more is skipped, and the body
            // is treated as empty.
            if (contentLength > 0 && contentLength < 65536) {
                // Each character counts at least one byte, so contentLength chars always fit.
                char[] buf = new char[contentLength];
                int read = 0;
                // Content-Length counts UTF-8 bytes: characters are read until their encoded size
                // reaches it (1 to 3 bytes each, 4 for a surrogate pair).
                for (int bytes = 0; bytes < contentLength; read++) {
                    int c = reader.read();
                    // On end of stream, the characters read so far are kept as the body.
                    if (c < 0) {
                        break;
                    }
                    buf[read] = (char) c;
                    // For example, a body of "é" with Content-Length 2: é is 0xE9, below 0x800, so
                    // it counts 2 bytes and the loop stops after one character.
                    bytes += c < 0x80 ? 1 : (c < 0x800 || Character.isSurrogate((char) c)) ? 2 : 3;
                }
                body = new String(buf, 0, read);
            }

            // Status needs no Origin check, and the prefix match also accepts any path that starts
            // with /status.
            if ("GET".equals(method) && (path.startsWith("/status") || "/".equals(path))) {
                sendResponse(output, 200, buildStatusJson().toString());
                return;
            }

            // A page in the device's browser sends its Origin; only the paired server's own pages may
            // change the settings or the tracking. Apps on the device send none.
            if ("POST".equals(method) && origin != null && !origin.equals(allowedOrigin())) {
                // The comparison is exact, so an origin that differs only in case, port or a
                // trailing slash is refused.
                sendResponse(output, 403, "{\"error\":\"origin not allowed\"}");
                return;
            }

            if ("POST".equals(method) && path.startsWith("/configure")) {
                JSONObject json;
                if (body.isEmpty()) {
                    json = new JSONObject();
                } else {
                    // Malformed JSON throws here; the outer catch logs it, and the connection
                    // closes with no response sent.
                    json = new JSONObject(body);
                }

                String serverUrl = json.optString("server_url", json.optString("serverUrl", "")).trim()
                        .replaceAll("/+$", "");
                String token = json.optString("token", "").trim();
                String uid = json.optString("uid", "").trim();
                String nickname = json.optString("nickname", "").trim();
                if (serverUrl.isEmpty() || token.isEmpty()) {
                    sendResponse(output, 400, "{\"error\":\"server_url and token required\"}");
                    return;
                }

                SharedPreferences prefs = service.getPrefs();
                // Compared against the stored values before the edit, so changed is true only when
                // the URL or token differs from what was saved.
                boolean changed = !token.equals(prefs.getString("token", ""))
                        || !serverUrl.equals(prefs.getString("server_url", ""));

                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("server_url", serverUrl);
                edit.putString("token", token);
                // An empty uid or nickname leaves the stored value in place instead of clearing
                // it.
                if (!uid.isEmpty()) {
                    edit.putString("uid", uid);
                }
                if (!nickname.isEmpty()) {
                    edit.putString("nickname", nickname);
                }
                // A missing or negative snake_case value falls back to the camelCase key; 0 is a
                // valid threshold and is stored.
                int hours = json.optInt("not_moved_threshold_hours", -1);
                if (hours < 0) {
                    hours = json.optInt("notMovedThresholdHours", -1);
                }
                if (hours >= 0) {
                    edit.putInt("not_moved_threshold_hours", hours);
                }
                // Re-enable tracking when the credentials changed or when explicitly requested
                if (changed || json.optBoolean("force_enable", false)) {
                    edit.putBoolean("tracking_enabled", true);
                }
                // apply updates the in-memory preferences immediately, so the buildStatusJson call
                // below already sees the new values.
                edit.apply();

                service.onWebConfigured(changed);
                sendResponse(output, 200, buildStatusJson().toString());
                return;
            }

            if ("POST".equals(method) && path.startsWith("/control")) {
                JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                // The action is only trimmed and lower-cased before it is passed on; a missing
                // action arrives as an empty string.
                String action = json.optString("action", "").trim().toLowerCase();
                service.onWebControl(action);
                sendResponse(output, 200, buildStatusJson().toString());
                return;
            }

            // Any other method or path, including GET on an unknown path, gets 404.
            sendResponse(output, 404, "{\"error\":\"not found\"}");
        } catch (Exception e) {
            Log.w(TAG, "Client error: " + e.getMessage());
        } finally {
            try {
                // Runs on every path, including the early returns; closing a socket that is
                // already closed has no effect.
                client.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Any exception is swallowed, so a caller may receive a partial object that holds only the
     * fields put before the failure.
     */
    private JSONObject buildStatusJson() {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences prefs = service.getPrefs();
            String serverUrl = prefs.getString("server_url", "");
            String token = prefs.getString("token", "");
            String uid = prefs.getString("uid", "");
            String nickname = prefs.getString("nickname", "");
            // Defaults to true, so a device with nothing stored reports tracking as on.
            boolean enabled = prefs.getBoolean("tracking_enabled", true);
            boolean configured = !serverUrl.isEmpty() && !token.isEmpty();

            // If ANDROID_ID is null, string concatenation yields "android_null".
            String deviceId = "android_" + Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ANDROID_ID);
            String model = Build.MANUFACTURER + " " + Build.MODEL + " (Android)";

            out.put("running", true);
            out.put("configured", configured);
            out.put("trackingEnabled", enabled);
            out.put("serverUrl", serverUrl);
            out.put("syncEndpoint", "/api/interloop/sync");
            out.put("uid", uid);
            out.put("nickname", nickname);
            out.put("deviceId", deviceId);
            out.put("deviceName", model);
            out.put("deviceType", "mobile");
            out.put("syncCount", service.getSyncCount());
            // The stored threshold defaults to 2 hours.
            out.put("notMovedThresholdHours", prefs.getInt("not_moved_threshold_hours", 2));
            out.put("milesWalked", prefs.getFloat("miles_walked", 0f));
            out.put("milesDriven", prefs.getFloat("miles_driven", 0f));
            out.put("todaySteps", prefs.getInt("today_steps", 0));
            out.put("gpsNoiseStdMeters", service.getGpsNoiseStd());
            out.put("gpsCalibrated", service.isGpsCalibrated());
            out.put("calibrating", service.isCalibrating());
            out.put("calibrationSamples", service.getCalibrationSampleCount());
            out.put("safetyCheckStatus", prefs.getString("safety_status", "ok"));
        } catch (Exception ignored) {
        }
        return out;
    }

    /** The origin (scheme, host and port) of the paired server, https://tracker.example until one is stored. */
    private String allowedOrigin() {
        try {
            URI server = URI.create(service.getPrefs().getString("server_url", "https://tracker.example"));
            return server.getScheme() + "://" + server.getRawAuthority();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes the status line, headers and body, then flushes so the reply is sent before the
     * finally in handleClient closes the socket.
     */
    private void sendResponse(OutputStream output, int code, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The reason phrase is OK for 200, No Content for 204 and Error for any other code;
        // Content-Length is the UTF-8 byte count, so non-ASCII bodies are sized correctly.
        String header = "HTTP/1.1 " + code + " " + (code == 200 ? "OK" : (code == 204 ? "No Content" : "Error")) + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Access-Control-Allow-Origin: " + allowedOrigin() + "\r\n"
                + "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n"
                + "Access-Control-Allow-Headers: Content-Type, Authorization\r\n"
                + "Access-Control-Allow-Private-Network: true\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        output.write(header.getBytes(StandardCharsets.UTF_8));
        // Empty bodies, such as the 204 reply, send only the headers.
        if (bytes.length > 0) {
            output.write(bytes);
        }
        output.flush();
    }
}
