/*
 * Plays one session against a ShooterServer created with port 0, whose address reaches the MIDlet
 * through the lorvitor.server property set before Main starts. Tests run in name order and share
 * that session: b registers and enters the game, c to j act in it using the player, camera, slot
 * and console state left by earlier tests, and z drops the connection and logs in again. Private
 * fields of GameScreen, DialogScreen, Entity and TextItem are read through Emulator.field, and
 * frame() paints the canvas into an offscreen image so pixels of one colour can be counted.
 */
package com.lorvitor;

import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.FIRE;
import static com.lorvitor.MenuTest.LEFT_SOFT;
import static com.lorvitor.MenuTest.caption;
import static com.lorvitor.MenuTest.items;
import static com.lorvitor.MenuTest.openMenuItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ShooterServer;
import stubs.StandInServer.Frame;
import testkit.Emulator;
import unnamed.ScrollList;
import unnamed.TextFieldItem;
import unnamed.TextItem;

/** Registration, login and the game's jobs against the stand-in server, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static final int RIGHT = -4, RIGHT_SOFT = -7;
	static ShooterServer server;
	/**
	 * The menu music player, kept in b before the game starts so h can check that it was closed.
	 */
	static Object theme;
	static int w, h;

	@BeforeClass
	public static void start() throws Exception {
		server = new ShooterServer(0);
		System.setProperty("lorvitor.server", server.address());
		Emulator.start("com.lorvitor.Main");
		Emulator.waitUntil("the splash", 30000, () -> GameCanvas.menuScreen != null && Main.gameCanvas.state == 1);
		w = GameCanvas.canvasWidth;
		h = GameCanvas.canvasHeight;
	}

	@Test
	public void a_debugTimingsWithKey9OnTheSplash() {
		// No 0xff0000 pixel is drawn before key 9; after it the menu opens and the timings appear
		// in that colour.
		assertEquals(0, Emulator.count(frame(), 0xff0000));
		Main.gameCanvas.keyPressed(Canvas.KEY_NUM9);
		assertEquals("Меню", caption());
		assertTrue("timings drawn in red", Emulator.count(frame(), 0xff0000) > 0);
	}

	@Test
	public void b_registrationAnsweredWithAServerFormThenTheGame() throws Exception {
		theme = GameCanvas.menuScreen.theme;
		openMenuItem(1);
		// The rules open with nothing selected because their text is taller than the dialog; DOWN
		// scrolls until the OK button is selected.
		while (GameCanvas.overlay.list.selected == -1) {
			Main.gameCanvas.keyPressed(DOWN);
		}
		Main.gameCanvas.keyPressed(FIRE);
		((TextFieldItem) items()[1]).text = "bob";
		((TextFieldItem) items()[5]).text = "Боб";
		// The text fields were filled by writing their text directly, with no text box; item 5's
		// name is the one the greeting and the player's label carry. DOWN then runs to item 8, the
		// form's button.
		while (GameCanvas.overlay.list.selected < 8) {
			Main.gameCanvas.keyPressed(DOWN);
		}
		Main.gameCanvas.keyPressed(FIRE);

		// The server's form, in the menu: a text, a choice and a button.
		Emulator.waitUntil("the server's form", 5000, () -> items() != null && items().length == 3);
		assertEquals("Регистрация", caption());
		assertEquals("Игрок Боб зарегистрирован", String.join("", lines(items()[0])));
		// RIGHT steps the choice, DOWN reaches the button and FIRE sends the form; the server
		// receives a code 4 frame whose fields are the choice value "1" and the button's "play".
		Main.gameCanvas.keyPressed(RIGHT);
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(FIRE);
		assertArrayEquals(new String[]{"1", "play"}, ShooterServer.readFormReply(server.next(4, 5000)));

		// State 3 with a player object marks the game screen.
		Emulator.waitUntil("the game", 5000, () -> Main.gameCanvas.state == 3 && GameScreen.player != null);
		assertEquals("Боб", field(GameScreen.player, Entity.class, "label"));
	}

	@Test
	public void c_objectsDrawnAndMovedAndTheCameraByArrowsAndDrag() throws Exception {
		assertEquals(3, objects().size());
		assertTrue("the player's name drawn", Emulator.count(frame(), 0x008000) > 0);
		Entity target = object(2);
		int x0 = target.x;
		// Screen position is world position minus camera, so this taps 100 px right of the player
		// and sends a code 7 shot; the server's update then moves the target 20 units right.
		tap(GameScreen.player.x - GameScreen.cameraX + 100, GameScreen.player.y - GameScreen.cameraY);
		assertNotNull(server.next(7, 3000));
		Emulator.waitUntil("the target pushed by the server's update", 3000, () -> target.x == x0 + 20);

		int camera = GameScreen.cameraX;
		Main.gameCanvas.keyPressed(RIGHT);
		// Holding RIGHT raises scrollVelX to 16 and releasing it brings it back to 0; by then the
		// camera must have moved more than 8 * 8 = 64.
		Emulator.waitUntil("the camera at full speed", 3000, () -> (Integer) field(GameCanvas.gameScreen, GameScreen.class, "scrollVelX") == 16);
		Main.gameCanvas.keyReleased(RIGHT);
		Emulator.waitUntil("the camera stopped", 3000, () -> (Integer) field(GameCanvas.gameScreen, GameScreen.class, "scrollVelX") == 0);
		assertTrue(GameScreen.cameraX > camera + 8 * 8);

		camera = GameScreen.cameraX;
		// A 30 px drag to the left moves the camera 30 px right, and press, drag and release send
		// no code 7 frame within 300 ms.
		Main.gameCanvas.pointerPressed(100, 100);
		Main.gameCanvas.pointerDragged(70, 100);
		Main.gameCanvas.pointerReleased(70, 100);
		assertEquals("the world follows the finger", camera + 30, GameScreen.cameraX);
		assertNull("a drag does not fire", server.next(7, 300));
	}

	@Test
	public void d_fireAimsAtTheCentreATapAtThePointClampedToTheCircle() throws Exception {
		// Bring the player 30 px left of the centre.
		Main.gameCanvas.pointerPressed(100, 100);
		// The drag moves the world by centre minus 30 minus the player's screen x, and by centre
		// minus the player's screen y, so the player ends 30 px left of the centre.
		Main.gameCanvas.pointerDragged(100 + w / 2 - 30 - (GameScreen.player.x - GameScreen.cameraX), 100 + h / 2 - (GameScreen.player.y - GameScreen.cameraY));
		Main.gameCanvas.pointerReleased(0, 0);
		Main.gameCanvas.keyPressed(FIRE);
		// FIRE aims at the centre: from 30 px to its left the shot goes in slot -1 with dx 15 and
		// dy 0, and the bullet object 1002 appears.
		assertShot(-1, 15, 0);
		Emulator.waitUntil("the bullet", 3000, () -> object(1002) != null);

		// Cursor aim: the circle of cmd 14, 40 units; slot 2: its radius, 80.
		tap(w / 2 - 30 - 100, h / 2);
		// A tap 100 px left of the player lies outside the 40-unit circle, so dx is clamped to
		// -40; after three # presses, a tap 300 px right is clamped to slot 2's radius, 80.
		assertShot(-1, -40, 0);
		Main.gameCanvas.keyPressed(Canvas.KEY_POUND);
		Main.gameCanvas.keyPressed(Canvas.KEY_POUND);
		Main.gameCanvas.keyPressed(Canvas.KEY_POUND);
		tap(w / 2 - 30 + 300, h / 2);
		assertShot(2, 80, 0);
	}

	@Test
	public void e_weaponSlotsByKeysAndTheIconBar() throws Exception {
		// Waits until the server has set slot 2's count to 2.
		Emulator.waitUntil("slot 2's count from the server", 3000, () -> ((int[]) field(GameCanvas.gameScreen, GameScreen.class, "slotCounts"))[2] == 2);
		// From slot 2, where d left it, # keeps slot 2 with cursor aim off; two * presses step
		// down to slot 0, a third turns cursor aim on, and key 0 toggles it off and on again.
		Main.gameCanvas.keyPressed(Canvas.KEY_POUND);
		assertSlot(false, 2);
		Main.gameCanvas.keyPressed(Canvas.KEY_STAR);
		Main.gameCanvas.keyPressed(Canvas.KEY_STAR);
		assertSlot(false, 0);
		Main.gameCanvas.keyPressed(Canvas.KEY_STAR);
		assertSlot(true, 0);
		Main.gameCanvas.keyPressed(Canvas.KEY_NUM0);
		assertSlot(false, 0);
		Main.gameCanvas.keyPressed(Canvas.KEY_NUM0);
		assertSlot(true, 0);

		// The bar: the cursor-aim cell, then three slots, 16 px each, centred at the top.
		int cell = GameCanvas.paramsCellWidth;
		// The bar's left edge is (w - 4 * cell) / 2, so one pixel into the third cell selects slot
		// 1 and one pixel into the first cell turns cursor aim on; with w 240 and a 16 px cell the
		// edge is at 88 and the slot 1 tap at x 121.
		Main.gameCanvas.pointerPressed((w - 4 * cell) / 2 + 2 * cell + 1, 1);
		assertSlot(false, 1);
		Main.gameCanvas.pointerPressed((w - 4 * cell) / 2 + 1, 1);
		assertSlot(true, 1);
	}

	@Test
	public void f_chatSentAndEchoed() throws Exception {
		// Chat goes out as a code 8 frame, and the echo becomes the console's last item.
		chat("hi");
		Emulator.waitUntil("the echo", 3000, () -> "Боб: hi".equals(consoleLine()));

		// A line after a newline breaks where it is full, not at the space of the line before it.
		chat("a b\nWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
		Emulator.waitUntil("the echo", 3000, () -> "Боб: a b".equals(consoleLine()));
		// The second line holds 50 W's; its wrapped console line plus one more W must exceed w -
		// 2, which shows the line was filled to the width.
		assertTrue(GameCanvas.fonts[0].stringWidth(lines(consoleItem())[1] + "W") > w - 2);
	}

	@Test
	public void g_gameMenuRequestedAndItsFormSentBack() throws Exception {
		// LEFT_SOFT in the game sends a code 3 frame with an empty payload, and the server answers
		// with its menu form.
		Main.gameCanvas.keyPressed(LEFT_SOFT);
		assertEquals(0, server.next(3, 3000).payload.length);
		Emulator.waitUntil("the game menu", 3000, () -> "Меню".equals(caption()));
		((TextFieldItem) items()[1]).text = "xyz";
		// Item 1 holds "xyz"; DOWN reaches the choice, RIGHT steps it to "1", DOWN reaches the
		// "ok" button, and FIRE sends all three and closes the dialog.
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(RIGHT);
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(FIRE);
		assertArrayEquals(new String[]{"xyz", "1", "ok"}, ShooterServer.readFormReply(server.next(4, 3000)));
		assertFalse(DialogScreen.active);
		Emulator.waitUntil("the echo", 3000, () -> "Вы ввели: xyz, 1, ok".equals(consoleLine()));

		// The bottom-left tap asks too; back sends an empty reply.
		Main.gameCanvas.pointerPressed(10, h - 10);
		// A tap near the bottom-left corner requests the menu too; LEFT_SOFT in the dialog is
		// back, which sends a code 4 frame with no payload.
		Emulator.waitUntil("the game menu", 3000, () -> "Меню".equals(caption()));
		Main.gameCanvas.keyPressed(LEFT_SOFT);
		assertEquals(0, server.next(4, 3000).payload.length);
		assertFalse(DialogScreen.active);
	}

	@Test
	public void h_hudAndSounds() throws Exception {
		Image frame = frame();
		int[] timer = new int[w * GameCanvas.fontLineHeights[0]];
		// Copies the top strip, one font line high, and looks for a black pixel of the round
		// timer, ignoring alpha.
		frame.getRGB(timer, 0, w, 0, GameCanvas.fontLineHeights[0], w, GameCanvas.fontLineHeights[0]);
		assertTrue("the round timer drawn", java.util.Arrays.stream(timer).anyMatch(p -> (p & 0xffffff) == 0));
		assertEquals("Игрок: Боб", ((String[]) field(GameCanvas.gameScreen, GameScreen.class, "messages"))[0]);

		// The theme player kept in b is CLOSED now, while a shot sound created through soundPlayer
		// comes back REALIZED.
		assertEquals("the menu music closed in the game", Player.CLOSED, ((Player) theme).getState());
		assertEquals(Player.REALIZED, ((Player) GameCanvas.soundPlayer.createPlayer("shot")).getState());
	}

	@Test
	public void i_showCommandDrawsTheDebugGrid() throws Exception {
		// Counts black pixels first; "/show" sent as chat turns showDebug on, and the grid must
		// add more than w black pixels, and a second "/show" turns it off.
		int black = Emulator.count(frame(), 0);
		chat("/show");
		assertTrue(GameScreen.showDebug);
		assertTrue("the grid drawn", Emulator.count(frame(), 0) > black + w);
		chat("/show");
		assertFalse(GameScreen.showDebug);
	}

	@Test
	public void j_aShotLandingOnTheTargetIsAHitToldInRedAndCountedInTheHud() throws Exception {
		// Slot 2 reaches the target; c's shot, ending on it, was the first hit.
		Main.gameCanvas.keyPressed(Canvas.KEY_POUND);
		Main.gameCanvas.keyPressed(Canvas.KEY_POUND);
		Main.gameCanvas.keyPressed(Canvas.KEY_POUND);
		Entity target = object(2);
		tap(target.x - GameScreen.cameraX, target.y - GameScreen.cameraY);
		Emulator.waitUntil("the hits in HUD line 1", 3000, () -> "Попаданий: 2".equals(((String[]) field(GameCanvas.gameScreen, GameScreen.class, "messages"))[1]));
		assertEquals("Попадание в мишень: 2 из 3", consoleLine());
		int color = (Integer) field(consoleItem(), TextItem.class, "color");
		assertTrue("told in red", color == 0xff0000 || color == 0xa00000);
	}

	@Test
	public void z_serverDropBackToTheLoginFormThenLoginAnswered() throws Exception {
		// Closing the first client's socket on the server side ends the session: the canvas
		// returns to state 1 with the login form, its login field still bob.
		server.clients().get(0).close();
		Emulator.waitUntil("the login form", 5000, () -> Main.gameCanvas.state == 1 && "Вход".equals(caption()));
		assertEquals("bob", ((TextFieldItem) items()[1]).text);

		// An empty login: the server's message, then the form again.
		((TextFieldItem) items()[1]).text = "";
		// The empty login is sent, and the server's answer is an error dialog whose first line
		// asks for a login; FIRE returns to the form.
		while (GameCanvas.overlay.list.selected < 4) {
			Main.gameCanvas.keyPressed(DOWN);
		}
		Main.gameCanvas.keyPressed(FIRE);
		Emulator.waitUntil("the message", 5000, () -> "Ошибка".equals(caption()));
		assertEquals("Введите логин", lines(items()[0])[0]);
		Main.gameCanvas.keyPressed(FIRE);
		assertEquals("Вход", caption());
		// Waits for the connection's readerThread and senderThread to end before logging in again.
		Emulator.awaitThreadsEnded(GameCanvas.connection, "readerThread", "senderThread");

		((TextFieldItem) items()[1]).text = "bob";
		while (GameCanvas.overlay.list.selected < 4) {
			Main.gameCanvas.keyPressed(DOWN);
		}
		Main.gameCanvas.keyPressed(FIRE);
		Emulator.waitUntil("the game", 5000, () -> Main.gameCanvas.state == 3 && GameScreen.player != null);
		assertEquals("bob", field(GameScreen.player, Entity.class, "label"));
	}

	static void tap(int x, int y) {
		// Press and release at the same point, with no drag in between, is a tap.
		Main.gameCanvas.pointerPressed(x, y);
		Main.gameCanvas.pointerReleased(x, y);
	}

	/**
	 * Reads the next code 7 frame: a signed byte slot, then signed shorts dx and dy.
	 */
	static void assertShot(int slot, int dx, int dy) throws Exception {
		Frame shot = server.next(7, 3000);
		assertNotNull(shot);
		InputStream in = shot.in();
		assertEquals(slot, DataIO.readSignedByte(in));
		assertEquals(dx, DataIO.readSignedShort(in));
		assertEquals(dy, DataIO.readSignedShort(in));
	}

	static void assertSlot(boolean cursorAim, int slot) {
		assertEquals(cursorAim, field(GameCanvas.gameScreen, GameScreen.class, "aimAtCursor"));
		assertEquals(slot, field(GameCanvas.gameScreen, GameScreen.class, "selectedSlot"));
	}

	/** The right soft key opens the phone's text box; its OK sends the text. */
	static void chat(String text) throws Exception {
		Main.gameCanvas.keyPressed(RIGHT_SOFT);
		Emulator.waitUntil("the text box", 2000, () -> Main.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Main.display.getCurrent();
		box.setString(text);
		GameCanvas.overlay.commandAction((Command) field(GameCanvas.overlay, DialogScreen.class, "okCommand"), box);
		assertEquals(text, DataIO.readString(server.next(8, 3000).in()));
	}

	static String consoleLine() {
		Object line = consoleItem();
		return line == null ? null : lines(line)[0];
	}

	static Object consoleItem() {
		ScrollList console = (ScrollList) field(GameCanvas.overlay, DialogScreen.class, "console");
		// Last item of the console ScrollList, or null while the console is empty.
		return console.items.length == 0 ? null : console.items[console.items.length - 1];
	}

	static String[] lines(Object textItem) {
		return (String[]) field(textItem, TextItem.class, "lines");
	}

	static Entity object(int id) {
		// Iterates over a toArray snapshot rather than the live vector.
		for (Object o : objects().toArray()) {
			if (((Entity) o).id == id) {
				return (Entity) o;
			}
		}
		return null;
	}

	static Vector<?> objects() {
		return (Vector<?>) field(GameCanvas.gameScreen, GameScreen.class, "objects");
	}

	static Image frame() {
		// Paints the canvas into a new image of its size, so tests can count pixels without the
		// display.
		Image frame = Image.createImage(w, h);
		Main.gameCanvas.paint(frame.getGraphics());
		return frame;
	}
}
