/*
 * Exercises the in-game menu after a single login for the whole class, against a test server whose
 * frames are checked by their type numbers. The @Before method answers a ping and dismisses up to
 * three dialogs, so each test starts on the map whatever ran before. Tests press keys through the
 * Screen helpers and push server messages through VirtlesServer121 and client(). They read the
 * client's private state by reflection through game() and field().
 */
package com.lorvitor;

import static com.lorvitor.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvitor.DataIO;

import stubs.StandInServer.Frame;
import stubs.VirtlesServer121;
import testkit.Emulator;
import unnamed.Widget;

/** The game menu and what it opens: dialogs, placement, inventory, mail, quests, maps, sounds. */
public class GameMenuTest {
	/**
	 * Object ids used in the server messages below; FRIEND is also the target the give list labels
	 * p2 and the complaint frame carries.
	 */
	static final int PLAYER = 1, FRIEND = 2;

	@BeforeClass
	public static void start() throws Exception {
		startWithServer();
		login("alice");
	}

	/** Each test starts on the map with all the stand-in sent handled and no dialog up. */
	@Before
	public void onTheMap() {
		// settle sends a ping and waits for the reply, so every message the server sent earlier
		// has been handled before the dialogs are counted.
		settle();
		// Three tries cover nested dialogs, such as the quest list opened over the menu; if the
		// map is still not back, the assertion after the loop fails.
		for (int i = 0; i < 3 && (GameCanvas2.menu.dialogMenu.getItems() != null || gameScreen() != 0); i++) {
			dismiss();
		}
		assertEquals(0, gameScreen());
	}

	@Test
	public void eachMenuItemOpensItsScreenOrAsksTheServer() throws Exception {
		// Pairs of menu item and expected title, for screens the client builds itself without
		// sending a request.
		String[] local = {"quests", "Квесты", "hist", "История", "inv", "Инвентарь", "search", "Поиск", "cont", "Контакты", "mail", "Почта",
				"smiles", "Смайлы"};
		for (int i = 0; i < local.length; i += 2) {
			menu(local[i]);
			assertEquals(local[i + 1], title());
			dismiss();
			// Leaving the quest list lands on the game menu rather than the map, so a second
			// dismiss is needed.
			if (local[i].equals("quests")) {
				assertEquals("back from the quests is the menu", "Меню", title());
				dismiss();
			}
			assertEquals(0, gameScreen());
		}
		// Triples of item, frame type the client must send, and title of the server's answer. For
		// example, top sends 68 and then waits for the dialog titled Лучшие.
		String[] asks = {"top", "68", "Лучшие", "payment", "68", "Оплата", "info", "68", "Информация", "prof", "32", "Профиль alice", "group", "29",
				"Группа"};
		for (int i = 0; i < asks.length; i += 3) {
			menu(asks[i]);
			assertNotNull(asks[i], server.next(Integer.parseInt(asks[i + 1]), 5000));
			waitForTitle(asks[i + 2]);
			dismiss();
			assertEquals(0, gameScreen());
		}
		menu("map");
		assertEquals("Карта", title());
		// The map request carries a two-byte payload. The own-objects entry sends 28 with an empty
		// payload and leads to screen 24, placement.
		assertEquals(2, server.next(28, 5000).payload.length);
		key(RIGHT_SOFT);
		menu("own");
		assertEquals(0, server.next(28, 5000).payload.length);
		Emulator.waitUntil("placement", 5000, () -> gameScreen() == 24);
		key(LEFT_SOFT);
		assertEquals(0, gameScreen());

		// Leaving through the game menu returns to the login form, and logging in again restores
		// the game, so the tests that follow still find a logged-in client.
		menu("exit");
		Emulator.waitUntil("the login form", 5000, () -> Main.game.state == 0 && "Вход".equals(title()));
		type(3, "pw");
		choose("ok");
		Emulator.waitUntil("the game again", 10000, () -> Main.game.state == 2 && GameCanvas.selectedSprite != null);
	}

