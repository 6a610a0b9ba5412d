/*
 * Runs a foreground Android service that collects location fixes and step-counter readings and
 * turns them into daily walked and driven mileage, a stationary anchor point, and a "not moved"
 * safety status. Each fix goes through onLocationChanged, which either fills a 16-sample
 * calibration window or checks the fix against the calibrated center with a gate of three times
 * the measured noise standard deviation, to decide whether the user has moved. SyncTimerTask is
 * posted on a main-looper handler and calls performSync, which reads the stored state, works out
 * the safety status and hands a SyncWorker to a single background thread. SharedPreferences is the
 * shared store for mileage, step baselines, anchor coordinates and tracking flags, so these values
 * survive restarts and are reloaded in onCreate. Web commands arrive through onWebControl and are
 * replayed on the main thread.
 */
package net.syravik.interloop.shell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements both listener interfaces so the service registers itself with LocationManager and
 * SensorManager, and stopTracking can remove every registration by passing this same instance.
 */
public class LocationUpdateService extends Service implements LocationListener, SensorEventListener {
    private static final String TAG = "InterLoopService";
    private static final String CHANNEL_ID = "interloop_shell_channel";
    /**
     * The same ID is used by startForeground and updateNotificationContent, so each content update
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1001;
    
    private LocationManager locationManager;
    private NotificationManager notificationManager;
    private SharedPreferences prefs;
    /**
     * Created and started in onCreate and stopped in onDestroy, so it lives exactly as long as the
     * service.
     */
    private LocalBridgeServer localBridge;

    // Track cumulative miles via SENSOR_TYPE_STEP_COUNTER
    private SensorManager sensorManager;
    private Sensor stepCounterSensor;
    /**
     * Becomes true when registration succeeds or when any step event arrives; onLocationChanged
     * adds GPS walking miles only while this is false and no step sensor exists.
     */
    private boolean isStepSensorActive = false;

    // Handler for scheduling the recurring sync
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate; every post is preceded by removeCallbacks, which keeps at most one
     * pending instance on the handler.
     */
    private SyncTimerTask syncRunnable;
    /**
     * A single worker thread runs uploads one at a time in submission order, keeping network work
     * off the main thread.
     */
    private final ExecutorService networkExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * Holds the most recent raw fix from any provider, including fixes that the filters in
     * onLocationChanged later reject; performSync uploads this value.
     */
    private Location lastKnownLocation = null;
    private boolean isTrackingRunning = false;
    /**
     * Kept in memory only, so it starts again at zero whenever the service is recreated; it
     * changes only through incrementSyncCount.
     */
    private int syncSuccessCount = 0;

    public static final String ACTION_SYNC_BROADCAST = "net.syravik.interloop.shell.SYNC_UPDATE";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned first, because checkAndResetDailyActivity, the restore logic below and
        // every later callback read prefs without a null check.
        prefs = getSharedPreferences("interloop_shell_prefs", Context.MODE_PRIVATE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // getDefaultSensor returns null on devices without a step counter; startTracking then
            // skips registration, and the GPS walking branch in onLocationChanged becomes the only
            // source of walked miles.
            stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        }
        
        syncRunnable = new SyncTimerTask(this);
        
        // Restore last movement timestamp & 3xSTD calibration anchors from SharedPreferences
        // With no saved value, the not-moved clock starts at the current time rather than at zero,
        // so performSync measures stationary time from this start.
        lastMovementTime = prefs.getLong("last_movement_time", System.currentTimeMillis());

        // Anchor coordinates are stored as floats, which keep only about seven significant digits,
        // so a restored center can sit a small distance from the mean that was originally
        // computed.
        if (prefs.getBoolean("gps_calibrated", false) &&
            prefs.contains("anchor_lat") && prefs.contains("anchor_lng")) {
            
            float clat = prefs.getFloat("anchor_lat", 0.0f);
            float clng = prefs.getFloat("anchor_lng", 0.0f);
            anchorLocation = new Location("anchor");
            anchorLocation.setLatitude(clat);
            anchorLocation.setLongitude(clng);
            // The center is copied rather than shared, so later replacing or changing
            // anchorLocation cannot move the gate center that onLocationChanged prefers.
            calibratedCenterLocation = new Location(anchorLocation);
            
            // Falls back to 5 m of noise if the key is missing, which gives a 15 m movement gate.
            gpsNoiseStdMeters = prefs.getFloat("gps_noise_std", 5.0f);
            // Restoring both flags sends new fixes straight to the gate comparison instead of back
            // into calibration.
            isGpsCalibrated = true;
            isCalibrating = false;
        } else if (prefs.contains("anchor_lat") && prefs.contains("anchor_lng")) {
            // Anchor saved without a completed calibration
            float clat = prefs.getFloat("anchor_lat", 0.0f);
            float clng = prefs.getFloat("anchor_lng", 0.0f);
            // Only the anchor is restored here; isGpsCalibrated stays false, so fixes keep filling
            // the calibration window until 16 have been collected.
            anchorLocation = new Location("anchor");
            anchorLocation.setLatitude(clat);
            anchorLocation.setLongitude(clng);
        }
        
