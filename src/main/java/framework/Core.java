package framework;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import unnamed.HugoEvilMirror;

/**
 * Joins the MIDlet to the phone: startApp resumes the engine, which launches the MIDlet, and
 * reset ends it. Display changes pass through here.
 */
public final class Core {
	public static HugoEvilMirror app;
	public static final Core engine = new Core();

	public final void resume() {
		// Throws if reset already cleared app or it was never set.
		app.launch();
	}

	/**
	 * Ends the MIDlet once; the host's destroyApp call that follows finds no MIDlet left to end.
	 */
	public static final void reset() {
		if (app != null) {
			// app is cleared before notifyDestroyed, so a repeated reset finds null and ends
			// nothing twice.
			HugoEvilMirror ending = app;
			app = null;
			ending.notifyDestroyed();
		}
	}

	public static final void setCurrent(Display display, Displayable next) {
		display.setCurrent(next);
	}

	public static final void setCurrent(Display display, Alert alert, Displayable next) {
		display.setCurrent(alert, next);
	}

	public static final Displayable getCurrent(Display display) {
		return display.getCurrent();
	}
}
