/*
 * MIDlet entry point that creates the single GameCanvas, exposes it and the Display statically,
 * shows it on start, and clears the display when exiting.
 */
package com.lorvitor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
	static Main instance;
	static Display display;
	public static GameCanvas canvas;

	public Main()
	{
		instance = this;
		display = Display.getDisplay(this);
		canvas = new GameCanvas();
	}

	public void startApp()
	{
		display.setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
	}

	public final void exit()
	{
		destroyApp(false);
		notifyDestroyed();
	}
}
