/*
 * Checks the map screen after one login shared by every test in the class. It covers painting, the
 * weather and countdown, scrolling, picking, control, movement, containers, sprite animation and
 * chat. Each test drives the client by sending coded packets or pressing keys and taps, then polls
 * the static game state or a painted frame. It also reads what the client sends back through
 * server.next. Because the session and map persist between tests, tests that change shared state
 * such as sprites, name display or hints put it back.
 */
package com.lorvitor;

import static com.lorvitor.Screen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvitor.DataIO;

import stubs.VirtlesServer121;
import testkit.Emulator;
import unnamed.LabelWidget;
import unnamed.Widget;

/** The map after a login: the scene, picking, control, movement and chat, against the stand-in. */
public class WorldTest {
	/**
	 * Object ids on the map, used throughout the tests; ids 50 to 52 and 60 are looked up directly
	 * as well.
	 */
	static final int PLAYER = 1, FRIEND = 2, TRADER = 3, DECOR = 50, SPEAKER = 52, CART = 60, FLOOR = 100;
	/** The colours of the two frames of the sprites the tests build. */
	static final int FRAME0 = 0x12ab34, FRAME1 = 0x34ab12;

	/**
	 * Runs once for the class, so all tests act on the same connected client and map.
	 */
	@BeforeClass
	public static void start() throws Exception {
		startWithServer();
		login("alice");
	}

	@Test
	public void sceneWithWeatherTimerAndScrolling() throws Exception {
		Emulator.waitUntil("the floor images", 5000, () -> field(object(FLOOR), MapSprite.class, "image") != null);
		Emulator.waitUntil("the sprites", 5000, () -> object(PLAYER).sprite != null && object(CART).sprite != null && object(50).sprite != null
				&& object(51).sprite != null);
		Image frame = frame();
		assertTrue("blue names", Emulator.count(frame, 0x0000ff) > 0);
		assertTrue("the '#' name in orange", Emulator.count(frame, 0xff8000) > 0);
		assertTrue("weather 1's colour", Emulator.count(frame, 0x000053) > 0);
		// The countdown is shown as m:ss, here four or five minutes.
		assertTrue("the countdown", ((String) game("statusText")).matches("[45]:[0-5][0-9]"));

		client().send(43, new byte[] {3});
		client().send(13, out -> DataIO.writeUnsignedShort(out, 65));
		// The client applies packets asynchronously, so the test polls the painted frame rather
		// than asserting at once.
		Emulator.waitUntil("weather 3", 5000, () -> Emulator.count(frame(), 0x9068ae) > 0);
		// A value of 65 seconds shows as 1:05, or 1:04 once a tick has passed.
		Emulator.waitUntil("the new countdown", 5000, () -> ((String) game("statusText")).matches("1:0[45]"));

		int x = GameCanvas.scrollX;
		int y = GameCanvas.scrollY;
		// Dragging from (100, 100) to (80, 90) scrolls by the pointer's travel, so scrollX rises
		// by 100 - 80 = 20 and scrollY by 100 - 90 = 10.
		Main.game.pointerPressed(100, 100);
		Main.game.pointerDragged(80, 90);
		Main.game.pointerReleased(80, 90);
		assertEquals(x + 20, GameCanvas.scrollX);
		assertEquals(y + 10, GameCanvas.scrollY);
		// Holding the right arrow for 300 ms must scroll further than the drag did.
		Main.game.keyPressed(RIGHT);
		Thread.sleep(300);
		Main.game.keyReleased(RIGHT);
		assertTrue("the right arrow scrolls", GameCanvas.scrollX > x + 20);
	}

