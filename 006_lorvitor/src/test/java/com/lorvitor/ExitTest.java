/*
 * Moves four rows down the main menu to its last item, presses FIRE, and waits until the emulator
 * no longer reports Main.instance as the running MIDlet.
 */
package com.lorvitor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** Exit from the main menu ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		Keys.start();
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.FIRE);
		Emulator.waitUntil("the exit", 5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Main.instance);
		assertTrue(Main.instance != null);
	}
}
