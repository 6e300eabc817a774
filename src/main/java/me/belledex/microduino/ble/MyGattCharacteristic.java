package me.belledex.microduino.ble;

import java.util.UUID;

/**
 * GATT characteristics of the robot's BLE serial module.
 */
public class MyGattCharacteristic {

    /**
     * The one characteristic of SOFT_SERIAL_SERVICE: read, write and notify.
     */
    public static final UUID MD_RX_TX = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
}
