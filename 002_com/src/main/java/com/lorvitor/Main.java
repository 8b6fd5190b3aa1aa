/*
 * MIDlet entry point: the constructor stores itself and the Display in statics and builds the Game
 * canvas, which startApp puts on screen; exit clears the current display before notifying the
 * platform of destruction.
 */
package com.lorvitor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
	/** Single instance of this program */
	static Main instance;
	/** UI toolkit */
	static Display display;
	/** Game screen shown on start */
	public static Game screen;

	public Main() {
		instance = this;

		display = Display.getDisplay(this);
		screen = new Game();
	}

	public void startApp() {
		display.setCurrent(screen);
	}

	public void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
	}

	public final void exit() {
		destroyApp(false);
		notifyDestroyed();
	}
}
