/*
 * Starts the MIDlet against a server that never answers, then checks that choosing the exit entry
 * ends it: the emulator's current MIDlet changes and Main.instance loses its context.
 */
package com.lorvitor;

import static com.lorvitor.Screen.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Emulator;

/** "Выход" ends the MIDlet. */
public class ExitTest {
	@BeforeClass
	public static void start() throws Exception {
		Screen.startWithSilentServer();
	}

	@Test
	public void exitEndsTheMidlet() {
		choose("exit");
		Emulator.waitUntil("the MIDlet's end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Main.instance && MIDletBridge.getMIDletContext(Main.instance) == null);
	}
}
