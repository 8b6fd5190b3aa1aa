package com.lorvitor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testkit.Emulator;

/** Exit from the main menu ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		MenuTest.startMenu();
		MenuTest.open(4);
		Emulator.waitUntil("the exit", 5000, () -> Main.screen.state == 99);
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Main.instance);
	}
}
