package com.lorvitor;

import javax.microedition.lcdui.Image;

/** The UI sheet, cut into unit-sized cells: target dots, the "chat" and "menu" buttons, the cursor */
public final class ImageAssets {
	public static Image sprites;
}
