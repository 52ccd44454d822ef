/*
 * Connects to a BLE measuring device, subscribes to notifications on one characteristic, and
 * forwards decoded SpO2 and pulse readings to MainActivity as intents tagged with the current user
 * name. connectDevice opens a GATT client through setGatt when the link is down, or resends an
 * "oximeter_ready" intent when it is already up. The callbacks then run in order: on connection
 * the measurement state is reset, discovery is requested and "oximeter_ready" is sent; on
 * discovery, notifications are enabled for UUID_NOTIFY; each notification goes to
 * processReceivedData. ResultUserName and measurment are shared between the public methods and
 * these callbacks.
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

import com.lorsaro.eclient.MainActivity;

import java.util.UUID;

public class BleJumper
{
    private String TAG = "BLE Jumper";
    private BluetoothGatt       bluetoothGatt = null;
    private BluetoothManager    bluetoothManager = null;
    private BluetoothDevice     bluetoothDevice = null;
    /**
     * Static, so every instance shares the adapter passed to the most recent constructor call;
     * checkConnectionState returns false while it is null.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Characteristic inside UUID_SERVICE whose notifications carry the measurement bytes handed to
     * processReceivedData.
     */
    private UUID UUID_NOTIFY = UUID.fromString("cdeacb81-5235-4c07-8846-93a37ee6b86d");
    private UUID UUID_SERVICE = UUID.fromString("cdeacb80-5235-4c07-8846-93a37ee6b86d");
    /**
     * Descriptor that setCharacteristicNotification writes ENABLE_NOTIFICATION_VALUE into so the
     * device starts sending notifications.
     */
    private UUID UUID_DESCR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Decoder state, reset by readyDevice and on every new connection so the first packet
     * afterwards is examined.
     */
    private BleJumperMeasurement measurment = new BleJumperMeasurement();

    /** Result user */
    private String ResultUserName = "";

    private Handler handler = null;

    private Context context;

    public BleJumper(Context context, BluetoothManager bluetoothManager, BluetoothAdapter bluetoothAdapter)
    {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        BleJumper.bluetoothAdapter = bluetoothAdapter;

        // The no-argument Handler binds to the Looper of the thread running the constructor, so
        // the constructor must run on a thread that has one.
        handler = new Handler();
    }


    /**
     * Does nothing for an empty name, and username must be non-null because length() is called on
     * it. Resetting the measurement makes the next examined packet with a positive SpO2 count as
     * changed.
     */
    public void readyDevice(String username)
    {
        if (username.length() > 0)
        {
            ResultUserName = username;
            measurment.reset();

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("EXTRA_SEND_REQUEST_ACTION", "oximeter_ready");
            intent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
            intent.putExtra("EXTRA_SEND_REQUEST_DATA", "");
            // Needed because context need not be an Activity, and starting an activity from a
            // non-Activity context without this flag fails.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    /**
     * The name is stored even when empty, so later ready or result intents carry it. Only
     * STATE_DISCONNECTED opens a new client, and only STATE_CONNECTED with a non-empty name
     * resends the ready intent; connecting or disconnecting states do nothing.
     */
    public void connectDevice(BluetoothDevice device, String username)
    {
        ResultUserName = username;
        // Only the first device passed in is remembered; later calls still act on their own device
        // argument.
        if (bluetoothDevice == null)
        {
            bluetoothDevice = device;
        }

        int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED)
        {
            setGatt(device);
        }
        else if (connectionState == BluetoothProfile.STATE_CONNECTED)
        {
            if (ResultUserName.length() > 0)
            {
                Log.i(TAG, "connectDevice..... Already connected");
                readyDevice(ResultUserName);
            }
        }
    }


    /**
     * True only for STATE_CONNECTED, so a link that is still connecting counts as not connected.
     * getRemoteDevice throws IllegalArgumentException for a malformed address.
     */
    public boolean checkConnectionState(String address)
    {
        if (bluetoothAdapter == null) return false;

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (connectionState != BluetoothProfile.STATE_CONNECTED)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    public void setCharacteristicNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                              boolean enable)
    {
        // Skipped when the link is not connected, so nothing is written before a connection
        // exists.
        if (!checkConnectionState(gatt.getDevice().getAddress()))
        {
            return;
        }

        // setCharacteristicNotification only registers for callbacks locally; the descriptor write
        // is what asks the device to notify. A characteristic without UUID_DESCR is registered but
        // nothing is written to the device.
        if (gatt.setCharacteristicNotification(characteristic, enable) == true)
        {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_DESCR);
            if (descriptor != null)
            {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }



    /**
     * synchronized serialises packets from the GATT callback thread with any other caller. A
     * result is sent only when decode examined and accepted the packet, a signal is present and
     * SpO2 differs from the last value; for example, SpO2 98 and pulse 72 give {"spo2":98,
     * "pulse":72}.
     */
    protected synchronized void processReceivedData(byte[] data)
    {
        // parse data;
        if (measurment.decode(data) && measurment.isSignal() && measurment.isSpO2Changed())
        {
            String data_result = "";
            data_result += "{\"spo2\":" + String.valueOf(measurment.getSpO2()) + ", ";
            data_result += "\"pulse\":" + String.valueOf(measurment.getPulseRate());

            data_result += "}";
            Log.i(TAG, data_result);

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("EXTRA_SEND_REQUEST_ACTION", "oximeter_result");
            intent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
            intent.putExtra("EXTRA_SEND_REQUEST_DATA", data_result);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    public void setGatt(BluetoothDevice gattDevice)
    {
        Log.i(TAG, "connectDevice..... Ble Jumper, address:" + gattDevice.getAddress().toString() + ", Type(Cashed):"
                + (gattDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN ? "" : "YES"));

        // A pending connection's client is closed before the new one replaces it
        if (bluetoothGatt != null) bluetoothGatt.close();
        // autoConnect is true only when the device type is unknown; a device whose type is already
        // known connects directly. TRANSPORT_LE forces a low-energy link.
        bluetoothGatt = gattDevice.connectGatt(context, gattDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN, new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState)
            {
                super.onConnectionStateChange(gatt, status, newState);
                // Any non-success status closes the client whatever newState is, and nothing here
                // reconnects, so connectDevice must be called again.
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        Log.i(TAG, "STATE_CONNECTED");

                        // The reset comes before discovery so the first notification after this
                        // connection is examined. readyDevice runs right after discovery is
                        // requested, not after it finishes, so the ready intent can arrive before
                        // notifications are enabled.
                        measurment.reset();
                        gatt.discoverServices();

                        readyDevice(ResultUserName);
                    }
                    else if(newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        Log.i(TAG, "STATE_DISCONNECTED");
                        gatt.close();
                    }
                }
                else
                {
                    Log.i(TAG, "STATE_ERROR");
                    gatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status)
            {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    Log.i(TAG, "onServicesDiscovered... OK - " + gatt.getServices().toString());

                    for (BluetoothGattService service : gatt.getServices())
                    {
                        if ( null == service) continue;

                        if ( null == service.getUuid()) continue;

                        // Only the service matching UUID_SERVICE gets notifications enabled; if it
                        // lacks UUID_NOTIFY, the characteristic passed on is null.
                        if (UUID_SERVICE.equals(service.getUuid()))
                        {
                            setCharacteristicNotification(gatt, service.getCharacteristic(UUID_NOTIFY), true);
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "onServicesDiscovered: FAILED");
                }
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
            {
                super.onCharacteristicChanged(gatt, characteristic);

                // Notifications from other characteristics are ignored.
                if (UUID_NOTIFY.equals(characteristic.getUuid()))
                {
                    processReceivedData(characteristic.getValue());
                }
            }
        }, BluetoothDevice.TRANSPORT_LE);

        bluetoothGatt.connect();
    }
}