	@Test
	public void tapOrFirePicksAndBlinksALongPressSendsItsLongForm() throws Exception {
		VirtlesServer121.modify(client(), FRIEND, 10, 2, 3, 0, 0);
		client().send(11, new byte[] {2, 3});
		// Cells are 16 units, so cell 2:3 gives posX 32 and posY 48. Centring sets scrollX to 32 -
		// 48 - width/2, which is -16 - width/2.
		Emulator.waitUntil("Вася on cell 2:3 in view", 5000, () -> GameCanvas.scrollX == -16 - GameCanvas2.width / 2 && object(FRIEND).posY == 48);
		key(FIRE);
		// Waits up to 5 s for a code-6 packet, whose payload is a mode byte (0 for a short pick),
		// the object id and the cell coordinates.
		InputStream in = server.next(6, 5000).in();
		assertEquals(0, DataIO.readUnsignedByte(in));
		assertEquals(FRIEND, DataIO.readInt(in));
		assertEquals(2, DataIO.readUnsignedShort(in));
		assertEquals(3, DataIO.readUnsignedShort(in));
		assertTrue("the picked sprite blinks", Emulator.count(frame(), 0x808080) > 0);

		Main.game.pointerPressed(50, 50);
		// A 900 ms hold counts as a long press, which sends the same packet with mode byte 1.
		Thread.sleep(900);
		Main.game.pointerReleased(50, 50);
		in = server.next(6, 5000).in();
		assertEquals("the long form", 1, DataIO.readUnsignedByte(in));
		assertEquals(FRIEND, DataIO.readInt(in));
		// Within 500 ms no further code-6 packet may arrive; otherwise the release would have
		// produced a second pick.
		assertNull("the release after a long press sends nothing", server.next(6, 500));
	}

	@Test
	public void controlSelectsAndCentresOnTheControlledCreature() throws Exception {
		// Each packet carries the listed ids; only a list of more than one id is prefixed by its
		// count byte. Checks run after packets 0, 2 and 3, and the final code 9 hands control back
		// to the player.
		int[] codes = {9, 23, 25, 24, 9};
		int[][] ids = {{TRADER}, {PLAYER}, {PLAYER}, {PLAYER, FRIEND}, {PLAYER}};
		for (int i = 0; i < codes.length; i++) {
			int[] sent = ids[i];
			client().send(codes[i], out -> {
				if (sent.length > 1) {
					DataIO.writeUnsignedByte(out, sent.length);
				}
				for (int id : sent) {
					DataIO.writeInt(out, id);
				}
			});
			if (i == 0) {
				Emulator.waitUntil("control of the trader", 5000, () -> GameCanvas.selectedSprite == object(TRADER));
				assertTrue(object(TRADER).selected);
				assertFalse("control moves from the player", object(PLAYER).selected);
				// The screen centres on the controlled creature with the isometric formula posX -
				// posY - width/2.
				assertEquals("centred", object(TRADER).posX - object(TRADER).posY - GameCanvas2.width / 2, GameCanvas.scrollX);
			} else if (i == 2) {
				Emulator.waitUntil("the deselection", 5000, () -> GameCanvas.selectedSprite == null && !object(PLAYER).selected);
			} else if (i == 3) {
				Emulator.waitUntil("two selected", 5000, () -> object(PLAYER).selected && object(FRIEND).selected);
			}
		}
		Emulator.waitUntil("control of the player", 5000, () -> GameCanvas.selectedSprite == object(PLAYER) && !object(FRIEND).selected);
	}

