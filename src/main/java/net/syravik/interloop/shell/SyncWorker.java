/*
 * Sends one location and status snapshot to the sync endpoint as a JSON POST, then reports the
 * outcome back to the service. run does the whole job on whatever thread executes it: it builds
 * the request, writes the body, reads the status and any renewed token, then updates the service's
 * notification and broadcasts the result. Every field is fixed at construction, so each instance
 * stands for a single sync attempt.
 */
package net.syravik.interloop.shell;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SyncWorker implements Runnable {
    private static final String TAG = "SyncWorker";
    private final LocationUpdateService service;
    private final double lat;
    private final double lng;
    private final float accuracy;
    private final float speed;
    private final int battery;
    private final double milesWalked;
    private final double milesDriven;
    private final String safetyCheckStatus;
    private final long lastCheckInTime;
    private final String serverUrl;
    private final String token;

    /**
     * Overloaded constructor using default distance, safety check and check-in values
     */
    public SyncWorker(LocationUpdateService service, double lat, double lng, float accuracy, float speed, int battery, String serverUrl, String token) {
        this(service, lat, lng, accuracy, speed, battery, 0.0, 0.0, "ok", 0, serverUrl, token);
    }

    public SyncWorker(LocationUpdateService service, double lat, double lng, float accuracy, float speed, int battery, double milesWalked, double milesDriven, String safetyCheckStatus, long lastCheckInTime, String serverUrl, String token) {
        this.service = service;
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
        this.speed = speed;
        this.battery = battery;
        this.milesWalked = milesWalked;
        this.milesDriven = milesDriven;
        // A null or blank status becomes "ok", and surrounding spaces are dropped, so " late " is
        // stored as "late".
        this.safetyCheckStatus = (safetyCheckStatus != null && !safetyCheckStatus.trim().isEmpty()) ? safetyCheckStatus.trim() : "ok";
        this.lastCheckInTime = lastCheckInTime;
        this.serverUrl = serverUrl;
        this.token = token;
    }

    @Override
    public void run() {
        String responseStatus;
        try {
            // Trailing slashes are stripped so that the fixed path joins with exactly one slash; a
            // base ending in "//" loses both.
            String trimmedBase = serverUrl.replaceAll("/+$", "");
            String targetUrl = trimmedBase + "/api/interloop/sync";
            URL url = new URL(targetUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("User-Agent", "InterLoop-ThinShell/1.0 (Android)");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setDoOutput(true);

            // Retrieve device info
            String androidId = "phone";
            if (service != null) {
                // This runs only when a service is present; without one the id stays "phone" and
                // deviceId becomes "android_phone".
                androidId = Settings.Secure.getString(service.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            String deviceId = "android_" + androidId;
            String deviceName = Build.MANUFACTURER + " " + Build.MODEL;

            JSONObject jsonBody = new JSONObject();
            // 0, 0 means no fix yet, so the position is left out rather than sent.
            if (lat != 0.0 || lng != 0.0) {
                jsonBody.put("latitude", lat);
                jsonBody.put("longitude", lng);
            }
            jsonBody.put("batteryLevel", battery);
            jsonBody.put("platform", "thin_shell");
            jsonBody.put("deviceId", deviceId);
            jsonBody.put("deviceName", deviceName);
            jsonBody.put("deviceType", "mobile");
            jsonBody.put("isSOSActive", false);
            jsonBody.put("safetyCheckStatus", safetyCheckStatus);
            jsonBody.put("milesWalked", milesWalked);
            jsonBody.put("milesDriven", milesDriven);
            // Only positive times are sent; zero or a negative value means the field is absent
            // rather than 0.
            if (lastCheckInTime > 0L) {
                jsonBody.put("lastCheckInTime", lastCheckInTime);
            }
            jsonBody.put("timestamp", System.currentTimeMillis());

            String payload = jsonBody.toString();
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(bytes);
                os.flush();
            }

            // This call sends the request and waits for the status, which is why the response
            // header can be read on the next line.
            int statusCode = conn.getResponseCode();
            String newToken = conn.getHeaderField("X-Renewed-Token");
            conn.disconnect();
            if (newToken != null && !newToken.trim().isEmpty()) {
                if (service != null) {
                    // The renewed token is saved under "token" in the service's preferences, but
                    // this worker's own token field is not changed.
                    service.getPrefs().edit().putString("token", newToken.trim()).apply();
                }
            }

            // Only 200 and 204 count as success and raise the sync count; any other code,
            // including another 2xx, is reported as an error.
            if (statusCode == 200 || statusCode == 204) {
                responseStatus = "HTTP " + statusCode + " OK";
                if (service != null) {
                    service.incrementSyncCount();
                }
            } else {
                responseStatus = "HTTP " + statusCode + " Error";
            }
        } catch (Exception e) {
            // Any failure lands here, including a malformed URL or an I/O timeout. If the
            // exception has no message, the text ends in "null".
            responseStatus = "Network Error: " + e.getMessage();
            Log.e(TAG, "Sync exception: " + e.getMessage());
        }

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        final String timeStr = sdf.format(new Date());

        if (service != null) {
            // Locale.US always gives a dot as the decimal separator, so 51.50735 is shown as
            // 51.5074 whatever the device locale is.
            String notificationText = String.format(Locale.US, "%.4f, %.4f • %s (%s)", lat, lng, responseStatus, timeStr);
            service.updateNotificationContent(notificationText);
            // The miles values are narrowed to float. The count is read after any increment, so a
            // successful sync is already included in it.
            service.broadcastUpdate(lat, lng, accuracy, speed, battery, (float) milesWalked, (float) milesDriven, safetyCheckStatus, responseStatus + " @ " + timeStr, service.getSyncCount());
        }
    }
}
