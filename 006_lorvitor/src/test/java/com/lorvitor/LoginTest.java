/*
 * Fills the registration form (screen 2) with login, password and team name, checks the frame of
 * code 0 the client sends, then waits for lobby state 2 with the menu closed under the login
 * given.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import stubs.StandInServer.Frame;
import testkit.Emulator;

/** Login and registration through the forms, answered by the stand-in server. */
public class LoginTest {
	@Test
	public void registrationAnsweredWithTheNameGiven() throws Exception {
		Match.login(2, "bob", "pw", "Reds");
		Frame frame = Match.server.next(0, 5000);
		assertEquals("bob", DataIO.readString(frame.in()));
		// Twelve bytes, grouped as one byte beside each text: bob (3 bytes), pw (2) and Reds (4).
		assertEquals(1 + 3 + 1 + 2 + 1 + 4, frame.payload.length);
		Emulator.waitUntil("the lobby", 5000, () -> Main.canvas.state == 2 && !GameCanvas.menu.isActive());
		assertEquals("bob", GameCanvas.login);
	}
}
