/*
 * Tests Util's static helpers on Robolectric: device addresses stored in preferences, the
 * credential check, alarm scheduling, service and network checks, the GSF id lookup, the GPS
 * settings prompt and wake locks. Most tests call Util directly with the application context,
 * without starting the activity. Each test sets a system service's shadow so that a chosen branch
 * of the helper runs. The wake lock test expects Util to hold at most one of its locks at a time.
 */
package com.lorsaro.eclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.lorsaro.eclient.Services.Ble;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

public class UtilTest extends AppHarness {

    @Test
    public void bleDevicesAreKeptOneAKindUnderBle() {
        Util.setBleDevice(app, "QardioARM", "AA");
        Util.setBleDevice(app, "V.ALRT", "BB");
        // A second address for the same name replaces the first, so one address is kept per device
        // name.
        Util.setBleDevice(app, "QardioARM", "CC");
        assertEquals("CC", Util.getBleDevice(app, "QardioARM"));
        assertEquals("BB", Util.getBleDevice(app, "V.ALRT"));

        // Setting null or "" removes the entry, and a name never set also reads as null.
        Util.setBleDevice(app, "V.ALRT", null);
        Util.setBleDevice(app, "Oximeter", "");
        assertNull(Util.getBleDevice(app, "V.ALRT"));
        assertNull(Util.getBleDevice(app, "Oximeter"));
        assertNull(Util.getBleDevice(app, "Thermometer"));

        // A "BLE" value that cannot be parsed is left as it is by setBleDevice, and every lookup
        // then returns null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BLE", "{broken").commit();
        Util.setBleDevice(app, "QardioARM", "DD");
        assertEquals("{broken", PreferenceManager.getDefaultSharedPreferences(app).getString("BLE", null));
        assertNull(Util.getBleDevice(app, "QardioARM"));
    }

    @Test
    public void credentialsNeedDomainUserAndUidButNoPassword() {
        // The password is not part of the check; an empty user name or a null domain fails it.
        AppContext.USER_PASSWORD = "";
        assertTrue(Util.isValidCredentials());
        AppContext.USER_NAME = "";
        assertFalse(Util.isValidCredentials());
        AppContext.USER_NAME = "anna";
        AppContext.DOMAIN = null;
        assertFalse(Util.isValidCredentials());
    }

    @Test
    public void scheduleAlarmReplacesThePendingOneAfterThePingInterval() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        Util.scheduleAlarm(app, "PING");
        // Scheduling again replaces the pending alarm instead of adding one.
        Util.scheduleAlarm(app, "PING");
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The alarm fires 600000 ms (10 minutes) after the call. The bounds run from the time
        // before the call to the time after it, which allows for the time the call takes.
        assertTrue(alarm.getTriggerAtMs() >= before + 600000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 600000);
    }

    @Test
    public void serviceIsRunningWhenItsClassIsAmongTheRunningOnes() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, Ble.class);
        // Only Ble is listed as running, so any other class reads as not running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertTrue(Util.isServiceRunning(app, Ble.class));
        assertFalse(Util.isServiceRunning(app, MainActivity.class));
    }

    @Test
    public void networkIsAvailableOnlyWithAConnectedActiveNetwork() {
        // Robolectric's default active network is connected.
        assertTrue(Util.isNetworkAvailable(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Util.isNetworkAvailable(app));
        // The host check is made against localhost.
        assertTrue(Util.isInternetAvailable("localhost"));
    }

    @Test
    public void gsfIdIsTheDecimalIdInHexOrNullWithoutTheProvider() {
        // Without the provider the lookup gives null.
        assertNull(Util.getGSFID(app));
        ShadowContentResolver.registerProviderInternal("com.google.android.gsf.gservices", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            // Answers any query with one row whose key echoes the first selection argument and
            // whose value is "255".
            @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
                cursor.addRow(new Object[]{a[0], "255"});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
        // The decimal id is returned in hexadecimal: 255 gives "ff".
        assertEquals("ff", Util.getGSFID(app));
    }

    @Test
    public void gpsOnOpensTheLocationSettingsOnlyWhenGpsIsOff() {
        startApp();
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, no settings screen is opened.
        Util.GpsOn(activity.get());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Util.GpsOn(activity.get());
        // With GPS off, the location settings screen is started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aNewLockReleasesThePreviousOne() {
        Util.LockCPU(app);
        PowerManager.WakeLock cpu = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        // Taking the screen lock releases the CPU lock held before it.
        Util.LockScreen(app);
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertFalse(cpu.isHeld());
        assertTrue(screen.isHeld());
        Util.LockRelease(app);
        // The second release, with nothing held, must not throw.
        Util.LockRelease(app);
        assertFalse(screen.isHeld());
    }
}
