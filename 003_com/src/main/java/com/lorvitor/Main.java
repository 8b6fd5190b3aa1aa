package com.lorvitor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet shows the GameCanvas
public class Main extends MIDlet {

	// Main device object
	static Main instance;
	static Display display;
	
	public static GameCanvas gameScreen;
	
	/**
	 * Creating GameCanvas here makes it available through the static gameScreen before startApp
	 * shows it.
	 */
	public Main() {
		instance = this;
		display = Display.getDisplay(this);
		gameScreen = new GameCanvas();
	}
	
	// MIDP: set current screen
	public void startApp() {
		display.setCurrent(gameScreen);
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
