/*
 * Manages one LE GATT connection to a thermometer and reports its readings by starting
 * MainActivity with request extras. connectDevice either reports readiness for an already
 * connected device or opens a client through setGatt. The client's callback then chains the setup
 * steps one GATT operation at a time: connect, service discovery, a battery level read,
 * temperature notifications and, once that descriptor write completes, battery notifications.
 * Notified temperatures pass through the shared BleTempMeasurment, which throttles and formats
 * them, and low battery levels are reported too. ResultUserName, set by each public entry point,
 * becomes the receiver extra of every intent sent.
 */
package com.lorsaro.eclient.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.lorsaro.eclient.AppContext;
import com.lorsaro.eclient.MainActivity;

import java.util.UUID;

public class BleTemp {
    private final String TAG = "BLE Temperature";

    private Context context;
    private BluetoothManager bluetoothManager = null;
    private BluetoothGatt bluetoothGatt = null;
    private BluetoothDevice bluetoothDevice = null;

    /**
     * Receiver put in every intent's EXTRA_SEND_REQUEST_RECEIVER; an empty value suppresses the
     * ready intents in readyDevice and onCharacteristicRead, but not the result or low-battery
     * intents.
     */
    private String ResultUserName = "";

    /**
     * Characteristic inside UUID_SERVICE whose notifications carry the raw readings handed to
     * measurment.decode.
     */
    private UUID UUID_NOTIFY = UUID.fromString("00002a1e-0000-1000-8000-00805f9b34fb");
    private UUID UUID_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor that enableNotification writes to make the device start or stop sending
     * notifications for a characteristic.
     */
    private UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private UUID UUID_BATT_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private UUID UUID_BATT_LEVEL_CHARACTER = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Kept across reconnects; it is reset on every connect and in readyDevice so that the first
     * notification afterwards is decoded rather than throttled.
     */
    private BleTempMeasurment measurment = new BleTempMeasurment();

    private Handler handler = null;

    public BleTemp(Context context, BluetoothManager bluetoothManager, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        handler = new Handler();
    }

    /**
     * Starts an asynchronous read whose value arrives in onCharacteristicRead. With no client, an
     * undiscovered service or an absent characteristic it only logs and returns, so the callback
     * chain stops there.
     */
    private void readCharacteristic(UUID service_uuid, UUID characteristic_uuid) {
        Log.i(TAG, "readCharacteristic[" + service_uuid + ", " + characteristic_uuid + "] " + Thread.currentThread().getName());

        if (bluetoothGatt == null) {
            Log.e("R", "BluetoothGatt is null");
            return;
        }

        BluetoothGattService service = bluetoothGatt.getService(service_uuid);
        if (service == null) {
            Log.i(TAG, service_uuid.toString() + " service not found");
            return;
        }

        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristic_uuid);
        if (characteristic == null) {
            Log.i(TAG, characteristic_uuid.toString() + " characteristic not found!");
            return;
        }