        // Clears the day's counters if the date changed while the service was not running.
        checkAndResetDailyActivity();
        
        createNotificationChannel();
        localBridge = new LocalBridgeServer(this);
        localBridge.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Build foreground notification
        Notification notification = buildNotification("InterLoop Shell Active", "Initializing location sync...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the location foreground type is declared, which background location
            // access in a foreground service requires.
            startForeground(NOTIFICATION_ID, notification, 
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        if (intent != null && "STOP".equals(intent.getAction())) {
            stopTracking();
            stopForeground(true);
            stopSelf();
            // START_NOT_STICKY keeps the system from recreating a service that was stopped on
            // purpose.
            return START_NOT_STICKY;
        }

        // Start tracking engine
        startTracking();

        // If intent is to calibrate, trigger calibration
        if (intent != null && "CALIBRATE".equals(intent.getAction())) {
            // Runs after startTracking so that the faster calibration requests replace the normal
            // registrations made there.
            requestOnDemandCalibration();
        }

        return START_STICKY; // Restart if system kills it to maintain continuous sync
    }

    private void startTracking() {
        // If tracking is already running, a repeated start command (Force Sync) only posts one
        // immediate sync in the same loop; listeners are not registered twice.
        if (isTrackingRunning) {
            timerHandler.removeCallbacks(syncRunnable);
            timerHandler.post(syncRunnable);
            return;
        }
        isTrackingRunning = true;
        // performSync reads this flag, so persisting it here resumes uploads that an earlier pause
        // had blocked.
        prefs.edit().putBoolean("tracking_enabled", true).apply();
        
        registerLocationListeners();
        
        // Register step counter to compute cumulative miles
        if (sensorManager != null && stepCounterSensor != null) {
            try {
                // registerListener returns false when registration is refused, and that result
                // becomes the initial flag value.
                isStepSensorActive = sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_NORMAL);
            } catch (Exception e) {
                Log.w(TAG, "Step counter register failed: " + e.getMessage());
                isStepSensorActive = false;
            }
        }
        
        // Ensure exactly one scheduled loop is active
        timerHandler.removeCallbacks(syncRunnable);
        // post rather than postDelayed, so the first sync runs right away instead of after one
        // interval.
        timerHandler.post(syncRunnable);
    }