	@Test
	public void movementAnimationAndFloatingNumbers() throws Exception {
		VirtlesServer121.modify(client(), PLAYER, 7, 4, 4);
		// Cell 4:4 maps to 64:64 at 16 units per cell.
		Emulator.waitUntil("the walk to 4:4", 5000, () -> object(PLAYER).posX == 64 && object(PLAYER).posY == 64);
		VirtlesServer121.modify(client(), PLAYER, 0xb, 1, 1, 2, 200, 3);
		// Two levels up gives posZ 32, again 16 units per level.
		Emulator.waitUntil("the timed move to 1:1 up 2", 5000, () -> object(PLAYER).posX == 16 && object(PLAYER).posZ == 32);
		assertEquals("the frame while moving", 3, object(PLAYER).currentFrame);
		VirtlesServer121.modify(client(), PLAYER, 0, 1);
		VirtlesServer121.modify(client(), PLAYER, 6, 2);
		VirtlesServer121.modify(client(), PLAYER, 1, 6);
		VirtlesServer121.modify(client(), PLAYER, 5, 2);
		VirtlesServer121.modify(client(), PLAYER, 16, 5);
		Emulator.waitUntil("rotation, frame, effect and layer", 5000, () -> object(PLAYER).rotation == 1 && object(PLAYER).frame == 2
				&& (Integer) field(object(PLAYER), Creature.class, "effectId") == 6 && object(PLAYER).layer == 2);
		// A green pixel here has zero red and blue and a green byte above 0x80.
		Emulator.waitUntil("a green +5", 2000, () -> count(frame(), p -> (p & 0xff00ff) == 0 && (p & 0xff00) > 0x8000) > 0);

		client().send(7, out -> {
			DataIO.writeInt(out, CART);
			DataIO.writeUnsignedByte(out, 8);
			VirtlesServer121.creature(out, FRIEND, 0, 0, "Вася");
		});
		// After the packet the friend is a child of the cart rather than a map object of its own.
		Emulator.waitUntil("Вася in the cart", 5000, () -> ((Creature) object(CART)).findChildById(FRIEND) != null);
		assertNotNull(((Creature) object(FRIEND)).container);
		VirtlesServer121.modify(client(), CART, 9, FRIEND);
		Emulator.waitUntil("Вася out of the cart", 5000, () -> ((Creature) object(CART)).findChildById(FRIEND) == null && object(FRIEND) != null);
		// Taken out of the cart, the friend is placed on the cart's cell.
		assertEquals("on the cart's cell", object(CART).posY, object(FRIEND).posY);
	}

	@Test
	public void raisedCreaturesAnimatedDecorationsAndSoundMarkersAreDrawn() throws Exception {
		client().send(8, out -> {
			DataIO.writeUnsignedByte(out, 129);
			DataIO.writeInt(out, 70);
			DataIO.writeUnsignedShort(out, 1);
			DataIO.writeUnsignedShort(out, 1);
			DataIO.writeUnsignedByte(out, 1);
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeString(out, "Птица");
			DataIO.writeUnsignedShort(out, 1);
			DataIO.writeUnsignedShort(out, 0x00ff);
			DataIO.writeUnsignedByte(out, 0);
			DataIO.writeInt(out, -1);
		});
		Emulator.waitUntil("the raised creature's sprite", 5000, () -> object(70) != null && object(70).sprite != null);
		// The raised creature sits one gridWidth above the ground.
		assertEquals(GameCanvas2.gridWidth, object(70).posZ);
		client().send(12, out -> DataIO.writeInt(out, 70));

		WorldObject decor = object(DECOR);
		WorldObject speaker = object(SPEAKER);
		Sprite decorSprite = decor.sprite;
		Sprite speakerSprite = speaker.sprite;
		// Screen x is posX - posY - scrollX and screen y is (posX + posY)/2 - scrollY, so these
		// values put the decoration at the screen centre.
		GameCanvas.scrollX = decor.posX - decor.posY - GameCanvas2.width / 2;
		GameCanvas.scrollY = (decor.posX + decor.posY) / 2 - GameCanvas2.height / 2;
		try {
			// no cycle for frame 0, and an offset of 5 ms into the two frames of 100 ms each
			decor.sprite = twoFrames(0x13, 1, 5);
			decor.animTime = 0;
			assertTrue("frame 0 while the offset time is under 100 ms", Emulator.count(paint(decor), FRAME0) > 0);
			// a cycle of frames 1 then 0, 10 ms each, that stops on its last
			decor.sprite = twoFrames(0x13, 1, 1, 0x82, 1, 1, 0);
			// At 1000 ms the 20 ms cycle has long ended, so only its final frame may appear.
			decor.animTime = 1000;
			Image stopped = paint(decor);
			assertEquals("the cycle's last frame, 0", 0, Emulator.count(stopped, FRAME1));
			assertTrue(Emulator.count(stopped, FRAME0) > 0);
			speaker.sprite = twoFrames(0x13, 1, 5);
			// No assertion follows; painting the speaker with this sprite must only complete
			// without throwing.
			paint(speaker);
		} finally {
			// The loaded sprites go back so later tests that share the map see them unchanged.
			decor.sprite = decorSprite;
			speaker.sprite = speakerSprite;
		}
	}

