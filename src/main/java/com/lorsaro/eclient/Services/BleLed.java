/*
 * Controls an LED device over a BLE GATT link by writing fixed command bytes to one
 * characteristic. connectDevice opens a client through setGatt, or, if the link is already up,
 * reruns service discovery. Discovery stores the UUID_CHAR characteristic of UUID_SERVICE and
 * switches the LED off with set, and set does nothing until that characteristic is found.
 * Disconnects, connection errors and failed discovery call reconnect, which calls connectDevice
 * again after 2 seconds, so a retry follows each such failure.
 */
package com.lorsaro.eclient.Services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.Handler;
import android.util.Log;

import com.lorsaro.eclient.AppContext;

import java.util.UUID;

public class BleLed
{
    private String TAG = "";
    private        Context context;
    private BluetoothGatt       bluetoothGatt = null;
    private BluetoothManager    bluetoothManager = null;
    private BluetoothDevice     bluetoothDevice = null;

    /**
     * Null until discovery finds UUID_CHAR; set returns without writing while either this or
     * bluetoothGatt is null.
     */
    private BluetoothGattCharacteristic characteristic = null;
    /**
     * Set by connectDevice and never cleared by the shown code.
     */
    private boolean deviceDiscovered = false;

    private UUID UUID_SERVICE = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    private UUID UUID_CHAR = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    private Handler handler = null;

    /**
     * Each value picks one fixed command array in set; RAINBOW's command differs from the others
     * in length and leading byte.
     */
    public enum LEDCOLOR {OFF, WHITE, RED, GREEN, BLUE,  ORANGE, YELLOW, RAINBOW};


    /**
     * The adapter argument is not stored. The Handler binds to the constructing thread's Looper,
     * and reconnect posts connectDevice to it, so retries run on that thread.
     */
    public BleLed(Context context, BluetoothManager bluetoothManager, BluetoothAdapter bluetoothAdapter)
    {
        this.context = context;
        this.bluetoothManager = bluetoothManager;

        handler = new Handler();
    }

    /**
     * A null ledcolor throws on equals; the catch logs it and nothing is written. The final else
     * only repeats the OFF command.
     */
    public void set(LEDCOLOR ledcolor)
    {

        try
        {
            if (bluetoothGatt == null || characteristic == null) return;

            byte[] command = new byte[0];

            if (ledcolor.equals(LEDCOLOR.OFF))
            {
                command = new byte[]{0x56, 0x00, 0x00, 0x00, 0x00, (byte) 0xF0, (byte) 0xAA};
                characteristic.setValue(command);
            }
            else if (ledcolor.equals(LEDCOLOR.RED))
            {
                command = new byte[]{0x56, (byte) 0xFF, 0x00, 0x00, 0x00, (byte) 0xF0, (byte) 0xAA};
                characteristic.setValue(command);
            }
            else if (ledcolor.equals(LEDCOLOR.GREEN))
            {
                command = new byte[]{0x56, 0x00, (byte) 0xFF, 0x00, 0x00, (byte) 0xF0, (byte) 0xAA};
                characteristic.setValue(command);
            }
            else if (ledcolor.equals(LEDCOLOR.BLUE))
            {
                command = new byte[]{0x56, 0x00, 0x00, (byte) 0xFF, 0x00, (byte) 0xF0, (byte) 0xAA};
                characteristic.setValue(command);
            }
            else if (ledcolor.equals(LEDCOLOR.WHITE))
            {
                command = new byte[]{0x56, 0x00, 0x00, 0x00, (byte) 0xFF, 0x0F, (byte) 0xAA};
                characteristic.setValue(command);
            }
            else if (ledcolor.equals(LEDCOLOR.YELLOW))
            {
                command = new byte[]{0x56, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, (byte) 0xF0, (byte) 0xAA};
                characteristic.setValue(command);
            }
            else if (ledcolor.equals(LEDCOLOR.ORANGE))
            {
                command = new byte[]{0x56, (byte) 0xFF, (byte) 0x80, 0x00, 0x00, (byte) 0xF0, (byte) 0xAA};
                characteristic.setValue(command);
            }
            else if (ledcolor.equals(LEDCOLOR.RAINBOW))
            {
                command = new byte[]{(byte) 0xBB, 0x25, 0x05, 0x44};
                characteristic.setValue(command);
            }
            else
            {
                command = new byte[]{0x56, 0x00, 0x00, 0x00, 0x00, (byte) 0xF0, (byte) 0xAA};
                characteristic.setValue(command);
            }
            bluetoothGatt.writeCharacteristic(characteristic);
        }
        catch(Exception ex)
        {
            // DeadObjectException is logged by its message only, and other exceptions by their
            // full string form.
            if (ex instanceof DeadObjectException)
            {
                Log.e(TAG, "Ble error:" + ex.getMessage());
            }
            else
            {
                Log.e(TAG, "Ble error:" + ex);
            }
        }
    }

