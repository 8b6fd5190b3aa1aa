package com.lorvitor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet shows the GameCanvas
public class Main extends MIDlet {

	// Main device object
	static Main midlet;
	static Display display;
	
	public static GameCanvas gameCanvas;
	
	/**
	 * Creating GameCanvas here makes it available through the static gameCanvas before startApp
	 * shows it.
	 */
	public Main() {
		midlet = this;
		display = Display.getDisplay(this);
		gameCanvas = new GameCanvas();
	}
	
	// MIDP: set current screen
	public void startApp() {
		display.setCurrent(gameCanvas);
	}
	
	// MIDP: when minimized/lost screen
	public void pauseApp() {
	}

	// MIDP: called when the MIDlet is destroyed
	protected void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
	}

	/**
	 * notifyDestroyed does not call destroyApp, so the display is released first.
	 */
	public final void exit() {
		destroyApp(false);
		notifyDestroyed();
	}
}