        // A false return means the request was not started, so no onCharacteristicRead follows.
        if (!bluetoothGatt.readCharacteristic(characteristic))
            Log.i(TAG, "cannot read characteristic " + characteristic_uuid.toString());
    }

    /**
     * Takes two steps: setCharacteristicNotification makes the local stack deliver
     * onCharacteristicChanged for this characteristic, and the descriptor write tells the device
     * itself. The return value only says whether the write was started; its completion comes
     * through onDescriptorWrite.
     */
    private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
        Log.d(TAG, "enableNotification " + characteristic.getUuid().toString() + " = " + enable);
        if (bluetoothGatt == null)
            return false;

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);

        if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable))
            Log.e(TAG, "setCharacteristicNotification: false");

        if (enable)
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        else
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Does nothing for an empty user. Otherwise it stores the receiver, resets the measurement so
     * the next notification is decoded, and asks MainActivity to send thermometer_ready.
     * FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity.
     */
    public void readyDevice(String user) {
        if (user.length() > 0) {
            ResultUserName = user;
            measurment.reset();
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.putExtra("EXTRA_SEND_REQUEST_ACTION", "thermometer_ready");
            mainIntent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
            mainIntent.putExtra("EXTRA_SEND_REQUEST_DATA", "");
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainIntent);
        }
    }

    public void connectDevice(BluetoothDevice device, String user) {

        ResultUserName = user;
        // Only the first device is kept in this field; the state check and setGatt below use the
        // device passed in.
        if (bluetoothDevice == null)
            bluetoothDevice = device;

        int connectionState = bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);

        // STATE_CONNECTING and STATE_DISCONNECTING take no action, so a call during an ongoing
        // attempt starts nothing new, though the receiver was still updated above.
        switch (connectionState) {
            case BluetoothProfile.STATE_CONNECTED:
                if (ResultUserName.length() > 0) {
                    Log.i(TAG, "connectDevice..... Already connected");
                    readyDevice(ResultUserName);
                }
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                setGatt(device);
                break;
        }
    }

    public void setGatt(BluetoothDevice device) {
        Log.i(TAG, "connectDevice..... Ble Temperature, address:" + device.getAddress().toString() + ", Type(Cashed):" + ((device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) ? "NO" : "YES"));
        // Only for an unknown device type does it autoConnect, letting the stack wait for the
        // device instead of making a direct attempt.
        Boolean autoConnect = device.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN;
        // A pending connection's client is closed before the new one replaces it
        if (bluetoothGatt != null) bluetoothGatt.close();
        // TRANSPORT_LE forces an LE link even for dual-mode devices. The client stored here is the
        // one readCharacteristic, enableNotification and both commands use.
        bluetoothGatt = device.connectGatt(context, autoConnect,
                new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        super.onConnectionStateChange(gatt, status, newState);

                        // Any non-success status closes the client whatever newState is; a later
                        // connectDevice that sees STATE_DISCONNECTED opens a new one.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                Log.i(TAG, "STATE_CONNECTED");
                                measurment.reset();
                                // Discovery runs asynchronously, so this ready intent goes out
                                // before the services are known; a second one follows from
                                // onCharacteristicRead once the battery has been read.
                                gatt.discoverServices();
                                readyDevice(ResultUserName);
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                Log.i(TAG, "STATE_DISCONNECTED");
                                gatt.close();
                            }
                        } else {
                            Log.i(TAG, "STATE_ERROR");
                            gatt.close();
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        super.onServicesDiscovered(gatt, status);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d(TAG, "gattServices... OK - " + gatt.getServices().toString());
                            // The battery read is the first link of the setup chain: if the
                            // battery service is missing, readCharacteristic returns and this
                            // chain never enables temperature notifications, leaving that to
                            // Command_Start.
                            readCharacteristic(UUID_BATT_SERVICE, UUID_BATT_LEVEL_CHARACTER);
                        } else {
                            Log.d(TAG, "onServicesDiscovered: FAILED");
                        }
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        super.onCharacteristicRead(gatt, characteristic, status);
                        Log.d(TAG, "onCharacteristicRead:" + characteristic.toString());
                        if (characteristic.getUuid().equals(UUID_BATT_LEVEL_CHARACTER)) {
                            // Battery level is a single byte. Java bytes are signed, so values
                            // 0..100 read unchanged. A failed read has no value.
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                final byte battery_level = characteristic.getValue()[0];
                                Log.i(TAG, "Init Battery Level:" + Integer.toString(battery_level));
                            }

                            // The battery's notification follows in onDescriptorWrite: one GATT
                            // operation at a time.
                            enableNotification(true, gatt.getService(UUID_SERVICE).getCharacteristic(UUID_NOTIFY));

                            if (ResultUserName.length() > 0) {
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                mainIntent.putExtra("EXTRA_SEND_REQUEST_ACTION", "thermometer_ready");
                                mainIntent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
                                mainIntent.putExtra("EXTRA_SEND_REQUEST_DATA", "");
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mainIntent);
                            }
                        }
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        super.onDescriptorWrite(gatt, descriptor, status);
                        // Matches by characteristic alone, so any completed write to the
                        // temperature descriptor, whatever its status and including the disable
                        // from Command_Stop, enables battery notifications again. The battery
                        // descriptor's own completion matches nothing here, which ends the chain.
                        if (descriptor.getCharacteristic().getUuid().equals(UUID_NOTIFY)) {
                            enableNotification(true, gatt.getService(UUID_BATT_SERVICE).getCharacteristic(UUID_BATT_LEVEL_CHARACTER));
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                        super.onCharacteristicChanged(gatt, characteristic);

                        if (characteristic.getUuid().equals(UUID_NOTIFY)) {
                            // decode is true only for the one notification in every 61 it does not
                            // throttle, and isChanged only when the two-decimal text differs from
                            // the previous reading; a 37.00 reading sends the body
                            // {"value":37.00}.
                            if (measurment.decode(characteristic.getValue()))
                                if (measurment.isChanged()) {
                                    String body = "{" + "\"value\":" + measurment.getTemperature() + "}";

                                    Log.i(TAG, body);

                                    Intent mainIntent = new Intent(context, MainActivity.class);
                                    mainIntent.putExtra("EXTRA_SEND_REQUEST_ACTION", "thermometer_result");
                                    mainIntent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
                                    mainIntent.putExtra("EXTRA_SEND_REQUEST_DATA", body);
                                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(mainIntent);
                                }
                        } else if (characteristic.getUuid().equals(UUID_BATT_LEVEL_CHARACTER)) {
                            final byte battery_level = characteristic.getValue()[0];
                            Log.i(TAG, "Battery level changed: " + Integer.toString(battery_level));

                            // battery_level is a signed byte compared as is; only levels below
                            // AppContext.BATTERY send an intent, carrying the level as decimal
                            // text in the data extra.
                            if (battery_level < AppContext.BATTERY) {
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                mainIntent.putExtra("EXTRA_SEND_REQUEST_ACTION", "thermometer_low_battery");
                                mainIntent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
                                mainIntent.putExtra("EXTRA_SEND_REQUEST_DATA", String.valueOf(battery_level));
                                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(mainIntent);
                            }
                        }
                    }
                }, BluetoothDevice.TRANSPORT_LE);

        bluetoothGatt.connect();
    }

    /**
     * The receiver is updated even when there is no client yet, or its services are not
     * discovered yet.
     */
    public void Command_Start(String user) {
        Log.i(TAG, "Temp start measurement");
        ResultUserName = user;
        if (bluetoothGatt != null && bluetoothGatt.getService(UUID_SERVICE) != null)
            enableNotification(true, bluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_NOTIFY));
    }
    /**
     * Disables temperature notifications only, under the same conditions as Command_Start; battery
     * notifications stay on.
     */
    public void Command_Stop(String user) {
        Log.d(TAG, "Temp stop measuremet");
        ResultUserName = user;
        if (bluetoothGatt != null && bluetoothGatt.getService(UUID_SERVICE) != null)
            enableNotification(false, bluetoothGatt.getService(UUID_SERVICE).getCharacteristic(UUID_NOTIFY));
    }
}