    private void stopTracking() {
        // removeUpdates(this) drops the requests for all three providers at once because they
        // share this listener.
        isTrackingRunning = false;
        prefs.edit().putBoolean("tracking_enabled", false).apply();
        timerHandler.removeCallbacks(syncRunnable);
        if (locationManager != null) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ignored) {}
        }
        if (sensorManager != null) {
            try {
                sensorManager.unregisterListener(this);
            } catch (Exception ignored) {}
        }
    }

    private void registerLocationListeners() {
        if (locationManager == null) return;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A 10 s minimum interval with zero minimum distance keeps fixes coming while the
                // user stands still, and calibration needs those stationary samples.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000L, 0f, this);
                // Seeds lastKnownLocation from the provider cache so performSync has a position
                // before the first callback arrives.
                Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null) {
                    this.lastKnownLocation = loc;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "GPS provider register failed: " + e.getMessage());
        }
        
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000L, 0f, this);
                Location locNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A cached network fix replaces the stored one only when its timestamp is newer.
                if (locNet != null && (lastKnownLocation == null || locNet.getTime() > lastKnownLocation.getTime())) {
                    lastKnownLocation = locNet;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Network provider register failed: " + e.getMessage());
        }
        
        try {
            // Also listen to the passive provider for immediate background fixes
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000L, 0f, this);
            Location locPassive = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (locPassive != null && (lastKnownLocation == null || locPassive.getTime() > lastKnownLocation.getTime())) {
                lastKnownLocation = locPassive;
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Passive provider register failed: " + e.getMessage());
        }
    }
    /**
     * Removes all requests first so that only the faster 1 s and 500 ms requests remain; this lets
     * the 16 calibration samples arrive within seconds.
     */
    private void boostLocationSamplingForCalibration() {
        if (locationManager == null) return;
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException ignored) {}
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "GPS provider boost failed: " + e.getMessage());
        }
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f, this);
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Network provider boost failed: " + e.getMessage());
        }
        try {
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 500L, 0f, this);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Passive provider boost failed: " + e.getMessage());
        }
    }

    /**
     * Called from computeGpsCalibration to drop the boosted rates and return to the 10 s GPS and
     * network requests.
     */
    private void restoreNormalLocationSampling() {
        if (locationManager == null) return;
        try {
            locationManager.removeUpdates(this);
        } catch (SecurityException ignored) {}
        registerLocationListeners();
    }

    private void checkAndResetDailyActivity() {
        if (prefs == null) return;
        // The key is a plain year-month-day digit string in local time, so the daily counters roll
        // over at local midnight.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.getDefault());
        String todayKey = sdf.format(new java.util.Date());
        String lastActivityDay = prefs.getString("activity_date", "");
        
        if (!todayKey.equals(lastActivityDay)) {
            // Setting last_sensor_steps to -1 makes the next step event record only a new
            // baseline, so steps counted before midnight are not added to the new day.
            prefs.edit()
                .putString("activity_date", todayKey)
                .putInt("today_steps", 0)
                .putInt("last_sensor_steps", -1)
                .putFloat("miles_walked", 0.0f)
                .putFloat("miles_driven", 0.0f)
                .apply();
        }
    }

    private boolean isDeviceCharging() {
        try {
            // Registering a null receiver returns the sticky battery broadcast without keeping any
            // receiver registered.
            Intent batteryIntent = registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int plugged = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, -1);
                // Any other plug value, including -1 when the extra is missing, counts as not
                // charging.
                return plugged == android.os.BatteryManager.BATTERY_PLUGGED_AC ||
                       plugged == android.os.BatteryManager.BATTERY_PLUGGED_USB ||
                       plugged == android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private boolean isCurrentTimeSleepWindow() {
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // True from 23:00 through 06:59 local time, since the hour is 23 or between 0 and 6.
        return hour >= 23 || hour < 7;
    }

    public void performSync() {
        // The flag defaults to true, so tracking is treated as enabled until a pause writes false.
        if (!prefs.getBoolean("tracking_enabled", true)) {
            updateNotificationContent("Paused by user — waiting to resume");
            broadcastUpdate(0.0, 0.0, 0.0f, 0.0f, getBatteryLevel(), "Paused by user", syncSuccessCount);
            return;
        }

        String serverUrl = prefs.getString("server_url", "");
        String token = prefs.getString("token", "");
        
        // Uploads are skipped until both the server address and the token are non-blank, and the
        // UI is told it is on standby.
        if (serverUrl == null || serverUrl.trim().isEmpty() || token == null || token.trim().isEmpty()) {
            updateNotificationContent("Standby — waiting for Web GUI login");
            broadcastUpdate(0.0, 0.0, 0.0f, 0.0f, getBatteryLevel(), "Standby (Waiting for Web GUI login)", syncSuccessCount);
            return;
        }

        // Rolls the day over before the mileage is read, so a sync just after midnight sends zeros
        // and not yesterday's totals.
        checkAndResetDailyActivity();

        float milesWalked = prefs.getFloat("miles_walked", 0.0f);
        float milesDriven = prefs.getFloat("miles_driven", 0.0f);
        
        // Evaluate "Not Moved" status
        int safetyNotMovedHours = prefs.getInt("not_moved_threshold_hours", 2); // Default to 2 hours
        String safetyStatus = "ok";
        // A threshold of zero or less turns the check off. Example: with 2 hours the threshold is
        // 7,200,000 ms, so a last movement 3 hours ago (10,800,000 ms) gives NOT_MOVED unless the
        // device is charging or it is between 23:00 and 07:00.
        if (safetyNotMovedHours > 0 && lastMovementTime > 0) {
            long elapsedStationaryMs = System.currentTimeMillis() - lastMovementTime;
            // The cast to long comes before the multiplication, so a large hour count cannot
            // overflow int arithmetic.
            long thresholdMs = (long) safetyNotMovedHours * 3600L * 1000L;
            if (elapsedStationaryMs >= thresholdMs) {
                if (isDeviceCharging() || isCurrentTimeSleepWindow()) {
                    safetyStatus = "ok";
                } else {
                    safetyStatus = "NOT_MOVED";
                }
            }
        }
        // Persisted so that the shorter broadcastUpdate overload and broadcastCalibrationProgress
        // report the same status.
        prefs.edit().putString("safety_status", safetyStatus).apply();

        // 0, 0 stands for no fix, from neither the stored field nor the provider caches; the worker
        // then sends no position, and the screen shows none.
        double lat = 0.0;
        double lng = 0.0;
        float acc = 0.0f;
        float speed = 0.0f;
        
        if (lastKnownLocation != null) {
            lat = lastKnownLocation.getLatitude();
            lng = lastKnownLocation.getLongitude();
            acc = lastKnownLocation.getAccuracy();
            speed = lastKnownLocation.getSpeed();
        } else {
            // Fallback to latest OS provider values if internal variable hasn't indexed the update yet
            try {
                // Tries the cached GPS fix first, then the network fix, and stores whichever is
                // found so later syncs reuse it.
                Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc == null) {
                    loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (loc != null) {
                    lastKnownLocation = loc;
                    lat = loc.getLatitude();
                    lng = loc.getLongitude();
                    acc = loc.getAccuracy();
                    speed = loc.getSpeed();
                }
            } catch (SecurityException ignored) {}
        }
        
        // Every value the worker needs is captured here on the main thread, so the upload does not
        // read service fields that the listeners may change meanwhile.
        int battery = getBatteryLevel();
        
        // Hand the upload off to the network executor
        networkExecutor.execute(new SyncWorker(this, lat, lng, acc, speed, battery, milesWalked, milesDriven, safetyStatus, lastMovementTime, serverUrl, token));
    }

    private int getBatteryLevel() {
        try {
            Intent batteryIntent = registerReceiver(null, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int level = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    // Scales to a whole percentage and truncates; for example level 37 with scale
                    // 50 gives 74.
                    return (int) (((float) level / (float) scale) * 100.0f);
                }
            }
        } catch (Exception ignored) {
        }
        // Falls back to 95 whenever the battery broadcast or its extras cannot be read.
        return 95;
    }

    public void broadcastUpdate(double lat, double lng, float acc, float speed, int battery, float miW, float miD, String safety, String status, int count) {
        Intent intent = new Intent(ACTION_SYNC_BROADCAST);
        // Limiting the intent to this package means only this app's receivers get the location
        // data.
        intent.setPackage(getPackageName());
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("accuracy", acc);
        intent.putExtra("speed", speed);
        intent.putExtra("battery", battery);
        intent.putExtra("miles_walked", miW);
        intent.putExtra("miles_driven", miD);
        intent.putExtra("today_steps", prefs != null ? prefs.getInt("today_steps", 0) : 0);
        intent.putExtra("noise_std", gpsNoiseStdMeters);
        intent.putExtra("gps_calibrated", isGpsCalibrated);
        intent.putExtra("calibrating", isCalibrating);
        intent.putExtra("calibration_count", calibrationSamples.size());
        intent.putExtra("safety_status", safety);
        intent.putExtra("last_sync", status);
        intent.putExtra("count", count);
        sendBroadcast(intent);
    }

    public void broadcastUpdate(double lat, double lng, float acc, float speed, int battery, String status, int count) {
        // Fills in mileage and safety status from prefs, so callers that only know the position
        // and status text still send a complete update.
        float miW = prefs != null ? prefs.getFloat("miles_walked", 0.0f) : 0.0f;
        float miD = prefs != null ? prefs.getFloat("miles_driven", 0.0f) : 0.0f;
        String safety = prefs != null ? prefs.getString("safety_status", "ok") : "ok";
        broadcastUpdate(lat, lng, acc, speed, battery, miW, miD, safety, status, count);
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O; on older versions the notification is built without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "InterLoop Telemetry Service",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Continuous background GPS updater for InterLoop");
            channel.enableVibration(false);
            channel.setShowBadge(false);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification(String title, String text) {
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setContentTitle(title)
               .setContentText(text)
               .setSmallIcon(R.drawable.ic_stat_location)
               .setContentIntent(pendingIntent)
               .setOngoing(true);

        return builder.build();
    }

    public void updateNotificationContent(String content) {
        if (notificationManager != null) {
            Notification notif = buildNotification("InterLoop Shell Active", content);
            // Reusing NOTIFICATION_ID swaps the text of the existing foreground notification in
            // place.
            notificationManager.notify(NOTIFICATION_ID, notif);
        }
    }

    public boolean isTrackingActive() {
        return isTrackingRunning;
    }

    /**
     * Lets other classes post onto the same main-looper handler that runs the sync loop and the
     * web actions.
     */
    public Handler getTimerHandler() {
        return timerHandler;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public void incrementSyncCount() {
        // This is the only place the counter changes; getSyncCount and the broadcasts report it.
        syncSuccessCount++;
    }

    public int getSyncCount() {
        return syncSuccessCount;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event == null || event.values == null || event.values.length == 0) return;
        if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            isStepSensorActive = true;
            // Runs before the counters are read, so after midnight the total is already zero and
            // the baseline is already -1.
            checkAndResetDailyActivity();
            
            // TYPE_STEP_COUNTER reports a running total since boot as a float, so the difference
            // between two readings gives the new steps.
            int sensorSteps = (int) event.values[0];
            
            int lastSensorSteps = prefs.getInt("last_sensor_steps", -1);
            int currentSteps = prefs.getInt("today_steps", 0);
            
            // Example: baseline 5000 and a reading of 5120 give a diff of 120 added to
            // today_steps; miles are then recomputed from the whole day's total, so 1000 steps
            // become 0.4735 miles, and this overwrites miles_walked.
            if (lastSensorSteps >= 0 && sensorSteps >= lastSensorSteps) {
                int diff = sensorSteps - lastSensorSteps;
                // A jump of 10000 or more in one event is not counted as steps; only the baseline
                // moves forward.
                if (diff > 0 && diff < 10000) {
                    currentSteps += diff;
                    // StrideRate: ~2,112 steps per mile
                    float cumulativeMiles = currentSteps * 0.0004735f;
                    prefs.edit()
                            .putInt("today_steps", currentSteps)
                            .putInt("last_sensor_steps", sensorSteps)
                            .putFloat("miles_walked", cumulativeMiles)
                            .apply();
                } else if (diff != 0) {
                    // A diff of zero writes nothing, since the baseline is already equal.
                    prefs.edit().putInt("last_sensor_steps", sensorSteps).apply();
                }
            } else {
                // Reached when there is no baseline (-1) or the total went down, as after a reboot
                // resets the counter; the reading becomes the new baseline and adds no steps.
                prefs.edit().putInt("last_sensor_steps", sensorSteps).apply();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    // Anchor and calibration state
    private float gpsNoiseStdMeters = 5.0f;
    private boolean isGpsCalibrated = false;
    private boolean isCalibrating = false;
    private Location anchorLocation = null;
    private Location calibratedCenterLocation = null;
    /**
     * The stationary clock that performSync measures from; it is reset by a finished calibration,
     * by the first anchor and by every movement breakout.
     */
    private long lastMovementTime = 0L;
    /**
     * The last accepted point; movement distance and derived speed are measured from it.
     */
    private Location lastProcessedLocation = null;
    /**
     * GPS walking miles stay blocked for 45 s after the last driving segment.
     */
    private long lastDriveTimeMs = 0L;

    /**
     * The list also serves as the lock for the calibration window, which holds at most 16
     * defensive copies in arrival order.
     */
    private final List<Location> calibrationSamples = new ArrayList<>(CALIBRATION_SAMPLE_SIZE);
    private static final int CALIBRATION_SAMPLE_SIZE = 16;

    public float getGpsNoiseStd() { return gpsNoiseStdMeters; }
    public boolean isGpsCalibrated() { return isGpsCalibrated; }
    public boolean isCalibrating() { return isCalibrating; }

    public int getCalibrationSampleCount() {
        synchronized (calibrationSamples) {
            return calibrationSamples.size();
        }
    }

    /**
     * Clearing the center and the calibrated flag inside the lock stops a concurrent
     * computeGpsCalibration from leaving a stale result; isCalibrating then makes
     * onLocationChanged accept fixes from any provider.
     */
    public void requestOnDemandCalibration() {
        synchronized (calibrationSamples) {
            calibrationSamples.clear();
            isGpsCalibrated = false;
            isCalibrating = true;
            calibratedCenterLocation = null;
        }
        Log.i(TAG, "On-demand GPS calibration requested. Collecting 16 stationary samples...");
        updateNotificationContent("Calibrating GPS anchor (0/16)...");
        // Reports zero progress at once so the UI shows the reset before the first sample arrives.
        broadcastCalibrationProgress(0);
        boostLocationSamplingForCalibration();
    }

    /**
     * Sends the same extras as broadcastUpdate except last_sync, and uses the caller's sample count
     * instead of the list size.
     */
    private void broadcastCalibrationProgress(int count) {
        float miW = prefs != null ? prefs.getFloat("miles_walked", 0.0f) : 0.0f;
        float miD = prefs != null ? prefs.getFloat("miles_driven", 0.0f) : 0.0f;
        String safety = prefs != null ? prefs.getString("safety_status", "ok") : "ok";
        double lat = lastKnownLocation != null ? lastKnownLocation.getLatitude() : 0.0;
        double lng = lastKnownLocation != null ? lastKnownLocation.getLongitude() : 0.0;
        float acc = lastKnownLocation != null ? lastKnownLocation.getAccuracy() : 0.0f;
        float spd = lastKnownLocation != null ? lastKnownLocation.getSpeed() : 0.0f;

        Intent intent = new Intent(ACTION_SYNC_BROADCAST);
        intent.setPackage(getPackageName());
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("accuracy", acc);
        intent.putExtra("speed", spd);
        intent.putExtra("battery", getBatteryLevel());
        intent.putExtra("miles_walked", miW);
        intent.putExtra("miles_driven", miD);
        intent.putExtra("today_steps", prefs != null ? prefs.getInt("today_steps", 0) : 0);
        intent.putExtra("noise_std", gpsNoiseStdMeters);
        intent.putExtra("gps_calibrated", isGpsCalibrated);
        intent.putExtra("calibrating", isCalibrating);
        intent.putExtra("calibration_count", count);
        intent.putExtra("safety_status", safety);
        intent.putExtra("count", syncSuccessCount);
        sendBroadcast(intent);
    }

    private void addCalibrationSample(Location location) {
        synchronized (calibrationSamples) {
            // Once 16 samples are held, the oldest is removed before the new one is added, so the
            // window slides.
            if (calibrationSamples.size() >= CALIBRATION_SAMPLE_SIZE) {
                calibrationSamples.remove(0);
            }
            calibrationSamples.add(new Location(location));
            // When the window is full, every new sample triggers a fresh calculation over the
            // latest 16, so the center and noise keep following stationary fixes.
            if (calibrationSamples.size() >= CALIBRATION_SAMPLE_SIZE) {
                computeGpsCalibration();
            }
        }
    }

    /**
     * The center is the mean latitude and longitude; the noise is the population standard
     * deviation of each sample's distance to that center. Example: distances 2, 4, 4, 4, 5, 5, 7
     * and 9 m give a mean of 5, a variance of 4 and a deviation of 2, which is raised to 3, so the
     * gate is 9 m.
     */
    private void computeGpsCalibration() {
        synchronized (calibrationSamples) {
            if (calibrationSamples.isEmpty()) return;
            
            int n = calibrationSamples.size();
            double sumLat = 0.0;
            double sumLng = 0.0;
            for (Location loc : calibrationSamples) {
                sumLat += loc.getLatitude();
                sumLng += loc.getLongitude();
            }
            double clat = sumLat / n;
            double clng = sumLng / n;
            
            Location centerLoc = new Location("calibrated_center");
            centerLoc.setLatitude(clat);
            centerLoc.setLongitude(clng);
            
            float[] deviations = new float[n];
            double sumDevs = 0.0;
            for (int i = 0; i < n; i++) {
                deviations[i] = centerLoc.distanceTo(calibrationSamples.get(i));
                sumDevs += deviations[i];
            }
            double meanDev = sumDevs / n;
            
            double varianceSum = 0.0;
            for (int i = 0; i < n; i++) {
                double diff = deviations[i] - meanDev;
                varianceSum += diff * diff;
            }
            float std = (float) Math.sqrt(varianceSum / n);
            
            // The 3 m floor keeps the movement gate at 9 m or more even when the fixes cluster
            // tightly.
            if (std < 3.0f) std = 3.0f;
            
            this.calibratedCenterLocation = centerLoc;
            this.anchorLocation = new Location(centerLoc);
            // A new calibration restarts the not-moved clock; the sliding window's recalculations
            // keep it, so a device that stays still still reaches NOT_MOVED.
            if (!isGpsCalibrated) {
                this.lastMovementTime = System.currentTimeMillis();
            }
            
            this.gpsNoiseStdMeters = std;
            this.isGpsCalibrated = true;
            this.isCalibrating = false;

            prefs.edit()
                .putFloat("anchor_lat", (float) clat)
                .putFloat("anchor_lng", (float) clng)
                .putLong("last_movement_time", this.lastMovementTime)
                .putFloat("gps_noise_std", std)
                .putBoolean("gps_calibrated", true)
                .apply();

            Log.i(TAG, String.format(java.util.Locale.US, "GPS Calibrated (%d samples): Center=(%.6f, %.6f), Noise STD=%.2fm, 3xSTD Gate=%.2fm", 
                n, clat, clng, std, std * 3.0f));
            updateNotificationContent(String.format(java.util.Locale.US, "GPS Calibrated (STD: %.1fm, Gate: %.1fm)", std, std * 3.0f));
            // The accuracy of 5 and speed of 0 in this broadcast are fixed values, not taken from
            // a fix.
            broadcastUpdate(clat, clng, 5.0f, 0.0f, getBatteryLevel(), "Calibrated", syncSuccessCount);

            // Runs after every recalculation, so each full-window update also re-registers the
            // normal location requests.
            restoreNormalLocationSampling();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        
        // Keep track of raw Android location fixes for immediate sensor readings
        this.lastKnownLocation = location;

        // The raw fix is stored before any filter runs, so performSync always sees the newest
        // position even when the fix is rejected below.
        checkAndResetDailyActivity();

        // During on-demand calibration every provider, network included, is accepted up to 200 m
        // accuracy; fixes without an accuracy value are dropped, and the method always returns
        // before the movement logic.
        if (isCalibrating) {
            // During calibration accept fixes with accuracy up to 200 m
            if (location.hasAccuracy() && location.getAccuracy() <= 200.0f) {
                addCalibrationSample(location);
                int progress = getCalibrationSampleCount();
                updateNotificationContent(String.format(java.util.Locale.US, "Calibrating GPS anchor (%d/16, acc: %.0fm)...", progress, location.getAccuracy()));
                
                // Keep anchor initialized if missing
                if (this.anchorLocation == null) {
                    this.anchorLocation = new Location(location);
                    this.lastMovementTime = System.currentTimeMillis();
                    prefs.edit()
                        .putLong("last_movement_time", this.lastMovementTime)
                        .putFloat("anchor_lat", (float) location.getLatitude())
                        .putFloat("anchor_lng", (float) location.getLongitude())
                        .apply();
                }
                this.lastProcessedLocation = new Location(location);
                broadcastCalibrationProgress(progress);
            }
            return;
        }

        String prov = location.getProvider();
        // Outside on-demand calibration, fixes whose provider is network or any other name not
        // listed here are ignored.
        if (!LocationManager.GPS_PROVIDER.equals(prov) && 
            !LocationManager.PASSIVE_PROVIDER.equals(prov) && 
            !"fused".equals(prov)) {
            return;
        }

        // Ignore fixes without accuracy or with accuracy worse than max(120m, 2 x STD)
        float maxAcc = Math.max(120.0f, gpsNoiseStdMeters * 2.0f);
        if (!location.hasAccuracy() || location.getAccuracy() > maxAcc) {
            return;
        }

        // Speed check to bypass jitter gate during motion (> 2.5 m/s)
        float speedM_S = location.hasSpeed() ? location.getSpeed() : 0.0f;
        boolean isMovingFast = (speedM_S > 2.5f);

        // Automatic calibration on first use takes filtered fixes at the normal sampling rate,
        // since the boost is applied only by requestOnDemandCalibration.
        if (!isGpsCalibrated) {
            addCalibrationSample(location);
            int progress = getCalibrationSampleCount();
            updateNotificationContent(String.format(java.util.Locale.US, "Calibrating GPS anchor (%d/16)...", progress));
            
            if (this.anchorLocation == null) {
                this.anchorLocation = new Location(location);
                this.lastMovementTime = System.currentTimeMillis();
                prefs.edit()
                    .putLong("last_movement_time", this.lastMovementTime)
                    .putFloat("anchor_lat", (float) location.getLatitude())
                    .putFloat("anchor_lng", (float) location.getLongitude())
                    .apply();
            }
            this.lastProcessedLocation = new Location(location);
            broadcastCalibrationProgress(progress);
            return;
        }

        // Example: a noise deviation of 4 m gives a 12 m gate, so a fix 12 m or more from the
        // center counts as movement.
        float threshold = 3.0f * gpsNoiseStdMeters;
        float distanceFromAnchor = 0.0f;
        // The calibrated center is preferred; the anchor is the fallback, and with neither set the
        // distance stays 0, so only speed can trigger movement.
        if (calibratedCenterLocation != null) {
            distanceFromAnchor = calibratedCenterLocation.distanceTo(location);
        } else if (anchorLocation != null) {
            distanceFromAnchor = anchorLocation.distanceTo(location);
        }

        // Fast movement counts as a breakout even inside the gate.
        boolean isSpatialOut = isMovingFast || (distanceFromAnchor >= threshold);

        if (isSpatialOut) {
            // User has moved! Calculate distance/speed, accumulate miles outside buffer ring, and recenter anchor.
            this.lastMovementTime = System.currentTimeMillis();
            this.anchorLocation = new Location(location);
            prefs.edit()
                    .putLong("last_movement_time", this.lastMovementTime)
                    .putFloat("anchor_lat", (float) location.getLatitude())
                    .putFloat("anchor_lng", (float) location.getLongitude())
                    .apply();

            if (lastProcessedLocation != null) {
                float distM = lastProcessedLocation.distanceTo(location);
                // A timestamp difference of zero or less becomes 1000 ms, which keeps the derived
                // speed finite.
                long dtMs = location.getTime() - lastProcessedLocation.getTime();
                if (dtMs <= 0) dtMs = 1000;
                
                // The reported speed wins; otherwise speed is derived, for example 300 m over
                // 20000 ms gives 15 m/s, which counts as driving.
                float currentSpeed = location.hasSpeed() ? location.getSpeed() : (distM / (dtMs / 1000.0f));
                
                // Respect 3xSTD gate threshold to avoid breakout jitter inflating miles
                if (distM >= threshold && distM < 50000.0f) {
                    // Converts meters to miles; for example 1609 m gives about 1.0 mile.
                    float distMiles = (float) (distM * 0.000621371);
                    // Speeds above 2.5 m/s and up to 55 m/s count as driving; faster segments add
                    // nothing.
                    if (currentSpeed > 2.5f && currentSpeed <= 55.0f) {
                        // Driving
                        lastDriveTimeMs = System.currentTimeMillis();
                        float currentDriven = prefs.getFloat("miles_driven", 0.0f);
                        currentDriven += distMiles;
                        prefs.edit().putFloat("miles_driven", currentDriven).apply();
                    } else if (!isStepSensorActive && stepCounterSensor == null &&
                               (System.currentTimeMillis() - lastDriveTimeMs >= 45000) &&
                               currentSpeed >= 0.6f && currentSpeed <= 2.2f) {
                        // Walking (only when step sensor is not active to avoid double counting)
                        float currentWalked = prefs.getFloat("miles_walked", 0.0f);
                        // GPS walking miles count only when no step sensor exists, at least 45 s
                        // have passed since the last driving segment, and speed is between 0.6 and
                        // 2.2 m/s; segments between 2.2 and 2.5 m/s add nothing to either total.
                        currentWalked += distMiles;
                        prefs.edit().putFloat("miles_walked", currentWalked).apply();
                    }
                }
            }
            this.lastProcessedLocation = new Location(location);

            // Restart the sample window around the new position
            synchronized (calibrationSamples) {
                // The window restarts with just this fix and the center moves here, while the
                // noise deviation stays the same until 16 new stationary samples have been
                // collected.
                calibrationSamples.clear();
                calibrationSamples.add(new Location(location));
            }
            this.calibratedCenterLocation = new Location(location);
        } else {
            // Location is within the 3xSTD buffer ring and speed is <= 2.5 m/s. Just collect samples to adjust noise STD dynamically.
            addCalibrationSample(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    public void onWebConfigured(boolean credentialsChanged) {
        // Posting to the main-looper handler runs the action on the same thread as the sync loop
        // and the listener callbacks, whichever thread the caller uses.
        timerHandler.post(new WebActionRunnable(this, "configure"));
    }

    public void onWebControl(String action) {
        timerHandler.post(new WebActionRunnable(this, action));
    }

    /**
     * Carries the service and the action string to the main thread; run does nothing but pass the
     * action on.
     */
    private static class WebActionRunnable implements Runnable {
        private final LocationUpdateService service;
        private final String action;

        WebActionRunnable(LocationUpdateService service, String action) {
            this.service = service;
            this.action = action;
        }

        @Override
        public void run() {
            service.handleWebActionOnMainThread(action);
        }
    }

    private void handleWebActionOnMainThread(String action) {
        // configure and resume set the flag again; if tracking is already running they re-register
        // listeners and force an immediate sync.
        if ("configure".equals(action) || "resume".equals(action)) {
            prefs.edit().putBoolean("tracking_enabled", true).apply();
            if (!isTrackingRunning) {
                startTracking();
            } else {
                registerLocationListeners();
                timerHandler.removeCallbacks(syncRunnable);
                timerHandler.post(syncRunnable); // Sync them immediately
            }
        } else if ("pause".equals(action)) {
            // Pausing only clears the flag: listeners and the sync loop keep running, and
            // performSync then reports the paused state instead of uploading.
            prefs.edit().putBoolean("tracking_enabled", false).apply();
            updateNotificationContent("Paused by user — waiting to resume");
            broadcastUpdate(0.0, 0.0, 0.0f, 0.0f, getBatteryLevel(), "Paused by user", syncSuccessCount);
        } else if ("calibrate".equals(action) || "recalibrate".equals(action)) {
            requestOnDemandCalibration();
        } else if ("stop".equals(action)) {
            // Stop follows the same order as the STOP intent: remove listeners and the timer, drop
            // the foreground notification, then end the service.
            stopTracking();
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (localBridge != null) {
            // The bridge is stopped before tracking, so no new web actions are posted while the
            // listeners are being removed.
            localBridge.stopServer();
        }
        stopTracking();
        networkExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so binding always returns null.
        return null;
    }
}
