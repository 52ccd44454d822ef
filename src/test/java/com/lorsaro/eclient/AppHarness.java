package com.lorsaro.eclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.lorsaro.eclient.Fragments.Fragment_Main;
import com.lorsaro.eclient.Services.Ble;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Runs the app as Android joins it: MainActivity started from the launcher, the intents it and
 * the BLE code start handed on to the Ble service and to MainActivity, and the page's side
 * driven through the object Fragment_Main registers as "Android".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String CCC = "00002902-0000-1000-8000-00805f9b34fb";

    protected Application app;
    protected BluetoothManager bluetoothManager;
    protected ActivityController<MainActivity> activity;
    protected ServiceController<Ble> ble;
    protected WebView webView;
    protected Fragment_Main.WebAppInterface page;
    /** Every javascript: call made on the page, in order */
    protected final List<String> pageCalls = new ArrayList<>();

    @Before
    public void resetSettings() {
        app = RuntimeEnvironment.getApplication();
        bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        AppContext.DOMAIN = "portal.test";
        AppContext.USER_NAME = "anna";
        AppContext.USER_UID = "uid-1";
        AppContext.G_HAS_LED = false;
    }

    /** Starts the app from the launcher with the settings in AppContext. */
    protected void startApp() {
        ble = Robolectric.buildService(Ble.class).create();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        deliver();
        webView = activity.get().findViewById(R.id.mainWebView);
        if (webView != null) {
            page = (Fragment_Main.WebAppInterface) shadowOf(webView).getJavascriptInterface("Android");
        }
    }

    /** Hands the started services to Ble and the started activities to the running MainActivity. */
    protected void deliver() {
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (Ble.class.getName().equals(intent.getComponent().getClassName())) {
                    ble.withIntent(intent).startCommand(0, 1);
                    more = true;
                }
            }
            // Robolectric gives the started activities last first
            List<Intent> started = new ArrayList<>();
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                started.add(0, intent);
            }
            for (Intent activityIntent : started) {
                if (activityIntent.getComponent() != null && MainActivity.class.getName().equals(activityIntent.getComponent().getClassName())) {
                    activity.newIntent(activityIntent);
                    shadowOf(Looper.getMainLooper()).idle();
                    pageCalls.add(shadowOf(webView).getLastLoadedUrl());
                    more = true;
                }
            }
        }
    }

    /** The javascript: URL of the page's SendRequest(action, receiver, data) */
    protected static String sendRequest(String action, String receiver, String data) {
        return "javascript:try{SendRequest('" + action + "','" + receiver + "','" + data + "')}catch(error){console.error(error.message);}";
    }

    /** A device that the stack knows (so the Ble service connects it instead of scanning) */
    protected BluetoothDevice device(String address, String name) {
        BluetoothDevice device = bluetoothManager.getAdapter().getRemoteDevice(address);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setName(name);
        return device;
    }

    /** A device stored as the scan stores it, connected as the app starts and then by the page's init call */
    protected BluetoothGatt storedDevice(String address, String name, String storedAs, Consumer<Fragment_Main.WebAppInterface> pageInit) {
        BluetoothDevice device = device(address, name);
        Util.setBleDevice(app, storedAs, address);
        startApp();
        pageInit.accept(page);
        deliver();
        return gatt(device);
    }

    protected BluetoothGatt gatt(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertTrue("no GATT connection to " + device.getAddress(), gatts.size() > 0);
        return gatts.get(gatts.size() - 1);
    }

    /** A characteristic that can be read, written and notified, with its CCC descriptor */
    protected static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, byte... value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCC), BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    protected static BluetoothGattService service(String uuid) {
        return new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    /** The device comes in range: it is connected and its services are discovered. */
    protected void connect(BluetoothGatt gatt, BluetoothGattService... services) {
        for (BluetoothGattService service : services) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        }
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, gatt.getDevice());
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        deliver();
    }

    /** The device notifies a new value. */
    protected void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte... value) {
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        deliver();
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
