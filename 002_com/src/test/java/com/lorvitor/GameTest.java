/*
 * Drives the running app through the emulator and checks each in-game job against a local
 * VirtlesServer92. The class setup starts the server, points the app at it, puts a photo into the
 * emulated phone's file system, logs in as bob and waits for the map. The tests run in name order
 * and share that one session and the map's state, so each must leave the map on screen 0 for the
 * next, and z_exitToTheLoginForm ends the session last. Helpers turn tile coordinates into scroll
 * positions and taps, drive menus and text boxes with simulated keys, and read what the client
 * sent, frame by frame by message code, decoding payloads with DataIO.
 */
package com.lorvitor;

import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.FIRE;
import static com.lorvitor.MenuTest.LEFT_SOFT;
import static com.lorvitor.MenuTest.RIGHT;
import static com.lorvitor.MenuTest.RIGHT_SOFT;
import static com.lorvitor.MenuTest.text;
import static com.lorvitor.MenuTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.StandInServer.Frame;
import stubs.VirtlesServer92;
import testkit.Emulator;
import unnamed.Item;
import unnamed.TextItem;

/** The game jobs against the stand-in server, each from the map and back to it, after one login. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	/**
	 * Ids of objects on the map the server sends at login; cell(id) finds them, and the tests rely
	 * on their kinds: FLOOR is a GameObject, CAR a Creature, OTHER the creature named Вася.
	 */
	static final int PLAYER = 1, PET = 2, OTHER = 3, DECOR = 10, CAR = 11, FLOOR = 20;
	static VirtlesServer92 server;
	static File photo;

	@BeforeClass
	public static void start() throws Exception {
		server = new VirtlesServer92(0, new File("src/main/resources"));
		// Set before Emulator.start, so the app launched below already sees the server's address.
		System.setProperty("lorvitor.server", server.address());
		// The phone's file system for the photo upload: MicroEmulator's under user.home.
		File home = Files.createTempDirectory("virtles92").toFile();
		// Must come before Emulator.start, because the emulated file system is rooted under
		// user.home; the folder c/ then appears in the photo browser in
		// j_photoUploadThroughFileConnection.
		System.setProperty("user.home", home.getPath());
		photo = new File(home, ".microemulator/filesystem/c/photo.png");
		photo.getParentFile().mkdirs();
		// The copy's length is what j_photoUploadThroughFileConnection expects in the upload frame
		// and in the server's line.
		Files.copy(new File("src/main/resources/img/back.png").toPath(), photo.toPath());

		// The --impl argument loads the file-connection implementation, which the photo browser
		// needs.
		Emulator.start("com.lorvitor.Main", "--impl", "org.microemu.cldc.file.FileSystem");
		Emulator.waitUntil("the main menu", 10000, () -> Main.screen != null && Main.screen.state == 1 && MenuScreen2.showing);
		// The credentials go straight into Game's fields, and entry 0 opens the login form with
		// them; RIGHT_SOFT then submits it.
		Game.login = "bob";
		Game.password = "pw";
		MenuTest.open(0);
		Main.screen.keyPressed(RIGHT_SOFT);
		Emulator.waitUntil("the map and the items' names", 10000, () -> Main.screen.state == 3 && MapCanvas.activeCell != null
				&& Game.menuScreen.console.items.length >= 3);
	}

	@Before
	public void onTheMap() {
		// A test that ends off the map makes every later test fail here. Clearing the received
		// frames means sent(code) sees only frames from the current test.
		assertEquals(0, Game.mapCanvas.screen);
		server.received.clear();
	}

	/**
	 * Writes a private int field by reflection; m_boxTimerSoundsNumbersMotionAndLinks uses it to
	 * zero Creature.damage.
	 */
	static void setField(Object owner, Class<?> type, String name, int value) throws Exception {
		java.lang.reflect.Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	static WorldObject cell(int id) {
		return Game.mapCanvas.findCellById(id);
	}

	/** Scrolls tile x, y to the screen's centre. */
	static void lookAt(int x, int y) {
		// Tiles are projected 32 pixels across per unit of x - y and 16 down per unit of x + y,
		// plus 16 to reach the tile's middle. For tile 4, 2 this gives scrollX = 64 - width/2 and
		// scrollY = 112 - height/2, which puts the point (64, 112) at the screen's centre.
		MapCanvas.scrollX = (x - y) * 32 - Game.screenWidth / 2;
		MapCanvas.scrollY = (x + y) * 16 + 16 - Game.screenHeight / 2;
	}

	/** Taps tile x, y. */
	static void tap(int x, int y) {
		lookAt(x, y);
		// Pressing and releasing at the same point with no drag in between counts as a tap; a drag
		// scrolls instead, as b_mapWeatherHudAndScrolling shows.
		Main.screen.pointerPressed(Game.screenWidth / 2, Game.screenHeight / 2);
		Main.screen.pointerReleased(Game.screenWidth / 2, Game.screenHeight / 2);
	}

	/** Opens the in-game menu's entry. */
	static void menu(int index) {
		Main.screen.keyPressed(LEFT_SOFT);
		// LEFT_SOFT on the map opens the in-game menu; this check stops the test early if some
		// other screen was showing.
		assertEquals("Меню", title());
		select(index);
	}

	/** Moves the highlight of the menu shown to the entry and presses FIRE. */
	static void select(int index) {
		// Sets the highlight directly instead of stepping to it with arrow keys.
		Game.menuScreen.setSelected(index);
		Main.screen.keyPressed(FIRE);
	}

	/** Types into the phone's text box opened by the key, then OK. */
	static void type(int key, String text) {
		// With the native box switched on, the key opens a TextBox that MenuScreen2 keeps in its
		// private textBox field. The helper fills that box and passes okCommand to commandAction,
		// as if OK had been chosen.
		MenuScreen2.useNativeTextBox = true;
		Main.screen.keyPressed(key);
		TextBox box = (TextBox) field(Game.menuScreen, MenuScreen2.class, "textBox");
		box.setString(text);
		Game.menuScreen.commandAction(FormsTest.command("okCommand"), box);
	}

	static void chat(String text) {
		// RIGHT_SOFT on the map opens the chat input.
		type(RIGHT_SOFT, text);
	}

	static InputStream sent(int code) throws InterruptedException {
		// A null from server.next means no frame with this code arrived within five seconds, and
		// the assertion fails. Callers must read the returned stream's fields in the order the
		// client wrote them.
		Frame f = server.next(code, 5000);
		assertNotNull("code " + code + " sent", f);
		return f.in();
	}

	static String lastLine() {
		Item[] lines = Game.menuScreen.console.items;
		return text(lines[lines.length - 1]);
	}

	/** Waits for the console line, among the lines that were not there before. */
	static void waitLine(String line, Item... before) {
		java.util.List<Item> old = java.util.Arrays.asList(before);
		Emulator.waitUntil("the line " + line, 5000, () -> {
			for (Item item : Game.menuScreen.console.items) {
				if (text(item).equals(line) && !old.contains(item)) {
					return true;
				}
			}
			return false;
		});
	}

	/** Key 0 (code 20), pressed by the action, starts the server's one-second timer; waits for its end. */
	static void timerRun(Runnable key0) throws Exception {
		// Takes the console snapshot before the action, so an earlier "Время вышло" line cannot
		// end the wait.
		Item[] before = Game.menuScreen.console.items;
		key0.run();
		sent(20);
		// Expects the client's code-13 frame after code 20 and before the server's line.
		sent(13);
		waitLine("Время вышло", before);
	}

	static void waitTitle(String title) {
		// Server boxes arrive asynchronously, so the title is polled rather than read once.
		Emulator.waitUntil("the box " + title, 5000, () -> title.equals(title()));
	}

	@Test
	public void b_mapWeatherHudAndScrolling() throws Exception {
		assertTrue(cell(FLOOR) instanceof GameObject);
		assertEquals(8, cell(FLOOR).primaryFrame);
		assertTrue(cell(DECOR) instanceof GameObject && cell(CAR) instanceof Creature);
		assertEquals("Вася", ((Creature) cell(OTHER)).name);
		Weather weather = (Weather) field(null, MapCanvas.class, "background");
		// The weather colour and the HUD values below are the ones the server sent with the map.
		assertEquals(-6242096, weather.color);
		assertNotNull("weather tiles", weather.image);
		assertEquals(75, field(Game.mapCanvas, MapCanvas.class, "healthPercent"));
		assertEquals(1234, field(Game.mapCanvas, MapCanvas.class, "moneyAmount"));
		// Paints one frame into an off-screen image; any pure red pixels count as the health bar
		// drawn, and any pure blue as the money drawn.
		Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
		Game.mapCanvas.paint(frame.getGraphics());
		assertTrue("health drawn", Emulator.count(frame, 0xff0000) > 0);
		assertTrue("money drawn", Emulator.count(frame, 0x0000ff) > 0);

		int x = MapCanvas.scrollX;
		Main.screen.keyPressed(RIGHT);
		// Holding RIGHT keeps scrolling, so the wait only asks for more than 20 pixels of
		// movement.
		Emulator.waitUntil("scrolling right", 2000, () -> MapCanvas.scrollX > x + 20);
		Main.screen.keyReleased(RIGHT);
		// Lets the key scroll stop after release, so the drag check starts from a still scrollY.
		Thread.sleep(500);
		int y = MapCanvas.scrollY;
		Main.screen.pointerPressed(100, 100);
		Main.screen.pointerDragged(100, 60);
		Main.screen.pointerReleased(100, 60);
		// Dragging the pointer 40 pixels up raises scrollY by exactly 40.
		assertEquals("dragged up 40", y + 40, MapCanvas.scrollY);

		// A sequence whose length byte has bit 7 set holds its last frame: frames 4 then 5.
		SpriteSheet sheet = cell(PET).typeInfo;
		byte[] userData = sheet.userData;
		// 0x82 is a length of 2 with bit 7 set, followed by frames 4 and 5. Time 0 gives frame 4,
		// and time 7, past the sequence's end, stays on 5.
		sheet.userData = new byte[] { 17, (byte) 0x82, 4, 5 };
		try {
			assertEquals(4, cell(PET).lookupFrame(0, 3, 0));
			assertEquals("the last frame held", 5, cell(PET).lookupFrame(0, 3, 7));
		} finally {
			sheet.userData = userData;
		}
	}

	@Test
	public void c_controlAndSwitchingToAnotherOwnCreature() throws Exception {
		// At the start the player is active and both own creatures are locked. Tapping the pet at
		// 4, 2 hands control to it, and tapping the player at 2, 2 takes control back.
		assertTrue(MapCanvas.activeCell == cell(PLAYER) && cell(PLAYER).locked && cell(PET).locked);
		tap(4, 2);
		assertTrue("the pet taken over", MapCanvas.activeCell == cell(PET));
		tap(2, 2);
		assertTrue(MapCanvas.activeCell == cell(PLAYER));

		// The server gives control of the pet (9): the player is let go, the pet active and centred.
		Thread.sleep(500); // any scrolling comes to rest
		// Looking away to 7, 7 first means the centring check below shows that the client
		// scrolled.
		lookAt(7, 7);
		// Code 9 carries the id of the creature to control, written as an int.
		server.clients().get(0).send(9, out -> DataIO.writeInt(out, PET));
		Emulator.waitUntil("the pet in control", 5000, () -> MapCanvas.activeCell == cell(PET));
		assertFalse(cell(PLAYER).locked);
		int[] pos = ((Creature) cell(PET)).getPosition();
		assertEquals("centred on the pet", pos[0] - pos[1] - Game.screenWidth / 2, MapCanvas.scrollX);
		server.clients().get(0).send(9, out -> DataIO.writeInt(out, PLAYER));
		// Code 23 for the pet follows; the wait expects the pet locked again and the player
		// active.
		server.clients().get(0).send(23, out -> DataIO.writeInt(out, PET));
		Emulator.waitUntil("the player back in control", 5000, () -> MapCanvas.activeCell == cell(PLAYER) && cell(PET).locked);
	}

	@Test
	public void d_walkingByTapAndFire() throws Exception {
		tap(3, 4);
		// The walk request, code 5, carries the target tile as two unsigned shorts, x then y.
		InputStream in = sent(5);
		assertEquals(3, DataIO.readUnsignedShort(in));
		assertEquals(4, DataIO.readUnsignedShort(in));
		// Positions are in pixels at 32 per tile, so tile 3, 4 is posX 96 and posY 128.
		Emulator.waitUntil("the walk", 5000, () -> cell(PLAYER).posX == 3 << 5 && cell(PLAYER).posY == 4 << 5);
		lookAt(1, 3);
		// FIRE walks to the tile under the screen's centre, here 1, 3.
		Main.screen.keyPressed(FIRE);
		Main.screen.keyReleased(FIRE);
		in = sent(5);
		assertEquals(1, DataIO.readUnsignedShort(in));
		assertEquals(3, DataIO.readUnsignedShort(in));
		Emulator.waitUntil("the walk", 5000, () -> cell(PLAYER).posX == 1 << 5 && cell(PLAYER).posY == 3 << 5);
	}

	@Test
	public void e_objectActions() throws Exception {
		tap(5, 5);
		// Code 6 carries the action mode as a byte, then the object's id; the server answers with
		// a console line.
		InputStream in = sent(6);
		assertEquals(0, DataIO.readUnsignedByte(in));
		assertEquals(DECOR, DataIO.readInt(in));
		waitLine("Действие 0: объект 10");
		// '#' switches to action mode 1 for the next tap. The second '#' switches it back, so
		// later taps send mode 0.
		Main.screen.keyPressed('#');
		tap(5, 5);
		assertEquals("action mode", 1, sent(6).read());
		Main.screen.keyPressed('#');

		lookAt(5, 5);
		// Holding the pointer down opens the "Дополнительно" menu before the release; entry 1 then
		// sends action 2 for the same object.
		Main.screen.pointerPressed(Game.screenWidth / 2, Game.screenHeight / 2);
		waitTitle("Дополнительно");
		Main.screen.pointerReleased(Game.screenWidth / 2, Game.screenHeight / 2);
		select(1);
		in = sent(6);
		assertEquals("Редактировать", 2, DataIO.readUnsignedByte(in));
		assertEquals(DECOR, DataIO.readInt(in));

		timerRun(() -> Main.screen.keyPressed('0'));
	}

	@Test
	public void f_userMenuOfANamedCreature() throws Exception {
		// Tapping a named creature opens a menu titled with its name. Entries 1 and 2 send codes
		// 32 and 33 with the creature's id, and each opens a server box.
		tap(2, 5);
		assertEquals("Вася", title());
		select(1);
		assertEquals(OTHER, DataIO.readInt(sent(32)));
		waitTitle("Информация");
		Main.screen.keyPressed(RIGHT_SOFT);

		tap(2, 5);
		select(2);
		assertEquals(OTHER, DataIO.readInt(sent(33)));
		waitTitle("Фотографии");
		Main.screen.keyPressed(RIGHT_SOFT);

		tap(2, 5);
		select(3);
		assertEquals("Инвентарь", title());
		// Picking the item opens its dialog, whose row 2 offers the gift. RIGHT_SOFT then sends
		// code 17 with action 12, item 101, count 1 and the receiver's id.
		select(2); // Яблоко
		assertEquals("Сделать подарок", text(Game.menuScreen.menu.items[2]));
		Main.screen.keyPressed(RIGHT_SOFT);
		InputStream in = sent(17);
		assertEquals(12, DataIO.readUnsignedByte(in));
		assertEquals(101, DataIO.readInt(in));
		assertEquals(1, DataIO.readUnsignedShort(in));
		assertEquals(OTHER, DataIO.readInt(in));
		waitLine("Подарок для Вася");

		tap(2, 5);
		// Entry 4 toggles the contact: its label says remove while Вася is a contact, and the code
		// sent is 38 to remove and 37 to add.
		assertEquals("Удалить из контактов", text(Game.menuScreen.menu.items[4]));
		select(4);
		assertEquals(OTHER, DataIO.readInt(sent(38)));
		tap(2, 5);
		assertEquals("Добавить в контакты", text(Game.menuScreen.menu.items[4]));
		select(4);
		assertEquals(OTHER, DataIO.readInt(sent(37)));

		tap(2, 5);
		select(5);
		assertEquals("Жаловаться (Вася)", title());
		// FIRE opens the complaint's text box. Code 35 then carries the creature's id and the
		// text.
		type(FIRE, "спам");
		Main.screen.keyPressed(RIGHT_SOFT);
		in = sent(35);
		assertEquals(OTHER, DataIO.readInt(in));
		assertEquals("спам", DataIO.readString(in));

		tap(2, 5);
		// Entry 0 opens a mail form with the name in field 1; LEFT_SOFT leaves it without sending.
		select(0);
		assertEquals("the mail form to Вася", "Вася", Game.menuScreen.getItemLabel(1));
		Main.screen.keyPressed(LEFT_SOFT);
	}

	@Test
	public void g_chatPrefixesLocalCommandsAndHistory() throws Exception {
		chat("привет");
		// Plain chat text goes out as code 10, and the server echoes it back with the login in
		// front.
		assertEquals("привет", DataIO.readString(sent(10)));
		waitLine("bob: привет");
		chat("*всем");
		// Reopening the chat after a line that starts with "*" keeps that prefix in the box;
		// cancelCommand closes the box without sending.
		Main.screen.keyPressed(RIGHT_SOFT);
		TextBox box = (TextBox) field(Game.menuScreen, MenuScreen2.class, "textBox");
		assertEquals("the prefix kept", "*", box.getString());
		Game.menuScreen.commandAction(FormsTest.command("cancelCommand"), box);

		// Lines that start with "/" are handled by the client itself. "/n" toggles echoEnabled,
		// "/w" centres on the active creature, "/#" toggles action mode as '#' does, "/0" acts as
		// key 0, and anything else prints "Unknown command".
		chat("/n");
		assertFalse(MapCanvas.echoEnabled);
		chat("/n");
		assertTrue(MapCanvas.echoEnabled);
		lookAt(7, 7);
		chat("/w");
		int[] pos = ((Creature) MapCanvas.activeCell).getPosition();
		assertEquals("centred on the player", pos[0] - pos[1] - Game.screenWidth / 2, MapCanvas.scrollX);
		chat("/#");
		assertEquals(1, field(Game.mapCanvas, MapCanvas.class, "actionMode"));
		// The second "/#" puts action mode back to 0 for the tests that follow.
		chat("/#");
		timerRun(() -> chat("/0"));
		chat("/x");
		assertEquals("Unknown command", lastLine());

		// '3' opens the console history, which ends with the newest line.
		Main.screen.keyPressed('3');
		assertEquals("История", title());
		Item[] history = Game.menuScreen.menu.items;
		assertEquals("Unknown command", text(history[history.length - 1]));
		Main.screen.keyPressed(RIGHT_SOFT);
	}

	@Test
	public void h_emotionsAndInventory() throws Exception {
		Main.screen.keyPressed('1');
		assertEquals("Смайлы", title());
		// Entry 3 of the smileys sends code 16 with the byte 3, and the server shows effect 3 over
		// the player.
		select(3);
		assertEquals(3, DataIO.readUnsignedByte(sent(16)));
		Emulator.waitUntil("the emotion over the player", 5000, () -> (Integer) field(cell(PLAYER), Creature.class, "effectIndex") == 3);

		menu(0);
		assertEquals("Инвентарь", title());
		// The equipped slots come first, each with a label such as "rh", followed by the items;
		// the highlight starts on the first item, at index 3.
		assertEquals("Снять", text(Game.menuScreen.menu.items[0]));
		assertEquals("rh", Game.menuScreen.menu.items[1].label);
		assertEquals("Яблоко (2)", text(Game.menuScreen.menu.items[3]));
		assertEquals("Меч (1)", text(Game.menuScreen.menu.items[4]));
		assertEquals("the first item selected", 3, Game.menuScreen.menu.selectedIndex);
		// FIRE opens the item's dialog. RIGHT raises the count to 2, DOWN moves to the action row,
		// and RIGHT selects throwing away, which RIGHT_SOFT confirms as action 2 for item 101 with
		// count 2.
		Main.screen.keyPressed(FIRE);
		Main.screen.keyPressed(RIGHT); // 2
		Main.screen.keyPressed(DOWN);
		Main.screen.keyPressed(RIGHT); // Выбросить
		Main.screen.keyPressed(RIGHT_SOFT);
		InputStream in = sent(17);
		assertEquals(2, DataIO.readUnsignedByte(in));
		assertEquals(101, DataIO.readInt(in));
		assertEquals(2, DataIO.readUnsignedShort(in));
		waitLine("Яблоко (-2)");

		menu(0);
		// With both apples thrown away, the sword moves up to index 3.
		assertEquals("Яблоко gone", "Меч (1)", text(Game.menuScreen.menu.items[3]));
		select(3);
		Main.screen.keyPressed(RIGHT_SOFT); // use 1
		in = sent(17);
		// Using the sword sends action 0 for item 102. The server's answer fills slot 2 of
		// rightHand.
		assertEquals(0, DataIO.readUnsignedByte(in));
		assertEquals(102, DataIO.readInt(in));
		waitLine("Меч (-1)");
		Emulator.waitUntil("the sword in the right hand", 5000, () -> ((Object[]) field(null, MapCanvas.class, "rightHand"))[2] != null);

		menu(0);
		// Selecting the right-hand slot sends action 3 with the slot number 8.
		select(1);
		in = sent(17);
		assertEquals(3, DataIO.readUnsignedByte(in));
		assertEquals("the right hand", 8, DataIO.readInt(in));

		// An item in the left hand while the right one is empty gets its name and image.
		java.lang.reflect.Field rightHand = MapCanvas.class.getDeclaredField("rightHand");
		rightHand.setAccessible(true);
		// rightHand is emptied first, so the code-15 update has to fill leftHand rather than the
		// right hand.
		rightHand.set(null, null);
		server.clients().get(0).send(15, out -> {
			DataIO.writeInt(out, 10);
			DataIO.writeInt(out, 102);
		});
		Emulator.waitUntil("the sword in the left hand", 5000, () -> {
			Object[] hand = (Object[]) field(null, MapCanvas.class, "leftHand");
			return hand != null && hand[2] != null;
		});
	}

	@Test
	public void i_contactsMailSearchAndProfile() throws Exception {
		menu(1);
		assertEquals("Контакты", title());
		// Entry 0 of the contact list opens that contact's user menu.
		select(0);
		assertEquals("Вася", title());
		Main.screen.keyPressed(LEFT_SOFT);

		menu(2);
		assertEquals("Почта", title());
		select(0);
		// The mail form's fields are filled in order (receiver, subject, body), with DOWN moving
		// between them.
		type(FIRE, "Петя");
		Main.screen.keyPressed(DOWN);
		type(FIRE, "Тема");
		Main.screen.keyPressed(DOWN);
		// The body has a newline and a long run of one letter, so that the text has to be wrapped
		// when it is shown.
		String body = "Привет всем\nшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшшш";
		type(FIRE, body);
		Main.screen.keyPressed(RIGHT_SOFT);
		// Code 64 carries the receiver and subject as strings and the body as a short string. The
		// server replies with a letter that '7' opens as unread mail.
		InputStream in = sent(64);
		assertEquals("Петя", DataIO.readString(in));
		assertEquals("Тема", DataIO.readString(in));
		assertEquals(body, DataIO.readShortString(in));
		waitLine("Петя: Re: Тема");
		Main.screen.keyPressed('7');
		assertEquals("the unread mail opened", "Re: Тема", title());
		TextItem text = (TextItem) Game.menuScreen.menu.items[2];
		assertEquals("Привет всем", text.lines[0]);
		// If one more letter no longer fits in width - 2, the long word was broken at the last
		// letter that fits.
		assertTrue("the long word broken where it overflows", Game.fonts[0].stringWidth(text.lines[1] + "ш") > text.width - 2);
		// Opening the letter sends code 70 with its id 1; deleting it sends code 65 with the same
		// id.
		assertEquals(1, DataIO.readInt(sent(70)));
		Main.screen.keyPressed(RIGHT_SOFT);
		select(1); // Удалить
		assertEquals(1, DataIO.readInt(sent(65)));

		menu(6);
		assertEquals("Поиск", title());
		type(FIRE, "ма");
		Main.screen.keyPressed(RIGHT_SOFT);
		in = sent(67);
		assertEquals("ма", DataIO.readString(in));
		assertEquals("online", 1, DataIO.readUnsignedByte(in));
		waitTitle("Поиск (1)");
		select(0);
		assertEquals("Маша", title());
		Main.screen.keyPressed(LEFT_SOFT);

		// Profile entries 1 to 4 send these codes, and slot 0 is unused here because entry 0 is
		// the photo upload. Entries 1 and 2 send -1 as the id, meaning the player's own profile,
		// and every entry ends on box screen 12.
		int[] codes = { 0, 32, 33, 72, 69 };
		for (int i = 1; i < codes.length; i++) {
			menu(5);
			assertEquals("Профиль", title());
			select(i);
			in = sent(codes[i]);
			if (i < 3) {
				assertEquals("own profile", -1, DataIO.readInt(in));
			}
			Emulator.waitUntil("the box", 5000, () -> Game.mapCanvas.screen == 12);
			Main.screen.keyPressed(RIGHT_SOFT);
		}
	}

	@Test
	public void j_photoUploadThroughFileConnection() throws Exception {
		menu(5);
		select(0);
		assertEquals("Добавить фото", title());
		// index fails the test if the entry is not listed, so each step also checks the browser's
		// listing.
		select(index("c/"));
		select(index("photo.png"));
		assertEquals("Добавить фото(0kb)", title());
		type(FIRE, "кот");
		Main.screen.keyPressed(RIGHT_SOFT);
		// Code 66 carries the caption, then the file's length as an unsigned short.
		InputStream in = sent(66);
		assertEquals("кот", DataIO.readString(in));
		assertEquals(photo.length(), DataIO.readUnsignedShort(in));
		waitLine("Фото «кот»: " + photo.length() + " байт");

		// A file that cannot be read any more: the browser stays in its folder.
		menu(5);
		select(0);
		select(index("c/"));
		assertTrue(photo.delete());
		// The deleted file cannot be opened, so the title stays on the bare "Добавить фото" and
		// the folder stays listed. ".." then goes up, and index("c/") checks the parent listing.
		select(index("photo.png"));
		assertEquals("Добавить фото", title());
		select(index(".."));
		index("c/");
		Main.screen.keyPressed(LEFT_SOFT);
	}

	/**
	 * Returns the first item whose painted text equals the entry, and throws AssertionError when
	 * there is none.
	 */
	static int index(String entry) {
		Item[] items = Game.menuScreen.menu.items;
		for (int i = 0; i < items.length; i++) {
			if (text(items[i]).equals(entry)) {
				return i;
			}
		}
		throw new AssertionError(entry + " not listed");
	}

	@Test
	public void k_minimapOfTiles() throws Exception {
		menu(8);
		assertEquals("Карта", title());
		Object map = Game.menuScreen.menu.items[0];
		// The map view holds a 3 by 3 array of tiles, and the wait ends only when every slot is
		// filled.
		Emulator.waitUntil("the 3x3 tiles", 10000, () -> {
			for (Object tile : (Object[]) field(map, unnamed.MapView.class, "tiles")) {
				if (tile == null) {
					return false;
				}
			}
			return true;
		});
		InputStream in = sent(30);
		assertEquals(32, DataIO.readUnsignedByte(in));
		assertEquals(31, DataIO.readUnsignedByte(in));
		int id = DataIO.readInt(in);
		// The tile id holds the column in its low 12 bits and the row above them. Each must lie
		// from 2 to 4, the 3 by 3 block around 50, 50.
		assertTrue("3x3 around location 50,50: columns and rows 2 to 4", (id & 0xfff) - 2 >= 0 && (id & 0xfff) - 2 < 3 && (id >> 12) - 2 >= 0 && (id >> 12) - 2 < 3);
		Main.screen.keyPressed(RIGHT_SOFT);
	}

	@Test
	public void l_serverFormsAndPlacement() throws Exception {
		menu(7);
		// Entry 7 sends code 68 with the byte 0, and the server answers with a form.
		assertEquals(0, sent(68).read());
		waitTitle("Информация");
		Item[] items = Game.menuScreen.menu.items;
		assertEquals("Игрок bob", text(items[0]));
		assertEquals(0xff0000, ((unnamed.TextItem) items[1]).color);
		// The form's image loads later, and its item's height reaches 32 only once the image is
		// in.
		Emulator.waitUntil("the form's image", 5000, () -> items[2].getHeight() == 32);
		assertEquals("bob", Game.menuScreen.getItemLabel(3));
		// RIGHT on row 4 changes its choice to option 1. RIGHT_SOFT on row 5 submits, and code 41
		// carries the values, which ShooterServer.readFormReply splits into a list.
		Game.menuScreen.setSelected(4);
		Main.screen.keyPressed(RIGHT); // два
		Game.menuScreen.setSelected(5);
		Main.screen.keyPressed(RIGHT_SOFT);
		assertEquals("[bob, 1, ok]", java.util.Arrays.toString(stubs.ShooterServer.readFormReply(server.next(41, 5000))));
		Emulator.waitUntil("the server's box", 5000, () -> Game.mapCanvas.screen == 12);
		assertEquals("Получено: bob, 1, ok", text(Game.menuScreen.menu.items[0]));
		Main.screen.keyPressed(RIGHT_SOFT);

		menu(9);
		waitTitle("Группа");
		Main.screen.keyPressed(LEFT_SOFT);
		// Cancelling a server screen with LEFT_SOFT sends code 41 with an empty payload.
		assertEquals("cancel", 0, server.next(41, 5000).payload.length);

		menu(3);
		// Entry 3 sends code 28 and opens the placing screen, 24; the second time it is opened, no
		// code-28 check is made.
		sent(28);
		Emulator.waitUntil("placing", 5000, () -> Game.mapCanvas.screen == 24);
		Main.screen.keyPressed(LEFT_SOFT);
		assertEquals("cancel", 0, server.next(41, 5000).payload.length);
		menu(3);
		Emulator.waitUntil("placing", 5000, () -> Game.mapCanvas.screen == 24);
		// RIGHT_SOFT rotates to rotation 1. The first tap, at 3, 2, fixes the start and opens
		// sizing screen 27, and the second, at 3, 5, fixes the end. The reply is [3, 2, 1, 4]:
		// rows 2 to 5 make a length of 4.
		Main.screen.keyPressed(RIGHT_SOFT); // rotate
		lookAt(3, 2);
		Thread.sleep(200);
		tap(3, 2);
		assertEquals("sizing", 27, Game.mapCanvas.screen);
		lookAt(3, 5);
		Thread.sleep(200);
		tap(3, 5);
		String[] values = stubs.ShooterServer.readFormReply(server.next(41, 5000));
		assertEquals("placed at 3,2, rotation 1, length 4", "[3, 2, 1, 4]", java.util.Arrays.toString(values));
		Emulator.waitUntil("the server's box", 5000, () -> Game.mapCanvas.screen == 12);
		Main.screen.keyPressed(RIGHT_SOFT);
	}

	@Test
	public void m_boxTimerSoundsNumbersMotionAndLinks() throws Exception {
		// Zeroing damage and stopping the music first means the 5 and the player seen below come
		// from this timer run.
		setField(cell(PLAYER), Creature.class, "damage", 0);
		MidiPlayer.stopPlayer();
		timerRun(() -> Main.screen.keyPressed('0'));
		assertEquals("the floating number", 5, field(cell(PLAYER), Creature.class, "damage"));
		Emulator.waitUntil("the music", 5000, () -> field(null, MidiPlayer.class, "player") != null);

		// The "#7" chat lines cause a move whose results are checked: the first ends on tile 3, 3
		// with rotation 1 and pose 2, the second on x 4 with rotation 2.
		chat("#7 4 3 3 1 2");
		Emulator.waitUntil("the move with pose", 5000, () -> cell(PLAYER).posX == 3 << 5 && cell(PLAYER).posY == 3 << 5);
		assertEquals(1, cell(PLAYER).rotation);
		assertEquals(2, cell(PLAYER).pose);
		chat("#7 3 4 3 2");
		Emulator.waitUntil("the move", 5000, () -> cell(PLAYER).posX == 4 << 5 && cell(PLAYER).rotation == 2);

		tap(6, 2);
		// Tapping the car at 6, 2 puts the player inside it as a child of the car; the car itself
		// stays at posX 192.
		Emulator.waitUntil("in the car", 5000, () -> ((Creature) cell(CAR)).findChild(PLAYER) != null);
		Thread.sleep(200);
		assertEquals("the car stays where it stands", 6 << 5, cell(CAR).posX);
		// A second tap on the car takes the player out, and cell(PLAYER) finds the player on the
		// map again.
		tap(6, 2);
		Emulator.waitUntil("out of the car", 5000, () -> ((Creature) cell(CAR)).findChild(PLAYER) == null && cell(PLAYER) != null);
	}

	@Test
	public void z_exitToTheLoginForm() throws Exception {
		// Entry 11 leaves the game for the login form (state 1), and the server then lists no
		// clients.
		menu(11);
		Emulator.waitUntil("the login form", 5000, () -> Main.screen.state == 1 && "Вход".equals(title()));
		Emulator.waitUntil("the connection closed", 5000, () -> server.clients().isEmpty());
	}
}
