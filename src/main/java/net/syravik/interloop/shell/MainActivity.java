package net.syravik.interloop.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    private static final int PERMISSION_REQUEST_CODE = 2001;

    private SharedPreferences prefs;
    private TextView txtServerUrl, txtUserInfo, txtStatusBadge;
    private TextView txtCoordinates, txtAccuracy, txtBattery, txtLastSync, txtSyncCount, txtDailyActivity, txtSafetyStatus;
    private Button btnForceSync, btnCalibrateGps, btnToggleTracking, btnOpenWeb, btnSettings;

    private SyncBroadcastReceiver syncReceiver;
    private boolean isTrackingEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = getSharedPreferences("interloop_shell_prefs", MODE_PRIVATE);
        syncReceiver = new SyncBroadcastReceiver(this);

        initViews();
        handleIntent(getIntent());
        autoBootstrapFromServer();
        checkAndRequestPermissions();
        updateUI();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register non-exported broadcast receiver for GPS sync updates (flag required on API 33+)
        IntentFilter filter = new IntentFilter(LocationUpdateService.ACTION_SYNC_BROADCAST);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(syncReceiver, filter);
        }

        // Trigger Instant Web GUI Auto-Pairing Bootstrap on resume
        autoBootstrapFromServer();

        updateUI();
    }

    private void autoBootstrapFromServer() {
        new Thread(new BootstrapTask(this)).start();
    }

    private void onBootstrapSuccess(String nick, boolean isNewPair) {
        updateUI();
        startServiceSafely(); // Start tracker automatically on successful bootstrap
        if (isNewPair) {
            Toast.makeText(this, "✅ Auto-configured for " + (nick.isEmpty() ? "your account" : nick), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(syncReceiver);
        } catch (Exception ignored) {}
    }

    private void initViews() {
        txtStatusBadge = findViewById(R.id.txtStatusBadge);
        txtServerUrl = findViewById(R.id.txtServerUrl);
        txtUserInfo = findViewById(R.id.txtUserInfo);
        txtCoordinates = findViewById(R.id.txtCoordinates);
        txtAccuracy = findViewById(R.id.txtAccuracy);
        txtBattery = findViewById(R.id.txtBattery);
        txtDailyActivity = findViewById(R.id.txtDailyActivity);
        txtSafetyStatus = findViewById(R.id.txtSafetyStatus);
        txtLastSync = findViewById(R.id.txtLastSync);
        txtSyncCount = findViewById(R.id.txtSyncCount);

        btnForceSync = findViewById(R.id.btnForceSync);
        btnCalibrateGps = findViewById(R.id.btnCalibrateGps);
        btnToggleTracking = findViewById(R.id.btnToggleTracking);
        btnOpenWeb = findViewById(R.id.btnOpenWeb);
        btnSettings = findViewById(R.id.btnSettings);

        btnForceSync.setOnClickListener(this);
        if (btnCalibrateGps != null) {
            btnCalibrateGps.setOnClickListener(this);
        }
        btnToggleTracking.setOnClickListener(this);
        btnOpenWeb.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
    }

    public void onSyncUpdateReceived(Intent intent) {
        if (intent == null) return;

        double lat = intent.getDoubleExtra("lat", 0);
        double lng = intent.getDoubleExtra("lng", 0);
        float accuracy = intent.getFloatExtra("accuracy", 0f);
        float speed = intent.getFloatExtra("speed", 0f);
        int batteryLevel = intent.getIntExtra("battery", -1);
        float milesWalked = intent.getFloatExtra("miles_walked", prefs.getFloat("miles_walked", 0f));
        float milesDriven = intent.getFloatExtra("miles_driven", prefs.getFloat("miles_driven", 0f));
        int todaySteps = intent.getIntExtra("today_steps", prefs.getInt("today_steps", 0));
        String safetyStatus = intent.getStringExtra("safety_status");
        if (safetyStatus == null) {
            safetyStatus = prefs.getString("safety_status", "ok");
        }

        String lastSync = intent.getStringExtra("last_sync");
        int count = intent.getIntExtra("count", 0);

        // Calibration info from update intent directly
        float calNoiseStd = intent.getFloatExtra("noise_std", 0f);
        boolean calibrated = intent.getBooleanExtra("gps_calibrated", false);
        boolean calibrating = intent.getBooleanExtra("calibrating", false);
        int calibrationCount = intent.getIntExtra("calibration_count", 0);

        if (lat != 0 || lng != 0) {
            txtCoordinates.setText(String.format(Locale.US, "GPS: %.6f, %.6f", lat, lng));
        }

        // Live UI updates of calibration progression
        if (calibrating) {
            txtAccuracy.setText(String.format(Locale.US, "Accuracy: ±%.1fm | Speed: %.1f m/s (Calibrating: %d/16 samples...)", accuracy, speed, calibrationCount));
            if (btnCalibrateGps != null) {
                btnCalibrateGps.setText(String.format(Locale.US, "⏳ Calibrating (%d/16)...", calibrationCount));
                btnCalibrateGps.setEnabled(false);
            }
        } else if (calibrated && calNoiseStd > 0) {
            txtAccuracy.setText(String.format(Locale.US, "Accuracy: ±%.1fm | Speed: %.1f m/s | Noise STD: %.1fm (3σ: %.1fm)", accuracy, speed, calNoiseStd, 3.0f * calNoiseStd));
            if (btnCalibrateGps != null) {
                btnCalibrateGps.setText("🎯 Re-Calibrate GPS Anchor");
                btnCalibrateGps.setEnabled(true);
            }
        } else {
            txtAccuracy.setText(String.format(Locale.US, "Accuracy: ±%.1fm | Speed: %.1f m/s (GPS Ready)", accuracy, speed));
            if (btnCalibrateGps != null) {
                btnCalibrateGps.setText("🎯 Calibrate GPS Anchor");
                btnCalibrateGps.setEnabled(true);
            }
        }

        if (batteryLevel >= 0) {
            txtBattery.setText(String.format(Locale.US, "Battery: %d%%", batteryLevel));
        }

        if (txtDailyActivity != null) {
            if (todaySteps > 0) {
                txtDailyActivity.setText(String.format(Locale.US, "Activity: 🚶 %.2f mi (%d steps) • 🚗 %.2f mi driven", milesWalked, todaySteps, milesDriven));
            } else {
                txtDailyActivity.setText(String.format(Locale.US, "Activity: 🚶 %.2f mi walked • 🚗 %.2f mi driven", milesWalked, milesDriven));
            }
        }

        if (txtSafetyStatus != null) {
            if ("NOT_MOVED".equalsIgnoreCase(safetyStatus)) {
                txtSafetyStatus.setText("Safety: ⚠️ Inactivity Detected (Not Moved)");
                txtSafetyStatus.setTextColor(getColor(R.color.accent_yellow));
            } else {
                txtSafetyStatus.setText("Safety: 🛡️ Normal");
                txtSafetyStatus.setTextColor(getColor(R.color.accent_green));
            }
        }

        if (lastSync != null) {
            txtLastSync.setText("Last Sync: " + lastSync);
        }
        txtSyncCount.setText("Packets Transmitted: " + count);

        updateUI();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnForceSync) {
            startServiceSafely();
            Toast.makeText(this, "Transmitting instant location fix...", Toast.LENGTH_SHORT).show();
        } else if (id == R.id.btnCalibrateGps) {
            Intent calibrateIntent = new Intent(MainActivity.this, LocationUpdateService.class);
            calibrateIntent.setAction("CALIBRATE");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(calibrateIntent);
                } else {
                    startService(calibrateIntent);
                }
                Toast.makeText(this, "🎯 Calibrating GPS anchor... Keep phone still", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Log.e(TAG, "Failed to start calibration service: " + e.getMessage(), e);
                Toast.makeText(this, "Calibration error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.btnToggleTracking) {
            isTrackingEnabled = !isTrackingEnabled;
            prefs.edit().putBoolean("tracking_enabled", isTrackingEnabled).apply();
            if (isTrackingEnabled) {
                startServiceSafely();
                Toast.makeText(this, "Telemetry tracking resumed", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(MainActivity.this, LocationUpdateService.class);
                intent.setAction("STOP");
                startService(intent);
                Toast.makeText(this, "Telemetry tracking paused", Toast.LENGTH_SHORT).show();
            }
            updateUI();
        } else if (id == R.id.btnOpenWeb) {
            String serverUrl = prefs.getString("server_url", "https://tracker.example");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl + "/app"));
            startActivity(browserIntent);
        } else if (id == R.id.btnSettings) {
            showConfigDialog();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        Uri data = intent.getData();
        if (data != null) {
            final String server = data.getQueryParameter("server");
            final String token = data.getQueryParameter("token");
            final String uid = data.getQueryParameter("uid");
            final String nick = data.getQueryParameter("nick");
            final String notMovedThreshold = data.getQueryParameter("not_moved_threshold_hours");

            String currentServer = prefs.getString("server_url", "");
            String currentToken = prefs.getString("token", "");
            boolean serverChanges = server != null && !server.trim().isEmpty() && !server.trim().equals(currentServer);
            boolean tokenChanges = token != null && !token.trim().isEmpty() && !token.trim().equals(currentToken);
            if (!serverChanges && !tokenChanges) {
                applyPairing(server, token, uid, nick, notMovedThreshold);
                return;
            }

            String target = serverChanges ? server.trim() : (currentServer.isEmpty() ? "https://tracker.example" : currentServer);
            new AlertDialog.Builder(this)
                    .setTitle("Pair with InterLoop server?")
                    .setMessage("Location data will be sent to:\n" + target)
                    .setPositiveButton("Pair", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            applyPairing(server, token, uid, nick, notMovedThreshold);
                            updateUI();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }

    private void applyPairing(String server, String token, String uid, String nick, String notMovedThreshold) {
        SharedPreferences.Editor editor = prefs.edit();
        if (server != null && !server.trim().isEmpty()) {
            editor.putString("server_url", server.trim());
        }
        if (token != null && !token.trim().isEmpty()) {
            editor.putString("token", token.trim());
        }
        if (uid != null && !uid.trim().isEmpty()) {
            editor.putString("uid", uid.trim());
        }
        if (nick != null && !nick.trim().isEmpty()) {
            editor.putString("nickname", nick.trim());
        }
        if (notMovedThreshold != null && !notMovedThreshold.trim().isEmpty()) {
            try {
                editor.putInt("not_moved_threshold_hours", Integer.parseInt(notMovedThreshold.trim()));
            } catch (Exception ignored) {}
        }
        editor.putBoolean("tracking_enabled", true);
        editor.apply();
        // The link is used once: a screen re-created after a rotation does not pair again.
        getIntent().setData(null);

        Toast.makeText(this, "✅ Paired with InterLoop circle: " + (nick != null ? nick : "User"), Toast.LENGTH_LONG).show();
        startServiceSafely();
    }

    private void updateUI() {
        String server = prefs.getString("server_url", "");
        String token = prefs.getString("token", "");
        String uid = prefs.getString("uid", "");
        String nick = prefs.getString("nickname", "");
        isTrackingEnabled = prefs.getBoolean("tracking_enabled", true);

        txtServerUrl.setText(server.isEmpty() ? "Waiting for Web GUI login..." : server);

        if (txtDailyActivity != null) {
            float milesWalked = prefs.getFloat("miles_walked", 0f);
            float milesDriven = prefs.getFloat("miles_driven", 0f);
            int todaySteps = prefs.getInt("today_steps", 0);

            if (todaySteps > 0) {
                txtDailyActivity.setText(String.format(Locale.US, "Activity: 🚶 %.2f mi (%d steps) • 🚗 %.2f mi driven", milesWalked, todaySteps, milesDriven));
            } else {
                txtDailyActivity.setText(String.format(Locale.US, "Activity: 🚶 %.2f mi walked • 🚗 %.2f mi driven", milesWalked, milesDriven));
            }
        }

        if (txtSafetyStatus != null) {
            String safetyStatus = prefs.getString("safety_status", "ok");
            if ("NOT_MOVED".equalsIgnoreCase(safetyStatus)) {
                txtSafetyStatus.setText("Safety: ⚠️ Inactivity Detected (Not Moved)");
                txtSafetyStatus.setTextColor(getColor(R.color.accent_yellow));
            } else {
                txtSafetyStatus.setText("Safety: 🛡️ Normal");
                txtSafetyStatus.setTextColor(getColor(R.color.accent_green));
            }
        }

        if (!token.isEmpty()) {
            txtUserInfo.setText(String.format("UID: %s • User: %s", uid.isEmpty() ? "Configured" : uid, nick.isEmpty() ? "Account" : nick));
            if (isTrackingEnabled) {
                txtStatusBadge.setText("● ACTIVE & SYNCING");
                txtStatusBadge.setBackgroundResource(R.drawable.badge_green);
                txtStatusBadge.setTextColor(getColor(R.color.accent_green));
                btnToggleTracking.setText("⏸️ Pause Tracking");
            } else {
                txtStatusBadge.setText("● PAUSED BY USER");
                txtStatusBadge.setBackgroundResource(R.drawable.badge_yellow);
                txtStatusBadge.setTextColor(getColor(R.color.accent_yellow));
                btnToggleTracking.setText("▶️ Resume Tracking");
            }
        } else {
            txtUserInfo.setText("Waiting for login on Web GUI to auto-configure...");
            txtStatusBadge.setText("● STANDBY (WAITING FOR WEB LOGIN)");
            txtStatusBadge.setBackgroundResource(R.drawable.badge_yellow);
            txtStatusBadge.setTextColor(getColor(R.color.accent_yellow));
            btnToggleTracking.setText(isTrackingEnabled ? "⏸️ Pause Tracking" : "▶️ Resume Tracking");
        }
    }

    private void showConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_config, null);
        builder.setView(dialogView);

        EditText editServer = dialogView.findViewById(R.id.editServerUrl);
        EditText editToken = dialogView.findViewById(R.id.editJwtToken);

        editServer.setText(prefs.getString("server_url", "https://tracker.example"));
        editToken.setText(prefs.getString("token", ""));

        builder.setPositiveButton("Save & Sync", new ConfigSaveListener(this, editServer, editToken));
        builder.setNegativeButton("Cancel", new ConfigCancelListener());
        builder.create().show();
    }

    public void onConfigSaved(String serverUrl, String token) {
        prefs.edit()
                .putString("server_url", serverUrl.isEmpty() ? "https://tracker.example" : serverUrl)
                .putString("token", token)
                .putBoolean("tracking_enabled", true)
                .apply();

        updateUI();
        if (!token.isEmpty()) {
            startServiceSafely();
            Toast.makeText(this, "Configuration updated!", Toast.LENGTH_SHORT).show();
        }
    }

    private void checkAndRequestPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACTIVITY_RECOGNITION);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        if (!permissionsNeeded.isEmpty()) {
            requestPermissions(permissionsNeeded.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            startServiceSafely();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            startServiceSafely();
        }
    }

    private void startServiceSafely() {
        // Start the location service ONLY if tracking is not paused
        boolean trackingEnabled = prefs.getBoolean("tracking_enabled", true);
        if (!trackingEnabled) {
            return;
        }

        Intent serviceIntent = new Intent(MainActivity.this, LocationUpdateService.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start service safely: " + e.getMessage(), e);
        }
    }

    private static class BootstrapTask implements Runnable {
        private final MainActivity activity;

        BootstrapTask(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            String serverUrl = "https://tracker.example";
            try {
                String savedServer = activity.prefs.getString("server_url", "https://tracker.example");
                if (savedServer != null && !savedServer.trim().isEmpty()) {
                    serverUrl = savedServer;
                }

                URL url = new URL(serverUrl.replaceAll("/+$", "") + "/api/interloop/shell/bootstrap");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "InterLoop-ThinShell/1.1");

                if (conn.getResponseCode() == 200) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    }
                    conn.disconnect();

                    JSONObject json = new JSONObject(sb.toString());
                    if (!json.optBoolean("paired", false)) {
                        return;
                    }

                    String newServer = json.optString("server_url", serverUrl).trim();
                    String newToken = json.optString("token", "").trim();
                    String newUid = json.optString("uid", "").trim();
                    String newNick = json.optString("nickname", "").trim();

                    if (!newToken.isEmpty()) {
                        String cachedToken = activity.prefs.getString("token", "");
                        boolean tokenUpdated = !newToken.equals(cachedToken);

                        SharedPreferences.Editor editor = activity.prefs.edit();
                        if (!newServer.isEmpty()) {
                            editor.putString("server_url", newServer);
                        }
                        editor.putString("token", newToken);
                        if (!newUid.isEmpty()) {
                            editor.putString("uid", newUid);
                        }
                        if (!newNick.isEmpty()) {
                            editor.putString("nickname", newNick);
                        }
                        int newThreshold = json.optInt("not_moved_threshold_hours", json.optInt("notMovedThresholdHours", -1));
                        if (newThreshold >= 0) {
                            editor.putInt("not_moved_threshold_hours", newThreshold);
                        }
                        // Only a new pairing turns tracking on; the same account again keeps a pause.
                        if (tokenUpdated) {
                            editor.putBoolean("tracking_enabled", true);
                        }
                        editor.apply();

                        activity.runOnUiThread(new BootstrapUiTask(activity, newNick, tokenUpdated));
                    }
                }
            } catch (Exception ignored) {
                // Network or parse failure. Fallback to cached credentials/waiting state.
            }
        }
    }

    private static class BootstrapUiTask implements Runnable {
        private final MainActivity activity;
        private final String nick;
        private final boolean isNewPair;

        BootstrapUiTask(MainActivity activity, String nick, boolean isNewPair) {
            this.activity = activity;
            this.nick = nick;
            this.isNewPair = isNewPair;
        }

        @Override
        public void run() {
            activity.onBootstrapSuccess(nick, isNewPair);
        }
    }
}
