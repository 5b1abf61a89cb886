// Stand-in for the Siemens game API's Light, which no registry serves; only the two calls
// DisplaySettings makes. It switches no light: it keeps the last state for a test to read.
package com.siemens.mp.game;

public class Light {

    /** State set by the last call. */
    public static boolean on;

    private Light() {
    }

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
