/*
 * Covers registration, a wrong password, a login that enters the game and returns when the socket
 * closes, and an unknown player's server form ending in a kick. JUnit runs the tests by name, so c
 * runs before d even though d is declared first. d starts from the login form that c's socket
 * close leaves open. startWithServer, submit, awaitBox and awaitGame are also used by GameTest to
 * reach the game.
 */
package com.lorvitor;

import static com.lorvitor.FormsTest.openMenuItem;
import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.FIRE;
import static com.lorvitor.MenuTest.RIGHT_SOFT;
import static com.lorvitor.MenuTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ShooterServer;
import stubs.StandInServer.Frame;
import stubs.TotalControlServer;
import testkit.Emulator;
import unnamed.MaskedTextItem;

/** Login and registration against the stand-in server, and the way back on a kick. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	static TotalControlServer server;

	@BeforeClass
	public static void start() throws Exception {
		startWithServer();
	}

	/** The stand-in on a free port, the MIDlet pointed at it, on its main menu. */
	static void startWithServer() throws Exception {
		// Port 0 lets the server take a free port. Its address is handed over through the
		// lorvitor.server property before the MIDlet starts.
		server = new TotalControlServer(0);
		System.setProperty("lorvitor.server", server.address());
		Emulator.start("com.lorvitor.Main");
		Emulator.waitUntil("the splash", 10000, () -> GameCanvas.loadingScreen != null && Main.gameScreen.state == 1);
		Main.gameScreen.keyPressed('0');
	}

	/** Fills the open form's fields (items 1, 3, 5, 7) and sends it with the right soft key. */
	static void submit(String... values) {
		// Waits for the reader and writer threads of the previous connection to end before filling
		// the form.
		Emulator.awaitThreadsEnded(GameCanvas.serverLink, "readerThread", "writerThread");
		for (int i = 0; i < values.length; i++) {
			((MaskedTextItem) GameCanvas.uiManager.items[i * 2 + 1]).text = values[i];
		}
		Main.gameScreen.keyPressed(RIGHT_SOFT);
	}

	static void awaitBox(String text) {
		// A server message shows as a form with a single text item. busy is cleared afterwards so
		// the next key is taken.
		Emulator.waitUntil("the box " + text, 5000, () -> GameCanvas.uiManager.items != null && GameCanvas.uiManager.items.length == 1
				&& text(GameCanvas.uiManager.items[0]).equals(text));
		GameCanvas.uiManager.busy = false;
	}

	/** A text item's text, its wrapped lines joined (a break keeps its space). */
	static String text(Object item) {
		// The text item stores its wrapped lines as a String[]; joining them with no separator
		// restores the message.
		return String.join("", (String[]) field(item, unnamed.TextItem.class, "text"));
	}

	static void awaitGame() {
		// The game counts as entered when the canvas state is 3 and a player id has been set.
		Emulator.waitUntil("the game", 5000, () -> Main.gameScreen.state == 3 && GameView.playerId != -1);
	}

	@Test
	public void a_registrationShowsTheRulesThenSendsTheForm() throws Exception {
		openMenuItem(1);
		assertEquals("Правила", title());
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		assertEquals("Регистрация", title());
		String[] labels = {"Логин", "Пароль", "Ник", "Ник друга"};
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], text(GameCanvas.uiManager.items[i * 2]));
		}
		submit("alice", "secret", "Алиса", "bob");
		// Registration is sent as frame type 0 and carries login, password, nick and friend's
		// nick.
		Frame sent = server.next(0, 5000);
		assertNotNull(sent);
		String[] fields = ShooterServer.readLogin(sent);
		assertEquals("alice secret Алиса bob", String.join(" ", fields));
		awaitBox("Зарегистрирован alice, ник Алиса, друг bob");
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		assertEquals("OK reopens the form", "Регистрация", title());
		// -6 is the left soft key; going back selects Регистрация, index 1.
		Main.gameScreen.keyPressed(-6);
		assertEquals("back on the menu at Регистрация", 1, GameCanvas.uiManager.cursor);
	}

	@Test
	public void b_loginWithAWrongPasswordShowsTheServersText() throws Exception {
		openMenuItem(0);
		submit("alice", "wrong");
		awaitBox("Неверный пароль для alice");
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		assertEquals("Вход", title());
	}

	@Test
	public void d_loginOfAnUnknownPlayerShowsTheServersFormAndAKickReturns() throws Exception {
		// Starts on the login form left open by c.
		submit("carol", "pw");
		Emulator.waitUntil("the server form", 5000, () -> "Новый игрок".equals(title()));
		Main.gameScreen.keyPressed(DOWN);
		// DOWN and FIRE answer the server's "Новый игрок" form, which leads into the game.
		Main.gameScreen.keyPressed(FIRE);
		awaitGame();
		assertTrue(GameCanvas.gameScreen != null);
		// RIGHT_SOFT opens the chat box used by kickedBackToLogin.
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		kickedBackToLogin();
	}

	@Test
	public void c_loginEntersTheGameAndTheSocketClosingReturns() throws Exception {
		submit("alice", "secret");
		awaitGame();
		// Exactly one client is connected; closing it from the server side must bring the login
		// form back.
		assertEquals(1, server.clients().size());
		server.clients().get(0).close();
		Emulator.waitUntil("the login form", 5000, () -> Main.gameScreen.state == 1 && "Вход".equals(title()));
	}

	/** Chat "/quit" gets a kick (0xFF) from the stand-in: back to the login form. */
	static void kickedBackToLogin() {
		// Precondition: the chat box was already opened with RIGHT_SOFT.
		javax.microedition.lcdui.TextBox box = FormsTest.awaitTextBox();
		box.setString("/quit");
		GameCanvas.uiManager.commandAction(FormsTest.ok(), box);
		Emulator.waitUntil("the login form", 5000, () -> Main.gameScreen.state == 1 && "Вход".equals(title()));
	}
}
