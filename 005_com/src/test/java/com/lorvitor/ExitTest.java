/*
 * Keeps the running MIDlet, chooses the menu's exit item and, once the engine reaches state 99,
 * checks that the emulator holds another MIDlet.
 */
package com.lorvitor;

import static com.lorvitor.Ui.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** Exit from the main menu ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		startToMenu();
		Main exiting = Main.instance;
		open(5);
		Emulator.waitUntil("the exit", 5000, () -> Main.gameEngine.state == 99);
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != exiting);
	}
}
