/*
 * Runs in the background to find and connect a fixed set of Bluetooth LE devices (thermometer,
 * oximeter, blood-pressure cuff, V.ALRT button and an LED lamp). onCreate gets the Bluetooth
 * manager and adapter and builds one handler object per device kind, passing the same pair to
 * each; onStartCommand must therefore run after it. Each start intent's action picks a branch:
 * saved device addresses are read through Util.getBleDevice and connected directly, or a filtered
 * LE scan is started when the adapter has no cached type for the address. The shared scanCallback
 * matches advertised names by prefix and hands each match to its handler. A Handler stops the LE
 * scan after SCAN_PERIOD.
 */
package com.lorsaro.eclient.Services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.lorsaro.eclient.AppContext;
import com.lorsaro.eclient.MainActivity;
import com.lorsaro.eclient.Util;

import java.util.ArrayList;
import java.util.List;

public class Ble extends Service {

    /**
     * TAG
     */
    private final String TAG = "BLE BluetoothService";

    /**
     *  BLE_INIT
     */
    public static String BLE_INIT = "BLE_INIT";

    /**
     * LED actions act only when AppContext.G_HAS_LED is set; BLE_LED_ON also needs EXTRA_LED_COLOR
     * holding the exact name of a BleLed.LEDCOLOR constant.
     */
    public static String BLE_LED_OFF = "BLE_LED_OFF";
    public static String BLE_LED_ON = "BLE_LED_ON";
    public static String EXTRA_LED_COLOR = "LED_COLOR";

    /**
     * Oximeter requests are served by bleJumper; the user extra is passed to its connectDevice,
     * defaulting to an empty string when absent.
     */
    public static String BLE_OXIMETER_INIT_ACTION = "BLE_OXIMETER_INIT_ACTION";
    public static String BLE_OXIMETER_RESULT_USER_EXTRA = "BLE_OXIMETER_RESULT_USER_EXTRA";
    /**
     *  BLE_QARDIO_INIT_ACTION
     */
    public static String BLE_QARDIO_INIT_ACTION = "BLE_QARDIO_INIT_ACTION";
    /**
     * Read by the Qardio init, start and stop actions; when the extra is absent each falls back to
     * AppContext.USER_NAME.
     */
    public static String BLE_QARDIO_RESULT_USER_EXTRA = "BLE_QARDIO_RESULT_USER_EXTRA";
    public static String BLE_QARDIO_START_ACTION = "BLE_QARDIO_START_ACTION";
    public static String BLE_QARDIO_STOP_ACTION = "BLE_QARDIO_STOP_ACTION";
    /**
     *  BLE_TEMP_INIT_ACTION
     */
    public static String BLE_TEMP_INIT_ACTION = "BLE_TEMP_INIT_ACTION";
    /**
     * Temperature user extra; when absent the thermometer connects with an empty user string.
     */
    public static String BLE_TEMP_RESULT_USER_EXTRA = "BLE_TEMP_RESULT_USER_EXTRA";

    /**
     * Set in InitBleAdapter and handed unchanged to every device handler built in onCreate.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;


    /**
     * One handler per device kind, created in onCreate; both onStartCommand and scanCallback call
     * into them, so they are non-null only after onCreate.
     */
    public  BleQardio bleQardio = null;
    public  BleVBttn bleVBttn = null;
    public  BleJumper bleJumper = null;
    public  BleTemp bleTemp = null;
    public  BleLed bleLed = null;


    /**
     *   BLE_VBTTN_ACCEPTED
     */
    public static String BLE_VBTTN_ACCEPTED = "BLE_VBTTN_ACCEPTED";


    /**
     *   BLE_SCAN_START
     */
    public static String BLE_SCAN_START = "BLE_SCAN_START";
    /**
     *   BLE_SCAN_STOP
     */
    public static String BLE_SCAN_STOP = "BLE_SCAN_STOP";

    /**
     * Milliseconds: the LE scan is stopped 60 seconds after it starts.
     */
    private static final long SCAN_PERIOD = 60000;
    /**
     * Addresses already reported during a scan-all run; nothing in this class clears the list, so
     * each address is saved and announced at most once per service instance.
     */
    private List<String> scanned_devices = new ArrayList<String>();
    /**
     * Copied from the parameter of BleScanForDevices when a scan is enabled; the callback reads it
     * to decide whether a found device is saved and announced.
     */
    private boolean scanAllDevices = false;

