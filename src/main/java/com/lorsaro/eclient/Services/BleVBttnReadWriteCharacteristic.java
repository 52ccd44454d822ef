/*
 * Holds one GATT operation for the queue executor as a fixed value: the connection it runs on and
 * either a characteristic or a descriptor, with the other left null.
 */
package com.lorsaro.eclient.Services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * One GATT operation queued for BleVBttnProcessQueueExecutor. type: 1 = read characteristic,
 * 2 = write characteristic, 3 = write descriptor.
 */
public class BleVBttnReadWriteCharacteristic {

    public final int type;
    public final BluetoothGatt bluetoothGatt;
    public final BluetoothGattCharacteristic characteristic;
    public final BluetoothGattDescriptor descriptor;

    /**
     * Used for types 1 and 2, which the executor reads or writes as a characteristic.
     */
    public BleVBttnReadWriteCharacteristic(int type, BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
        this.type = type;
        this.bluetoothGatt = bluetoothGatt;
        this.characteristic = characteristic;
        this.descriptor = null;
    }

    /**
     * Used for type 3, where the executor writes this descriptor with the value already set on it.
     */
    public BleVBttnReadWriteCharacteristic(int type, BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor) {
        this.type = type;
        this.bluetoothGatt = bluetoothGatt;
        this.characteristic = null;
        this.descriptor = descriptor;
    }
}
