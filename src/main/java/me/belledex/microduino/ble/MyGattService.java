package me.belledex.microduino.ble;

import java.util.UUID;

/**
 * GATT services of the robot's BLE serial module.
 */
public class MyGattService {

    public static final UUID SOFT_SERIAL_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
}
