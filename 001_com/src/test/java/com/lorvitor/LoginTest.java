/*
 * Runs a registration, then a login, through the main menu against a test server that records
 * every frame. The registration frame is read field by field in the order the client writes it.
 * The first login is sent with an empty password, which the server refuses with an error box; the
 * second enters the game. Both login frames are then read back in order.
 */
package com.lorvitor;

import static com.lorvitor.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvitor.DataIO;

import testkit.Emulator;

/** Registration (0), a refused login shown in a box (2), and a login (1) into the game (3) and its ping (21). */
public class LoginTest {
	@BeforeClass
	public static void start() throws Exception {
		startWithServer();
	}

	@Test
	public void registrationThenLoginIntoTheGame() throws Exception {
		choose("reg");
		choose("ok");
		// Typed into the odd-index text items. The null slot is the picker at item 7, which is
		// moved with RIGHT instead of typed.
		String[] typed = {"bob", "pw", "Bobby", null, "+380501234567", "bob@example.org"};
		for (int i = 0; i < typed.length; i++) {
			if (typed[i] != null) {
				type(2 * i + 1, typed[i]);
			}
		}
		focus(7);
		key(RIGHT);
		choose("ok");
		InputStream in = server.next(0, 5000).in();
		// Each frame opens with the byte 121 and a string that the test skips.
		assertEquals(121, DataIO.readUnsignedByte(in));
		DataIO.readString(in);
		String[] sent = {DataIO.readString(in), DataIO.readString(in), "" + DataIO.readUnsignedByte(in), DataIO.readString(in),
				"" + DataIO.readUnsignedByte(in), DataIO.readString(in), DataIO.readString(in), DataIO.readString(in)};
		assertArrayEquals(new String[] {"bob", "pw", "2", "Bobby", "1", "+380501234567", "bob@example.org", ""}, sent);
		Emulator.waitUntil("the server's box", 5000, () -> "Регистрация".equals(title()));
		choose("ok");
		key(LEFT_SOFT);

		choose("enter");
		type(3, "");
		choose("ok");
		Emulator.waitUntil("the refusal", 5000, () -> "Ошибка".equals(title()));
		assertEquals("Неверный пароль для bob", text(items()[0]));
		choose("ok");
		type(3, "pw");
		choose("ok");
		Emulator.waitUntil("the game", 10000, () -> Main.game.state == 2 && GameCanvas.selectedSprite != null);
		// Both logins are still queued on the server, so they are read in the order sent: the
		// empty password first.
		for (String password : new String[] {"", "pw"}) {
			in = server.next(1, 1000).in();
			assertEquals(121, DataIO.readUnsignedByte(in));
			DataIO.readString(in);
			assertEquals("bob", DataIO.readString(in));
			assertEquals(password, DataIO.readString(in));
		}
		assertNotNull("the ping after the login answered", server.next(21, 5000));
		assertEquals("the signature the server gave is kept", "s-bob", GameCanvas2.signature);
	}
}
