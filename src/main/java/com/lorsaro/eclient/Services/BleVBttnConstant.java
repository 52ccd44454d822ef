/*
 * Holds the GATT UUIDs and byte payloads used by BleVBttn: the VSN vendor service and its
 * characteristics, the values written to them, and the standard client configuration descriptor
 * and battery UUIDs.
 */
package com.lorsaro.eclient.Services;

import java.util.UUID;

public class BleVBttnConstant {
    /**
     * Takes one of the four STEALTH_MODE byte arrays below; BleVBttn writes STEALTH_MODE_NORMAL
     * after service discovery.
     */
    public static UUID STEALTH_MODE_CONFIG = UUID.fromString("fffffff1-00f7-4000-b000-000000000000");
    // Stealth mode
    //Normal
    public static final byte [] STEALTH_MODE_NORMAL = new byte [] { 0x0 };
    //No Sound
    public static final byte [] STEALTH_MODE_NO_SOUND = new byte [] { 0x1 };
    //No LED
    public static final byte [] STEALTH_MODE_NO_LED = new byte [] { 0x2 };
    //Sound & LED not use
    public static final byte [] STEALTH_MODE_NO_ALL = new byte [] { 0x3 };

    /**
     * The standard client characteristic configuration descriptor takes two little-endian bytes,
     * so {0x01, 0x00} sets the notification bit and {0x00, 0x00} clears it.
     */
    public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final byte[] ENABLE_NOTIFICATION_VALUE = { 0x01, 0x00 };
    public static final byte[] DISABLE_NOTIFICATION_VALUE = { 0x00, 0x00 };

    public static final UUID SERVICE_VSN_SIMPLE_SERVICE = UUID.fromString("fffffff0-00f7-4000-b000-000000000000");

    // Key press
    public static final UUID CHAR_KEY_PRESS = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");

    /**
     * Gets RECEIVED_ACK on a long press and CANCEL_ACK from Accepted.
     */
    public static final UUID ACK_DETECT = UUID.fromString("fffffff3-00f7-4000-b000-000000000000");
    //For ACK to VBttn
    public static final byte [] RECEIVED_ACK = new byte [] { 0x01 };
    //Button pressed to cancel
    public static final byte [] CANCEL_ACK = new byte [] { 0x00 };

    // App verification
    public static final UUID CHAR_APP_VERIFICATION = UUID.fromString("fffffff5-00f7-4000-b000-000000000000");
    /**
     * Written to CHAR_APP_VERIFICATION as the first job after service discovery.
     */
    public static final byte [] VBTTN_APP_VERIFICATION_VALUE = new byte [] { (byte) 0x80,(byte) 0xBE,(byte) 0xF5,(byte) 0xAC,(byte) 0xFF };
    public static final byte [] VALRT_APP_VERIFICATION_VALUE = new byte [] { (byte) 0xBC,(byte) 0xF5,(byte) 0xAC,(byte) 0x48,(byte) 0x40 };

    // Detection
    public static final UUID CHAR_DETECTION_CONFIG = UUID.fromString("fffffff2-00f7-4000-b000-000000000000");
    /**
     * Same UUID as CHAR_KEY_PRESS: BleVBttn enables notifications through this name and matches
     * the incoming ones by the key-press name.
     */
    public static final UUID CHAR_DETECTION_NOTIFY = UUID.fromString("fffffff4-00f7-4000-b000-000000000000");
    //For Short key press
    public static final byte [] ENABLE_SHORT_KEY_DETECTION_VALUE = new byte [] { 0x1 };
    //For Long key press
    public static final byte [] ENABLE_LONG_KEY_DETECTION_VALUE = new byte [] { 0x2 };
    //For Fall down
    public static final byte [] ENABLE_FALL_DOWN_DETECTION_VALUE = new byte [] { 0x4 };
    //For All: short, long and fall down key
    public static final byte [] ENABLE_ALL_DETECTION_VALUE = new byte [] { 0x7 };

    //Battery Service UUID
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    /**
     * Read by getBatteryLevel; the result is handled in onCharacteristicRead.
     */
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
