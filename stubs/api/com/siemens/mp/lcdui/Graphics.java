// Stand-in for the Siemens lcdui Graphics class, which no registry serves; only its static light
// calls, which DisplaySettings makes. It switches no light: it keeps the last state for a test.
package com.siemens.mp.lcdui;

public class Graphics {

    /** State set by the last call. */
    public static boolean on;

    private Graphics() {
    }

    public static void setLightOn() {
        on = true;
    }

    public static void setLightOff() {
        on = false;
    }
}
