// Stand-in for the Nokia UI API's DeviceControl, which no registry serves; only setLights, which
// DisplaySettings calls. It switches no light: it keeps the last level for a test to read.
package com.nokia.mid.ui;

public class DeviceControl {

    /** Level of the last setLights call (0 = off), -1 before any call. */
    public static int lastLevel = -1;

    private DeviceControl() {
    }

    public static void setLights(int light, int level) {
        // The light number is ignored, so every light reads as this one level.
        lastLevel = level;
    }
}