    /**
     * Created in onCreate and bound to that thread's looper; it carries only the delayed scan
     * stop, so removing all its callbacks cancels that timeout.
     */
    private Handler mHandler;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * The same callback instance is passed to startScan and every stopScan, which is what lets a
     * stop find the running scan.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Devices that advertise no name are never matched; the prefix checks below are
            // separate ifs, each testing the name on its own.
            if(result != null && result.getDevice() != null && result.getDevice().getName() != null) {
                if (result.getDevice().getName().startsWith("Thermometer")) {
                    Log.d(TAG, "Thermometer Devices  ... OK.");

                    // Only in scan-all mode, and only on the first sighting of an address: store
                    // it under the device key and open MainActivity with that key as an extra.
                    // NEW_TASK is needed because the start comes from a service context.
                    if(scanAllDevices == true && !scanned_devices.contains(result.getDevice().getAddress())) {
                        scanned_devices.add(result.getDevice().getAddress());
                        Util.setBleDevice(getApplicationContext(), "Thermometer", result.getDevice().getAddress());
                        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                        activityIntent.putExtra("EXTRA_BLE_DEVICE_FINDED", "Thermometer");
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(activityIntent);
                    }

                    // The connect happens for every matching result, in both scan modes, with
                    // AppContext.USER_NAME rather than an intent-supplied user.
                    bleTemp.connectDevice(result.getDevice(), AppContext.USER_NAME);
                }


                // Names starting with "My Oximeter" are stored under the key "Oximeter" and
                // connected through bleJumper.
                if (result.getDevice().getName().startsWith("My Oximeter")) {
                    Log.d(TAG, "My Oximeter Devices  ... OK.");

                    if(scanAllDevices == true && !scanned_devices.contains(result.getDevice().getAddress())) {
                        scanned_devices.add(result.getDevice().getAddress());
                        Util.setBleDevice(getApplicationContext(), "Oximeter", result.getDevice().getAddress());
                        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                        activityIntent.putExtra("EXTRA_BLE_DEVICE_FINDED", "Oximeter");
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(activityIntent);
                    }

                    bleJumper.connectDevice(result.getDevice(), AppContext.USER_NAME);
                }

                // Stored under "QardioARM", the same key the Qardio init action and the scan
                // filters read.
                if (result.getDevice().getName().startsWith("QardioARM")) {
                    Log.d(TAG, "QardioARM Devices  ... OK.");

                    if(scanAllDevices == true && !scanned_devices.contains(result.getDevice().getAddress())) {
                        scanned_devices.add(result.getDevice().getAddress());
                        Util.setBleDevice(getApplicationContext(), "QardioARM", result.getDevice().getAddress());
                        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                        activityIntent.putExtra("EXTRA_BLE_DEVICE_FINDED", "QardioARM");
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(activityIntent);
                    }
                    bleQardio.connectDevice(result.getDevice(), AppContext.USER_NAME);
                }


                // The V.ALRT handler's connectDevice takes no user argument.
                if (result.getDevice().getName().startsWith("V.ALRT")) {
                    Log.d(TAG, "V.ALRT Devices  ... OK.");

                    if(scanAllDevices == true && !scanned_devices.contains(result.getDevice().getAddress())) {
                        scanned_devices.add(result.getDevice().getAddress());
                        Util.setBleDevice(getApplicationContext(), "V.ALRT", result.getDevice().getAddress());
                        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                        activityIntent.putExtra("EXTRA_BLE_DEVICE_FINDED", "V.ALRT");
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(activityIntent);
                    }
                    bleVBttn.connectDevice(result.getDevice());
                }

                // Names starting with "LEDBLE" are stored under the key "MagicBlue", which
                // BLE_INIT and the scan filters read back.
                if (result.getDevice().getName().startsWith("LEDBLE")) {
                    Log.d(TAG, "MagicBlue Devices  ... OK.");

                    if(scanAllDevices == true && !scanned_devices.contains(result.getDevice().getAddress())) {
                        scanned_devices.add(result.getDevice().getAddress());
                        Util.setBleDevice(getApplicationContext(), "MagicBlue", result.getDevice().getAddress());
                        Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
                        activityIntent.putExtra("EXTRA_BLE_DEVICE_FINDED", "MagicBlue");
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(activityIntent);
                    }
                    bleLed.connectDevice(result.getDevice());
                }
            }

            // Every delivered result is logged; the device name is shown when present, the address
            // otherwise.
            Log.w(TAG,  "Finded Device   ... [" + result.getDevice().getAddress() + "] " + ((result.getDevice().getName() == null) ? result.getDevice().getAddress() : result.getDevice().getName()));

