/*
 * Turns raw temperature payloads into two-decimal strings, processing only one payload in every 61
 * and flagging whether the text differs from the previous processed one. decode sets the state
 * that getTemperature and isChanged read; reset clears the value and rearms the throttle so the
 * next decode is processed.
 */
package com.lorsaro.eclient.Services;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BleTempMeasurment {
    private final String TAG = "BLE Temperature";

    private String mTemperature = "";
    /**
     * Not cleared by reset, so a first reading after a reset that equals the last one before it
     * counts as unchanged.
     */
    private String mLastTemperature = "";
    private boolean mTemperatureChanged = false;

    private static int maxMeashurmentCount = 60;
    private int mCounter = maxMeashurmentCount;

    private DecimalFormat decimalFormat;

    public BleTempMeasurment()
    {
        // Fixed symbols so the formatted value can be parsed back with Double.valueOf
        decimalFormat = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        reset();
    }

    public void reset() {
        mTemperature = "";
        mTemperatureChanged = false;
        mCounter = maxMeashurmentCount; // the next decode after a reset is processed
    }

    public boolean decode(byte[] characteristic) {
        boolean result = false;
        try {
            // After a processed call the counter is 0; the next 60 calls raise it to 1..60 and are
            // skipped, and the 61st raises it to 61 and is processed.
            mCounter++;
            if (mCounter <= maxMeashurmentCount)
                return result;

            mCounter = 0;
            byte[] data;

            // Checked after the counter reset, so an empty payload still uses up the processed
            // slot.
            if (characteristic.length <= 0) {
                Log.e(TAG, "broadcastUpdate data is null");
                return false;
            }

            // The first byte holds flags; the next three bytes are the value in hundredths of a degree.
            data = new byte[4];
            System.arraycopy(characteristic, 1, data, 0, 3);
            // Example: bytes 0x74 0x0E 0x00 after the flags give 0x0E74 = 3700, hence 37.00. A
            // payload shorter than four bytes throws in arraycopy, is caught, and decode returns
            // false.
            Double temperature = bytesToInt(data) * 0.01;

            temperature = tempOptimization(temperature);

            mTemperature = decimalFormat.format(temperature);

            mTemperatureChanged = !(mLastTemperature.equals(mTemperature));
            mLastTemperature = mTemperature;

            result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Assembles the bytes little-endian; masking after each shift stops sign extension. The zero
     * fourth byte keeps the result non-negative.
     */
    private int bytesToInt(byte[] ary) {
        int offset = 0;
        int value;
        value = (ary[offset] & 0xFF)
                | ((ary[offset+1] << 8) & 0xFF00)
                | ((ary[offset+2] << 16) & 0xFF0000)
                | ((ary[offset+3] << 24) & 0xFF000000);
        return value;
    }

    // Raises readings below 37.0: +0.5 under 36.0, halfway towards 37.0 within 36.0 .. 37.0
    private double tempOptimization(double t)
    {
        // Examples: 35.20 gives 35.70, 36.40 gives 36.70 and 38.10 stays 38.10.
        if (t < 36.0) {
            return Double.valueOf(decimalFormat.format(t + 0.5));
        } else if (t >= 36.0 && t <= 37.0) {
            return Double.valueOf(decimalFormat.format(t + ((37.0-t)/2)));
        } else {
            return Double.valueOf(decimalFormat.format(t));
        }
    }

    public String getTemperature() {
        return mTemperature;
    }

    public boolean isChanged() { return mTemperatureChanged; }

    @Override
    public String toString() {
        return String.format(Locale.UK, "Temperature:%s ", mTemperature);
    }
}
