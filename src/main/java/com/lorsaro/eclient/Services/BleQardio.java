/*
 * Connects to a Qardio blood pressure monitor over Bluetooth LE and forwards its readings to
 * MainActivity as intents. connectDevice opens a GATT connection whose callback discovers
 * services, reads the pairing characteristic and the battery level, and enables notifications on
 * the pressure values characteristic. Each pressure notification is turned into a small JSON
 * string and sent as a qardio_data or qardio_result intent. The receiver name for every intent
 * comes from the shared ResultUserName field. Command_Start and Command_Stop write fixed commands
 * to the control characteristic, and a disconnect schedules a reconnect after five seconds.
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
import com.lorsaro.eclient.Util;

import java.util.UUID;

public class BleQardio {
  protected static final UUID QARDIO_BP_SERVICE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");

  protected static final UUID QARDIO_PAIRING_UUID =
          UUID.fromString("712f6949-6ce1-4447-994c-d85e078f6bf5");

  protected static final UUID QARDIO_BPD_PRESSURE_CHARACTERISTICS =
          UUID.fromString("583CB5B3-875D-40ED-9098-C39EB0C1983D");

  protected static final UUID QARDIO_DEVICE_INFORMATION =
          UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

  protected static final UUID QARDIO_DEVICE_BATTERY_INFORMATION =
          UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");

  protected static final UUID QARDIO_BATTERY_STATUS_CHARACTERISTICS =
          UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

  protected static final UUID QARDIO_BPD_PRESSURE_VALUES_CHARACTERISTICS =
          UUID.fromString("00002A35-0000-1000-8000-00805f9b34fb");

  protected static final UUID QARDIO_BPD_CONTROL_CHARACTERISTICS =
          UUID.fromString("107EFD5D-DE10-4F30-8C1F-3730687FD3EF");

  /**
   * Standard Client Characteristic Configuration descriptor, written by enableNotification to
   * switch notifications on or off.
   */
  protected static final UUID QARDIO_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  protected static final UUID QARDIO_SERIAL_NUMBER_STRING =
          UUID.fromString("00002A25-0000-1000-8000-00805f9b34fb");

  /**
   * Written by Command_Start to QARDIO_BPD_PRESSURE_CHARACTERISTICS, and Command_Stop writes the
   * stop command to the same characteristic.
   */
  protected static final byte[] QARDIO_START_MEASUREMENT_COMMAND = {(byte) 0xF1, 0x01};

  protected static final byte[] QARDIO_STOP_MEASUREMENT_COMMAND = {(byte) 0xF1, 0x02};

  private BluetoothGatt bluetoothGatt;
  /**
   * Set after one final reading has been forwarded, and cleared by an intermediate reading or by
   * Command_Start, so repeated final notifications produce a single qardio_result intent.
   */
  private boolean isLastReceived = false;
  private BluetoothManager bluetoothManager = null;
  /**
   * Receiver extra for every intent sent. connectDevice, Command_Start and Command_Stop overwrite
   * it, and the delayed reconnect reuses its current value.
   */
  private String ResultUserName = AppContext.USER_NAME;
  private Context context;
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that builds
   * this object; only the reconnect runnable uses it.
   */
  private Handler handler = null;

  private final String TAG = "BLE Qardio";

  public BleQardio(Context context, BluetoothManager bluetoothManager, BluetoothAdapter bluetoothAdapter) {
    this.context = context;
    this.bluetoothManager = bluetoothManager;
    this.handler = new Handler();
  }

  /**
   * Works in two steps: it enables the callback locally with setCharacteristicNotification, then
   * writes the CCC descriptor to the device. It returns false at the first step that fails. A true
   * result means only that the descriptor write was started, not that it completed.
   */
  private boolean enableNotification(boolean enable, BluetoothGattCharacteristic characteristic) {
    Log.d(TAG, "QARDIO enableNotification "+characteristic.getUuid().toString()+" = "+enable);
    if (bluetoothGatt == null) {
      return false;
    }

    if (!bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
      return false;
    }

    BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(QARDIO_CCC);
    if (clientConfig == null) {
      return false;
    }

    if (enable) {
      Log.i(TAG, "Do enable notification");
      clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      return bluetoothGatt.writeDescriptor(clientConfig);
    }
    else {
      Log.i(TAG,"Do disable notification");
      clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
      return bluetoothGatt.writeDescriptor(clientConfig);
    }
  }

  /**
   * The service and characteristic lookups fail with only a log entry. The write is asynchronous,
   * its boolean result is ignored, and onCharacteristicWrite takes no action.
   */
  private void writeCharacteristic(UUID service, UUID uuid, byte[] value) {
    Log.i(TAG,"writeCharacteristic["+service+", "+uuid+"]");
    if (this.bluetoothGatt == null) {
      Log.e(TAG, "BluetoothGatt is null");
      return;
    }

    BluetoothGattService s = this.bluetoothGatt.getService(service);

    Log.d(TAG,"Service "+s);
    if (s == null) {
      Log.i(TAG, service.toString() + " service not found");
      return;
    }

    BluetoothGattCharacteristic target = s.getCharacteristic(uuid);

    if (target == null) {
      Log.e(TAG,uuid.toString() + " charateristic not found!");
      return;
    }

    target.setValue(value);
    bluetoothGatt.writeCharacteristic(target);
  }

  /**
   * Only starts the read; the value arrives later in onCharacteristicRead on the GATT callback
   * thread, which the log line records by thread name.
   */
  private void readCharacteristic(UUID service, UUID uuid) {
        Log.i(TAG,"readCharacteristic["+service+", "+uuid+"] "+Thread.currentThread().getName());
    if (this.bluetoothGatt == null) {
      Log.e(TAG, "BluetoothGatt is null");
      return;
    }

    BluetoothGattService s = this.bluetoothGatt.getService(service);

    if (s == null) {
      Log.i(TAG, service.toString() + " service not found");
      return;
    }

    BluetoothGattCharacteristic target = s.getCharacteristic(uuid);

    if (target == null) {
      Log.i(TAG, uuid.toString() + " characteristic not found!");
      return;
    }

    boolean status = bluetoothGatt.readCharacteristic(target);
    if (!status) {
      Log.i(TAG, "cannot read characteristic " + uuid.toString());
    }
  }

  /**
   * Opens a new GATT connection only when the manager reports the device disconnected or
   * disconnecting. In any other state it just announces readiness again.
   */
  public void connectDevice(final BluetoothDevice device, String userName) {

    this.ResultUserName = userName;

    Log.i(TAG,"connectDevice..... Ble Qardio, address:"+device.getAddress().toString());
  int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
  if (connectionState == BluetoothProfile.STATE_DISCONNECTED ||
          connectionState == BluetoothProfile.STATE_DISCONNECTING) {

      // autoConnect is false, so this is a direct connection attempt. The returned client is
      // stored in bluetoothGatt, which Setup, startPairing and the read and write helpers all use.
      bluetoothGatt = device.connectGatt(context, false, new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // The closed client is not reused; after 5000 ms connectDevice opens a fresh one. Each
        // further disconnect schedules another attempt, so retries continue for as long as the
        // device stays away.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          Log.d(TAG, "STATE_DISCONNECTED");
          gatt.disconnect();
          gatt.close();

          // Try to reconnect after a delay
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              connectDevice(gatt.getDevice(),ResultUserName);
            }
          }, 5000);
        }
        else if (newState == BluetoothProfile.STATE_CONNECTED) {
          Log.d(TAG, "STATE_CONNECTED");
          // Service discovery completes asynchronously in onServicesDiscovered, which performs the
          // rest of the setup.
          gatt.discoverServices();
        }
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Only the first byte of the pairing value is passed on; a null value is reported as
        // status -1.
        if (characteristic.getUuid().equals(QARDIO_PAIRING_UUID)) {
          if (characteristic.getValue() != null) {
            onPairingStatus(characteristic.getValue()[0]);
          }
          else {
            onPairingStatus(-1);
          }
        }
        else if (characteristic.getUuid().equals(QARDIO_BATTERY_STATUS_CHARACTERISTICS)){
        }
        else if (characteristic.getUuid().equals(QARDIO_SERIAL_NUMBER_STRING)){
        }
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      }

      @Override
      public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The characteristic is decoded by BleQardioMeasurement.parseMeasurementData, and its
        // fields are then logged and put into JSON.
        if (characteristic.getUuid().equals(QARDIO_BPD_PRESSURE_VALUES_CHARACTERISTICS)) {
          BleQardioMeasurement.MeasurementData rawData = BleQardioMeasurement.parseMeasurementData(characteristic);

          Log.i(TAG,"dia:" + Integer.toString(rawData.dia) +
                  " sys:" + Integer.toString(rawData.sys)+
                  " map:" + Integer.toString(rawData.map)+
                  "\nlastreading:" + String.valueOf(rawData.lastreading) +
                  " pulse:" + Integer.toString(rawData.pulse) +
                  " iHB:" + String.valueOf(rawData.iHB) +
                  " measurementStatus:"+Integer.toString(rawData.measurementStatus)
          );

          // Built by concatenation. For dia 80, sys 120, pulse 70 and map 93 it yields {"dia":80,
          // "sys":120, "pulse":70, "ihb":…, "map":93}, with ihb written in its String.valueOf
          // form.
          String strResult = "";
          strResult += "{\"dia\":"+Integer.toString(rawData.dia)+", ";
          strResult += "\"sys\":"+Integer.toString(rawData.sys)+", ";
          strResult += "\"pulse\":"+Integer.toString(rawData.pulse)+", ";
          strResult += "\"ihb\":"+String.valueOf(rawData.iHB)+", ";
          strResult += "\"map\":"+Integer.toString(rawData.map);
          strResult += "}";

          // A systolic value of 300 or more is logged and dropped. Below that, intermediate
          // readings go out as qardio_data each time, and a final reading goes out as
          // qardio_result only once until the flag is reset.
          if (rawData.sys < 300 ) {
            if(rawData.lastreading) {
              if (isLastReceived==false){
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("EXTRA_SEND_REQUEST_ACTION", "qardio_result");
                intent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
                intent.putExtra("EXTRA_SEND_REQUEST_DATA", strResult);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                isLastReceived = true;
              }
            }
            else{
              isLastReceived = false;
              Intent intent = new Intent(context, MainActivity.class);
              intent.putExtra("EXTRA_SEND_REQUEST_ACTION", "qardio_data");
              intent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
              intent.putExtra("EXTRA_SEND_REQUEST_DATA", strResult);
              intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(intent);

            }
          }
          else {
            Log.i(TAG,"Error reading data");
          }
        }
        else if (characteristic.getUuid().equals(QARDIO_BATTERY_STATUS_CHARACTERISTICS)){
          // Battery Level (0x2A19) is one unsigned byte; below AppContext.BATTERY a request is sent
          // through Util.
          Integer charge_state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
          if (charge_state < AppContext.BATTERY){
            Util.sendRequest("32");
          }
        }
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Setup starts the pairing characteristic read, startPairing enables pressure
        // notifications and sends the ready intent, and getBatteryLevel requests the battery
        // level. On failure the client is closed and no reconnect is posted here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
          Setup();
          startPairing();
          getBatteryLevel();
        }
        else {
          gatt.disconnect();
          gatt.close();
        }
      }
    });
    bluetoothGatt.connect();
    }
    else {
     Log.i(TAG, "connectDevice..... Already connected");
      // An existing connection is reused without rediscovery, so MainActivity is simply told the
      // device is ready.
      SendReadyRequest();
    }
  }

  /**
   * The read result reaches onCharacteristicRead, whose battery branch takes no action. The
   * threshold check against AppContext.BATTERY runs only when the level arrives through
   * onCharacteristicChanged.
   */
  public void getBatteryLevel() {
    Log.d(TAG,"Read battery ... QardioARM");

    readCharacteristic(QARDIO_DEVICE_BATTERY_INFORMATION, QARDIO_BATTERY_STATUS_CHARACTERISTICS);
  }

  /**
   * Every branch calls startPairing, so status only selects the log text. Because this is reached
   * from the pairing read, startPairing runs again after the call in onServicesDiscovered, and the
   * ready intent can be sent twice.
   */
  public void onPairingStatus(int status) {
    if (status == 0) {
      Log.e(TAG,"[1] Start INIT ... ");
      startPairing();
    }
    else if (status == -1) {
      Log.e(TAG,"[2] Do nothing ... ");
      startPairing();
    }
    else if (status == 2) {
      Log.e(TAG,"[4] Do nothing ... ");
      startPairing();
    }
    else {
      Log.e(TAG,"[3] Start PAIRING ... ");
      startPairing();
    }
  }

  public void startPairing() {
    Log.d(TAG,"Start pairing ");
    // A ready message goes out only when notification setup returns true.
    if (bluetoothGatt != null) {
    // If the blood pressure service is missing, getService returns null, the exception lands in
    // the catch and no ready message is sent; nor is it when the notification can't be enabled.
    try {
        //Start notise
        if (enableNotification(
                true,
                bluetoothGatt.getService(QARDIO_BP_SERVICE).getCharacteristic(QARDIO_BPD_PRESSURE_VALUES_CHARACTERISTICS)))
                SendReadyRequest();
    } catch (Exception ex) {
        Log.e(TAG, "BluetoothGatt error:"+ex.getMessage());
    }
    }
    else{
      Log.e(TAG,"BluetoothGatt is null");
    }
  }

  /**
   * Sent with an empty data extra; the receiver comes from ResultUserName.
   */
  private void SendReadyRequest() {
      Intent intent = new Intent(context, MainActivity.class);
      intent.putExtra("EXTRA_SEND_REQUEST_ACTION", "qardio_ready");
      intent.putExtra("EXTRA_SEND_REQUEST_RECEIVER", ResultUserName);
      intent.putExtra("EXTRA_SEND_REQUEST_DATA", "");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
  }

  /**
   * Clears isLastReceived so the final reading of this new measurement is forwarded even if the
   * previous one ended with a final reading.
   */
  public void Command_Start(String userName) {
    Log.i(TAG, "try to start measurement");
    isLastReceived = false;
    ResultUserName = userName;

    writeCharacteristic(QARDIO_BP_SERVICE, QARDIO_BPD_PRESSURE_CHARACTERISTICS, QARDIO_START_MEASUREMENT_COMMAND);
  }

  /**
   * Updates ResultUserName only; isLastReceived keeps its value.
   */
  public void Command_Stop(String userName) {
      Log.d(TAG, "stopMeasuremet");
      ResultUserName = userName;
      writeCharacteristic(QARDIO_BP_SERVICE, QARDIO_BPD_PRESSURE_CHARACTERISTICS, QARDIO_STOP_MEASUREMENT_COMMAND);
  }

  /**
   * Starts an asynchronous read of the pairing characteristic from the device information service,
   * and the result is handled by onPairingStatus.
   */
  public void Setup() {
    Log.i(TAG, "do setup");

    readCharacteristic(QARDIO_DEVICE_INFORMATION, QARDIO_PAIRING_UUID);
  }

}