            super.onScanResult(callbackType, result);
        }
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            Log.d(TAG, "Scan Devices  ... results");
        }
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(TAG, "Scan Devices  ... failed");
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "*************** Ble Service onCreate... OK");
        InitBleAdapter();

        // Built after InitBleAdapter so each handler receives the manager and adapter it set.
        bleQardio = new BleQardio(this.getApplicationContext(), bluetoothManager, bluetoothAdapter);
        bleVBttn = new BleVBttn(this.getApplicationContext(), bluetoothManager, bluetoothAdapter);
        bleJumper = new BleJumper(this.getApplicationContext(), bluetoothManager, bluetoothAdapter);
        bleTemp = new BleTemp(this.getApplicationContext(), bluetoothManager, bluetoothAdapter);
        bleLed = new BleLed(this.getApplicationContext(), bluetoothManager, bluetoothAdapter);

        mHandler = new Handler();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "*************** Ble Service onStartCommand... OK");
        // A null intent reaches this method only when the system restarts the service; that case
        // just logs.
        if (intent  != null) {

            // BLE_INIT here only logs the saved address of each device kind; the per-device blocks
            // below also match BLE_INIT and do the connecting.
            if (intent.getAction().equals(BLE_INIT)) {
                String deviceBTTN = Util.getBleDevice(getApplicationContext(), "V.ALRT");
                Log.i(TAG, "Configured device: V.Bttn - " + deviceBTTN);
                String deviceQARDIO = Util.getBleDevice(getApplicationContext(), "QardioARM");
                Log.i(TAG, "Configured device: QardioArm - " + deviceQARDIO);
                String deviceOXIMETER = Util.getBleDevice(getApplicationContext(), "Oximeter");
                Log.i(TAG, "Configured device: My Oximeter - " + deviceOXIMETER);
                String deviceTHERMO = Util.getBleDevice(getApplicationContext(), "Thermometer");
                Log.i(TAG, "Configured device: Thermometer - " + deviceTHERMO);
                String deviceLED = Util.getBleDevice(getApplicationContext(), "MagicBlue");
                Log.i(TAG, "Configured device: MagicBlue - " + deviceLED);
            }

            /**
             * TEMP
             */
            if (intent.getAction().equals(BLE_INIT) || intent.getAction().equals(BLE_TEMP_INIT_ACTION)) {
                // Each per-device block follows the same steps: read the saved address, skip if
                // null or empty, look the device up on the adapter, then connect or scan. For
                // example, BLE_INIT with a saved thermometer address whose type is known connects
                // it at once with the user extra or "".
                String deviceTEMP = Util.getBleDevice(getApplicationContext(), "Thermometer");
                if (deviceTEMP != null && deviceTEMP.length() > 0) {
                    // getRemoteDevice needs a well-formed Bluetooth address string; the saved
                    // value is passed as stored.
                    BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(deviceTEMP);
                    if (btDevice != null && bleTemp != null) {
                        // DEVICE_TYPE_UNKNOWN means the adapter has no cached record of this
                        // device, so a filtered scan is started and the callback connects the
                        // device once it advertises.
                        if(btDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                            BleScanForDevices(true, false);
                        }
                        else {
                            String user = "";
                            if (intent.hasExtra(BLE_TEMP_RESULT_USER_EXTRA)) {
                                user = intent.getStringExtra(BLE_TEMP_RESULT_USER_EXTRA);
                            }
                            bleTemp.connectDevice(btDevice, user);
                        }
                    }
                }
            }
            /**
             * OXIMETER
             */
            if (intent.getAction().equals(BLE_INIT) || intent.getAction().equals(BLE_OXIMETER_INIT_ACTION)) {
                // Same steps as the thermometer block, for the oximeter key and bleJumper.
                String deviceOXIMETER = Util.getBleDevice(getApplicationContext(), "Oximeter");

                if (deviceOXIMETER != null && deviceOXIMETER.length() > 0) {
                    BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(deviceOXIMETER);
                    if (btDevice != null) {
                        if(btDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                            BleScanForDevices(true, false);
                        }
                        else {
                            String user = "";
                            if (intent.hasExtra(BLE_OXIMETER_RESULT_USER_EXTRA)) {
                                user = intent.getStringExtra(BLE_OXIMETER_RESULT_USER_EXTRA);
                            }
                            bleJumper.connectDevice(btDevice, user);
                        }
                    }
                }
            }
            /**
             * V-BTTN
             */
            if (intent.getAction().equals(BLE_INIT)){
                // The V.ALRT button is reconnected only on BLE_INIT; it has no dedicated init
                // action.
                String deviceBTTN = Util.getBleDevice(getApplicationContext(), "V.ALRT");

                if (deviceBTTN != null && deviceBTTN.length() > 0) {
                    BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(deviceBTTN);
                    if (btDevice != null) {
                        if(btDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                            BleScanForDevices(true, false);
                        }
                        else {
                            bleVBttn.connectDevice(btDevice);
                        }
                    }
                }
            }
            /**
             * LED
             */
            if (intent.getAction().equals(BLE_INIT)) {
                // The LED lamp is likewise reconnected only on BLE_INIT.
                String deviceLED = Util.getBleDevice(getApplicationContext(), "MagicBlue");

                if (deviceLED != null && deviceLED.length() > 0) {
                    BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(deviceLED);
                    if (btDevice != null) {
                        if(btDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                            BleScanForDevices(true, false);
                        }
                        else {
                            bleLed.connectDevice(btDevice);
                        }
                    }
                }
            }

            // Scan-all mode: no filters, every nearby advertiser is reported, and new matching
            // devices are saved and announced by the callback.
            if (intent.getAction().equals(BLE_SCAN_START)) {
                BleScanForDevices(true, true);
            }
            if (intent.getAction().equals(BLE_SCAN_STOP)) {
                BleScanForDevices(false, true);
            }

            // Init connects the saved cuff or scans for it; start and stop below call bleQardio
            // directly without checking a saved address.
            if (intent.getAction().equals(BLE_QARDIO_INIT_ACTION)) {
                Log.d(TAG, "*************** onStartCommand BLE_QARDIO_INIT_ACTION... OK");
                String user = AppContext.USER_NAME;
                if (intent.hasExtra(BLE_QARDIO_RESULT_USER_EXTRA)){
                    user = intent.getStringExtra(BLE_QARDIO_RESULT_USER_EXTRA);
                }
                String deviceQARDIO = Util.getBleDevice(getApplicationContext(), "QardioARM");

                if(deviceQARDIO != null && deviceQARDIO.length() > 0){
                    BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(deviceQARDIO);
                    if(btDevice != null) {
                        if(btDevice.getType() == BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                            BleScanForDevices(true, false);
                        }
                        else {
                            bleQardio.connectDevice(btDevice, user);
                        }
                    }
                }
            }
            else if (intent.getAction().equals(BLE_QARDIO_START_ACTION)) {
                Log.d(TAG, "*************** onStartCommand BLE_QARDIO_START_ACTION... OK");
                String user = AppContext.USER_NAME;
                if (intent.hasExtra(BLE_QARDIO_RESULT_USER_EXTRA)){
                    user = intent.getStringExtra(BLE_QARDIO_RESULT_USER_EXTRA);
                }
                bleQardio.Command_Start(user);
            }
            else if (intent.getAction().equals(BLE_QARDIO_STOP_ACTION)) {
                Log.d(TAG, "*************** onStartCommand BLE_QARDIO_STOP_ACTION... OK");
                String user = AppContext.USER_NAME;
                if (intent.hasExtra(BLE_QARDIO_RESULT_USER_EXTRA)){
                    user = intent.getStringExtra(BLE_QARDIO_RESULT_USER_EXTRA);
                }
                bleQardio.Command_Stop(user);
            }
            // Forwarded to the button handler with no arguments.
            if(intent.getAction().equals(BLE_VBTTN_ACCEPTED)){
                bleVBttn.Accepted();
            }

            // valueOf maps the extra to an enum constant by exact name, so the sender must use a
            // LEDCOLOR constant name.
            if (AppContext.G_HAS_LED && intent.getAction().equals(BLE_LED_ON) && bleLed != null
                    && intent.hasExtra(EXTRA_LED_COLOR)) {
                bleLed.set(BleLed.LEDCOLOR.valueOf(intent.getStringExtra(EXTRA_LED_COLOR)));
            }
            if (AppContext.G_HAS_LED && intent.getAction().equals(BLE_LED_OFF)) {
                if (bleLed != null) {
                    bleLed.set(BleLed.LEDCOLOR.OFF);
                }
            }

        }  else {
            Log.d(TAG, "*************** onStartCommand Service restart because app is kill");
        }

        // START_NOT_STICKY: after the process is killed the system does not recreate the service
        // unless a new start request is pending.
        return START_NOT_STICKY;
    }

    /**
     * Stops the scan and its timeout; the device connections are left as they are.
     */
    @Override
    public void onDestroy() {
        if (bluetoothAdapter != null) BleScanForDevices(false, true);
        // Drops the pending scan-stop timeout so it cannot run after the service is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Gets the manager only if not yet set, then takes its adapter and asks to enable Bluetooth
     * when it is off. enable() returns before the radio is on, so later scan requests may still
     * find Bluetooth off.
     */
    private void InitBleAdapter(){
        Log.d(TAG, "start initialize ...");

        if(bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) this.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager == null) {
                Log.d(TAG, "bluetoothManager ... NULL");
            }
            else {
                Log.d(TAG, "bluetoothManager ... OK");
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
            bluetoothAdapter.enable();
    }

    /**
     * enable true starts a scan, false stops the LE scan and classic discovery. In filtered mode
     * only the saved addresses are reported; in scan-all mode every advertiser is.
     */
    public void BleScanForDevices(boolean enable, boolean scanAllDevices) {
        // The LE scanner is fetched once and cached; the adapter returns null while Bluetooth is
        // off, so the fetch is retried on each call until it succeeds.
        if (bluetoothLeScanner == null)  bluetoothLeScanner =  bluetoothAdapter.getBluetoothLeScanner();
        // No scanner while Bluetooth is off
        if (bluetoothLeScanner == null) {
            Log.d(TAG, "Scan Devices  ... Bluetooth off");
            return;
        }

        if (enable) {
            // One address filter per saved device key. If no address is saved the list stays
            // empty, and an empty filter list makes startScan report all devices.
            List<ScanFilter> scanFilters = new ArrayList<>();

            // Stored for the callback, which runs later and cannot see this parameter.
            this.scanAllDevices = scanAllDevices;

            if(this.scanAllDevices == false) {
                String deviceADDR = Util.getBleDevice(getApplicationContext(), "V.ALRT");
                if(deviceADDR != null && deviceADDR.length() > 0){
                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(deviceADDR).build());
                }
                deviceADDR = Util.getBleDevice(getApplicationContext(), "QardioARM");
                if(deviceADDR != null && deviceADDR.length() > 0){
                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(deviceADDR).build());
                }
                deviceADDR = Util.getBleDevice(getApplicationContext(), "Oximeter");
                if(deviceADDR != null && deviceADDR.length() > 0){
                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(deviceADDR).build());
                }
                deviceADDR = Util.getBleDevice(getApplicationContext(), "Thermometer");
                if(deviceADDR != null && deviceADDR.length() > 0){
                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(deviceADDR).build());
                }
                deviceADDR = Util.getBleDevice(getApplicationContext(), "MagicBlue");
                if(deviceADDR != null && deviceADDR.length() > 0){
                    scanFilters.add(new ScanFilter.Builder().setDeviceAddress(deviceADDR).build());
                }
            }


            // Report each match once, as soon as it is first seen, with no batching. These
            // settings apply only to the filtered scan; scan-all mode uses the platform defaults.
            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_FIRST_MATCH)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setReportDelay(0L)
                    .build();

            Log.d(TAG, "Scan Devices  ... starting");

            // Classic discovery doubles as the busy flag: while it runs, a new request starts
            // neither an LE scan nor a timeout and only logs. The timeout below stops only the LE
            // scan; discovery ends on its own or on a stop request.
            if (bluetoothAdapter.isDiscovering() == false){
                bluetoothAdapter.startDiscovery();

                // Stops scanning after a pre-defined scan period, not an earlier scan's.
                mHandler.removeCallbacksAndMessages(null);
                // Posted before starting the scan; after 60,000 ms the same callback is passed to
                // stopScan.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bluetoothLeScanner.stopScan(scanCallback);
                    }
                }, SCAN_PERIOD);

                // Uses the parameter, which equals the field just set.
                if(scanAllDevices){
                    bluetoothLeScanner.startScan(scanCallback);
                }
                else {
                    bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
                }

                Log.d(TAG, "Start Discovery  ... started.");
            }
            else {
                Log.d(TAG, "Start Discovery  ... is discovering.");
            }
        } else {
            Log.d(TAG, "Scan Devices  ... stop.");
            // Stops the LE scan, then cancels classic discovery if it is still running.
            bluetoothLeScanner.stopScan(scanCallback);

            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isDiscovering() == true){
                    bluetoothAdapter.cancelDiscovery();
                }
            }
        }
    }
}
