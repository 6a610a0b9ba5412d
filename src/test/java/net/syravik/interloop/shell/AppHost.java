/*
 * The app host: plays Android's part so that the shell runs here, under Robolectric, and holds no
 * logic of the app's own. Not run by the test command; the README starts it:
 *
 *   mvn -q test-compile exec:exec [-Dserver=http://127.0.0.1:8080] [-Dlink='interloop://pair?...']
 *
 * It grants the permissions, enables GPS, gives the device a step counter, an ANDROID_ID and a
 * battery, stores the given server as the app's server_url, launches MainActivity, runs
 * LocationUpdateService for the start requests the app makes, pumps the main looper in real time,
 * prints what the screen, toasts, the notification and started activities show, and takes typed
 * lines: tap ID | type ID TEXT | ok | cancel | open URI | rotate | fix LAT LNG ACCURACY [SPEED] |
 * steps TOTAL | battery PERCENT [charging] | quit
 */
package net.syravik.interloop.shell;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AppHost extends ShellTestBase {
    /**
     * Fetched once so that enabling GPS and simulating locations both go through the same shadow
     * LocationManager.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Last text printed for each key, so print writes a line only when a value changes.
     */
    private final Map<String, String> shown = new HashMap<>();
    private ActivityController<MainActivity> activity;
    /**
     * The single running LocationUpdateService, or null when none runs; runServices creates it and
     * stopIfStopped clears it.
     */
    private LocationUpdateService service;
    /**
     * Incremented before each onStartCommand, so the first start request gets startId 1.
     */
    private int startId;
    /**
     * How many toasts have already been printed; report compares it with ShadowToast's running
     * count.
     */
    private int toasts;
    /**
     * Latest AlertDialog seen by report; while it is showing, act looks up view ids in it instead
     * of the activity.
     */
    private Dialog dialog;

    /**
     * Sets the emulated device up, launches MainActivity, then loops until the typed line "quit".
     * Each pass waits up to 50 ms for input, applies it, advances the main looper by the
     * wall-clock time since the last pass, serves queued service starts and prints what changed.
     */
    @Test
    public void run() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(sensorManager).addSensor(stepCounter);
        // The app sees this fixed ANDROID_ID as the device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host0001");
        battery(80, false);
        // An empty or absent property leaves whatever server_url the prefs already hold.
        String server = System.getProperty("server", "");
        if (!server.isEmpty()) {
            // commit writes synchronously, before MainActivity is built below.
            prefs.edit().putString("server_url", server).commit();
        }
        String link = System.getProperty("link", "");
        // Without a link this is the launcher intent, as a home-screen tap sends it; with one it
        // is a VIEW intent for the URI, addressed to MainActivity.
        Intent launch = link.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity.class);
        // setup drives the activity through create, start and resume, so the screen exists before
        // the first report.
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // readLine blocks, so stdin is read on its own thread and the loop keeps pumping the
        // looper while no input arrives; a read error simply ends input.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
        });
        // Daemon, so the thread blocked on stdin does not keep the JVM alive after quit.
        reader.setDaemon(true);
        reader.start();
        long last = System.nanoTime();
        while (true) {
            // The 50 ms timeout bounds each pass, so time still advances about twenty times a
            // second with no input.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !line.isBlank()) {
                if ("quit".equals(line.trim())) break;
                try {
                    act(line.trim());
                } catch (Exception e) {
                    System.out.println("[host] cannot do '" + line + "': " + e);
                }
            }
            long now = System.nanoTime();
            // Advances the looper by the real milliseconds elapsed, so delayed work such as a 20 s
            // sync tick fires on wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor((now - last) / 1_000_000L, TimeUnit.MILLISECONDS);
            last = now;
            // Start requests posted by the work just run are served before the screen is printed.
            runServices();
            report();
        }
        // After quit, a still-running service gets the onDestroy Android would give it.
        if (service != null) service.onDestroy();
    }

    private void act(String line) {
        // a[0] is the verb and the rest are its arguments, e.g. "fix 52.1 4.3 8" gives four parts.
        String[] a = line.split("\\s+");
        // Picks the open dialog's views while one is showing, otherwise the activity's.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.get().getWindow().getDecorView();
        switch (a[0]) {
            case "tap": find(root, a[1]).performClick(); break;
            // A second split with limit 3 keeps the text's inner spaces: "type editJwtToken a b"
            // sets "a b"; with no text the field is cleared.
            case "type": ((EditText) find(root, a[1])).setText(a.length > 2 ? line.split("\\s+", 3)[2] : ""); break;
            // Both buttons assume the latest dialog is an AlertDialog; otherwise the cast fails
            // and run prints it.
            case "ok": ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); break;
            case "cancel": ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); break;
            // Delivers the URI to the running activity as a new intent, not as a fresh launch.
            case "open": activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(a[1]))); break;
            // Destroys and rebuilds the activity, as a configuration change does.
            case "rotate": activity.recreate(); break;
            case "fix": fix(a); break;
            case "steps": steps(Float.parseFloat(a[1])); break;
            case "battery": battery(Integer.parseInt(a[1]), a.length > 2 && "charging".equals(a[2])); break;
            default: System.out.println("[host] unknown action: " + a[0]);
        }
    }

    private View find(View root, String idName) {
        // Resolves an id name such as "btnSettings" to its resource id in the app's package.
        View view = root.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        // Throwing here gives run a readable message instead of a failure inside performClick.
        if (view == null) throw new IllegalArgumentException("no view " + idName);
        return view;
    }

    /**
     * Builds a GPS reading from LAT LNG ACCURACY [SPEED] and hands it to the shadow
     * LocationManager, which delivers it to the app's registered listeners.
     */
    private void fix(String[] a) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(a[1]));
        fix.setLongitude(Double.parseDouble(a[2]));
        fix.setAccuracy(Float.parseFloat(a[3]));
        // Speed is left unset when the fifth word is absent.
        if (a.length > 4) fix.setSpeed(Float.parseFloat(a[4]));
        fix.setTime(System.currentTimeMillis());
        // Stamped with both wall-clock time and the looper's elapsed clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
    }

    /** Android's part for the service: create it on the first start request, pass each on, destroy it once it stops itself. */
    private void runServices() {
        // Drains every start request queued since the last pass; the first one also serves as the
        // intent the service is built with.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(LocationUpdateService.class, start).create().get();
            service.onStartCommand(start, 0, ++startId);
            // Checked after each request, so a STOP followed by a start in the same pass reaches a
            // newly created service.
            stopIfStopped();
        }
        // Checked again with no request, because the service can also stop itself from work run on
        // the looper.
        stopIfStopped();
    }

    /**
     * Imitates Android: a service that called stopSelf is destroyed and forgotten, so the next
     * start creates a fresh one.
     */
    private void stopIfStopped() {
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            service = null;
        }
    }

    private void report() {
        // Identity comparison. When a new dialog appears, the remembered dialog lines are dropped
        // so its texts print even if they equal the old ones.
        if (ShadowAlertDialog.getLatestAlertDialog() != dialog) {
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            shown.keySet().removeIf(key -> key.startsWith("dialog"));
        }
        show("screen", activity.get().getWindow().getDecorView());
        if (dialog != null && dialog.isShowing()) show("dialog", dialog.getWindow().getDecorView());
        // Only the latest toast's text is printed, even if several were shown since the last pass.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        print("notification", notificationText().isEmpty() ? "(none)" : notificationText());
        // Drains activity starts, such as the browser VIEW intent, printing their action and data.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("[activity] " + started.getAction() + " " + started.getData());
        }
    }

    /**
     * Walks the tree depth-first and prints every TextView with an id, which includes buttons and
     * edit fields. The key "screen] [txtStatusBadge" comes out as "[screen] [txtStatusBadge]
     * text".
     */
    private void show(String where, View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID) {
            print(where + "] [" + app.getResources().getResourceEntryName(view.getId()), ((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) show(where, ((ViewGroup) view).getChildAt(i));
        }
    }

    private void print(String key, String text) {
        String before = shown.put(key, text);
        // Prints when the text differs from the last one for the key, except a first value that is
        // empty, so blank fields stay quiet at start but a later clearing still shows.
        if (!text.equals(before) && !(before == null && text.isEmpty())) System.out.println("[" + key + "] " + text);
    }
}
