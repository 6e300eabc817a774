package me.belledex.microduino.joypad;

/**
 * The tank's commands: the joypad frame that JoypadCommand composes.
 */
public class JoypadTankCommand extends JoypadCommand {
}
