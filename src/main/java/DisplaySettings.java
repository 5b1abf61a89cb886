/*
 * The backlight state lives in static fields. setLit switches the hardware only on a change of
 * state and restarts an off-timer, a Config action 11 task that fires after timeoutMinutes.
 * refresh lights the screen on user activity, forceOff turns it off, and apply re-applies the
 * settings after they change.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;

/**
 * Backlight control. Nokia devices and platformType 2 switch the light directly, with an
 * off-timer. Other platforms use Display.flashBacklight when deviceType is 1.
 */
public final class DisplaySettings {

	/**
	 * Light level passed to DeviceControl.setLights on Nokia devices, where the level runs from 0
	 * to 100.
	 */
	public static int brightness = 100;
	/**
	 * In setLit this is multiplied by 60000 ms, so 30 gives 1800000 ms; refresh multiplies it by
	 * 1000 for flashBacklight, so the same 30 gives 30000 ms.
	 */
	public static int timeoutMinutes = 30;
	public static boolean enabled = false;
	public static boolean restoreOn = false;
	private static Timer timer;
	private static Config task;
	private static boolean lit = false;
	public static boolean autoMode = true;

	public static void refresh() {
		if (enabled) {
			if (AppContext.platformMode != 2 && !Resources.isNokia) {
				if (AppContext.deviceType == 1) {
					AppContext.mainCanvas.display.flashBacklight(timeoutMinutes * 1000);
				}
			} else {
				// Remembers whether the light was already on. A lit light is not switched again
				// here, and the pending off-timer then restores it through action 11.
				restoreOn = lit;
				if (!lit) {
					DisplaySettings.setLit(true);
					return;
				}
			}
		}
	}

	public static void forceOff() {
		if (enabled) {
			if (AppContext.platformMode == 2 || Resources.isNokia) {
				// Setting lit first makes setLit see a change, so the light is switched off even
				// when it is believed to be off already.
				lit = true;
				DisplaySettings.setLit(false);
				return;
			}
			if (AppContext.deviceType == 1) {
				AppContext.mainCanvas.display.flashBacklight(0);
			}
		}
	}

	/**
	 * The hardware is called only when the state changes, but the off-timer is always cancelled,
	 * and a new one is started whenever on is true. Non-Nokia devices use the Siemens graphics or
	 * game light API.
	 */
	public static void setLit(boolean on) {
		if (on != lit) {
			if (Resources.isNokia) {
				if (on) {
					DeviceControl.setLights(0, brightness);
				} else {
					DeviceControl.setLights(0, 0);
				}
			} else if (on) {
				if (Resources.useSiemensGraphics) {
					com.siemens.mp.lcdui.Graphics.setLightOn();
				} else {
					com.siemens.mp.game.Light.setLightOn();
				}
			} else if (Resources.useSiemensGraphics) {
				com.siemens.mp.lcdui.Graphics.setLightOff();
			} else {
				com.siemens.mp.game.Light.setLightOff();
			}
			lit = on;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (on) {
			task = new Config(AppContext.mainCanvas, 11);
			timer = new java.util.Timer();
			timer.schedule(task, timeoutMinutes * 1000 * 60);
		}
	}

	/**
	 * Applies saved settings: a lit light is switched again with the new brightness and time-out,
	 * or off when disabled; otherwise the light is refreshed.
	 */
	public static void apply() {
		if (lit) {
			// lit is set to the opposite of enabled so that setLit(enabled) sees a change. Enabled
			// gives lit false, then an on-switch with the current brightness; disabled gives lit
			// true, then an off-switch.
			lit = !enabled;
			setLit(enabled);
		} else {
			refresh();
		}
	}

	public static void keepLit() {
		if (AppContext.deviceType == 1 && enabled) {
			// Integer.MAX_VALUE ms asks flashBacklight to keep the light on as long as the device
			// allows.
			AppContext.mainCanvas.display.flashBacklight(Integer.MAX_VALUE);
		}
	}
}
