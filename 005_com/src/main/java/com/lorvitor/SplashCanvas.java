/*
 * Shows a logo centred on a white screen. If the logo cannot load, the constructor immediately
 * asks the engine for state 1.
 */
package com.lorvitor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The splash screen.
 */
public final class SplashCanvas extends Canvas {

    int phase = 0;
    Image logoImage = null;

    SplashCanvas() {
        try {
            logoImage = Image.createImage("/img/logo.png");
        } catch (Exception e) {
            e.printStackTrace();
            Main.gameEngine.requestState(1);
        }
    }

    /**
     * @see javax.microedition.lcdui.Canvas#paint(Graphics)
     */
    public final void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The centre anchors place the logo's midpoint at the screen centre.
        g.drawImage(logoImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
    }
}
