/*
 * Runs one deferred or periodic job per instance on a java.util.Timer, chosen by the action code
 * given to the constructor; run dispatches on that code, and codes without a case do nothing. Jobs
 * reach the app through the BaseScreen passed in: redraws, key repeat, screen switches, platform
 * requests, a proxy probe with a result alert, backlight time-out, page reload and a text-box
 * counter. The static refresh fields and setRefreshEnabled keep one shared timer and task for
 * periodic reloads, and DisplaySettings creates action 11 for its off-timer.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class Config extends TimerTask {

	private Page page;
	public PhoneField textBox;
	public String title;
	private BaseScreen app;
	private int action;
	public PhoneField nextScreen;
	private Alert alert = null;
	/**
	 * Reload period in seconds, read only when setRefreshEnabled schedules the task; 95 gives a
	 * period of 95000 ms, so a change takes effect on the next call.
	 */
	public static int refreshSeconds = 95;
	public static boolean refreshEnabled = false;
	/**
	 * The single shared reload timer and task; setRefreshEnabled cancels both before creating new
	 * ones, so at most one reload task is scheduled at a time.
	 */
	private static Timer refreshTimer;
	private static Config refreshTask;
	public static boolean saveOnPause = false;

	/**
	 * For action 12 the page shown at construction time is captured here; if the app, its view or
	 * the page is missing, page stays null and run skips the reload.
	 */
	public Config(BaseScreen canvas, int action) {
		this.app = canvas;
		this.action = action;
		if (this.action == 12) {
			if (this.app != null && this.app.activeView != null && this.app.activeView.currentPage != null) {
				this.page = this.app.activeView.currentPage;
			}
		}
	}

	public final void run() {
		switch (action) {
			case 0: {
				// Action 0 restarts the app while a document is still loading, and otherwise only
				// redraws.
				if (this.app.activeView.isLoadingDocument()) {
					this.app.restart();
					return;
				} else {
					this.app.redraw();
					return;
				}
			}
			case 1: {
				this.app.tick();
				return;
			}
			case 2: {
				// Action 2 drives key repeat on a periodic schedule, using timestamps kept on the
				// app.
				long now = System.currentTimeMillis();
				if (this.app.keyHeld) {
					if (this.app.display.getCurrent() != this.app) {
						this.app.keyHeld = false;
						return;
					}
					// While the first repeat delay is pending, nothing happens until
					// Resources.repeatDelay ms have passed since lastRepeatTime; with a delay of
					// 500 and lastRepeatTime 1000, runs before now 1500 return early.
					if (this.app.awaitingRepeatDelay && this.app.lastRepeatTime >= now - Resources.repeatDelay) break;
					this.app.awaitingRepeatDelay = false;
					// A repeat is sent only when not suppressed and the last real key event is
					// more than 50 ms old; the second argument is how long the key has been held.
					if (!this.app.repeatSuppressed && now - this.app.lastKeyEventTime > 50) {
						this.app.repeatKey(this.app.heldKeyCode, (int) (now - this.app.keyPressTime));
					}
					this.app.lastRepeatTime = now;
					break;
				} else {
					// With no key held, the task stays alive for 20000 ms after the last repeat,
					// then clears app.repeatTask and cancels itself; lastRepeatTime 1000 and now
					// 22000 cancels.
					if (this.app.lastRepeatTime >= now - 20000) break;
					this.app.repeatTask = null;
					this.cancel();
					break;
				}
			}
			case 3: {
				this.app.reset();
				this.app.redraw();
				return;
			}
			case 4: {
				// Action 4 switches to the app's screen, then schedules a separate action 5 task
				// 50 ms later on app.timer so the field action runs after the screen change;
				// setting this.action to 5 sends any further run of this instance to case 5 as
				// well.
				AppContext.showScreen(this.app);
				this.action = 5;
				Config t = new Config(this.app, 5);
				t.nextScreen = this.nextScreen;
				this.app.timer.schedule(t, 50);
				return;
			}
			case 5: {
				// Requires nextScreen to be set, as case 4 copies it onto the follow-up task.
				this.app.activeView.handleFieldAction(this.nextScreen.listener);
				return;
			}
			case 7: {
				try {
					// The app shuts down, after Browser.updateState, when platformRequest returns
					// true or the URL contains ".jad" or ".jar"; a ConnectionNotFoundException or
					// SecurityException leaves it running.
					if (this.app.midlet.platformRequest(this.app.pendingUrl) || this.app.pendingUrl.indexOf(".jad") != -1 || this.app.pendingUrl.indexOf(".jar") != -1) {
						Browser.updateState();
						this.app.midlet.destroyApp(true);
						this.app.midlet.notifyDestroyed();
						return;
					}
					return;
				}
				catch (ConnectionNotFoundException e) {
					return;
				}
				catch (SecurityException e) {
					return;
				}
			}
			case 9: {
				if (this.app == null) break;
				// Action 9 probes Resources.proxyUrl through a fresh Page registered as the view's
				// probePage, then reports the outcome in an alert.
				this.alert = new Alert(null, null, null, AlertType.INFO);
				// The alert stays until dismissed.
				this.alert.setTimeout(Alert.FOREVER);
				Page dataOwner = new Page(this.app, this.app.activeView, null, null, null);
				if (this.app.activeView != null) {
					this.app.activeView.probePage = dataOwner;
				}
				int result = Config.probe(dataOwner, Resources.proxyUrl);
				// Result 2 means the request was cancelled, so no alert is shown; 1 shows string
				// 108, and 0 shows string 109 followed by the page status text.
				if (result == 2) {
					return;
				}
				if (result == 1) {
					dataOwner.setState(8);
					this.alert.setString(Resources.getString(108));
				} else {
					dataOwner.setState(8);
					this.alert.setString(Resources.getStringOrDefault(109, "http://help.opera.com/mini/") + dataOwner.getStatusText());
				}
				// The alert is shown over the app only when the midlet and its display exist.
				if (this.app.midlet == null || this.app.midlet.display == null) break;
				this.app.midlet.display.setCurrent(this.alert, this.app);
				break;
			}
			case 11: {
				// Action 11 is the backlight off-timer from DisplaySettings.setLit. restoreOn is
				// true when refresh ran while the light was already lit; switching on again then
				// only restarts the timer, so the light stays on for one more time-out.
				if (DisplaySettings.restoreOn) {
					DisplaySettings.restoreOn = false;
					DisplaySettings.setLit(true);
					return;
				} else {
					DisplaySettings.setLit(false);
					return;
				}
			}
			case 12: {
				// The reload is skipped while refresh is disabled, without a captured page or
				// screen, or while the page is busy.
				if (!Config.refreshEnabled || this.page == null || this.page.screen == null || this.page.isBusy()) break;
				this.page.view.reloadCurrentPage();
				break;
			}
			case 13: {
				AppContext.mainCanvas.update();
				return;
			}
			case 14: {
				if (this.textBox == null) break;
				// For example, title "T" with 3 of 160 gives "T 3/160".
				this.textBox.setTitle(this.title + " " + String.valueOf(this.textBox.size()) + '/' + String.valueOf(this.textBox.maxSize));
			}
		}
	}

	/**
	 * Returns 0 for null input or when the request throws, 2 when the request ends with the page
	 * cancelled, and 1 otherwise. BaseScreen.probing is set only for the duration of the request,
	 * and the page is closed in the finally block.
	 */
	private static int probe(Page dataOwner, String url) {
		int result = 0;
		if (dataOwner == null || url == null) {
			return result;
		}
		BaseScreen.probing = true;
		try {
			dataOwner.request("", false, true, url);
			if (dataOwner.cancelled) {
				result = 2;
			} else {
				result = 1;
			}
		} catch (Throwable e) {
		} finally {
			BaseScreen.probing = false;
			dataOwner.close();
		}
		return result;
	}

	/** Saves the refresh, backlight and shortcut settings (store "modsset"). */
	public static void save(boolean force) {
		Resources.saveSet();
	}

	/**
	 * Stops any running reload first, then, when enabled, starts a new Timer whose task begins at
	 * once and repeats every refreshSeconds * 1000 ms. The task is built from
	 * AppContext.mainCanvas, so it reloads the page current at this call.
	 */
	public static void setRefreshEnabled(boolean enabled) {
		Config.refreshEnabled = enabled;
		if (refreshTask != null) {
			refreshTask.cancel();
			refreshTask = null;
		}
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		if (Config.refreshEnabled) {
			refreshTask = new Config(AppContext.mainCanvas, 12);
			refreshTimer = new java.util.Timer();
			refreshTimer.scheduleAtFixedRate(refreshTask, 0, Config.refreshSeconds * 1000);
		}
	}
}
