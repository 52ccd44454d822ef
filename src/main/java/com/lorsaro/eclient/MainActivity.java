/*
 * Starts the Ble service with BLE_INIT on every creation, asks for location and its permission for
 * scans, and on a first creation loads the portal in the fragment or, while the credentials are
 * invalid, a setup dialog that saves them and tries again. Intents that arrive later become
 * SendRequest calls on the page: one for the send-request extras and one for each BLE extra
 * present. The fragment's callbacks go the other way, sending an action to Ble on accept, locking
 * the screen, opening viewers or starting activities. Domain, user name and uid live in
 * AppContext's static fields, which the setup, the portal URL and the BLE requests share.
 */
package com.lorsaro.eclient;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorsaro.eclient.Fragments.Fragment_Main;
import com.lorsaro.eclient.Services.Ble;

import java.util.Locale;

/**
 * The launcher: starts the Ble service, shows the portal in Fragment_Main (or the setup without
 * credentials) and hands every intent of the BLE code on to the page.
 */
public class MainActivity extends FragmentActivity implements Fragment_Main.OnFragmentMainListener {

    private static final String TAG = "MainActivity";

    /**
     * Extras of the BLE code that reach the page as SendRequest(name without EXTRA_ in lower case,
     * USER_NAME, value).
     */
    private static final String[] BLE_EXTRAS = {"EXTRA_BLE_DEVICE_FINDED", "EXTRA_BLE_WRIST_SINGLE",
            "EXTRA_BLE_WRIST_LONG", "EXTRA_BLE_WRIST_FALL_DOWN", "EXTRA_BLE_WRIST_BATTERY"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // startBle runs before the savedInstanceState check, so a recreated activity sends
        // BLE_INIT to the service again.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Connects the stored devices
        startBle(Ble.BLE_INIT);

        // BLE scans need the location on and its permission
        Util.GpsOn(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        // A recreated activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            LoadPortal();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that a later getIntent returns it rather than the launch
        // intent.
        setIntent(intent);

        Fragment_Main fragmentMain = getFragmentMain();
        // An intent that arrives before the fragment is attached is dropped with a warning, and
        // nothing is kept for later.
        if (fragmentMain == null) {
            Log.w(TAG, "onNewIntent: no page loaded");
            return;
        }

        // A receiver or data extra that is absent is passed as null, since getStringExtra returns
        // null for a missing key.
        if (intent.hasExtra("EXTRA_SEND_REQUEST_ACTION")) {
            fragmentMain.callJavaScript("SendRequest",
                    intent.getStringExtra("EXTRA_SEND_REQUEST_ACTION"),
                    intent.getStringExtra("EXTRA_SEND_REQUEST_RECEIVER"),
                    intent.getStringExtra("EXTRA_SEND_REQUEST_DATA"));
        }
        // Each extra present gives its own call, in the order of BLE_EXTRAS.
        // EXTRA_BLE_WRIST_BATTERY, for example, loses its six-character prefix and becomes
        // ble_wrist_battery. Locale.US keeps the lowercasing fixed under locales such as Turkish,
        // and String.valueOf turns a non-string value, such as an int level, into text like 5.
        for (String extra : BLE_EXTRAS) {
            if (intent.hasExtra(extra)) {
                fragmentMain.callJavaScript("SendRequest",
                        extra.substring("EXTRA_".length()).toLowerCase(Locale.US),
                        AppContext.USER_NAME,
                        String.valueOf(intent.getExtras().get(extra)));
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        Fragment_Main fragmentMain = getFragmentMain();
        if (fragmentMain != null) {
            // onRestart runs only when the activity comes back from being stopped, not on the
            // first start, so the page reloads after each return.
            fragmentMain.Reload();
        }
    }

    private Fragment_Main getFragmentMain() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainFragment);
        return (fragment instanceof Fragment_Main) ? (Fragment_Main) fragment : null;
    }

    private void startBle(String action) {
        Intent inBle = new Intent(this, Ble.class);
        inBle.setAction(action);
        startService(inBle);
    }

    /**
     * Shows the portal, or the setup while the credentials are not valid.
     */
    private void LoadPortal() {
        if (Util.isValidCredentials()) {
            Util.FragmentMainLoad(this, "https://" + AppContext.DOMAIN + "/index.asp");
        } else {
            onFragmentMainGoToSetup();
        }
    }

    @Override
    public void onFragmentMainGoToSetup() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_setup, null);
        final EditText etDomain = view.findViewById(R.id.setupDomain);
        final EditText etUserName = view.findViewById(R.id.setupUserName);
        final EditText etUserUid = view.findViewById(R.id.setupUserUid);
        etDomain.setText(AppContext.DOMAIN);
        etUserName.setText(AppContext.USER_NAME);
        etUserUid.setText(AppContext.USER_UID);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setup_title);
        builder.setView(view);
        // Because the dialog can't be cancelled, it closes only through OK, which calls LoadPortal
        // again. Invalid input therefore brings the dialog back, filled with the values just
        // entered.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // AppContext is updated before saving, so LoadPortal below and later BLE requests
                // use the trimmed values at once rather than after a restart.
                AppContext.DOMAIN = etDomain.getText().toString().trim();
                AppContext.USER_NAME = etUserName.getText().toString().trim();
                AppContext.USER_UID = etUserUid.getText().toString().trim();

                PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit()
                        .putString("DOMAIN", AppContext.DOMAIN)
                        .putString("USER_NAME", AppContext.USER_NAME)
                        .putString("USER_UID", AppContext.USER_UID)
                        .apply();

                LoadPortal();
            }
        });
        builder.create().show();
    }

    @Override
    public void onFragmentMainAccepted(String fromScheduleJson) {
        // Cancels the alarm of the button
        startBle(Ble.BLE_VBTTN_ACCEPTED);
    }

    @Override
    public void onFragmentMainScreenLock(boolean lock) {
        if (lock) {
            Util.LockScreen(this);
        } else {
            Util.LockRelease(this);
        }
    }

    @Override
    public void onFragmentMainLoadUrl(String url) {
        viewUrl(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @Override
    public void onFragmentMainLoadPdf(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setDataAndType is needed because setType alone clears the data and setData alone clears
        // the type.
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        viewUrl(intent);
    }

    private void viewUrl(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no installed app can view the URL or PDF, the exception's message is shown
            // instead of the app crashing.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFragmentMainStartActivity(String className) {
        try {
            Intent intent = new Intent();
            // The class name is resolved in this app's own package, and any failure, including a
            // class that isn't a declared activity, is only logged.
            intent.setClassName(this, className);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "startActivity " + className + ":" + e.getMessage());
        }
    }

    @Override
    public void onFragmentMainRequest(String curRequest) {
        Log.i(TAG, "Request:" + curRequest);
    }

    @Override
    public void onFragmentMainQrResponse(String curRequest) {
        Log.i(TAG, "qrResponse:" + curRequest);
    }
}
