package com.lorsaro.eclient.Services;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Performs the queued GATT operations of BleVBttn in order, one at a time, since a GATT client
 * takes one operation at a time and BleVBttn's callbacks only log.
 */
public class BleVBttnProcessQueueExecutor extends Thread {

    private static final String TAG = "BLE VBttn Queue";

    /**
     * Pause between two operations, in milliseconds, to let the previous one complete.
     */
    private static final long EXECUTE_DELAY = 200;

    private static final LinkedBlockingQueue<BleVBttnReadWriteCharacteristic> processQueue = new LinkedBlockingQueue<>();

    public static void addProcess(BleVBttnReadWriteCharacteristic process) {
        processQueue.add(process);
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            // Each BleVBttn starts an executor on the one static queue: the lock keeps their
            // operations in order and one at a time.
            synchronized (processQueue) {
                try {
                    BleVBttnReadWriteCharacteristic process = processQueue.take();
                    switch (process.type) {
                        case 1:
                            process.bluetoothGatt.readCharacteristic(process.characteristic);
                            break;
                        case 2:
                            process.bluetoothGatt.writeCharacteristic(process.characteristic);
                            break;
                        case 3:
                            process.bluetoothGatt.writeDescriptor(process.descriptor);
                            break;
                    }
                    Thread.sleep(EXECUTE_DELAY);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "process:" + e.getMessage());
                }
            }
        }
    }
}
