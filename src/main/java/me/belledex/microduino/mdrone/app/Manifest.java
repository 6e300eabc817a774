/*
 * Holds one app-specific permission name as a string constant for code to reference.
 */
package me.belledex.microduino.mdrone.app;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "me.belledex.microduino.mdrone.app.permission.C2D_MESSAGE";
    }
}
