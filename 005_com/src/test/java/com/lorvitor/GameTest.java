/*
 * Logs in once as cob against VirtlesServer88 and runs the tests in name order on that one
 * session, so each test relies on what earlier ones left: c_ walks the player to 3, 3 and removes
 * the vase, f_ uses up inventory items, k_ removes creature 3, and z_ logs out last. The helpers
 * drive the in-game menu grid, push frames from the server side, wait for frames the client sends,
 * and scroll the view so that the screen centre hovers a chosen cell. Private state is read
 * through Emulator.field.
 */
package com.lorvitor;

import static com.lorvitor.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer.Frame;
import stubs.VirtlesServer88;
import testkit.Emulator;

/** The game jobs after a login, one session against the stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Shared by every test; push sends through its first client, the game's connection.
	 */
	static VirtlesServer88 server;

	/**
	 * The temporary home holds the emulator's file system before the game starts. Its three-byte
	 * photo is what g3 uploads, with the size 3 sent in frame 66.
	 */
	@BeforeClass
	public static void login() throws Exception {
		// The phone's file system (JSR-75) holds one photo.
		File home = Files.createTempDirectory("virtles88").toFile();
		File card = new File(home, ".microemulator/filesystem/card");
		card.mkdirs();
		Files.write(new File(card, "photo.png").toPath(), new byte[] {1, 2, 3});
		System.setProperty("user.home", home.getPath());
		server = startGame("cob");
	}

	/** Opens the in-game menu and chooses an item of its grid (4 is where it opens). */
	static void menu(int item) {
		// The loop starts from item 4 and presses RIGHT or LEFT once per step: menu(9) takes five
		// RIGHT presses, menu(0) four LEFT presses, and menu(4) none.
		press(LEFT_SOFT);
		assertEquals(4, GameCanvas.dialogs.selectedIndex);
		for (int i = 4; i != item; i += item > 4 ? 1 : -1) {
			press(item > 4 ? RIGHT : LEFT);
		}
		press(FIRE);
	}

	static String lastLine() {
		// Each console line is an Object[] whose index 1 holds its text.
		Vector lines = (Vector) field(GameCanvas.dialogs, UiScreen.class, "messages");
		return (String) ((Object[]) lines.lastElement())[1];
	}

	static Vector objects() {
		return (Vector) field(GameCanvas.gameScreen, GameCanvas2.class, "objects");
	}

	static WorldObject object(int id) {
		return GameCanvas.gameScreen.findObject(id);
	}

	static int gameState() {
		return GameCanvas.gameScreen.state;
	}

	/** Pushes a frame from the server's side. */
	static void push(int code, byte... payload) throws Exception {
		server.clients().get(0).send(code, payload);
	}

	/** Centres the view on a cell, a quarter cell into it, as scrolling there does. */
	static void look(int x, int y) throws Exception {
		push(11, (byte) x, (byte) y);
		// Worked case look(5, 5): scrollX = -screenWidth / 2 and scrollY = 80 - screenHeight / 2 +
		// 8. By TileObject.paint, the cell's top vertex then sits on the centre column, 8 px above
		// the centre row, so the screen centre falls in the middle of the cell's 16-px-tall
		// diamond.
		int scrollY = (x + y << 4) / 2 - (GameCanvas.screenHeight >> 1) + 8;
		Emulator.waitUntil("the scroll", 5000, () -> GameCanvas2.scrollX == (x - y << 4) - (GameCanvas.screenWidth >> 1));
		Emulator.waitUntil("the hovered pixel", 5000, () -> {
			GameCanvas2.scrollY = scrollY; // the loop's own scrolling writes it too
			// For look(5, 5) this waits for targetX and targetY of 5 * 16 + 8 = 88.
			return (Integer) field(null, GameCanvas2.class, "targetX") == (x << 4) + 8
					&& (Integer) field(null, GameCanvas2.class, "targetY") == (y << 4) + 8;
		});
	}

	static Frame next(int code) throws Exception {
		// Waits up to 5 seconds for a client frame with this code, and fails the test if none
		// comes.
		Frame f = server.next(code, 5000);
		assertNotNull("the client sent " + code, f);
		return f;
	}

	static Image frame() {
		Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Main.gameEngine.paint(frame.getGraphics());
		return frame;
	}

	@Test
	public void a_worldViewAfterTheSceneAndControl() {
		// All six scene objects must be present, and the creature's sprite, object 12's sprite and
		// floor 10's image loaded, before painting; otherwise the colour counts would miss them.
		Emulator.waitUntil("the scene's images and sprites", 10000, () -> objects().size() == 6 && ((Creature) object(3)).sprite != null
				&& object(12).sprite != null && field(object(10), TileObject.class, "image") != null);
		assertEquals("player under control", 1, GameCanvas2.player.id);
		assertTrue(GameCanvas2.player.controllable);
		// A floor's footprint comes from flag bits 8 to 15 through the orientation tables, so 8 by
		// 8 means both nibbles are 7, each plus 1.
		assertEquals("the floor is 8 by 8", "8x8", object(10).orientX + "x" + object(10).orientY);
		Image frame = frame();
		assertTrue("the ground", Emulator.count(frame, 0xc0c0c0) > 0);
		assertTrue("the player's label in green", Emulator.count(frame, 0x008000) > 0);
		assertTrue("a '#' label in orange", Emulator.count(frame, 0xff8000) > 0);
	}

	@Test
	public void b_freeMotionWhenAllowedAndCursorControlOff() throws Exception {
		assertTrue("cursor control on", !GameCanvas.gameScreen.isFreeMove());
		GameCanvas.cursorControl = false;
		Emulator.waitUntil("free motion, allowed by the scene (4)", 5000, () -> GameCanvas.gameScreen.isFreeMove());
		WorldObject player = GameCanvas2.player;
		Main.gameEngine.keyPressed(RIGHT);
		Emulator.waitUntil("a quarter turn", 5000, () -> player.dir == 1);
		Main.gameEngine.keyReleased(RIGHT);
		Main.gameEngine.keyPressed(UP);
		Emulator.waitUntil("a step along +y", 5000, () -> player.y == 3);
		Main.gameEngine.keyReleased(UP);
		Emulator.waitUntil("the walk done", 5000, () -> player.nextDir == -1);
		// 18 goes out on the hundredth tick that differs from what was last sent.
		Frame moved;
		// Earlier 18 frames can still carry the old cell, so frames are read until one holds y 3.
		// The 15-second wait covers the slow send interval.
		do {
			moved = server.next(18, 15000);
			assertNotNull("the client sent 18", moved);
		} while (moved.payload[2] != 3);
		// The payload holds x 2 and y 3 as little-endian 16-bit values, then the facing 1.
		assertEquals("18 {2, 3, facing 1}", "[2, 0, 3, 0, 1]", java.util.Arrays.toString(moved.payload));
		// A move (7, code 3) to 2, 2 in half-pixels ends facing its angle: 90 degrees, a quarter turn.
		push(7, (byte) 1, (byte) 0, (byte) 3, (byte) 16, (byte) 0, (byte) 16, (byte) 0, (byte) 90, (byte) 0);
		Emulator.waitUntil("at 2, 2 facing +y", 5000, () -> player.y == 2 && player.nextDir == -1 && player.dir == 1);
		GameCanvas.cursorControl = true;
		Emulator.waitUntil("cursor control again", 5000, () -> !GameCanvas.gameScreen.isFreeMove());
	}

	@Test
	public void c_pickAndActWithFireOrTapDirectModeAndTheLongPressMenu() throws Exception {
		look(5, 5);
		press(FIRE);
		// Frame 6 holds an action byte, then the object id as a little-endian int: here action 0
		// on object 12.
		assertEquals("6 {0, the vase}", "[0, 12, 0, 0, 0]", java.util.Arrays.toString(next(6).payload));
		Emulator.waitUntil("the object's menu", 5000, () -> "Объект 12".equals(title()));
		press(RIGHT_SOFT);
		assertEquals("Действие", title());
		open(1);
		// Item 1 of the Действие menu sends 22 with bytes 0 and 1. The server answers with a box
		// titled Меню, which RIGHT_SOFT closes.
		assertEquals("[0, 1]", java.util.Arrays.toString(next(22).payload));
		Emulator.waitUntil("the reply", 5000, () -> "Меню".equals(title()));
		press(RIGHT_SOFT);

		// FIRE on the floor: the player walks to the cell.
		look(3, 3);
		press(FIRE);
		// FIRE on an empty floor cell sends 5 with x 3 and y 3 as 16-bit values. The player ends
		// at 3, 3, which later tests build on.
		assertEquals("5 {3, 3}", "[3, 0, 3, 0]", java.util.Arrays.toString(next(5).payload));
		Emulator.waitUntil("the walk", 5000, () -> GameCanvas2.player.x == 3 && GameCanvas2.player.y == 3);

		// A tap on the '#' corner: FIRE then acts on a player at once instead of opening its menu.
		look(2, 4);
		Main.gameEngine.pointerPressed(8, 20);
		press(FIRE);
		assertEquals("6 {1, Вася}", "[1, 3, 0, 0, 0]", java.util.Arrays.toString(next(6).payload));
		press('#');

		// A long press opens "Дополнительно"; "Удалить" sends 6 {3, id} and the server removes it.
		look(5, 5);
		// keyPressed without keyReleased keeps FIRE held until the long-press menu opens; only
		// then is the key released.
		Main.gameEngine.keyPressed(FIRE);
		Emulator.waitUntil("the long-press menu", 5000, () -> "Дополнительно".equals(title()));
		Main.gameEngine.keyReleased(FIRE);
		open(2);
		assertEquals("[3, 12, 0, 0, 0]", java.util.Arrays.toString(next(6).payload));
		Emulator.waitUntil("the vase removed", 5000, () -> object(12) == null);
	}

	@Test
	public void d_consoleFocusedByKey3AndChat() throws Exception {
		press('3');
		assertTrue("the console has the keys", UiScreen.active);
		assertEquals(4, GameCanvas.dialogs.mode);
		assertTrue("drawn focused", Emulator.count(frame(), 0xd0d0d0) > 0);
		press(UP, DOWN, LEFT_SOFT);
		assertTrue(!UiScreen.active);

		press(RIGHT_SOFT);
		Emulator.waitUntil("the text box", 5000, () -> Main.display.getCurrent() instanceof javax.microedition.lcdui.TextBox);
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Main.display.getCurrent();
		box.setString("привет");
		GameCanvas.dialogs.commandAction((javax.microedition.lcdui.Command) field(GameCanvas.dialogs, UiScreen.class, "okCommand"), box);
		// The client's frame 10 carries the typed text. The server echoes it back prefixed with
		// the login name.
		InputStream said = next(10).in();
		assertEquals("привет", DataIO.readString(said));
		Emulator.waitUntil("the server's line", 5000, () -> "cob: привет".equals(lastLine()));

		// Scrolled to the top of 50 lines, the console keeps its view when a line comes in.
		for (int i = 0; i <= 50; i++) {
			if (i == 50) {
				Emulator.waitUntil("50 lines", 5000, () -> "строка 49".equals(lastLine()));
				press('3');
				Emulator.waitUntil("the console grown", 5000, () -> (Integer) field(GameCanvas.dialogs, UiScreen.class, "scrollHeight") == GameCanvas.consoleLines);
				for (int up = 0; up < 50; up++) {
					press(UP);
				}
			}
			String text = "строка " + i;
			server.clients().get(0).send(10, out -> {
				// Each pushed frame 10 is a zero byte followed by the text.
				out.write(0);
				DataIO.writeString(out, text);
			});
		}
		Emulator.waitUntil("the next line on top", 5000, () -> "строка 1".equals(((String[]) field(GameCanvas.dialogs, UiScreen.class, "consoleText"))[0]));
		press(LEFT_SOFT);
	}

	@Test
	public void e_inGameMenuAndItsItems() throws Exception {
		press(LEFT_SOFT);
		assertEquals("the icon grid", 6, GameCanvas.dialogs.mode);
		Emulator.waitUntil("the clock as hint", 5000, () -> String.valueOf(field(GameCanvas.dialogs, UiScreen.class, "cursorText")).matches("\\d+:\\d\\d"));
		press(FIRE);
		assertTrue("item 4: the console", UiScreen.active && GameCanvas.dialogs.mode == 4);
		press(LEFT_SOFT);

		server.received.clear();
		// Each server-driven item is checked by the frame the client sends (28, 68 and 29 in turn)
		// and the state the reply leads to: 24 for placing, 2 for a form or menu.
		menu(3);
		next(28);
		Emulator.waitUntil("placing what the server's form asked", 5000, () -> gameState() == 24);
		press(LEFT_SOFT);
		assertEquals("cancelled: an empty 41", 0, next(41).payload.length);
		assertEquals(0, gameState());
		menu(8);
		next(68);
		Emulator.waitUntil("the form", 5000, () -> gameState() == 2);
		press(LEFT_SOFT);
		next(41);
		menu(10);
		next(29);
		Emulator.waitUntil("the group menu", 5000, () -> gameState() == 2);
		press(LEFT_SOFT, LEFT_SOFT);
		// Byte 255 in frame 22 reads as -1 in the signed array.
		assertEquals("cancelled: 22 {0, 255}", "[0, -1]", java.util.Arrays.toString(next(22).payload));
		Emulator.waitUntil("the server's box", 5000, () -> "Меню".equals(title()));
		press(RIGHT_SOFT);
		assertEquals("back in the game", 0, gameState());
	}

	static Vector inventory() {
		return GameCanvas.gameScreen.inventory;
	}

	/** Chooses "Использ." on an inventory item: the client starts placing it. */
	static void use(int index) {
		menu(0);
		// Mode 8 is the inventory grid. The first RIGHT_SOFT opens the item's actions with
		// Использ. at index 0, and the second chooses it.
		assertEquals(8, GameCanvas.dialogs.mode);
		for (int i = 0; i < index; i++) {
			press(RIGHT);
		}
		press(RIGHT_SOFT);
		assertEquals("Использ.", 0, GameCanvas.dialogs.gift);
		press(RIGHT_SOFT);
		assertEquals(24, gameState());
	}

	@Test
	public void f_inventoryAndPlacingFromIt() throws Exception {
		Emulator.waitUntil("the items' names", 5000, () -> inventory().size() == 4 && ((Object[]) inventory().elementAt(3))[1] != null);
		assertEquals("Ваза", ((Object[]) inventory().elementAt(2))[1]);
		server.received.clear();

		// A vase: it follows the cursor, the right soft key turns it, FIRE puts it down.
		use(2);
		TileObject vase = (TileObject) field(GameCanvas.gameScreen, GameCanvas2.class, "target");
		look(6, 6);
		Emulator.waitUntil("its sprite", 5000, () -> vase.sprite != null && vase.x == 6);
		press(RIGHT_SOFT, FIRE);
		// Frame 17 is byte 8, then the item code as a little-endian int: 2, 0xEF, 0, 0 is 61186,
		// which is the kind 11 base 61184 plus sprite 2. Then come x 6, y 6 and turn 1 from the
		// RIGHT_SOFT press.
		assertEquals("17 {8, 61186, 6, 6, turn 1}", "[8, 2, -17, 0, 0, 6, 0, 6, 0, 1]", java.util.Arrays.toString(next(17).payload));
		Emulator.waitUntil("the server's vase", 5000, () -> object(101) != null && object(101).kind == 11 && object(101).flags == 1);
		Emulator.waitUntil("used up", 5000, () -> inventory().size() == 3);

		// A floor takes two steps: its corner, then its far corner.
		use(0);
		look(1, 1);
		press(FIRE);
		assertEquals(27, gameState());
		look(2, 3);
		press(FIRE);
		// Worked payload: 60673 is 60672 plus sprite 1, a floor, at x 1 and y 1. setPosition takes
		// w = 2 - 1 = 1 and h = 3 - 1 = 2, so flags = (1 | 2 << 4) << 8 = 33 << 8, giving a low
		// byte 0 and a high byte 33.
		assertEquals("17 {8, 60673, 1, 1, 0, 2x3}", "[8, 1, -19, 0, 0, 1, 0, 1, 0, 0, 33]", java.util.Arrays.toString(next(17).payload));
		// footprint turns those nibbles back into 1 + 1 = 2 by 2 + 1 = 3.
		Emulator.waitUntil("the server's floor", 5000, () -> object(102) != null && object(102).orientX == 2 && object(102).orientY == 3);

		// A creature.
		use(2);
		// With the vase used up, index 2 now holds what was the fourth item.
		look(4, 4);
		press(FIRE);
		Emulator.waitUntil("the server's cat", 5000, () -> object(103) instanceof Creature && "#Кот".equals(((Creature) object(103)).label));

		Emulator.waitUntil("used up", 5000, () -> inventory().size() == 2);

		// Scrolled to the 25th item, then one item less: the grid shows those left.
		java.io.ByteArrayOutputStream counts = new java.io.ByteArrayOutputStream();
		// Frame 14 is a count byte 23, then four bytes per item with ids 100 to 122, so the
		// inventory grows from 2 to 25 entries.
		counts.write(23);
		for (int id = 100; id < 123; id++) {
			counts.write(new byte[] {(byte) id, 0, 1, 0});
		}
		push(14, counts.toByteArray());
		Emulator.waitUntil("25 items named", 20000, () -> inventory().size() == 25 && ((Object[]) inventory().elementAt(24))[1] != null);
		menu(0);
		press(DOWN, DOWN, DOWN, DOWN);
		frame();
		assertEquals(1, field(GameCanvas.dialogs, UiScreen.class, "scrollA"));
		// Frame 15 with id 122 and a zero count drops the last entry while the grid is scrolled,
		// taking 25 to 24; the next frame() paints the shorter list.
		push(15, (byte) 122, (byte) 0, (byte) 0, (byte) 0);
		Emulator.waitUntil("24 items", 5000, () -> inventory().size() == 24);
		frame();
		press(LEFT_SOFT);
	}

	@Test
	public void g1_contactsAndTheUserMenuOfAContactASearchResultAndAPlayer() throws Exception {
		server.received.clear();
		// In a contact's user menu, entry 1 sends 32 with Вася's id 3 as a little-endian int.
		menu(1);
		assertEquals("Контакты", title());
		assertEquals("Вася", texts()[0]);
		press(FIRE);
		assertEquals("the user menu", "Вася", title());
		assertEquals("Удалить из контактов", texts()[4]);
		open(1);
		assertEquals("32 {Вася}", "[3, 0, 0, 0]", java.util.Arrays.toString(next(32).payload));
		Emulator.waitUntil("the server's box", 5000, () -> "Информация".equals(title()));
		press(RIGHT_SOFT);

		menu(6);
		assertEquals("Поиск", title());
		input(1, "ма");
		press(RIGHT_SOFT);
		assertEquals("ма", DataIO.readString(next(67).in()));
		Emulator.waitUntil("the result", 5000, () -> "Поиск (1)".equals(title()));
		press(FIRE);
		assertEquals("Маша", title());
		open(4);
		assertEquals("37 {Маша}", "[5, 0, 0, 0]", java.util.Arrays.toString(next(37).payload));

		look(2, 4);
		// FIRE on player 3 opens its menu here, so the direct mode from c_ is no longer on. Entry
		// 5 sends the complaint as 35 with the id, then the text.
		press(FIRE);
		assertEquals("a player's menu", "Вася", title());
		open(5);
		input(0, "спам");
		press(RIGHT_SOFT);
		InputStream complaint = next(35).in();
		assertEquals(3, DataIO.readInt(complaint));
		assertEquals("спам", DataIO.readString(complaint));
	}

	@Test
	public void g2_mailKey7ForTheFirstUnreadWithRing() throws Exception {
		assertNotNull("the login's mail rang", field(GameCanvas.gameScreen, GameCanvas2.class, "ringtone"));
		server.received.clear();
		press('7');
		assertEquals("the thread", "Привет, cob", title());
		assertEquals("70 {mail 1}", "[1, 0, 0, 0]", java.util.Arrays.toString(next(70).payload));
		press(LEFT_SOFT);
		menu(2);
		assertEquals("Почта", title());
		assertTrue(texts()[1].startsWith("> Администрация"));
		open(0);
		input(1, "Вася");
		input(3, "Встреча");
		input(5, "Завтра в 5");
		// The current ringtone is kept so the test can check that the server's answer replaces it.
		Object ring = field(GameCanvas.gameScreen, GameCanvas2.class, "ringtone");
		press(RIGHT_SOFT);
		next(64);
		Emulator.waitUntil("the answer, ringing", 5000, () -> "Вася: Re: Встреча".equals(lastLine()));
		assertTrue(ring != field(GameCanvas.gameScreen, GameCanvas2.class, "ringtone"));
	}

	@Test
	public void g3_ownProfileAndPhotoUploadThroughFileConnection() throws Exception {
		server.received.clear();
		menu(5);
		assertEquals("Профиль", title());
		open(1);
		// For the player's own profile, 32 carries id -1, all four bytes 255.
		assertEquals("32 {self}", "[-1, -1, -1, -1]", java.util.Arrays.toString(next(32).payload));
		Emulator.waitUntil("the server's box", 5000, () -> "Информация".equals(title()));
		press(RIGHT_SOFT);

		menu(5);
		open(0);
		assertEquals("Добавить фото", title());
		// The JSR-75 browser starts at the card root. Inside it, .. comes first, and entry 1 is
		// photo.png, whose 3 bytes show as 0kb.
		assertEquals("card/", texts()[0]);
		press(FIRE);
		assertEquals("..", texts()[0]);
		open(1);
		assertEquals("Добавить фото(0kb)", title());
		input(0, "Я");
		press(RIGHT_SOFT);
		InputStream photo = next(66).in();
		assertEquals("Я", DataIO.readString(photo));
		// Frame 66 carries the caption, then the file size 3 as an unsigned 16-bit value.
		assertEquals(3, DataIO.readUnsignedShort(photo));

		// A file gone before it is read: the list stays.
		menu(5);
		open(0);
		press(FIRE);
		// The file is deleted between listing and choosing; choosing it then leaves the browser
		// open under its plain title.
		assertTrue(new File(System.getProperty("user.home"), ".microemulator/filesystem/card/photo.png").delete());
		open(1);
		assertEquals("Добавить фото", title());
		press(LEFT_SOFT);
		assertEquals(0, gameState());
	}

	@Test
	public void g4_smilesByKey1() throws Exception {
		press('1');
		assertEquals("the smiles' grid", 6, GameCanvas.dialogs.mode);
		press(RIGHT, FIRE);
		assertEquals("16 {1}", "[1]", java.util.Arrays.toString(next(16).payload));
		Emulator.waitUntil("shown over the player", 5000, () -> (Integer) field(GameCanvas2.player, Creature.class, "effectId") == 1);
	}

	@Test
	public void h_worldMapWithThePlayerMarked() throws Exception {
		menu(9);
		assertEquals(10, GameCanvas.dialogs.mode);
		Image[][] tiles = (Image[][]) field(GameCanvas.dialogs, UiScreen.class, "mapTiles");
		Emulator.waitUntil("the 3x3 tiles (31)", 10000, () -> java.util.Arrays.stream(tiles).flatMap(java.util.Arrays::stream).allMatch(t -> t != null));
		// 2 px per cell from the map's corner: the player's cell, not its pixels.
		int[] rgb = new int[1];
		// The 96-px map is centred and uses 2 px per cell, so the pixel read is (screenWidth - 96)
		// / 2 + 2x - 1 across and the same form down. It comes from the player's cell, not its
		// pixels.
		int sx = (GameCanvas.screenWidth - 96) / 2 + 2 * GameCanvas2.player.x, sy = (GameCanvas.screenHeight - 96) / 2 + 2 * GameCanvas2.player.y;
		frame().getRGB(rgb, 0, 1, sx - 1, sy - 1, 1, 1);
		assertEquals("the green marker", 0x00ff00, rgb[0] & 0xffffff);
		press(RIGHT);
		assertEquals(1, field(GameCanvas.dialogs, UiScreen.class, "scrollA"));
		press(RIGHT_SOFT);
		assertEquals(0, gameState());

		// Closed before its tiles come: they are dropped.
		menu(9);
		press(RIGHT_SOFT);
		// Closing at once leaves tile requests in flight. The test waits for the loader queue to
		// empty and then checks that no console line reports an onLoad error.
		Emulator.waitUntil("the tiles' requests done", 5000, () -> ((ObjectMap) field(null, ObjectLoader.class, "queue")).count == 0);
		for (Object line : (Vector) field(GameCanvas.dialogs, UiScreen.class, "messages")) {
			assertTrue("no error", !((String) ((Object[]) line)[1]).startsWith("onLoad error"));
		}
	}

	@Test
	public void i_serverDialogsAndFormsWithTheirValuesSentBack() throws Exception {
		server.received.clear();
		menu(8);
		Emulator.waitUntil("the server's form", 5000, () -> ("Анкета cob").equals(title()));
		Object[] image = (Object[]) GameCanvas.dialogs.items[2];
		Emulator.waitUntil("its image item (24)", 5000, () -> image[2] instanceof Image);
		input(3, "новое");
		press(DOWN, RIGHT, DOWN, FIRE);
		InputStream reply = next(41).in();
		assertEquals(3, DataIO.readUnsignedByte(reply));
		// The 41 reply holds a count byte 3, then the three field values as short strings.
		assertEquals("новое 1 ok", DataIO.readShortString(reply) + " " + DataIO.readShortString(reply) + " " + DataIO.readShortString(reply));
		Emulator.waitUntil("the server's box", 5000, () -> "Форма".equals(title()));
		assertEquals("Получено: новое, 1, ok", texts()[0]);
		press(RIGHT_SOFT);

		// A two-step menu: an item, then an action on it.
		menu(10);
		Emulator.waitUntil("the group menu", 5000, () -> "Группа cob".equals(title()));
		open(1);
		assertEquals("Действие", title());
		open(1);
		assertEquals("22 {2, Петя, Исключить}", "[2, 1, 1]", java.util.Arrays.toString(next(22).payload));
		Emulator.waitUntil("the server's box", 5000, () -> "Меню".equals(title()));
		press(RIGHT_SOFT);
	}

	@Test
	public void j_timerStatusBarsSoundsAndKey0() throws Exception {
		// progress is a percent. progress2 and progress3 are bar lengths out of 64 px, so 32 is
		// half full.
		assertEquals("percent, bars of 64 px", "75 32 51", field(GameCanvas.dialogs, UiScreen.class, "progress") + " "
				+ field(GameCanvas.dialogs, UiScreen.class, "progress2") + " " + field(GameCanvas.dialogs, UiScreen.class, "progress3"));
		push(15, (byte) 1, (byte) 0, (byte) 100, (byte) 0);
		Emulator.waitUntil("a full bar", 5000, () -> (Integer) field(GameCanvas.dialogs, UiScreen.class, "progress2") == 64);

		server.received.clear();
		Object ring = field(GameCanvas.gameScreen, GameCanvas2.class, "ringtone");
		// Key 0 sends 20 and starts the timer. When the timer ends, the client sends 13, and the
		// server's reply brings a MIDI that replaces the ringtone and becomes SoundPlayer's
		// current player.
		press('0');
		next(20);
		Emulator.waitUntil("the timer", 5000, () -> GameCanvas2.timerDeadline != 0);
		assertNotNull("the end of the timer", server.next(13, 5000));
		Emulator.waitUntil("the server's MIDI playing", 5000, () -> field(GameCanvas.gameScreen, GameCanvas2.class, "ringtone") != ring
				&& field(null, SoundPlayer.class, "currentPlayer") == field(GameCanvas.gameScreen, GameCanvas2.class, "ringtone"));
		assertEquals(0, GameCanvas2.timerDeadline);
	}

	@Test
	public void k_aRemovedCreatureReleasesItsSprite() throws Exception {
		java.util.Hashtable cache = (java.util.Hashtable) field(null, ObjectLoader.class, "cache");
		// The sprite cache key is 128 | 1 << 8 = 384. Each entry is an Object[] whose index 1 is
		// its reference count.
		Object[] sprite = (Object[]) cache.get(128 | 1 << 8);
		int refs = (Integer) sprite[1];
		push(12, (byte) 3, (byte) 0);
		Emulator.waitUntil("one reference less", 5000, () -> (Integer) sprite[1] == refs - 1);
		assertNull(object(3));

		// A kind 33 composite whose one sub-object is none (255) still comes in.
		push(8, (byte) 33, (byte) 77, (byte) 0, (byte) 0, (byte) 0, (byte) 2, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 1, (byte) 255);
		Emulator.waitUntil("composite 77", 5000, () -> object(77) instanceof Creature);
	}

	@Test
	public void z_menuItemBackToTheLoginForm() {
		// Named z_ so that it runs last: menu item 7 logs out, back to state 1 and the login form,
		// with gameScreen cleared.
		menu(7);
		Emulator.waitUntil("the login form", 5000, () -> Main.gameEngine.state == 1 && "Вход".equals(title()));
		assertNull(GameCanvas.gameScreen);
	}
}
