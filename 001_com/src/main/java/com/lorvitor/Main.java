/*
 * MIDlet entry point: the constructor builds the Display and the single GameCanvas2 in static
 * fields, startApp shows it, and quit runs destroyApp before notifying the platform.
 */
package com.lorvitor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    static Main instance;
    static Display display;

    public static GameCanvas2 game;

    public Main() {
        instance = this;
        display = Display.getDisplay(this);
        game = new GameCanvas2();
    }

    public void startApp() {
        display.setCurrent(game);
    }

    public void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
