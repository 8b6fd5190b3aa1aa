/*
 * Runs registration and login against a fresh VirtlesServer92 in name order, with one emulator
 * start and shared screen state. a_registrationSendsEveryField registers and returns to the main
 * menu. b_wrongPasswordShowsTheServersBox fails a login with an empty password and ends back on
 * the login form. c_loginEntersTheGameAndSavesTheSession then fills in the right password on that
 * same form, enters the game and checks the session saved in the record store "PlanetA".
 */
package com.lorvitor;

import static com.lorvitor.MenuTest.LEFT_SOFT;
import static com.lorvitor.MenuTest.RIGHT_SOFT;
import static com.lorvitor.MenuTest.open;
import static com.lorvitor.MenuTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer.Frame;
import stubs.VirtlesServer92;
import testkit.Emulator;

/** Login and registration against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	static VirtlesServer92 server;

	@BeforeClass
	public static void start() throws Exception {
		server = new VirtlesServer92(0, new File("src/main/resources"));
		// Set before startMenu launches the app, so the client connects to this server.
		System.setProperty("lorvitor.server", server.address());
		MenuTest.startMenu();
	}

	@Test
	public void a_registrationSendsEveryField() throws Exception {
		Game.login = "bob";
		Game.password = "pw";
		Game.nick = "Бобик";
		open(1);
		Main.screen.keyPressed(RIGHT_SOFT);
		assertEquals("Регистрация", title());
		// Row 9 is the world choice, which starts at Древний; RIGHT moves it on to Современный.
		Game.menuScreen.setSelected(9);
		Main.screen.keyPressed(MenuTest.RIGHT); // Современный
		Game.menuScreen.setSelected(11);
		((unnamed.PasswordField) Game.menuScreen.menu.items[11]).text = "alice";
		Main.screen.keyPressed(RIGHT_SOFT);
		// Registration goes out as code 0, with the bytes, strings and fields read below in that
		// order.
		Frame f = server.next(0, 5000);
		assertNotNull("registration sent", f);
		InputStream in = f.in();
		assertEquals(92, DataIO.readUnsignedByte(in));
		String[] fields = { DataIO.readString(in), DataIO.readString(in), DataIO.readString(in), DataIO.readString(in) };
		assertEquals("[, bob, pw, Бобик]", java.util.Arrays.toString(fields));
		assertEquals("gender м", 0, DataIO.readUnsignedByte(in));
		assertEquals("world Современный", 1, DataIO.readUnsignedByte(in));
		assertEquals("alice", DataIO.readString(in));
		// The server's reply is a box titled "Регистрация" with a single text item.
		Emulator.waitUntil("the server's box", 5000, () -> "Регистрация".equals(title()) && Game.menuScreen.menu.items.length == 1);
		assertEquals("Игрок Бобик зарегистрирован: логин bob, пол м, мир Современный, пригласил alice", MenuTest.text(Game.menuScreen.menu.items[0]));
		// RIGHT_SOFT closes the box back to the form, and LEFT_SOFT goes on to the main menu.
		Main.screen.keyPressed(RIGHT_SOFT);
		Main.screen.keyPressed(LEFT_SOFT);
		assertEquals("Virtles 2D", title());
	}

	@Test
	public void b_wrongPasswordShowsTheServersBox() throws Exception {
		Game.password = "";
		open(0);
		// Waits until the reader and writer threads of the previous connection have ended before
		// the next submit.
		Emulator.awaitThreadsEnded(Game.server, "readerThread", "writerThread");
		Main.screen.keyPressed(RIGHT_SOFT);
		// The login request goes out as code 1.
		assertNotNull(server.next(1, 5000));
		Emulator.waitUntil("the box", 5000, () -> "Ошибка".equals(title()));
		assertEquals("Неверный пароль для bob", MenuTest.text(Game.menuScreen.menu.items[0]));
		Main.screen.keyPressed(RIGHT_SOFT);
		assertEquals("the form again", "Вход", title());
	}

	@Test
	public void c_loginEntersTheGameAndSavesTheSession() throws Exception {
		((unnamed.PasswordField) Game.menuScreen.menu.items[3]).text = "pw";
		Emulator.awaitThreadsEnded(Game.server, "readerThread", "writerThread");
		Main.screen.keyPressed(RIGHT_SOFT);
		Emulator.waitUntil("the game", 5000, () -> Main.screen.state == 3);
		// The map came after the login reply, while the state changed: the pause kept it for the map.
		Emulator.waitUntil("the map", 5000, () -> Game.mapCanvas.findCellById(1) != null);
		assertEquals("bob", ((Creature) Game.mapCanvas.findCellById(1)).name);
		RecordStore store = RecordStore.openRecordStore("PlanetA", false);
		// The session is the newest record, whose id is getNextRecordID() - 1. It holds three
		// strings in order: a key built from the login, the login, and the password.
		InputStream saved = new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1));
		store.closeRecordStore();
		assertEquals("s-bob", DataIO.readString(saved));
		assertEquals("bob", DataIO.readString(saved));
		assertEquals("pw", DataIO.readString(saved));
		assertNotNull("the keep-alive answered", server.next(21, 5000));
	}
}
