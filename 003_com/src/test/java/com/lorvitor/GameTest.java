/*
 * Plays the game screen against TotalControlServer after one registration and one login, with the
 * tests run in name order. Each test builds on what the earlier ones leave behind: d expects
 * object 101 to be selected by c, and i scrolls the console that g and h filled. Private state of
 * GameView, GameObject and ConsoleInputScreen is read through Emulator.field. Frames the client
 * sends are awaited by type with server.next(type, timeout), and frames are pushed to the client
 * through client().send. Drawing is checked by painting into an offscreen Image and counting
 * pixels of a colour.
 */
package com.lorvitor;

import static com.lorvitor.FormsTest.openMenuItem;
import static com.lorvitor.LoginTest.server;
import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.FIRE;
import static com.lorvitor.MenuTest.RIGHT_SOFT;
import static testkit.Emulator.field;
import static com.lorvitor.MenuTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.ShooterServer;
import stubs.StandInServer;
import stubs.StandInServer.Frame;
import testkit.Emulator;
import unnamed.MaskedTextItem;

/** The game against the stand-in server, after one login, in the order a player meets it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	static final int LEFT_SOFT = -6, RIGHT = -4;

	@BeforeClass
	public static void start() throws Exception {
		// Registers alice first (confirm box, OK, then back to the menu) so the login that follows
		// is accepted.
		LoginTest.startWithServer();
		openMenuItem(1);
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		LoginTest.submit("alice", "secret", "Алиса", "bob");
		LoginTest.awaitBox("Зарегистрирован alice, ник Алиса, друг bob");
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		Main.gameScreen.keyPressed(LEFT_SOFT);
		openMenuItem(0);
		LoginTest.submit("alice", "secret");
		LoginTest.awaitGame();
		// The scene counts as loaded once the view lists five objects.
		Emulator.waitUntil("the scene", 5000, () -> objects().size() == 5);
	}

	static Vector objects() {
		return (Vector) field(GameCanvas.gameScreen, GameView.class, "objects");
	}

	static GameObject object(int id) {
		for (Object o : objects()) {
			if (((GameObject) o).id == id) {
				return (GameObject) o;
			}
		}
		return null;
	}

	/**
	 * A null target reads the static field scrollX or scrollY.
	 */
	static int scroll(String axis) {
		return (Integer) field(null, GameView.class, "scroll" + axis);
	}

	/** Taps the middle of a map cell. */
	static void tapCell(int cx, int cy) {
		// Maps a cell to the centre of its 32-pixel square, then projects it isometrically and
		// subtracts the scroll. For cell (4,4), tx = ty = 144, so x = -scrollX and y = 144 -
		// scrollY.
		int tx = cx * 32 + 16, ty = cy * 32 + 16;
		int x = tx - ty - scroll("X"), y = (tx + ty) / 2 - scroll("Y");
		Main.gameScreen.pointerPressed(x, y);
		Main.gameScreen.pointerReleased(x, y);
	}

	static Image frame() {
		Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Main.gameScreen.paint(frame.getGraphics());
		return frame;
	}

	static Vector console() {
		// Each console line is an Object[] holding the colour at [0] and the text at [1].
		return (Vector) field(GameCanvas.uiManager, ConsoleInputScreen.class, "consoleLines");
	}

	static Object[] lastLine() {
		return (Object[]) console().lastElement();
	}

	static boolean inConsole(String text) {
		for (Object line : console().toArray()) {
			if (text.equals(((Object[]) line)[1])) {
				return true;
			}
		}
		return false;
	}

	/** The stand-in's end of the game's connection. */
	static StandInServer.Client client() {
		// Takes the last entry of the server's client list.
		return server.clients().get(server.clients().size() - 1);
	}

	@Test
	public void a_mapDrawsGroundAndObjectsWithLabelsAndBars() {
		// Player id 7 is the one assigned at login.
		assertEquals(7, GameView.playerId);
		Image frame = frame();
		// Each colour is counted across the whole painted frame; a count above zero only proves
		// the colour appears somewhere.
		assertTrue("ground and map background", Emulator.count(frame, 0xC0C0C0) > 0);
		assertTrue("own label and full bar green", Emulator.count(frame, 0x00FF00) > 0);
		assertTrue("foreign label red", Emulator.count(frame, 0xFF0000) > 0);
		assertTrue("a bar under 75 yellow", Emulator.count(frame, 0xFFFF00) > 0);
		assertNotNull("the ground chunk", field(object(1), GameObject.class, "tiles"));
	}

	@Test
	public void b_scrollingByArrowsAndDragReportsTheCamera() throws Exception {
		int x = scroll("X");
		Main.gameScreen.keyPressed(RIGHT);
		// Holding RIGHT scrolls over time, so the test waits for more than 8 pixels of movement.
		// After release it waits for velocityX to reach 0, so the drag check starts from a still
		// map.
		Emulator.waitUntil("the map scrolled", 3000, () -> scroll("X") > x + 8);
		Main.gameScreen.keyReleased(RIGHT);
		Emulator.waitUntil("the map stopped", 3000, () -> (Integer) field(GameCanvas.gameScreen, GameView.class, "velocityX") == 0);
		// Emptied first so the camera frame awaited below is one sent after this point.
		server.received.clear();
		int before = scroll("X");
		Main.gameScreen.pointerPressed(100, 100);
		Main.gameScreen.pointerDragged(100 - 400, 100);
		Main.gameScreen.pointerReleased(100 - 400, 100);
		// Dragging 400 pixels left raises scrollX by exactly 400.
		assertEquals(before + 400, scroll("X"));
		Frame camera = server.next(0x0E, 5000);
		assertNotNull("camera reported after a long move", camera);
		// Drags 400 pixels back the other way, undoing the drag before the cell taps in later
		// tests.
		Main.gameScreen.pointerPressed(0, 100);
		Main.gameScreen.pointerDragged(400, 100);
		Main.gameScreen.pointerReleased(400, 100);
	}

	@Test
	public void c_selectingAnOwnObjectShowsItsCommands() throws Exception {
		// Cell (4,4) holds object 101. Selecting it sends a frame of type 6 whose first int is the
		// id.
		tapCell(4, 4);
		Frame selected = server.next(6, 5000);
		assertEquals(101, DataIO.readInt(selected.in()));
		Emulator.waitUntil("the commands", 5000, () -> field(GameCanvas.gameScreen, GameView.class, "commands") != null);
		// Exactly two commands are offered for the selected unit.
		assertEquals(2, ((int[]) field(GameCanvas.gameScreen, GameView.class, "commands")).length);
		assertTrue(field(GameCanvas.gameScreen, GameView.class, "selection") == object(101));
	}

	@Test
	public void d_aCommandMovesOrAttacksAndTheServersMoveIsShown() throws Exception {
		tapCell(6, 2);
		int[] command = command(server.next(7, 5000));
		// A tap on an empty cell sends frame type 7 with the selected id, no command (255), no
		// target (-1) and the cell.
		assertEquals("selected, no command, no target, cell", "101 255 -1 6 2", command[0] + " " + command[1] + " " + command[2] + " " + command[3] + " " + command[4]);
		// Cells are 32 pixels, so cell 6 is pixel 6 << 5 = 192.
		Emulator.waitUntil("the unit moved", 5000, () -> object(101).x == 6 << 5 && object(101).y == 2 << 5);

		tapCell(6, 5);
		// Tapping the cell of object 102 sends it as the target.
		assertEquals(102, command(server.next(7, 5000))[2]);
		// After the hit, progress is 20 and progressDelta holds -40 for the floating number.
		Emulator.waitUntil("the target hit", 5000, () -> (Integer) field(object(102), GameObject.class, "progress") == 20);
		assertEquals(-40, field(object(102), GameObject.class, "progressDelta"));
		Image frame = frame();
		assertTrue("the foreign label and the floating -40 in red", Emulator.count(frame, 0xFF0000) > 0);

		// A second hit on the same cell removes 102 from the list.
		tapCell(6, 5);
		Emulator.waitUntil("the target removed", 5000, () -> object(102) == null);
	}

	static int[] command(Frame f) throws Exception {
		InputStream in = f.in();
		// Reads the fields in the order of the command frame: int, unsigned byte, int, unsigned
		// short, unsigned short.
		return new int[] {DataIO.readInt(in), DataIO.readUnsignedByte(in), DataIO.readInt(in), DataIO.readUnsignedShort(in), DataIO.readUnsignedShort(in)};
	}

	@Test
	public void e_placingABuildingFollowsTheCentreConfirmsOrCancels() throws Exception {
		int count = objects().size();
		// Two '#' presses put a ghost building in cursorObject and add it to objects; LEFT_SOFT
		// drops both.
		Main.gameScreen.keyPressed('#');
		Main.gameScreen.keyPressed('#');
		Object ghost = field(GameCanvas.gameScreen, GameView.class, "cursorObject");
		assertNotNull("the ghost building", ghost);
		assertEquals(count + 1, objects().size());
		Main.gameScreen.keyPressed(LEFT_SOFT);
		assertNull(field(GameCanvas.gameScreen, GameView.class, "cursorObject"));
		assertEquals("cancel drops it", count, objects().size());

		Main.gameScreen.keyPressed('#');
		Main.gameScreen.keyPressed('#');
		// Paints one frame, then scans the console: a "Paint error" line would mean drawing the
		// ghost failed.
		frame();
		for (Object line : console().toArray()) {
			assertFalse("the ghost at full progress paints", ((String) ((Object[]) line)[1]).startsWith("Paint error"));
		}
		GameObject placing = (GameObject) field(GameCanvas.gameScreen, GameView.class, "cursorObject");
		server.received.clear();
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		int[] command = command(server.next(7, 5000));
		assertEquals("the placement command", 1, command[1]);
		// The cell sent is the ghost's drawX shifted right by 5; for example, drawX 200 gives cell
		// 6.
		assertEquals("at the centre's cell", placing.drawX >> 5, command[3]);
		Emulator.waitUntil("the building", 5000, () -> object(200) != null);
		// The server's building 200 appears at that cell's pixel x, the cell shifted left by 5.
		assertEquals(command[3] << 5, object(200).x);
	}

	@Test
	public void g_consoleShowsTheServersLinesInTheirColours() {
		Object[] line = null;
		for (Object o : console()) {
			if ("Добро пожаловать, alice".equals(((Object[]) o)[1])) {
				line = (Object[]) o;
			}
		}
		assertNotNull(line);
		// Either of the two greens is accepted for a line starting with '*'.
		assertTrue("a '*' line is green", (Integer) line[0] == 0xA0FFA0 || (Integer) line[0] == 0x60FF60);
		// visibleLines may not exceed savedOption, the line count chosen in the settings.
		assertTrue("at most the set count shown", (Integer) field(GameCanvas.uiManager, ConsoleInputScreen.class, "visibleLines") <= GameCanvas.savedOption);
	}

	static void sendChat(String text) {
		// RIGHT_SOFT opens the phone's text box for chat; OK is fired directly, then the test
		// waits for the canvas to return.
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		TextBox box = FormsTest.awaitTextBox();
		box.setString(text);
		GameCanvas.uiManager.commandAction(FormsTest.ok(), box);
		Emulator.waitUntil("the canvas back", 5000, () -> Main.display.getCurrent() == Main.gameScreen);
	}

	@Test
	public void h_chatIsSentAndEchoedAndShowTogglesTheGrid() throws Exception {
		server.received.clear();
		sendChat("привет");
		// Chat goes out as frame type 8 with the text, and the server's echo comes back as "alice:
		// привет".
		assertEquals("привет", DataIO.readString(server.next(8, 5000).in()));
		Emulator.waitUntil("the echo", 5000, () -> "alice: привет".equals(lastLine()[1]));
		assertFalse(GameView.debugView);
		sendChat("/show");
		// "/show" toggles debugView at once, with no wait needed.
		assertTrue(GameView.debugView);
	}

	@Test
	public void i_historyOnKey3ScrollsWithUpAndDown() throws Exception {
		int top = (Integer) field(GameCanvas.uiManager, ConsoleInputScreen.class, "consoleTop");
		// '3' opens the history. UP (-1) moves consoleTop up one line and DOWN moves it back.
		Main.gameScreen.keyPressed('3');
		assertTrue(ConsoleInputScreen.active);
		Main.gameScreen.keyPressed(-1);
		assertEquals(top - 1, field(GameCanvas.uiManager, ConsoleInputScreen.class, "consoleTop"));
		Main.gameScreen.keyPressed(DOWN);
		assertEquals(top, field(GameCanvas.uiManager, ConsoleInputScreen.class, "consoleTop"));

		// A full history of 50 lines scrolled to its first: a new line keeps the view there.
		for (int n = 0; n < 50; n++) {
			String text = "строка " + n;
			client().send(8, out -> DataIO.writeShortString(out, text));
		}
		Emulator.waitUntil("50 lines", 5000, () -> inConsole("строка 49"));
		for (int n = 0; n < 50; n++) {
			Main.gameScreen.keyPressed(-1);
		}
		client().send(8, out -> DataIO.writeShortString(out, "новая"));
		Emulator.waitUntil("the new line", 5000, () -> inConsole("новая"));
		assertEquals(0, field(GameCanvas.uiManager, ConsoleInputScreen.class, "consoleTop"));
		// LEFT_SOFT closes the history view.
		Main.gameScreen.keyPressed(LEFT_SOFT);
		assertFalse("either soft key leaves", ConsoleInputScreen.active);
	}

	@Test
	public void j_theGameMenuFormSendsItsValuesBack() throws Exception {
		server.received.clear();
		// LEFT_SOFT in the game sends frame type 3, and the server answers with its "Меню" form.
		Main.gameScreen.keyPressed(LEFT_SOFT);
		assertNotNull(server.next(3, 5000));
		Emulator.waitUntil("the server's menu", 5000, () -> "Меню".equals(title()) && ConsoleInputScreen.active);
		Object[] items = GameCanvas.uiManager.items;
		((MaskedTextItem) items[2]).text = "hello";
		// With the text set straight into item 2, the keys move on, change the next value, reach
		// the button and press it. The reply in frame type 4 reads "hello", "2", "ok".
		Main.gameScreen.keyPressed(DOWN);
		Main.gameScreen.keyPressed(RIGHT);
		Main.gameScreen.keyPressed(DOWN);
		Main.gameScreen.keyPressed(FIRE);
		String[] values = ShooterServer.readFormReply(server.next(4, 5000));
		assertEquals("hello|2|ok", String.join("|", values));
		Emulator.waitUntil("the echo", 5000, () -> "Меню: hello|2|ok".equals(lastLine()[1]));

		// A form of image placeholders taller than its box scrolls down.
		String[] map = new String[20];
		// A form of 20 entries, 19 of them the same "I0" entry, is taller than its box, so two
		// DOWN presses must raise firstItem above 0.
		java.util.Arrays.fill(map, "I0");
		map[0] = "TКарта";
		client().send(4, ShooterServer.form("Карта", map));
		Emulator.waitUntil("the map form", 5000, () -> "Карта".equals(title()) && ConsoleInputScreen.active);
		Main.gameScreen.keyPressed(DOWN);
		Main.gameScreen.keyPressed(DOWN);
		assertTrue("scrolled down", (Integer) field(GameCanvas.uiManager, ConsoleInputScreen.class, "firstItem") > 0);
		// Cancelling the form is echoed to the console as "Отменено".
		Main.gameScreen.keyPressed(LEFT_SOFT);
		Emulator.waitUntil("the cancel echoed", 5000, () -> "Отменено".equals(lastLine()[1]));
	}

	@Test
	public void k_aSpriteLessObjectMovesWithItsDuration() throws Exception {
		// Builds an object from a fixed record with no sprite, then applies a six-byte update
		// record.
		GameObject marker = new GameObject(new java.io.ByteArrayInputStream(new byte[] {16, 9, 0, 0, 0, 1, 0, 1, 0}));
		java.io.ByteArrayInputStream move = new java.io.ByteArrayInputStream(new byte[] {0, 3, 0, 2, 0, 5});
		marker.update(move);
		// The update's target must be 3 << 5 = 96 with a duration of 500, and the stream must be
		// empty afterwards, so all six bytes were read.
		assertEquals(3 << 5, field(marker, GameObject.class, "targetX"));
		assertEquals(500, field(marker, GameObject.class, "duration"));
		assertEquals("the whole update read", 0, move.available());
	}

	@Test
	public void l_theServerClearsTheMap() {
		// The server answers the "/clear" chat by emptying the map and resetting playerId to -1.
		sendChat("/clear");
		Emulator.waitUntil("the map cleared", 5000, () -> objects().isEmpty());
		assertEquals(-1, GameView.playerId);
	}
}
