/*
 * Acts as the MIDlet entry point. The constructor publishes itself, the display and a new
 * GameCanvas in static fields that other classes read, and startApp shows that canvas. exit tears
 * down before notifying the platform.
 */
package com.lorvitor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
    static Main instance;
    static Display display;
    public static GameCanvas gameEngine;

    public Main()
    {
	instance = this;
        display = Display.getDisplay(this);
        gameEngine = new GameCanvas();
    }

    public void startApp()
    {
        display.setCurrent(gameEngine);
    }

    public void pauseApp() {}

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
