package me.belledex.microduino.joypad;

/**
 * The drone's commands: the joypad frame that JoypadCommand composes, and the channel sets that
 * lock and unlock it. Channels: 0 roll, 1 pitch, 2 yaw, 3 throttle, 4 to 7 the action buttons.
 */
public class JoypadDroneCommand extends JoypadCommand {

    /**
     * Throttle low with yaw low disarms the flight controller.
     */
    public static final short[] LOCK_CMD = {1500, 1500, 1000, 1000, 1000, 1000, 1000, 1000};

    /**
     * Throttle low with yaw high arms it.
     */
    public static final short[] UNLOCK_CMD = {1500, 1500, 2000, 1000, 1000, 1000, 1000, 1000};

    /**
     * Sticks at rest after an unlock; the throttle at the bottom of the default weak travel.
     */
    public static final short[] NORMAL_CMD = {1500, 1500, 1500, 1200, 1000, 1000, 1000, 1000};
}