	/** A sprite of two 8x8 frames, in FRAME0 and FRAME1, followed by this extra table. */
	static Sprite twoFrames(int... extra) throws Exception {
		// The 16x8 sheet has its left half in FRAME0 and its right half in FRAME1, so a painted
		// frame's colour shows which frame was drawn.
		java.awt.image.BufferedImage sheet = new java.awt.image.BufferedImage(16, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++) {
			for (int y = 0; y < 8; y++) {
				sheet.setRGB(x, y, x < 8 ? FRAME0 : FRAME1);
			}
		}
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(sheet, "png", png);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// The image bytes are prefixed by their length as an unsigned short, then the frame table
		// follows.
		DataIO.writeUnsignedShort(out, png.size());
		png.writeTo(out);
		out.write(new byte[] {2, 0, 0, 8, 8, -4, -8, 8, 0, 8, 8, -4, -8});
		for (int b : extra) {
			out.write(b);
		}
		return new Sprite(new java.io.ByteArrayInputStream(out.toByteArray()), 1);
	}

	/** The object alone painted into an image of the screen's size. */
	static Image paint(WorldObject object) {
		// The image is the screen's size, so a frame drawn off-screen adds no pixels of its
		// colour.
		Image image = Image.createImage(GameCanvas2.width, GameCanvas2.height);
		object.paint(image.getGraphics());
		return image;
	}

	@Test
	public void chatSendsAndShowsLinesWithItsLocalCommandsAndHistory() throws Exception {
		chat("hi");
		// Ordinary text goes out as a code-10 string and then appears as the last console line
		// with the sender's name.
		assertEquals("hi", DataIO.readString(server.next(10, 5000).in()));
		Emulator.waitUntil("the echo", 5000, () -> lastLine().equals("alice: hi"));
		chat("/n");
		assertFalse(GameCanvas.showNames);
		// The second /n turns names back on for the later tests.
		chat("/n");
		chat("/r-");
		assertFalse(GameCanvas2.hintsEnabled);
		chat("/r+");
		assertTrue(GameCanvas2.hintsEnabled);
		chat("/0");
		assertNotNull("/0 is key 0", server.next(20, 5000));
		// Zeroing scrollX first proves that /w itself recentres on the player.
		GameCanvas.scrollX = 0;
		chat("/w");
		assertEquals("centred again", object(PLAYER).posX - object(PLAYER).posY - GameCanvas2.width / 2, GameCanvas.scrollX);
		chat("/x");
		assertEquals("Unknown command", lastLine());
		// Of the commands above, only /0 produced a packet, and that was code 20.
		assertNull("local commands are not sent", server.next(10, 500));

		// Key '3' opens the history list, whose last entry is the most recent console line.
		key('3');
		assertEquals("История", title());
		Widget[] lines = items();
		assertEquals("Unknown command", field(lines[lines.length - 1], LabelWidget.class, "text"));
		dismiss();
		assertEquals(0, gameScreen());
	}

	/**
	 * Reads the text of the bottom label in the overlay's list menu.
	 */
	static String lastLine() {
		Widget[] lines = GameCanvas2.menu.listMenu.getItems();
		return (String) field(lines[lines.length - 1], LabelWidget.class, "text");
	}
}
