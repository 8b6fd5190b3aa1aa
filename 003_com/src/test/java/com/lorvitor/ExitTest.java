/*
 * Checks that choosing the last main-menu entry stops the MIDlet: it starts Main, leaves the
 * splash with '0', moves down four times and presses FIRE.
 */
package com.lorvitor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** Exit from the main menu ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() throws Exception {
		Emulator.start("com.lorvitor.Main");
		Emulator.waitUntil("the splash", 10000, () -> GameCanvas.loadingScreen != null && Main.gameScreen.state == 1);
		Main.gameScreen.keyPressed('0');
		// From cursor 0, four DOWN presses reach index 4, the fifth and last menu entry.
		for (int i = 0; i < 4; i++) {
			Main.gameScreen.keyPressed(MenuTest.DOWN);
		}
		Main.gameScreen.keyPressed(MenuTest.FIRE);
		Emulator.waitUntil("the exit", 5000, () -> Main.gameScreen.state == 99);
		// The emulator's current MIDlet must no longer be this app's instance.
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Main.instance);
	}
}
