package com.lorsaro.eclient.Services;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Decodes the standard Blood Pressure Measurement characteristic (0x2A35) that the QardioARM
 * notifies: a flags byte, systolic, diastolic and mean arterial pressure as SFLOAT, then the
 * optional time stamp, pulse rate, user id and measurement status that the flags announce.
 */
public class BleQardioMeasurement {

    private static final int FLAG_TIME_STAMP = 0x02;
    private static final int FLAG_PULSE_RATE = 0x04;
    private static final int FLAG_USER_ID = 0x08;
    private static final int FLAG_MEASUREMENT_STATUS = 0x10;

    /**
     * Measurement status bit 2: irregular pulse detected.
     */
    private static final int STATUS_IRREGULAR_PULSE = 0x04;

    public static class MeasurementData {
        public int sys;
        public int dia;
        public int map;
        public int pulse;
        public int measurementStatus;
        /**
         * The cuff's intermediate readings carry only the pressure; the final one the pulse.
         */
        public boolean lastreading;
        public boolean iHB;
    }

    /**
     * Pressures are cast to int, so the SFLOAT NaN (0x07FF) reads as 2047.
     */
    public static MeasurementData parseMeasurementData(BluetoothGattCharacteristic characteristic) {
        MeasurementData data = new MeasurementData();

        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        data.sys = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 1).intValue();
        data.dia = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 3).intValue();
        data.map = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, 5).intValue();
        int offset = 7;

        if ((flags & FLAG_TIME_STAMP) != 0) {
            offset += 7;
        }
        if ((flags & FLAG_PULSE_RATE) != 0) {
            data.pulse = characteristic.getFloatValue(BluetoothGattCharacteristic.FORMAT_SFLOAT, offset).intValue();
            data.lastreading = true;
            offset += 2;
        }
        if ((flags & FLAG_USER_ID) != 0) {
            offset += 1;
        }
        if ((flags & FLAG_MEASUREMENT_STATUS) != 0) {
            data.measurementStatus = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            data.iHB = (data.measurementStatus & STATUS_IRREGULAR_PULSE) != 0;
        }
        return data;
    }
}
