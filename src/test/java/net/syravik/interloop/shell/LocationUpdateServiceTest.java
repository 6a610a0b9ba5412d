/*
 * Tests LocationUpdateService's sync, calibration, movement, distance, step and safety logic by
 * calling its callbacks directly and reading back prefs and the requests the recording server
 * received. Location readings come from fix, whose first argument is an offset north of LAT in
 * metres: the restart test expects the anchor at LAT + 70/111250 degrees after a 70 m reading.
 * Sync outcomes arrive asynchronously, so the tests wait on the sync count or the notification
 * text before asserting.
 */
package net.syravik.interloop.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LocationUpdateServiceTest extends ShellTestBase {
    /**
     * Captured once, so the readings in a test share a base time; now + 80000 is 80 s later.
     */
    private final long now = System.currentTimeMillis();

    /** The sync requests the server got, leaving out the activity's bootstrap. */
    private List<String[]> syncs() {
        // Works on a copy, so the shared requests list keeps the bootstrap GET that other checks
        // may count.
        List<String[]> syncs = new ArrayList<>(requests);
        syncs.removeIf(request -> !request[0].equals("POST /api/interloop/sync"));
        return syncs;
    }

    private JSONObject body(int sync) throws Exception {
        // Index 2 of a recorded request is its body.
        return new JSONObject(syncs().get(sync)[2]);
    }

    private void sync(LocationUpdateService service, String expected) throws Exception {
        // performSync finishes in the background; its outcome is visible once the notification
        // shows the expected text, e.g. "HTTP 204 OK".
        service.performSync();
        waitFor(() -> notificationText().contains(expected));
    }

    /** A calibrated device at (LAT, LNG) with 3 m of noise, as a restart finds it. */
    private void calibrated() {
        // The prefs a restarted service reads to skip calibration, with a 3 m noise.
        prefs.edit().putBoolean("gps_calibrated", true).putFloat("anchor_lat", (float) LAT).putFloat("anchor_lng", (float) LNG)
                .putFloat("gps_noise_std", 3f).apply();
    }

    @Test
    public void syncPostsAtOnceAndEvery20SecondsToTheLiveScreen() throws Exception {
        pair();
        battery(50, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LocationUpdateService service = startService(null);
        // The first sync goes out at service start, without waiting for the 20 s tick.
        waitFor(() -> text(activity, R.id.txtSyncCount).equals("Packets Transmitted: 1"));
        assertEquals("Bearer tok", syncs().get(0)[1]);
        assertEquals(50, body(0).getInt("batteryLevel"));
        assertEquals("ok", body(0).getString("safetyCheckStatus"));
        assertFalse(body(0).has("latitude")); // no fix yet
        assertTrue(text(activity, R.id.txtLastSync).startsWith("Last Sync: HTTP 200 OK @ "));
        assertEquals("Battery: 50%", text(activity, R.id.txtBattery));
        assertTrue(notificationText().contains("HTTP 200 OK"));

        service.onLocationChanged(fix(0, -1, now));
        // Advancing the looper 20 s fires the next tick, whose body now carries the reading's
        // latitude.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> service.getSyncCount() == 2);
        assertEquals(2, syncs().size());
        assertEquals(LAT, body(1).getDouble("latitude"), 1e-9);
    }

    @Test
    public void syncOutcomes() throws Exception {
        pair();
        LocationUpdateService service = startService(null);
        waitFor(() -> service.getSyncCount() == 1);

        answerCode = 204;
        renewedToken = "tok2";
        // A 204 counts as success, and the renewed token the server hands back replaces the stored
        // one.
        sync(service, "HTTP 204 OK");
        assertEquals(2, service.getSyncCount());
        assertEquals("tok2", prefs.getString("token", ""));

        answerCode = 500;
        renewedToken = null;
        sync(service, "HTTP 500 Error");
        // The 500 request was still sent, the third recorded, with the renewed token; a failure
        // leaves the count at 2.
        assertEquals("Bearer tok2", requests.get(2)[1]);
        assertEquals(2, service.getSyncCount());

        // Nothing listens on port 1, so the connection fails and the notification shows a network
        // error.
        prefs.edit().putString("server_url", "http://127.0.0.1:1").apply();
        sync(service, "Network Error: ");
        assertEquals(2, service.getSyncCount());
    }

    @Test
    public void pausedOrUnpairedSyncsSendNothing() throws Exception {
        pair();
        LocationUpdateService service = startService(null);
        waitFor(() -> service.getSyncCount() == 1);
        prefs.edit().putBoolean("tracking_enabled", false).apply();
        sync(service, "Paused by user");

        // A blank token counts as unpaired, which shows Standby.
        prefs.edit().putBoolean("tracking_enabled", true).putString("token", " ").apply();
        sync(service, "Standby");
        // Gives any request that would wrongly have been sent time to arrive before counting.
        Thread.sleep(200);
        assertEquals(1, syncs().size());
    }

    @Test
    public void calibrateCollects16FixesAndShowsTheNoise() throws Exception {
        pair();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The CALIBRATE action starts calibration at once; 16 readings complete it.
        LocationUpdateService service = startService("CALIBRATE");
        assertTrue(service.isCalibrating());
        waitFor(() -> service.getSyncCount() == 1);
        for (int i = 0; i < 15; i++) service.onLocationChanged(fix(0, -1, now));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("⏳ Calibrating (15/16)...", text(activity, R.id.btnCalibrateGps));
        // Readings taken during calibration add no sync.
        assertEquals("Packets Transmitted: 1", text(activity, R.id.txtSyncCount));

        service.onLocationChanged(fix(0, -1, now));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isGpsCalibrated());
        assertTrue(prefs.getBoolean("gps_calibrated", false));
        assertEquals(3f, prefs.getFloat("gps_noise_std", 0f), 0f);
        assertEquals(LAT, prefs.getFloat("anchor_lat", 0f), 1e-5);
        // The 3σ shown is three times the noise: 3.0 m → 9.0 m.
        assertTrue(text(activity, R.id.txtAccuracy).endsWith("Noise STD: 3.0m (3σ: 9.0m)"));
    }

    @Test
    public void calibrationTakesTheMeanCentreAndPopulationDeviationAndSurvivesARestart() {
        LocationUpdateService service = startService(null);
        assertFalse(service.isGpsCalibrated());
        // 8 fixes on the centre and 8 at 40 m north or south: distances 0 and 40, deviation 20 m.
        for (int i = 0; i < 16; i++) service.onLocationChanged(fix(i < 8 ? 0 : i % 2 == 0 ? 40 : -40, -1, now));
        assertTrue(service.isGpsCalibrated());
        // Half the 40 m distance, i.e. the population deviation: every distance is 20 m from the
        // mean of 20, so sqrt(20²) = 20, where dividing by 15 instead of 16 would give about 20.7.
        // The anchor is the mean centre, since the four readings 40 m north cancel the four 40 m
        // south.
        float expected = fix(40, -1, now).distanceTo(fix(0, -1, now)) / 2;
        assertEquals(expected, service.getGpsNoiseStd(), 0.05f);
        assertEquals(LAT, prefs.getFloat("anchor_lat", 0f), 1e-5);
        long lastMovement = prefs.getLong("last_movement_time", 0);

        destroy(service);
        LocationUpdateService restarted = startService(null);
        assertTrue(restarted.isGpsCalibrated());
        assertEquals(service.getGpsNoiseStd(), restarted.getGpsNoiseStd(), 0f);
        // With 20 m of noise, 50 m stays inside the gate, moving neither the anchor nor
        // last_movement_time, while 70 m moves the anchor to the reading.
        restarted.onLocationChanged(fix(50, -1, now));
        assertEquals(LAT, prefs.getFloat("anchor_lat", 0f), 1e-5);
        assertEquals(lastMovement, prefs.getLong("last_movement_time", 0));
        restarted.onLocationChanged(fix(70, -1, now));
        assertEquals(LAT + 70 / 111250.0, prefs.getFloat("anchor_lat", 0f), 1e-5);
    }

    @Test
    public void movementBeyondTheGateMovesTheAnchorAndDrivingAddsMiles() {
        calibrated();
        prefs.edit().putLong("last_movement_time", 1L).apply();
        LocationUpdateService service = startService(null);
        // 5 m is within a 3 m noise gate, so last_movement_time keeps its seeded value.
        service.onLocationChanged(fix(5, -1, now));
        assertEquals(1L, prefs.getLong("last_movement_time", 0));

        // The first move past the gate is recorded as movement but adds no distance.
        service.onLocationChanged(fix(100, -1, now));
        assertTrue(prefs.getLong("last_movement_time", 0) >= now);
        assertEquals(0f, prefs.getFloat("miles_driven", 0f), 0f);
        // 1709 − 100 = 1609 m, one mile, covered in 80 s with a reported 20 m/s, counts as
        // driving.
        service.onLocationChanged(fix(1709, 20f, now + 80000));
        assertEquals(1.0f, prefs.getFloat("miles_driven", 0f), 0.01f);
        // A 3 m step lies inside the gate and adds nothing.
        service.onLocationChanged(fix(1712, -1, now + 81000));
        assertEquals(1.0f, prefs.getFloat("miles_driven", 0f), 0.01f);
        assertEquals(0f, prefs.getFloat("miles_walked", 0f), 0f);
    }

    @Test
    public void speedBandsAndTheStepSensorDecideWhatASegmentAdds() {
        for (boolean stepSensor : new boolean[] {false, true}) {
            // Cleared each pass; the second pass also registers a step counter.
            prefs.edit().clear().apply();
            if (stepSensor) shadowOf(sensorManager).addSensor(stepCounter);
            calibrated();
            LocationUpdateService service = startService(null);
            service.onLocationChanged(fix(100, -1, now));
            // 100 m in 60 s with no reported speed is 0.0621 mi of walking, counted only when no
            // step sensor exists, since steps then supply walked miles.
            service.onLocationChanged(fix(200, -1, now + 60000));
            assertEquals(stepSensor ? 0f : 0.0621f, prefs.getFloat("miles_walked", 0f), 0.001f);
            service.onLocationChanged(fix(300, 2.3f, now + 120000));
            // Segments at 2.3 m/s and at 60 m/s (3000 m in 50 s) add to neither total.
            service.onLocationChanged(fix(3300, 60f, now + 170000));
            assertEquals(stepSensor ? 0f : 0.0621f, prefs.getFloat("miles_walked", 0f), 0.001f);
            assertEquals(0f, prefs.getFloat("miles_driven", 0f), 0f);
            destroy(service);
        }
    }

    @Test
    public void stepsAddToTodayAndWalkedMiles() {
        shadowOf(sensorManager).addSensor(stepCounter);
        startService(null);
        steps(5000);
        // The first counter value only sets the baseline.
        assertEquals(0, prefs.getInt("today_steps", -1));
        steps(6000);
        assertEquals(1000, prefs.getInt("today_steps", 0));
        // 1000 steps add 0.4735 mi, i.e. 0.0004735 mi per step.
        assertEquals(0.4735f, prefs.getFloat("miles_walked", 0f), 0.0001f);
    }

    @Test
    public void stepBaselineMovesAfterARebootOrAJump() {
        shadowOf(sensorManager).addSensor(stepCounter);
        startService(null);
        steps(5000);
        steps(5100);
        // The counter falling from 5100 to 40, as after a reboot, makes 40 the new baseline and
        // adds nothing; 90 then adds 50.
        steps(40);
        assertEquals(100, prefs.getInt("today_steps", 0));
        steps(90);
        assertEquals(150, prefs.getInt("today_steps", 0));
        // A jump of 10000 from 90 is taken as a new baseline rather than counted; 10100 then adds
        // 10.
        steps(10090);
        assertEquals(150, prefs.getInt("today_steps", 0));
        steps(10100);
        assertEquals(160, prefs.getInt("today_steps", 0));
    }

    @Test
    public void aNewDayClearsStepsAndMiles() {
        // A stored activity_date other than today's makes the service reset the day's counts on
        // start.
        prefs.edit().putString("activity_date", "20000101").putInt("today_steps", 700).putFloat("miles_walked", 0.3f)
                .putFloat("miles_driven", 4f).putInt("last_sensor_steps", 900).apply();
        startService(null);
        assertEquals(0, prefs.getInt("today_steps", -1));
        assertEquals(0f, prefs.getFloat("miles_walked", -1f), 0f);
        assertEquals(0f, prefs.getFloat("miles_driven", -1f), 0f);
        // −1 marks that no step baseline exists yet.
        assertEquals(-1, prefs.getInt("last_sensor_steps", 0));
        assertFalse("20000101".equals(prefs.getString("activity_date", "")));
    }

    @Test
    public void stationaryPastTheThresholdIsSentAndShownAsNotMoved() throws Exception {
        pair();
        battery(60, false);
        localHour(12);
        calibrated();
        // Three hours without movement at noon, not charging: enough for NOT_MOVED with no
        // threshold stored.
        prefs.edit().putLong("last_movement_time", now - 3 * 3600000L).apply();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        LocationUpdateService service = startService(null);
        waitFor(() -> !syncs().isEmpty());
        assertEquals("NOT_MOVED", body(0).getString("safetyCheckStatus"));
        waitFor(() -> text(activity, R.id.txtSafetyStatus)
                .equals("Safety: ⚠️ Inactivity Detected (Not Moved)"));
        // The 1 m readings stay inside the gate, so they do not count as movement and the status
        // stays NOT_MOVED.
        for (int i = 0; i < 17; i++) service.onLocationChanged(fix(1, -1, now)); // the full window's recalculations
        service.performSync();
        assertEquals("NOT_MOVED", prefs.getString("safety_status", ""));
    }

    @Test
    public void notMovedIsOffAtThresholdZeroWhileChargingAndAtNight() throws Exception {
        pair();
        battery(60, false);
        localHour(12);
        prefs.edit().putLong("last_movement_time", now - 3 * 3600000L).putInt("not_moved_threshold_hours", 4).apply();
        LocationUpdateService service = startService(null);
        // Three hours is under a 4 h threshold.
        assertEquals("ok", prefs.getString("safety_status", ""));
        // A threshold of 0 turns the check off.
        prefs.edit().putInt("not_moved_threshold_hours", 0).apply();
        service.performSync();
        assertEquals("ok", prefs.getString("safety_status", ""));
        // Three hours meets a 3 h threshold exactly and triggers NOT_MOVED.
        prefs.edit().putInt("not_moved_threshold_hours", 3).apply();
        service.performSync();
        assertEquals("NOT_MOVED", prefs.getString("safety_status", ""));
        battery(60, true);
        service.performSync();
        assertEquals("ok", prefs.getString("safety_status", ""));
        battery(60, false);
        // At 23:00 and at 06:00 local time the check reports ok.
        for (int hour : new int[] {23, 6}) {
            localHour(hour);
            service.performSync();
            assertEquals("ok", prefs.getString("safety_status", ""));
        }
    }
}
