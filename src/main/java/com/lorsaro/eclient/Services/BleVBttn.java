/*
 * Connects to a VBttn wearable button over Bluetooth LE GATT, configures it once its services are
 * found, and turns its notifications into MainActivity launches. connectDevice creates the link
 * through setGatt. The callback there starts service discovery on connect, then queues an
 * app-verification write, a stealth-mode write, a detection-config write and a
 * notification-descriptor write. Each read or write first passes checkConnectionState and is then
 * handed as a numbered job to the static queue of BleVBttnProcessQueueExecutor, whose thread the
 * constructor starts; the battery read is issued directly instead. On disconnect the link is
 * closed and a reconnect is scheduled two seconds later.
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

public class BleVBttn {

    private String TAG = "BLE VBttn";
    /**
     * Static, so every instance shares the adapter last passed to a constructor;
     * checkConnectionState returns false while it is null.
     */
    private static BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager = null;
    /**
     * Replaced by each setGatt call; Accepted and getBatteryLevel act on this connection, while
     * the callbacks act on the gatt they are handed.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Static and overwritten by each getGattChar call; the loop in onServicesDiscovered declares a
     * local of the same name instead of using this field.
     */
    private static BluetoothGattService gattService;
    public BluetoothGattCharacteristic mCharStealth = null;
    public BluetoothGattCharacteristic mCharVerification = null;
    /**
     * Set in onServicesDiscovered from the VSN service and null until then; Accepted and the
     * long-press path write acknowledgements to it.
     */
    public BluetoothGattCharacteristic mCharAck = null;
    private Context context;

    public BleVBttnProcessQueueExecutor processQueueExecutor = new BleVBttnProcessQueueExecutor();
    /**
     * Used only to post the delayed reconnect.
     */
    private Handler handler = null;

    /**
     * Must run on a thread that has a Looper, because the no-argument Handler binds to the Looper
     * of the calling thread; it also starts this instance's queue thread.
     */
    public BleVBttn(Context context, BluetoothManager bluetoothManager, BluetoothAdapter bluetoothAdapter) {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        BleVBttn.bluetoothAdapter = bluetoothAdapter;
        handler = new Handler();
        if(!processQueueExecutor.isAlive())
            processQueueExecutor.start();
    }

    // Queued operation types: 1 = read characteristic, 2 = write characteristic, 3 = write descriptor
    public void readCharacteristic(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        // Drops the request with no job queued unless the manager reports the device as
        // GATT-connected.
        if(!checkConnectionState(bluetoothGatt)){
            return;
        }

        BleVBttnProcessQueueExecutor.addProcess(new BleVBttnReadWriteCharacteristic(1, bluetoothGatt, characteristic));
    }

    public void writeCharacteristic(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic characteristic, byte[] value) {
        if(!checkConnectionState(bluetoothGatt)){
            return;
        }

        // The queued job carries the characteristic and not the bytes, so the value is set on the
        // characteristic here before queuing.
        characteristic.setValue(value);
        BleVBttnProcessQueueExecutor.addProcess(new BleVBttnReadWriteCharacteristic(2, bluetoothGatt, characteristic));
    }

    public void setCharacteristicNotification(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (!checkConnectionState(bluetoothGatt)) {
            return;
        }
        // Turns on local delivery of notifications first; if the stack refuses, the descriptor
        // write is skipped.
        boolean result =bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        if(!result){
            return;
        }

        // The peer only sends notifications after its client configuration descriptor is written,
        // so the flag bytes go to that descriptor as job type 3.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleVBttnConstant.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return;
        }
        byte [] notificationFlag = enabled ? BleVBttnConstant.ENABLE_NOTIFICATION_VALUE : BleVBttnConstant.DISABLE_NOTIFICATION_VALUE;
        descriptor.setValue(notificationFlag);
        BleVBttnProcessQueueExecutor.addProcess(new BleVBttnReadWriteCharacteristic(3, bluetoothGatt, descriptor));
    }

    /**
     * Resolves the device again from its MAC through the adapter and asks the manager for its GATT
     * state; only STATE_CONNECTED counts, so a connecting or disconnecting link gives false.
     */
    public boolean checkConnectionState(BluetoothGatt bluetoothGatt){
        if (bluetoothAdapter == null) {
            return false;
        }
        BluetoothDevice bluetoothDevice= bluetoothGatt.getDevice();
        String mac = bluetoothDevice.getAddress();
        BluetoothDevice bd= bluetoothAdapter.getRemoteDevice(mac);
        int state= bluetoothManager.getConnectionState(bd, BluetoothProfile.GATT);
        if(state== BluetoothProfile.STATE_CONNECTED)
            return true;

        return false;
    }

    /**
     * Same check keyed by a MAC string, for callers that hold no gatt object.
     */
    public boolean checkConnectionState(String mac){
        if (bluetoothAdapter == null) {
            return false;
        }
        BluetoothDevice bd= bluetoothAdapter.getRemoteDevice(mac);
        int state= bluetoothManager.getConnectionState(bd, BluetoothProfile.GATT);
        if(state== BluetoothProfile.STATE_CONNECTED)
            return true;

        return false;
    }

    /**
     * Queues CANCEL_ACK to the acknowledgement characteristic of the current connection; does
     * nothing before setGatt has run.
     */
    public void Accepted(){
        if (bluetoothGatt != null) {
            ackAlarm(bluetoothGatt, mCharAck, BleVBttnConstant.CANCEL_ACK );
        }
    }

    /**
     * Reads the battery level directly rather than through the queue; the value arrives later in
     * onCharacteristicRead, and a false return is only logged.
     */
    public void getBatteryLevel() {
        Log.d(TAG, "Read Battery ...");
        // Needs bluetoothGatt to have been set by setGatt before this is called.
        BluetoothGattService batteryService = bluetoothGatt.getService(BleVBttnConstant.BATTERY_SERVICE);
        if (batteryService == null) {
            Log.i(TAG, "Battery service not found");
            return;
        }
        BluetoothGattCharacteristic batteryLevel = batteryService.getCharacteristic(BleVBttnConstant.BATTERY_LEVEL);
        if (batteryLevel == null) {
            Log.i(TAG, "Battery level characteristic not found!");
            return;
        }
        Boolean status = bluetoothGatt.readCharacteristic(batteryLevel);
        if (!status) {
            Log.i(TAG,  "Battery level ... Cannot read characteristic ");
        }
    }

    /**
     * Folds the bytes into an int, most significant first: {0x00, 0x32} gives 0x0032 = 50, a
     * single byte {0x32} also gives 50, and an empty array gives 0.
     */
    private int convertByteToInt(byte [] output){
        int val = 0;
        for (int i=0; i< output.length; i++)
        {
            val <<= 8;
            val |= output[i];
        }
        return val;
    }

    public void setGatt(BluetoothDevice device){
        Log.i(TAG, "connectDevice..... address:"+ device.getAddress().toString() + " name:" + device.getName());
        // autoConnect is false, so the stack makes a direct connection attempt; every event for
        // the new link arrives in the callback below.
        bluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // CHAR_KEY_PRESS has the same UUID as CHAR_DETECTION_NOTIFY, so these are the
                // notifications enabled in onServicesDiscovered.
                if (characteristic.getUuid().equals(BleVBttnConstant.CHAR_KEY_PRESS)) {
                    // The first byte is read as an unsigned event code: 1 is a short press, 3 a
                    // long press, 4 a fall; any other code is only logged.
                    int intVal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
                    Log.d(TAG, "DATA:" + String.valueOf(intVal));
                    if(intVal == 1){
                        // Short key press
                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra("EXTRA_BLE_WRIST_SINGLE", gatt.getDevice().getAddress());
                        // NEW_TASK is needed to start an activity from a context that may not
                        // itself be an activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                        // Each short press also starts a battery read, whose result is checked in
                        // onCharacteristicRead.
                        getBatteryLevel();
                    }else if(intVal == 3){
                        // Long key press
                        //ACK to VBttn
                        ackAlarm(gatt, mCharAck, BleVBttnConstant.RECEIVED_ACK );
                        // The acknowledgement is queued before the launch, so it is already on its
                        // way even if startActivity throws.
                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra("EXTRA_BLE_WRIST_LONG", gatt.getDevice().getAddress());
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }else if (intVal == 4){
                        // Fall down
                        Intent i = new Intent(context, MainActivity.class);
                        i.putExtra("EXTRA_BLE_WRIST_FALL_DOWN", gatt.getDevice().getAddress());
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (characteristic.getUuid().equals(BleVBttnConstant.BATTERY_LEVEL)) {

                    byte [] value = characteristic.getValue();
                    // Example: a one-byte value {0x0F} gives 15.
                    int batLevel = convertByteToInt(value);
                    try {
                        // Only 1 up to below AppContext.BATTERY counts as low. Both 0 and
                        // AppContext.BATTERY or more are logged as normal.
                        if (batLevel > 0 && batLevel < AppContext.BATTERY) {
                            Log.d(TAG, "Battery LOW:" + String.valueOf(batLevel));

                            Intent i = new Intent(context, MainActivity.class);
                            i.putExtra("EXTRA_BLE_WRIST_BATTERY", batLevel);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        }else
                            Log.d(TAG, "Battery NORMAL:" + String.valueOf(batLevel));
                    }catch (Exception ex){
                        Log.e(TAG, "Battery: Error convert value");
                    }
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                Log.d(TAG, "onCharacteristicWrite:" + characteristic.toString());
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                Log.d(TAG, "onDescriptorRead:" + String.valueOf(status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                //enable key press event notify
                Log.d(TAG, "onDescriptorWrite:  enabled key press event - " + String.valueOf(status));
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onServicesDiscovered... OK - " + gatt.getServices().toString());
                    // getService returns null when the service is absent, so getGattChar throws;
                    // the empty catch then skips verification while the loop below still runs.
                    try {
                        BluetoothGattCharacteristic charVerification = getGattChar(gatt, BleVBttnConstant.SERVICE_VSN_SIMPLE_SERVICE, BleVBttnConstant.CHAR_APP_VERIFICATION);
                        // Queued first, so the verification write is ahead of the configuration
                        // jobs queued in the loop.
                        appVerification(gatt,charVerification,BleVBttnConstant.VBTTN_APP_VERIFICATION_VALUE);
                    }catch (Exception e){

                    }
                        // Walks every discovered service; only the VSN service is configured, and
                        // the battery service is only logged.
                        for (BluetoothGattService gattService : gatt.getServices()) {
                            if (gattService != null && gattService.getUuid()!=null) {
                                if (BleVBttnConstant.SERVICE_VSN_SIMPLE_SERVICE.equals(gattService.getUuid())) {
                                    mCharVerification = gattService.getCharacteristic(BleVBttnConstant.CHAR_APP_VERIFICATION);

                                    mCharAck =  gattService.getCharacteristic(BleVBttnConstant.ACK_DETECT);

                                    // Jobs go in this order: stealth mode normal, all detections
                                    // on, then the notification descriptor.
                                    StealthMode(gatt, gattService.getCharacteristic(BleVBttnConstant.STEALTH_MODE_CONFIG), BleVBttnConstant.STEALTH_MODE_NORMAL);

                                    BluetoothGattCharacteristic mCharEnableForDetect = gattService.getCharacteristic(BleVBttnConstant.CHAR_DETECTION_CONFIG);
                                    // ENABLE_ALL_DETECTION_VALUE is 0x7, the OR of the short
                                    // (0x1), long (0x2) and fall (0x4) flags.
                                    enableForDetect(gatt, mCharEnableForDetect, BleVBttnConstant.ENABLE_ALL_DETECTION_VALUE);
                                    //Enable Notification
                                    setCharacteristicNotification(gatt, gattService.getCharacteristic(BleVBttnConstant.CHAR_DETECTION_NOTIFY), true);
                                } else {
                                    //To check other services

                                    if (BleVBttnConstant.BATTERY_SERVICE.equals(gattService.getUuid())) {
                                        Log.d(TAG, "BATTERY SERVICE");
                                    }
                                }
                            }

                        }

                } else {
                    Log.e(TAG, "onServicesDiscovered: FAILED");
                }

            }

            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "STATE_DISCONNECTED");
                    // Closing releases this link; the retry builds a new gatt through
                    // connectDevice and setGatt instead of reusing it.
                    gatt.disconnect();
                    gatt.close();
                    //try to reconnect
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 2000 ms later on the handler's thread; each later disconnect
                            // event schedules another retry.
                            connectDevice(gatt.getDevice());
                        }
                    }, 2000);
                }else if(newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "STATE_CONNECTED");
                    // connectDevice asks for the priority before the connection, where it is not
                    // applied, so it is asked for again here.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    // Discovery leads to onServicesDiscovered, where the device is configured.
                    gatt.discoverServices();
                }
            }
        });
    }

    // Connects to the VBttn over GATT
    public void connectDevice(BluetoothDevice device) {
        // The switch only logs; the decision is taken from state further down.
        int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                Log.i(TAG, "connectDevice..... STATE_DISCONNECTED");
                break;
            case BluetoothProfile.STATE_CONNECTING:
                Log.i(TAG, "connectDevice..... STATE_CONNECTING");
                break;
            case BluetoothProfile.STATE_CONNECTED:
                Log.i(TAG, "connectDevice..... STATE_CONNECTED");
                break;
            case BluetoothProfile.STATE_DISCONNECTING:
                Log.i(TAG, "connectDevice..... STATE_DISCONNECTING");
                break;
        }

        // Disconnecting is handled like disconnected: a new gatt is created rather than the old
        // one being reused.
        if(state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothProfile.STATE_DISCONNECTING) {
                Log.i(TAG, "connectDevice..... Connecting");
                setGatt(device);
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                bluetoothGatt.connect();
        }else{
            Log.i(TAG, "connectDevice..... Already connected");
            // When a link is already up or coming up, rediscovery runs the setup in
            // onServicesDiscovered again on the existing gatt.
            if(bluetoothGatt != null)
                bluetoothGatt.discoverServices();
            else{
                Log.i(TAG, "connectDevice..... bluetoothGatt is null");
                setGatt(device);
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                bluetoothGatt.connect();
            }
        }
    }

    /**
     * This and the next three methods only name the purpose of a write; each passes through
     * writeCharacteristic and its connection check.
     */
    public void appVerification(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic characteristic, byte[] value) {
        writeCharacteristic(bluetoothGatt, characteristic, value);
    }

    public void enableForDetect(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic characteristic, byte[] value) {
        writeCharacteristic(bluetoothGatt, characteristic, value);
    }

    public void ackAlarm(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic characteristic, byte[] value) {
        writeCharacteristic(bluetoothGatt, characteristic, value);
    }

    public void StealthMode(BluetoothGatt bluetoothGatt,BluetoothGattCharacteristic characteristic, byte[] value) {
        writeCharacteristic(bluetoothGatt, characteristic, value);
    }

    /**
     * Finds a characteristic through its service and stores the service in the static field;
     * throws NullPointerException when the service is missing.
     */
    public BluetoothGattCharacteristic getGattChar(BluetoothGatt bluetoothGatt,
                                                    UUID service,
                                                    UUID characteristics) {

        gattService = bluetoothGatt.getService(service);
        return gattService.getCharacteristic(characteristics);

    }

}
