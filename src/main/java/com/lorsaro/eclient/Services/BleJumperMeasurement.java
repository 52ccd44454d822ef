/*
 * Decodes 4-byte notification packets into pulse, SpO2 and pleth values and keeps flags for signal
 * presence and SpO2 change, examining only one packet in every 61 decode calls.
 */
package com.lorsaro.eclient.Services;

import java.util.Locale;

public class BleJumperMeasurement
{
    private int mPleth;
    private int mPulseRate;
    private int mSpO2;

    private boolean mIsSignal;
    private boolean mIsSpO2Changed;

    private static int maxMeashurmentCount = 60;
    /**
     * Starts at the maximum so the first decode after construction or reset is examined: 60
     * becomes 61, exceeds 60, and the count drops to 0; the next 60 calls only count up.
     */
    private int measurement_count = maxMeashurmentCount;    // data is only processed once every maxMeashurmentCount calls of decode.

    /**
     * Creates a new instance.
     */
    public BleJumperMeasurement()
    {
        reset();
    }


    public void reset()
    {
        mPleth = 0;
        mPulseRate = 0;
        mSpO2 = 0;
        mIsSignal = false;
        // With mSpO2 back at 0, any examined packet with a positive SpO2 afterwards is reported as
        // changed.
        mIsSpO2Changed = true;

        //set measurement count to max trigger first data process
        measurement_count = maxMeashurmentCount;
    }


    /**
     * data format[1] = pulse;
     * data format[2] = Sp02;
     * data format[3] = pleth;
     */
    public boolean decode(byte[] data)
    {
        try
        {
            measurement_count ++;

            if (measurement_count > maxMeashurmentCount)
            {
                measurement_count = 0;

                // Checked before the length test, so a packet matching the stored SpO2 and pulse
                // is rejected even if its length is wrong. Pulse is read unsigned and SpO2 signed.
                // An array shorter than 3 bytes throws here, and the catch zeroes the values.
                if (this.mSpO2 == data[2] && this.mPulseRate == (data[1] & 0xFF))
                {
                    mIsSpO2Changed = false;
                    return false;
                }

                if (data.length == 4)
                {
                    mIsSignal = ((data[1] & 0xFF) > 0 && data[2] > 0);
                    if (mIsSignal && mSpO2 != data[2])
                        mIsSpO2Changed = true;
                    else
                        mIsSpO2Changed = false;

                    mSpO2 = data[2];
                    mPulseRate = data[1] & 0xFF;
                    mPleth = data[3];

                    return true;
                }
                else
                {
                    mIsSpO2Changed = false;
                }

                return false;
            }
        }
        catch(Exception ex)
        {
            mPleth = 0;
            mPulseRate = 0;
            mSpO2 = 0;
            mIsSignal = false;
        }
        return false;
    }


    public int getPleth()
    {
        return mPleth;
    }


    public int getPulseRate()
    {
        return mPulseRate;
    }


    public int getSpO2()
    {
        return mSpO2;
    }


    public boolean isSpO2Changed()
    {
        return mIsSpO2Changed;
    }


    public boolean isSignal()
    {
        return mIsSignal;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.UK, "",  mPleth, mPulseRate, mSpO2);
    }
}