	@Test
	public void serverDialogsSendTheirValuesAndPlacementConfirmsCancelsAndRotates() throws Exception {
		VirtlesServer121.dialog(client(), 1, "Значок", "I77");
		Emulator.waitUntil("the icon's dialog", 5000, () -> "Значок".equals(title()));
		// Paints the first item into an off-screen image the size of the canvas, so the icon's
		// draw code runs outside the canvas's own paint.
		items()[0].paint2(javax.microedition.lcdui.Image.createImage(GameCanvas2.width, GameCanvas2.height).getGraphics(), 0, 0, false);
		dismiss();

		menu("info");
		waitForTitle("Информация");
		assertEquals("a back button for ^", true, field(GameCanvas2.menu, MenuScreen.class, "backButton") != null);
		// The image arrives after the dialog is shown, so the test waits until the icon widget's
		// private sprite has one.
		Emulator.waitUntil("the dialog's image", 5000, () -> ((unnamed.ImageSprite) field(items()[2], unnamed.IconWidget.class, "sprite")).image != null);
		type(3, "hello");
		focus(4);
		key(RIGHT);
		focus(5);
		key(RIGHT);
		choose("ok");
		// readReply decodes the 41 answer into strings: the typed text, each picker's value after
		// one RIGHT, then the pressed button's label.
		String[] values = VirtlesServer121.readReply(server.next(41, 5000));
		assertArrayEquals(new String[] {"hello", "2", "1", "ok"}, values);
		waitForTitle("Информация");
		assertEquals("Получено: hello, 2, 1, ok", text(items()[0]));
		choose("ok");

		menu("own");
		Emulator.waitUntil("placement", 5000, () -> gameScreen() == 24);
		// Holds the object being placed, taken from screenData, so its rotation can be checked
		// after RIGHT_SOFT turns it from 0 to 1.
		WorldObject placed = (WorldObject) game("screenData");
		key(RIGHT_SOFT);
		assertEquals("rotated", 1, placed.rotation);
		key(FIRE);
		values = VirtlesServer121.readReply(server.next(41, 5000));
		assertEquals(4, values.length);
		assertEquals("1", values[2]);
		// Id 1001 is the object the server adds after the confirm; object() also looks inside
		// containers.
		Emulator.waitUntil("the placed object", 5000, () -> object(1001) != null);

		menu("own");
		Emulator.waitUntil("placement", 5000, () -> gameScreen() == 24);
		key(LEFT_SOFT);
		// Cancelling placement still sends 41, but with no values, where a confirm sends four.
		assertEquals("a cancel", 0, VirtlesServer121.readReply(server.next(41, 5000)).length);

		// A chat command starts placing an obstacle. The first FIRE moves to screen 27 to size it,
		// and only the second sends the four-value reply.
		chat("#P 16 1");
		Emulator.waitUntil("placement of an obstacle", 5000, () -> gameScreen() == 24);
		key(FIRE);
		assertEquals("an obstacle is sized first", 27, gameScreen());
		key(FIRE);
		assertEquals(4, VirtlesServer121.readReply(server.next(41, 5000)).length);
		assertEquals(0, gameScreen());
	}

	@Test
	public void inventoryUsesGivesAndDropsAndStatBarsFollowTheParams() throws Exception {
		VirtlesServer121.modify(client(), PLAYER, 10, 2, 2, 0, 0);
		VirtlesServer121.modify(client(), FRIEND, 10, 2, 3, 0, 0);
		// Strength reads 60 before the param message. Param 0 then sets it to 50, which the client
		// applies on its own thread, hence the wait.
		assertEquals(60, game("strength"));
		VirtlesServer121.param(client(), 0, 50);
		Emulator.waitUntil("strength 50", 5000, () -> (Integer) game("strength") == 50);

		menu("inv");
		assertEquals("Инвентарь", title());
		assertEquals("the parameter row is focused", 2, GameCanvas2.menu.dialogMenu.focusIndex);
		key(FIRE);
		InputStream in = server.next(17, 5000).in();
		// Frame 17 carries an action byte first: 0 with item 101 and count 1 for a use. The server
		// answers by raising that item's count to 2.
		assertArrayEquals(new int[] {0, 101, 1}, new int[] {DataIO.readUnsignedByte(in), DataIO.readInt(in), DataIO.readUnsignedShort(in)});
		Emulator.waitUntil("2 apples", 5000, () -> count(101) == 2);

		menu("inv");
		focus(0);
		key(FIRE);
		in = server.next(17, 5000).in();
		assertArrayEquals(new int[] {3, 201}, new int[] {DataIO.readUnsignedByte(in), DataIO.readInt(in)});
		Emulator.waitUntil("the item used up", 5000, () -> ((Vector<?>) game("items")).isEmpty());

		menu("inv");
		// A press held for 900 ms opens the item's own dialog, titled with its name and count,
		// instead of using the item as a short FIRE does.
		Main.game.keyPressed(FIRE);
		Thread.sleep(900);
		Main.game.keyReleased(FIRE);
		assertEquals("Яблоко (2)", title());
		assertTrue(java.util.Arrays.asList(labels()).contains("p" + FRIEND));
		focus(0);
		key(RIGHT);
		choose("p" + FRIEND);
		in = server.next(17, 5000).in();
		// Action 13 gives items away: item 101, count 2 and the receiving player's id.
		assertArrayEquals(new int[] {13, 101, 2, FRIEND},
				new int[] {DataIO.readUnsignedByte(in), DataIO.readInt(in), DataIO.readUnsignedShort(in), DataIO.readInt(in)});
		// A count of -1 from count() means no row for item 101 is left.
		Emulator.waitUntil("the apples given away", 5000, () -> count(101) == -1);

		menu("inv");
		Main.game.keyPressed(FIRE);
		Thread.sleep(900);
		Main.game.keyReleased(FIRE);
		choose("drop");
		in = server.next(17, 5000).in();
		// Action 2 drops one of item 102.
		assertArrayEquals(new int[] {2, 102, 1}, new int[] {DataIO.readUnsignedByte(in), DataIO.readInt(in), DataIO.readUnsignedShort(in)});
	}