    public boolean isDeviceDiscovered()
    {
        return deviceDiscovered;
    }


    /**
     * Records that an LED exists before any connection succeeds. Only the first device passed in
     * is kept in bluetoothDevice, though each call acts on its own argument.
     */
    public void connectDevice(BluetoothDevice device)
    {
        AppContext.G_HAS_LED = true;
        deviceDiscovered = true;

        if (bluetoothDevice == null)
        {
            bluetoothDevice = device;
        }

        int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED)
        {
            Log.i(TAG, "Device current status..... Diconnected");
            setGatt(device);
        }
        else if (connectionState == BluetoothProfile.STATE_CONNECTED)
        {
            Log.i(TAG, "Device current status..... Already connected");

            if(bluetoothGatt != null)
            {
                Log.i(TAG, "Device ..... Discover services");

                // Rerunning discovery on an existing client leads to onServicesDiscovered again,
                // which refetches the characteristic and switches the LED off.
                bluetoothGatt.discoverServices();

            }
            else
            {

                Log.i(TAG, "Device ..... Recreate gatt");
                // The link is up but no client object exists yet, so a new one is created.
                setGatt(device);
            }
        }

    }


    public void setGatt(BluetoothDevice gattDevice)
    {
        Log.i(TAG, "connectDevice..... Ble Led, address:" + gattDevice.getAddress().toString() + ", Type(Cashed):"
                + (gattDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN ? "" : "YES"));

        // autoConnect is false, so this is a direct connection attempt over LE transport.
        bluetoothGatt = gattDevice.connectGatt( context, false, new BluetoothGattCallback()
        {

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
            {
                super.onConnectionStateChange(gatt, status, newState);

                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                    {
                        Log.i(TAG, "STATE_CONNECTED");

                        gatt.discoverServices();


                    }
                    else if(newState == BluetoothProfile.STATE_DISCONNECTED)
                    {
                        Log.i(TAG, "STATE_DISCONNECTED");

                        // The closed client is still used for its device; reconnect waits 2
                        // seconds and, with the link down, connectDevice opens a fresh client
                        // through setGatt.
                        gatt.close();

                        reconnect(gatt);
                    }
                }
                else
                {
                    Log.i(TAG, "STATE_ERROR");

                    gatt.close();

                    reconnect(gatt);
                }

            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status)
            {
                super.onServicesDiscovered(gatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS)
                {
                    for (BluetoothGattService service : gatt.getServices())
                    {
                        Log.i(TAG, "onServices Discovered...  " + service.getUuid().toString());

                        if( null == service) continue;

                        if ( null == service.getUuid()) continue;

                        if (UUID_SERVICE.equals(service.getUuid()))
                        {
                            // Stored before set so the OFF command has a target; a service without
                            // UUID_CHAR leaves it null, and set then writes nothing.
                            characteristic = service.getCharacteristic(UUID_CHAR);
                            set(LEDCOLOR.OFF);

                        }

                    }
                }
                else
                {
                    Log.e(TAG, "onServices Discovered: FAILED");

                    // The client is not closed here; if the link is still up, connectDevice finds
                    // bluetoothGatt non-null and reruns discovery.
                    reconnect(gatt);
                }
            }

            @Override
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
            {
                super.onCharacteristicChanged(gatt, characteristic);

            }
        }, BluetoothDevice.TRANSPORT_LE);

        bluetoothGatt.connect();


    }

    /**
     * True only for STATE_CONNECTED; connecting or disconnecting links report false.
     */
    public boolean checkConnectionState(BluetoothDevice device)
    {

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


    /**
     * Each call schedules one retry after 2000 ms. Every failure path in the callback calls this,
     * so retries keep coming while failures keep arriving; a retry that finds the link connecting
     * does nothing and ends the chain.
     */
    private void reconnect(final BluetoothGatt gatt)
    {

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {

                connectDevice(gatt.getDevice());

            }
        }, 2000);

    }

}
