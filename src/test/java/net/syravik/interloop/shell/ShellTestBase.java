/*
 * Sets up Robolectric tests of LocationUpdateService around shared state: the app's preferences, a
 * step-counter sensor, and a loopback HTTP server that records every request. The server answers
 * with whatever status, body and renewed-token header the test has set. pair() points the stored
 * account at that server, and startService() creates and starts services while tracking them.
 * stopAll() runs after each test to destroy the tracked services, stop the server and restore the
 * default time zone. Other helpers feed the service battery broadcasts, step readings, GPS fixes
 * and a chosen local hour, and waitFor() idles the main looper until a condition holds.
 */
package net.syravik.interloop.shell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** What the tests share: the app's store, a server on 127.0.0.1 that records each request, and the service's life. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {
    static final double LAT = 51.5;
    static final double LNG = -0.1;
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("interloop_shell_prefs", Context.MODE_PRIVATE);
    final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    /** Each request as "METHOD PATH", the Authorization header and the body. */
    final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * The server's handler reads these three fields on its own thread, and volatile makes the test
     * thread's changes visible to it.
     */
    volatile int answerCode = 200;
    volatile String answer = "{}";
    volatile String renewedToken;
    private final List<ServiceController<LocationUpdateService>> services = new ArrayList<>();
    /**
     * Captured when the test instance is built, so stopAll can undo any change made by localHour.
     */
    private final TimeZone timeZone = TimeZone.getDefault();
    private HttpServer server;

    String startServer() throws Exception {
        // Port 0 makes the OS choose a free port, which is read back to build the returned base
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            if (renewedToken != null) exchange.getResponseHeaders().set("X-Renewed-Token", renewedToken);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // For 204 the length -1 tells HttpServer there is no body, so no bytes are written for
            // it.
            exchange.sendResponseHeaders(answerCode, answerCode == 204 ? -1 : body.length);
            if (answerCode != 204) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores a paired account whose syncs go to the test server. */
    void pair() throws Exception {
        prefs.edit().putString("server_url", startServer()).putString("token", "tok").putString("uid", "u1")
                .putString("nickname", "Ann").apply();
    }

    LocationUpdateService startService(String action) {
        Intent intent = new Intent(app, LocationUpdateService.class).setAction(action);
        ServiceController<LocationUpdateService> controller = Robolectric.buildService(LocationUpdateService.class, intent);
        services.add(controller);
        // The start id is the number of controllers tracked so far: 1 for the first start in a
        // test, 2 for the second.
        return controller.create().startCommand(0, services.size()).get();
    }

    void destroy(LocationUpdateService service) {
        // Matches by identity, and an unknown service is ignored; removing then returning at once
        // keeps the loop from going on over the changed list, and stopAll does not destroy this
        // service twice.
        for (ServiceController<LocationUpdateService> controller : services) {
            if (controller.get() == service) {
                services.remove(controller);
                controller.destroy();
                return;
            }
        }
    }

    @After
    public void stopAll() {
        for (ServiceController<LocationUpdateService> controller : services) controller.destroy();
        // Stays null in tests that never start a server; stop(0) does not wait for exchanges still
        // in progress.
        if (server != null) server.stop(0);
        TimeZone.setDefault(timeZone);
    }

    /** Runs the main looper until the condition holds, as the device would while other threads work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds and idles the looper before each check, so posted
        // work runs before the condition is tested.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("condition not reached");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String notificationText() {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1001);
        // When notification 1001 exists but has no text, String.valueOf turns the null into
        // "null".
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    void battery(int percent, boolean charging) {
        // The scale is 100, so the level reads as a percentage; charging is reported as USB power,
        // otherwise as unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_USB : 0));
    }

    /** A step-counter reading, delivered to the registered listeners. */
    void steps(float total) {
        // The value is a running total, as a step counter reports it, not the steps added since
        // the last reading.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter)
                .setValues(new float[] {total}).build());
    }

    /** Makes the local hour of the default time zone the given one, whatever the real time is. */
    static void localHour(int hour) throws InterruptedException {
        while (System.currentTimeMillis() % 3600000L > 3590000L) Thread.sleep(1000); // not across an hour's end
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        // Gives an offset from -12 to 11; for hour 2 at UTC hour 22, floorMod(-8, 24) is 16, minus
        // 12 is 4, and 22 + 4 wraps to 2.
        int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        // %+d always writes a sign, giving "GMT+4" or "GMT-5" and "GMT+0" for no offset.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset)));
    }

    /** A GPS fix metresNorth of (LAT, LNG), at the given time; speed below 0 means none. */
    static Location fix(double metresNorth, float speed, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 111250 metres to a degree of latitude, so 111.25 metres north adds 0.001 degrees.
        location.setLatitude(LAT + metresNorth / 111250.0);
        location.setLongitude(LNG);
        location.setAccuracy(5f);
        // A negative speed leaves the Location without a speed.
        if (speed >= 0) location.setSpeed(speed);
        location.setTime(time);
        return location;
    }
}