	/** The count of the parameter with this id, or -1 when there is none. */
	static int count(int id) {
		for (Object entry : (Vector<?>) game("params")) {
			int[] info = (int[]) ((Object[]) entry)[0];
			if (info[0] == id) {
				return info[1];
			}
		}
		return -1;
	}

	@Test
	public void smileysMailQuestsContactsComplaintSearchAndTheWorldMap() throws Exception {
		Emulator.waitUntil("the smiley sheet", 5000, () -> GameCanvas.backImage != null);
		key('1');
		assertEquals("Смайлы", title());
		focus(1);
		key(RIGHT);
		key(FIRE);
		// Key 1 opens the smileys; one step down and one right picks the cell whose code, 5, is
		// the first payload byte of frame 16.
		assertEquals("row 1, column 1", 5, server.next(16, 5000).payload[0]);

		menu("mail");
		choose("newmsg");
		type(1, "Вася");
		type(3, "привет");
		choose("ok");
		InputStream in = server.next(64, 5000).in();
		assertEquals("Вася", DataIO.readString(in));
		assertEquals("привет", DataIO.readShortString(in));
		// The server answers the sent mail with an unread message, which shows as the msg menu
		// entry. Key 7 then opens the mail and sends 70 to mark it read.
		Emulator.waitUntil("the unread badge", 5000, () -> GameCanvas2.menu.findItem("msg") != null);
		key('7');
		assertEquals("Почта", title());
		assertNotNull("read", server.next(70, 5000));
		choose("del");
		assertNotNull("deleted", server.next(65, 5000));

		Emulator.waitUntil("the quest badge", 5000, () -> GameCanvas2.menu.findItem("quest") != null);
		menu("quests");
		choose("7");
		assertEquals(7, DataIO.readUnsignedShort(server.next(44, 5000).in()));
		// Handing in sends 44 with quest 7. The finished line appears in the chat, and key 9 then
		// sends 44 again for the same quest.
		Emulator.waitUntil("the finished quest's line", 5000, () -> WorldTest.lastLine().equals("Завершен квест Квест 7"));
		key('9');
		assertEquals("key 9 hands the finished quest in", 7, DataIO.readUnsignedShort(server.next(44, 5000).in()));
		Emulator.waitUntil("no badge for a done quest", 5000, () -> GameCanvas2.menu.findItem("quest") == null);

		menu("cont");
		assertEquals("Петя (игнор)", text(items()[1]));
		choose("Вася");
		assertEquals("Вася", DataIO.readString(server.next(32, 5000).in()));
		waitForTitle("Профиль Вася");
		// The profile's complaint entry is labelled with ! and the player id; frame 35 carries
		// that id and the typed reason.
		choose("!" + FRIEND);
		assertEquals("the complaint form", "Жаловаться", title());
		type(1, "спам");
		choose("ok");
		in = server.next(35, 5000).in();
		assertEquals(FRIEND, DataIO.readInt(in));
		assertEquals("спам", DataIO.readString(in));

		menu("search");
		type(1, "ва");
		choose("ok");
		in = server.next(67, 5000).in();
		assertEquals("ва", DataIO.readString(in));
		assertEquals(1, DataIO.readUnsignedByte(in));
		waitForTitle("Поиск");
		assertEquals("Онлайн: Вася", text(items()[0]));
		choose("ok");

		menu("map");
		byte[] block = server.next(28, 5000).payload;
		Emulator.waitUntil("the map's tiles (31)", 5000, () -> ((unnamed.ImageSprite[]) field(items()[0], unnamed.ItemList.class, "items"))[0].image != null);
		// The region text is built from the first two bytes of the map request's payload, so it
		// shows which block the client asked for.
		Emulator.waitUntil("the region's text", 5000, () -> ("Регион " + block[0] + ":" + block[1]).equals(text(GameCanvas2.menu.findItem("mapinfo"))));
		key(FIRE);
		assertNotNull("a block picked on the map", server.next(28, 5000));
		key(RIGHT_SOFT);
		assertEquals(0, gameScreen());
	}

	@Test
	public void soundsAreFetchedAndPlayedKeyZeroAndPingAreAnswered() throws Exception {
		// Frame 42 announces sound 1, and the client fetches it with frame 30. Other 30 frames are
		// skipped until one whose second payload byte is 5.
		client().send(42, out -> DataIO.writeUnsignedShort(out, 1));
		Frame get = server.next(30, 5000);
		while (get.payload[1] != 5) {
			get = server.next(30, 5000);
		}
		assertArrayEquals("a GET of sound 1", new byte[] {5, 1, 0, 0, 0}, java.util.Arrays.copyOfRange(get.payload, 1, 6));
		Emulator.waitUntil("the player", 5000, () -> field(null, MusicPlayer.class, "player") != null);

		// Key 0 sends frame 20, and a 21 from the server is answered with a 21.
		Main.game.keyPressed('0');
		assertNotNull(server.next(20, 5000));
		client().send(21, new byte[0]);
		assertNotNull(server.next(21, 5000));
	}
}
