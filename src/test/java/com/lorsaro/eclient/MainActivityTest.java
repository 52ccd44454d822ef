/*
 * Tests MainActivity's start-up, its setup dialog, and how it passes intents and page calls
 * between the page, the Ble service and other activities. It also tests when a return to the
 * activity reloads the WebView. Settings are kept both in the default SharedPreferences and in
 * static AppContext fields, and tests set them before the app starts. Most tests call startApp()
 * and then act through the activity controller (new intents, lifecycle steps) or the page object.
 * Results are read from what Robolectric records: started services and activities, dialogs,
 * toasts, log lines and wake locks.
 */
package com.lorsaro.eclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.lorsaro.eclient.Services.Ble;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppHarness {

    private static final String PORTAL = "https://portal.test/index.asp";

    @Test
    public void startReadsTheSettingsConnectsDevicesAndLoadsThePortal() {
        // commit() writes the preferences at once, and rerunning app.onCreate makes the
        // application read them before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("DOMAIN", "saved.test").putString("USER_NAME", "bob").putString("USER_UID", "k").commit();
        app.onCreate();

        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the start-up work posted to the main looper before the started services are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        // Services start in this order: first BLE_INIT, then the LED reset.
        assertEquals(Ble.BLE_INIT, shadowOf(app).getNextStartedService().getAction());
        // Fragment_Main resets the LED while the service is not running
        Intent ledOff = shadowOf(app).getNextStartedService();
        assertEquals(Ble.BLE_LED_OFF, ledOff.getAction());
        assertEquals("OFF", ledOff.getStringExtra(Ble.EXTRA_LED_COLOR));
        assertEquals("https://saved.test/index.asp",
                shadowOf((WebView) activity.get().findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }

    @Test
    public void startWithoutCredentialsShowsTheSetupAndSavesIt() {
        // An empty user id fails the credential check, so no WebView is created and the setup
        // dialog opens.
        AppContext.USER_UID = "";
        startApp();
        assertNull(webView);

        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is filled in from the current settings.
        assertEquals("portal.test", ((EditText) setup.findViewById(R.id.setupDomain)).getText().toString());
        ((EditText) setup.findViewById(R.id.setupUserUid)).setText(" uid-9 ");
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        deliver();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("uid-9", prefs.getString("USER_UID", null));
        // The user name, not edited, keeps its current value.
        assertEquals("anna", prefs.getString("USER_NAME", null));
        // Saving also updates the static field the rest of the app reads, and then the portal
        // loads.
        assertEquals("uid-9", AppContext.USER_UID);
        assertEquals(PORTAL, shadowOf((WebView) activity.get().findViewById(R.id.mainWebView)).getLastLoadedUrl());
    }

    @Test
    public void pageSetupWithAnEmptyFieldShowsTheSetupAgain() {
        startApp();
        page.Setup();
        AlertDialog setup = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("anna", ((EditText) setup.findViewById(R.id.setupUserName)).getText().toString());
        ((EditText) setup.findViewById(R.id.setupDomain)).setText("");
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Reference inequality shows a fresh dialog was opened, not the old one kept on screen.
        assertTrue(again != setup && again.isShowing());
        // The empty domain is still stored before the dialog opens again.
        assertEquals("", AppContext.DOMAIN);
    }

    @Test
    public void everyIntentOfTheBleCodeReachesThePage() {
        startApp();
        // An action, receiver and data passed as extras become a send-request URL loaded into the
        // page.
        activity.newIntent(new Intent(app, MainActivity.class)
                .putExtra("EXTRA_SEND_REQUEST_ACTION", "oximeter_result")
                .putExtra("EXTRA_SEND_REQUEST_RECEIVER", "bob")
                .putExtra("EXTRA_SEND_REQUEST_DATA", "{\"spo2\":97, \"pulse\":72}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sendRequest("oximeter_result", "bob", "{\"spo2\":97, \"pulse\":72}"), shadowOf(webView).getLastLoadedUrl());

        // For each device extra, the request action is the extra's name without its first six
        // characters ("EXTRA_"), in lower case: "EXTRA_BLE_WRIST_LONG" gives "ble_wrist_long". The
        // receiver is the current user "anna" and the data is the device address.
        String[] extras = {"EXTRA_BLE_DEVICE_FINDED", "EXTRA_BLE_WRIST_SINGLE", "EXTRA_BLE_WRIST_LONG", "EXTRA_BLE_WRIST_FALL_DOWN"};
        for (String extra : extras) {
            activity.newIntent(new Intent(app, MainActivity.class).putExtra(extra, "00:11:22:33:44:55"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sendRequest(extra.substring(6).toLowerCase(), "anna", "00:11:22:33:44:55"), shadowOf(webView).getLastLoadedUrl());
        }
        // The battery level is an int extra, so it is sent as its decimal text: 5 gives "5".
        activity.newIntent(new Intent(app, MainActivity.class).putExtra("EXTRA_BLE_WRIST_BATTERY", 5));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sendRequest("ble_wrist_battery", "anna", "5"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void acceptedFromThePageReachesTheBleService() {
        startApp();
        // The page's Accepted call is passed to the Ble service as a BLE_VBTTN_ACCEPTED intent.
        page.Accepted("{\"id\":1}");
        assertEquals(Ble.BLE_VBTTN_ACCEPTED, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void screenLockHoldsAndReleasesAFullWakeLock() {
        startApp();
        page.ScreenLock(true);
        // The latest wake lock is the one ScreenLock(true) created. Releasing that same object
        // shows that ScreenLock(false) acts on it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        page.ScreenLock(false);
        assertFalse(lock.isHeld());
    }

    @Test
    public void linksArePassedToAViewerAndAMissingOneIsToldWithAToast() {
        startApp();
        activity.get().onFragmentMainLoadUrl("https://other.test/video.mp4");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.test/video.mp4", view.getDataString());

        activity.get().onFragmentMainLoadPdf("https://portal.test/a.pdf");
        Intent pdf = shadowOf(app).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());

        // With activity checking on, a launch that no activity resolves throws. The activity
        // answers that with a toast instead of failing.
        shadowOf(app).checkActivities(true);
        activity.get().onFragmentMainLoadPdf("https://portal.test/b.pdf");
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void startActivityAndRequestsAreHandedOnToMainActivity() {
        startApp();
        // The page names an activity class and MainActivity starts it.
        page.startActivity(MainActivity.class.getName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // qrResponse and Request reach MainActivity, which logs each one under its tag as
        // "name:argument".
        page.qrResponse("QR-1");
        page.Request("nothing");
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("qrResponse:QR-1")));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(l -> l.msg.equals("Request:nothing")));
    }

    @Test
    public void returningReloadsThePageUnlessItIsOnThePortal() {
        startApp();
        // The page has not yet finished loading the portal URL, so returning to the activity
        // reloads it once.
        activity.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Once the portal URL has finished loading, a return does not reload, and the count stays
        // at 1.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PORTAL);
        activity.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }
}
