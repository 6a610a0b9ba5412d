/*
 * Tests MainActivity under Robolectric: what it shows, what it stores in prefs, and which service
 * or activity starts it asks for. Start requests are only read from the shadow application's
 * queue, except where a test hands one to a service it built itself. Dialog buttons and taps are
 * followed by idling the main looper, so posted work lands before assertions. Each launch builds a
 * new activity that reads the current prefs, which the tests change between launches to reach each
 * state.
 */
package net.syravik.interloop.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends ShellTestBase {
    /**
     * Set by launch and launchWithLink to the activity under test.
     */
    private MainActivity activity;

    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    private String text(int id) {
        return text(activity, id);
    }

    private Intent startedService() {
        // Consumes the queued request, so each call returns the next one, or null when none is
        // left.
        return shadowOf(app).getNextStartedService();
    }

    private void assertServiceStarted() {
        assertEquals(LocationUpdateService.class.getName(), startedService().getComponent().getClassName());
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click posted before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensInStandbyAndStartsServiceOnceTheUserAnswers() {
        launch();
        assertEquals("● STANDBY (WAITING FOR WEB LOGIN)", text(R.id.txtStatusBadge));
        assertEquals("Waiting for Web GUI login...", text(R.id.txtServerUrl));
        // Without granted permissions the activity asks for location, activity recognition and
        // notifications, and starts no service until they are answered.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)));
        assertNull(startedService());

        // Request code 2001 with an all-zero result array, zero being PERMISSION_GRANTED for each
        // permission.
        activity.onRequestPermissionsResult(2001, asked, new int[asked.length]);
        Intent start = startedService();
        assertEquals(LocationUpdateService.class.getName(), start.getComponent().getClassName());
        LocationUpdateService service = startService(start.getAction());
        assertEquals("InterLoop Shell Active", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void showsTheAccountAndStartsTheServiceWhenPermissionsAreHeld() {
        // With permissions already held and an account stored, the service is requested without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS);
        prefs.edit().putString("server_url", "https://tracker.example").putString("token", "tok").putString("uid", "u1")
                .putString("nickname", "Ann").apply();
        launch();
        assertEquals("UID: u1 • User: Ann", text(R.id.txtUserInfo));
        assertEquals("● ACTIVE & SYNCING", text(R.id.txtStatusBadge));
        assertServiceStarted();

        prefs.edit().putBoolean("tracking_enabled", false).apply();
        launch();
        assertEquals("● PAUSED BY USER", text(R.id.txtStatusBadge));
    }

    @Test
    public void bootstrapPairsWithTheAccountTheServerAnswers() throws Exception {
        String base = startServer();
        // The bootstrap answer the recording server serves.
        answer = "{\"paired\":true,\"server_url\":\"" + base + "\",\"token\":\"t1\",\"uid\":\"u7\",\"nickname\":\"Ann\","
                + "\"not_moved_threshold_hours\":5}";
        // The stored URL has a trailing slash; the bootstrap is fetched from it, and the URL in
        // the answer replaces it.
        prefs.edit().putString("server_url", base + "/").apply();
        launch();
        waitFor(() -> ShadowToast.showedToast("✅ Auto-configured for Ann"));
        assertEquals("GET /api/interloop/shell/bootstrap", requests.get(0)[0]);
        assertEquals(base, prefs.getString("server_url", ""));
        assertEquals("t1", prefs.getString("token", ""));
        assertEquals(5, prefs.getInt("not_moved_threshold_hours", 0));
        assertEquals("UID: u7 • User: Ann", text(R.id.txtUserInfo));
        assertServiceStarted();

        prefs.edit().putBoolean("tracking_enabled", false).apply(); // paused; the same account again keeps it
        requests.clear();
        shadowOf(app).clearStartedServices();
        launch();
        // Waits for two requests, then sleeps and idles so the bootstrap response has been handled
        // on the main thread before checking.
        waitFor(() -> requests.size() >= 2);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("tracking_enabled", true));
        assertEquals("● PAUSED BY USER", text(R.id.txtStatusBadge));
        assertNull(startedService());
    }

    @Test
    public void bootstrapThatIsNotPairedOrFailsChangesNothing() throws Exception {
        String base = startServer();
        prefs.edit().putString("server_url", base).apply();
        // Neither a 200 with paired false nor a 500 may store the answer's token or show a toast.
        for (int code : new int[] {200, 500}) {
            answerCode = code;
            answer = "{\"paired\":false,\"token\":\"t1\"}";
            requests.clear();
            launch();
            waitFor(() -> requests.size() >= 2);
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", prefs.getString("token", ""));
            assertEquals("● STANDBY (WAITING FOR WEB LOGIN)", text(R.id.txtStatusBadge));
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    private ActivityController<MainActivity> launchWithLink(String query) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("interloop://pair?" + query));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view).setup();
        activity = controller.get();
        return controller;
    }

    @Test
    public void pairingLinkWithANewTokenAsksBeforePairing() {
        // A token differing from the stored one needs confirmation, so nothing is stored until the
        // dialog is answered.
        ActivityController<MainActivity> controller =
                launchWithLink("server=https://a.example&token=t9&uid=u9&nick=Bo&not_moved_threshold_hours=4");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pair with InterLoop server?", shadowOf(dialog).getTitle().toString());
        assertEquals("", prefs.getString("token", ""));

        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://a.example", prefs.getString("server_url", ""));
        assertEquals("t9", prefs.getString("token", ""));
        // The link's nick parameter becomes the stored nickname.
        assertEquals("Bo", prefs.getString("nickname", ""));
        assertEquals(4, prefs.getInt("not_moved_threshold_hours", 0));
        assertEquals("UID: u9 • User: Bo", text(R.id.txtUserInfo));
        assertServiceStarted();

        prefs.edit().putBoolean("tracking_enabled", false).apply();
        controller.recreate(); // a rotation does not apply the link again
        assertFalse(prefs.getBoolean("tracking_enabled", true));
    }

    @Test
    public void pairingLinkCancelStoresNothingAndUnchangedCredentialsApplyAtOnce() {
        prefs.edit().putString("server_url", "https://a.example").putString("token", "t1").apply();
        // The same server and token as stored apply without a dialog, updating only the nickname.
        ActivityController<MainActivity> controller = launchWithLink("server=https://a.example&token=t1&nick=Cy");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Cy", prefs.getString("nickname", ""));

        // A new token arriving through onNewIntent asks again; cancelling keeps the earlier token
        // and nickname.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("interloop://pair?token=t2&nick=Di")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("t1", prefs.getString("token", ""));
        assertEquals("Cy", prefs.getString("nickname", ""));
    }

    /**
     * Opens the settings dialog, fills both fields and returns it unpressed, so the caller picks
     * the button.
     */
    private AlertDialog settings(String server, String token) {
        tap(R.id.btnSettings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editServerUrl)).setText(server);
        ((EditText) dialog.findViewById(R.id.editJwtToken)).setText(token);
        return dialog;
    }

    @Test
    public void settingsSaveStoresTheConfigurationAndStartsTheService() {
        prefs.edit().putString("server_url", "https://a.example").putString("token", "t1").putBoolean("tracking_enabled", false).apply();
        launch();
        tap(R.id.btnSettings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://a.example", ((EditText) dialog.findViewById(R.id.editServerUrl)).getText().toString());
        assertEquals("t1", ((EditText) dialog.findViewById(R.id.editJwtToken)).getText().toString());

        // The values are saved trimmed, and saving turns tracking back on.
        press(settings(" https://b.example ", " t2 "), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://b.example", prefs.getString("server_url", ""));
        assertEquals("t2", prefs.getString("token", ""));
        assertTrue(prefs.getBoolean("tracking_enabled", false));
        assertEquals("● ACTIVE & SYNCING", text(R.id.txtStatusBadge));
        assertServiceStarted();
    }

    @Test
    public void settingsWithEmptyFieldsOrCancel() {
        prefs.edit().putString("server_url", "https://a.example").putString("token", "t1").apply();
        launch();
        press(settings("https://b.example", "t2"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("https://a.example", prefs.getString("server_url", ""));
        assertEquals("t1", prefs.getString("token", ""));

        press(settings("", ""), AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://tracker.example", prefs.getString("server_url", ""));
        assertEquals("", prefs.getString("token", ""));
        assertNull(startedService());
        assertEquals("● STANDBY (WAITING FOR WEB LOGIN)", text(R.id.txtStatusBadge));
    }

    @Test
    public void toggleStopsTheServiceAndStartsItAgain() {
        prefs.edit().putString("server_url", "https://a.example").putString("token", "t1").apply();
        launch();
        LocationUpdateService service = startService(null);
        assertTrue(service.isTrackingActive());

        tap(R.id.btnToggleTracking);
        assertEquals("● PAUSED BY USER", text(R.id.txtStatusBadge));
        assertEquals("▶️ Resume Tracking", text(R.id.btnToggleTracking));
        // Pausing sends the running service a STOP start request; delivering it ends tracking and
        // the service stops itself.
        Intent stop = startedService();
        assertEquals("STOP", stop.getAction());
        service.onStartCommand(stop, 0, 2);
        assertFalse(service.isTrackingActive());
        assertTrue(shadowOf(service).isStoppedBySelf());

        tap(R.id.btnToggleTracking);
        assertEquals("● ACTIVE & SYNCING", text(R.id.txtStatusBadge));
        // Resuming sends a plain start request with no action.
        assertNull(startedService().getAction());
        assertTrue(startService(null).isTrackingActive());
    }

    @Test
    public void forceSyncSendsAtOnceOnlyWhileTrackingIsOn() throws Exception {
        pair();
        LocationUpdateService service = startService(null);
        waitFor(() -> service.getSyncCount() == 1);
        launch();
        tap(R.id.btnForceSync);
        service.onStartCommand(startedService(), 0, 2); // the start request reaches the running service
        waitFor(() -> service.getSyncCount() == 2); // at once, not after the 20 s tick
        prefs.edit().putBoolean("tracking_enabled", false).apply();
        tap(R.id.btnForceSync);
        // While paused, force sync sends no start request.
        assertNull(startedService());
    }

    @Test
    public void openWebShowsTheServersApp() {
        prefs.edit().putString("server_url", "https://a.example").apply();
        launch();
        tap(R.id.btnOpenWeb);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // Open Web views the stored server URL with /app appended.
        assertEquals("https://a.example/app", web.getDataString());
    }
}
