/*
 * Drives each kind of device end to end. A device is stored as the scan would store it, the app
 * starts, and the page object makes its calls, while the Bluetooth shadows play the device by
 * discovering services, notifying values or failing a read. The tests check the bytes written to
 * the device and the SendRequest URLs that reach the page through MainActivity, and one test
 * checks the pressure parser alone. The alarm button's writes run on the queue executor's own
 * thread, so that test polls in real time.
 */
package com.lorsaro.eclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.lorsaro.eclient.Services.BleQardioMeasurement;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Each device driven through the Ble service as the page's Android.* calls start it; the
 * Bluetooth shadows stand in for the devices.
 */
public class BleDevicesTest extends AppHarness {

    private static final String QARDIO_CONTROL = "583cb5b3-875d-40ed-9098-c39eb0c1983d";

    /** A QardioARM connected through the page's init, with its pressure characteristic */
    private BluetoothGattCharacteristic qardio(BluetoothGatt[] gattOut) {
        BluetoothGatt gatt = storedDevice("00:11:22:33:44:01", "QardioARM", "QardioARM",
                page -> page.Qardio("qardio_measurment_init", "bob"));

        BluetoothGattService bp = service("00001810-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic pressure = characteristic(bp, "00002a35-0000-1000-8000-00805f9b34fb");
        characteristic(bp, QARDIO_CONTROL);
        BluetoothGattService info = service("0000180a-0000-1000-8000-00805f9b34fb");
        characteristic(info, "712f6949-6ce1-4447-994c-d85e078f6bf5", (byte) 1);
        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        characteristic(battery, "00002a19-0000-1000-8000-00805f9b34fb", (byte) 80);
        // Discovering the three services after the init call brings the cuff to ready and enables
        // pressure notifications.
        connect(gatt, bp, info, battery);
        gattOut[0] = gatt;
        return pressure;
    }

    @Test
    public void qardioMeasuresAndSendsEachFinalReadingOnce() {
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        BluetoothGattCharacteristic pressure = qardio(gatt);
        assertTrue(pageCalls.contains(sendRequest("qardio_ready", "bob", "")));
        // Notifications of the pressure are enabled on the cuff
        assertArrayEquals(new byte[]{1, 0}, shadowOf(gatt[0]).getLatestWrittenBytes());

        page.Qardio("qardio_measurment_start", "bob");
        deliver();
        // Starting writes F1 01 to the cuff and stopping writes F1 02 below; only the latest
        // written bytes are checked.
        assertArrayEquals(new byte[]{(byte) 0xF1, 0x01}, shadowOf(gatt[0]).getLatestWrittenBytes());

        pageCalls.clear();
        // Flags 0 carry pressures only: sys is 150 (mantissa 150, exponent 0) and dia and map are
        // 0. This makes it an intermediate reading, sent as qardio_data.
        notify(gatt[0], pressure, new byte[]{(byte) 0x00, (byte) 150, 0, 0, 0, 0, 0});
        // Flags 0x04 add the pulse at offset 7 (bytes 70 and 0), which makes this a final reading:
        // 120 over 80, mean 93, pulse 70, sent as qardio_result.
        notify(gatt[0], pressure, new byte[]{(byte) 0x04, (byte) 120, 0, 80, 0, 93, 0, 70, 0});
        // Repeating the same final reading adds no call, so three notifications leave just two
        // entries.
        notify(gatt[0], pressure, new byte[]{(byte) 0x04, (byte) 120, 0, 80, 0, 93, 0, 70, 0});
        assertEquals(Arrays.asList(
                sendRequest("qardio_data", "bob", "{\"dia\":0, \"sys\":150, \"pulse\":0, \"ihb\":false, \"map\":0}"),
                sendRequest("qardio_result", "bob", "{\"dia\":80, \"sys\":120, \"pulse\":70, \"ihb\":false, \"map\":93}")),
                pageCalls);

        page.Qardio("qardio_measurment_stop", "bob");
        deliver();
        assertArrayEquals(new byte[]{(byte) 0xF1, 0x02}, shadowOf(gatt[0]).getLatestWrittenBytes());
    }

    @Test
    public void qardioParserFollowsTheFlags() {
        // No properties or permissions are needed, since the parser only reads the stored value.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(java.util.UUID.randomUUID(), 0, 0);

        // Time stamp, pulse, user id and status (irregular pulse) all present
        c.setValue(new byte[]{0x1E, (byte) 130, 0, 85, 0, 100, 0, 1, 2, 3, 4, 5, 6, 7, 66, 0, 9, 0x04, 0x00});
        // Flags 0x1E set all four optional fields. The pulse sits at 7 + 7 = 14 and reads 66, the
        // user id byte moves the offset to 17, and status bytes 04 00 give 4, the irregular-pulse
        // bit.
        BleQardioMeasurement.MeasurementData all = BleQardioMeasurement.parseMeasurementData(c);
        assertEquals(Arrays.asList(130, 85, 100, 66, 4), Arrays.asList(all.sys, all.dia, all.map, all.pulse, all.measurementStatus));
        assertTrue(all.lastreading && all.iHB);

        // Pulse and status without a time stamp or user id
        c.setValue(new byte[]{0x14, (byte) 125, 0, 82, 0, 96, 0, 60, 0, 0x00, 0x00});
        // With flags 0x14 there is no time stamp, so the pulse is at offset 7 and the status at
        // offset 9, where 00 00 leaves iHB false.
        BleQardioMeasurement.MeasurementData noStamp = BleQardioMeasurement.parseMeasurementData(c);
        assertEquals(60, noStamp.pulse);
        assertTrue(noStamp.lastreading);
        assertFalse(noStamp.iHB);

        // An intermediate reading: cuff pressure only, the others NaN (0x07FF)
        c.setValue(new byte[]{0x00, 40, 0, (byte) 0xFF, 0x07, (byte) 0xFF, 0x07});
        // The platform decodes 0x07FF as mantissa 2047 with exponent 0, so these fields read 2047.
        // Without the pulse flag, pulse stays 0 and lastreading stays false.
        BleQardioMeasurement.MeasurementData cuff = BleQardioMeasurement.parseMeasurementData(c);
        assertEquals(Arrays.asList(40, 2047, 2047, 0), Arrays.asList(cuff.sys, cuff.dia, cuff.map, cuff.pulse));
        assertFalse(cuff.lastreading);
    }

    @Test
    public void qardioDropsReadingsOf300OrMore() {
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        BluetoothGattCharacteristic pressure = qardio(gatt);
        pageCalls.clear();
        // All three pressures read 2047, which is 300 or more, so the reading produces no page
        // call.
        notify(gatt[0], pressure, new byte[]{(byte) 0x00, (byte) 0xFF, 0x07, (byte) 0xFF, 0x07, (byte) 0xFF, 0x07});
        assertTrue(pageCalls.isEmpty());
    }

    @Test
    public void oximeterSendsItsReadingToThePage() {
        BluetoothGatt gatt = storedDevice("00:11:22:33:44:02", "My Oximeter", "Oximeter",
                page -> page.Oximeter("oximeter_measurment_init", "bob"));
        assertTrue(pageCalls.contains(sendRequest("oximeter_ready", "bob", "")));

        BluetoothGattService service = service("cdeacb80-5235-4c07-8846-93a37ee6b86d");
        BluetoothGattCharacteristic data = characteristic(service, "cdeacb81-5235-4c07-8846-93a37ee6b86d");
        connect(gatt, service);
        // Writing bytes 1 0 to the CCC descriptor enables notifications on the data
        // characteristic.
        assertArrayEquals(new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes());

        pageCalls.clear();
        // Byte 1 is the pulse and byte 2 the SpO2, so 72 and 97 appear as pulse 72 and spo2 97.
        notify(gatt, data, new byte[]{(byte) 0x81, 72, 97, 5});
        assertEquals(Collections.singletonList(sendRequest("oximeter_result", "bob", "{\"spo2\":97, \"pulse\":72}")), pageCalls);

        // A new measurement, with a pulse above 127
        page.Oximeter("oximeter_measurment_init", "bob");
        deliver();
        pageCalls.clear();
        // As a signed Java byte, 150 is -106; the result shows 150, so the pulse byte is read as
        // unsigned.
        notify(gatt, data, new byte[]{(byte) 0x81, (byte) 150, 96, 5});
        assertEquals(Collections.singletonList(sendRequest("oximeter_result", "bob", "{\"spo2\":96, \"pulse\":150}")), pageCalls);
    }

    @Test
    public void thermometerSendsItsReadingAndLowBattery() {
        BluetoothGatt gatt = storedDevice("00:11:22:33:44:03", "Thermometer", "Thermometer",
                page -> page.Thermometer("thermometer_measurment_init", "bob"));
        BluetoothGattService thermometer = service("00001809-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic temperature = characteristic(thermometer, "00002a1e-0000-1000-8000-00805f9b34fb");
        BluetoothGattService battery = service("0000180f-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic level = characteristic(battery, "00002a19-0000-1000-8000-00805f9b34fb", (byte) 80);
        // A start before the services are discovered has nothing to enable yet
        ble.get().bleTemp.Command_Start("bob");
        connect(gatt, thermometer, battery);
        assertTrue(pageCalls.contains(sendRequest("thermometer_ready", "bob", "")));

        pageCalls.clear();
        notify(gatt, temperature, new byte[]{(byte) 0x00, (byte) 0x6C, 0x0E, 0x00});
        // A battery level of 5 is reported as thermometer_low_battery, with the level as data,
        // after the temperature result.
        notify(gatt, level, new byte[]{5});
        assertEquals(Arrays.asList(sendRequest("thermometer_result", "bob", "{\"value\":36.96}"),
                sendRequest("thermometer_low_battery", "bob", "5")), pageCalls);

        // A battery read that fails has no value, and the thermometer stays ready
        pageCalls.clear();
        level.setValue(new byte[0]);
        // The callback gets an error status and an empty value, and the only page call that
        // follows is thermometer_ready.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, level, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
        deliver();
        assertEquals(Collections.singletonList(sendRequest("thermometer_ready", "bob", "")), pageCalls);
    }

    @Test
    public void alarmButtonIsSetUpThroughTheQueueAndItsPressesReachThePage() throws Exception {
        // Connected by BLE_INIT as the app starts
        final BluetoothGatt gatt = storedDevice("00:11:22:33:44:04", "V.ALRT", "V.ALRT", page -> { });

        BluetoothGattService button = service("fffffff0-00f7-4000-b000-000000000000");
        BluetoothGattCharacteristic verification = characteristic(button, "fffffff5-00f7-4000-b000-000000000000");
        characteristic(button, "fffffff1-00f7-4000-b000-000000000000");
        BluetoothGattCharacteristic detection = characteristic(button, "fffffff2-00f7-4000-b000-000000000000");
        BluetoothGattCharacteristic keyPress = characteristic(button, "fffffff4-00f7-4000-b000-000000000000");
        characteristic(button, "fffffff3-00f7-4000-b000-000000000000");
        BluetoothGattService battery = service("0000180F-0000-1000-8000-00805f9b34fb");
        characteristic(battery, "00002a19-0000-1000-8000-00805f9b34fb", (byte) 5);
        connect(gatt, button, battery);

        // Verification, stealth mode and detection, then the notification descriptor, in order
        assertArrayEquals(new byte[]{(byte) 0x80, (byte) 0xBE, (byte) 0xF5, (byte) 0xAC, (byte) 0xFF}, verification.getValue());
        assertArrayEquals(new byte[]{0x07}, detection.getValue());
        // The descriptor write is queued for the executor thread, which pauses 200 ms between
        // operations, so the test polls the latest bytes for up to ten seconds.
        waitFor("the notification descriptor", () -> Arrays.equals(new byte[]{1, 0}, shadowOf(gatt).getLatestWrittenBytes()));

        String address = gatt.getDevice().getAddress();
        pageCalls.clear();
        // Presses 1, 4 and 3 map to single, fall down and long, each sent with user anna and the
        // device address. The single press is followed by ble_wrist_battery with level 5.
        notify(gatt, keyPress, new byte[]{1});
        notify(gatt, keyPress, new byte[]{4});
        notify(gatt, keyPress, new byte[]{3});
        assertEquals(Arrays.asList(sendRequest("ble_wrist_single", "anna", address),
                sendRequest("ble_wrist_battery", "anna", "5"),
                sendRequest("ble_wrist_fall_down", "anna", address),
                sendRequest("ble_wrist_long", "anna", address)), pageCalls);
        // A long press writes 1 back through the queue. Accepting on the page then goes through
        // MainActivity's BLE_VBTTN_ACCEPTED action and writes 0.
        waitFor("the long press's ack", () -> Arrays.equals(new byte[]{1}, shadowOf(gatt).getLatestWrittenBytes()));

        page.Accepted("{}");
        deliver();
        waitFor("the cancel ack", () -> Arrays.equals(new byte[]{0}, shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void ledShowsTheColourOfTheRequestAndGoesOff() {
        BluetoothGatt gatt = storedDevice("00:11:22:33:44:05", "LEDBLE", "MagicBlue", page -> { });
        BluetoothGattService service = service("0000ffe5-0000-1000-8000-00805f9b34fb");
        characteristic(service, "0000ffe9-0000-1000-8000-00805f9b34fb");
        connect(gatt, service);
        // After discovery of the service, these bytes are the latest write, which is the off
        // state.
        byte[] off = {0x56, 0, 0, 0, 0, (byte) 0xF0, (byte) 0xAA};
        assertArrayEquals(off, shadowOf(gatt).getLatestWrittenBytes());

        page.Request("intercom");
        deliver();
        assertArrayEquals(new byte[]{0x56, (byte) 0xFF, (byte) 0x80, 0, 0, (byte) 0xF0, (byte) 0xAA}, shadowOf(gatt).getLatestWrittenBytes());
        // After 60 seconds of looper time, the light returns to the off bytes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        deliver();
        assertArrayEquals(off, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void scanStoresAndAnnouncesEachFoundKind() {
        startApp();
        BluetoothDevice found = device("00:11:22:33:44:06", "Thermometer 1");
        ShadowBluetoothLeScanner scanner = shadowOf(bluetoothManager.getAdapter().getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(found, null, -50, 0));

        // With Bluetooth off there is no scanner, and the service carries on
        shadowOf(bluetoothManager.getAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(bluetoothManager.getAdapter()).setEnabled(false);
        page.BleScan(true);
        page.BleScan(false);
        deliver();
        assertNull(Util.getBleDevice(app, "Thermometer"));
        shadowOf(bluetoothManager.getAdapter()).setEnabled(true);

        // With Bluetooth on, the found name Thermometer 1 is stored under the kind Thermometer and
        // announced as ble_device_finded, the first page call.
        page.BleScan(true);
        deliver();
        assertEquals(found.getAddress(), Util.getBleDevice(app, "Thermometer"));
        assertEquals(sendRequest("ble_device_finded", "anna", "Thermometer"), pageCalls.get(0));
        // and connected
        assertEquals(1, shadowOf(found).getBluetoothGatts().size());

        page.BleScan(false);
        deliver();
        // Stopping the scan leaves the shadow scanner with no active scans.
        assertTrue(scanner.getActiveScans().isEmpty());
    }
}
