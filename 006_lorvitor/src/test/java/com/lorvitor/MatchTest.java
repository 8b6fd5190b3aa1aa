/*
 * Logs in once as bob on the login screen for the whole class, then each test drives the canvas
 * with key and pointer events and reads GameWorld, GameCanvas and SoundManager fields through
 * Match's reflection helpers, while frames the client sends are taken from the server by code. All
 * tests share one MIDlet and one connection, so the tests that switch touchMode, fastMode or
 * chatLines set them back at their end. Most tests begin with Match.start, which opens a new match
 * and waits until its four objects have sprites.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.StandInServer.Frame;
import testkit.Emulator;
import unnamed.UiElement;

/** The match jobs against the stand-in server, logged in as bob. */
public class MatchTest {
	@BeforeClass
	public static void login() throws Exception {
		Match.login(1, "bob", "pw");
		// next waits up to 5000 ms for a frame of code 1, the login, whose payload starts with the
		// login name.
		assertEquals("a login", "bob", DataIO.readString(Match.server.next(1, 5000).in()));
		// State 2 with the menu items visible is the lobby, so the tests can start matches from
		// here.
		Emulator.waitUntil("the lobby", 5000, () -> Main.canvas.state == 2 && GameCanvas.menu.itemsVisible);
	}

	/** Aims object id by the world offset dx, dy with a drag, and waits for its step. */
	static void aim(int id, int dx, int dy) throws Exception {
		WorldObject o = Match.object(id);
		// These are the object's screen coordinates at the current view offset; the drag starts
		// from them, so the press lands on the object.
		int x = GameCanvas.world.screenX(o), y = GameCanvas.world.screenY(o);
		Main.canvas.pointerPressed(x, y);
		// World offsets become pixels by scale / 64, with integer division: at scale 16, dy 90
		// becomes 90 * 16 / 64 = 22 pixels.
		Main.canvas.pointerDragged(x + dx * GameCanvas.scale / 64, y + dy * GameCanvas.scale / 64);
		Main.canvas.pointerReleased(x + dx * GameCanvas.scale / 64, y + dy * GameCanvas.scale / 64);
		// A step counts as done when duration is back at -1 and the screen x matches the drag's
		// end; only x is compared, so a vertical aim passes once x is back where it started.
		Emulator.waitUntil("the step", 5000, () -> o.duration == -1 && GameCanvas.world.screenX(o) == x + dx * GameCanvas.scale / 64);
	}

	@Test
	public void lobbyBackdropDrifts() throws Exception {
		Match.server.lobby(Match.client());
		Emulator.waitUntil("the backdrop", 5000, () -> Match.first() == null && Match.get(GameWorld.class, "backgroundImage") != null);
		int tick = (Integer) Match.get(GameWorld.class, "tickCounter");
		Thread.sleep(200);
		// More than 100 ticks in 200 ms shows the backdrop animation runs while no objects exist.
		assertTrue((Integer) Match.get(GameWorld.class, "tickCounter") > tick + 100);
		Image frame = Match.paint();
		// Every pixel must be black, white or HUD yellow, so the three counts add up to the whole
		// frame.
		assertEquals("the blank backdrop under the HUD's text", frame.getWidth() * GameCanvas.height,
				Emulator.count(frame, 0) + Emulator.count(frame, 0xffffff) + Emulator.count(frame, 0xffd040));
	}

	@Test
	public void hudMenuAndChatButtonsAndTheCursorInKeyMode() throws Exception {
		// Key mode adds a third HUD item, an ImageElement cursor after the menu and chat buttons;
		// touchMode is restored at the end for the later tests.
		GameCanvas.touchMode = false;
		Match.server.lobby(Match.client());
		Emulator.waitUntil("the cursor", 5000, () -> ((UiElement[]) Match.get(GameCanvas.menu, "items")).length == 3);
		UiElement[] items = (UiElement[]) Match.get(GameCanvas.menu, "items");
		assertEquals("menu", items[0].name);
		assertEquals("chat", items[1].name);
		assertEquals("unnamed.ImageElement", items[2].getClass().getName());
		GameCanvas.touchMode = true;
	}

	@Test
	public void worldSortedByYAnimatedFacingFourWays() throws Exception {
		Match.start();
		// Checks only the first and second objects and the third and fourth, not the second
		// against the third.
		Emulator.waitUntil("sorted by y", 2000, () -> Match.first().y <= Match.first().next.y && Match.first().next.next.y <= Match.first().next.next.next.y);
		assertTrue("the player's objects lowest", Match.first().ownerId == 2 && Match.first().next.next.ownerId == 1);
		WorldObject o = Match.object(12);
		aim(12, 0, 90);
		// frameOffset tells the facing: 2 after a downward aim, 4 after a leftward one, 6 after an
		// upward one.
		Emulator.waitUntil("facing down", 1000, () -> o.frameOffset == 2);
		aim(12, -90, 0);
		Emulator.waitUntil("facing left", 1000, () -> o.frameOffset == 4);
		aim(12, 0, -90);
		Emulator.waitUntil("facing up", 1000, () -> o.frameOffset == 6);
		// The grey 0xa0a0a0 ring marks the player's own objects in the painted frame.
		assertTrue("own objects ringed", Emulator.count(Match.paint(), 0xa0a0a0) > 0);
	}

	@Test
	public void replaySmoothPacedByLastStepsOnly() throws Exception {
		Match.start();
		// With fastMode off the move is replayed as a timed glide instead of a jump.
		GameWorld.fastMode = false;
		WorldObject o = Match.object(11);
		int from = o.y;
		Main.canvas.pointerPressed(GameCanvas.world.screenX(o), GameCanvas.world.screenY(o));
		// A 20-pixel drag up at scale 16 is 20 * 64 / 16 = 80 world units, which is why the glide
		// ends at from - 80.
		Main.canvas.pointerDragged(GameCanvas.world.screenX(o), GameCanvas.world.screenY(o) - 20);
		// Releasing at (0, 0) does not change the aim already set by the drag.
		Main.canvas.pointerReleased(0, 0);
		Emulator.waitUntil("the glide", 2000, () -> o.duration != -1 && o.y < from && o.y > from - 80);
		// The glide lasts 110 ms: 100 ms for the step plus 10%.
		assertEquals("100 ms a step, moves 10% longer", 110, o.duration);
		Emulator.waitUntil("the end", 2000, () -> o.y == from - 80);
		GameWorld.fastMode = true;
	}

	@Test
	public void titleFlagsScoreAndStepCounter() throws Exception {
		Match.start();
		assertEquals("bob", Match.get(GameWorld.class, "titleText"));
		assertEquals("Rivals", Match.get(GameWorld.class, "subtitleText"));
		// The flags come after the title and subtitle, so the test waits for them.
		Emulator.waitUntil("the flags", 5000, () -> Match.get(GameWorld.class, "rightFlag") != null && Match.get(GameWorld.class, "leftFlag") != null);
		aim(11, 0, -100);
		aim(11, 0, -100);
		// Two steps of 100 units up by object 11 score one point for side A; the step counter then
		// reads 2 of 20.
		Emulator.waitUntil("the score", 5000, () -> (Integer) Match.get(GameWorld.class, "scoreA") == 1);
		assertEquals(2, Match.get(GameWorld.class, "stepCount"));
		assertEquals(20, Match.get(GameWorld.class, "maxStepCount"));
	}

	@Test
	public void scrollByArrowsWithInertiaAndByDrag() throws Exception {
		Match.start();
		int x = (Integer) Match.get(GameCanvas.world, "viewOffsetX");
		Main.canvas.keyPressed(Keys.RIGHT);
		// Holding RIGHT for 300 ms scrolls the view; after release velocityX must decay to 0 while
		// the offset keeps growing.
		Thread.sleep(300);
		Main.canvas.keyReleased(Keys.RIGHT);
		int released = (Integer) Match.get(GameCanvas.world, "viewOffsetX");
		assertTrue(released > x);
		Emulator.waitUntil("the coast to a stop", 3000, () -> Match.get(GameCanvas.world, "velocityX").equals(0));
		int stopped = (Integer) Match.get(GameCanvas.world, "viewOffsetX");
		assertTrue("coasted", stopped > released);
		Main.canvas.pointerPressed(5, 100);
		Main.canvas.pointerDragged(35, 110);
		Main.canvas.pointerReleased(35, 110);
		// A 30-pixel drag to the right lowers viewOffsetX by exactly 30, so the view follows the
		// finger; the 10-pixel vertical change is not checked.
		assertEquals(stopped - 30, Match.get(GameCanvas.world, "viewOffsetX"));
	}

	@Test
	public void selectByTapOrFireAimClampedAndSentAs7() throws Exception {
		Match.start();
		WorldObject o = Match.object(12);
		int x = GameCanvas.world.screenX(o), y = GameCanvas.world.screenY(o);
		// A press 2 pixels off the object's screen point still selects it.
		Main.canvas.pointerPressed(x + 2, y - 2);
		assertEquals(o, Match.get(GameCanvas.world, "selectedObject"));
		Main.canvas.pointerDragged(x + 200, y);
		// A 200-pixel drag is clamped to a target offset of 100, ten times the object's radius.
		assertEquals("clamped to radius*10", 100, o.targetX);
		Main.canvas.pointerReleased(x + 200, y);
		DataInputStream in = new DataInputStream(Match.server.next(7, 5000).in());
		// The move frame (code 7) holds eight bytes: the int id, the clamped x offset, and two
		// more bytes this test does not read.
		assertEquals(new byte[] { 12, 0, 0, 0, 100, 0, 0, 0 }.length, in.available());
		assertEquals(12, DataIO.readInt(in));
		assertEquals(100, DataIO.readSignedShort(in));
		Emulator.waitUntil("the move", 5000, () -> o.x == 250);

		// In key mode FIRE picks the object at the screen centre.
		Match.set(GameCanvas.world, "viewOffsetX", GameCanvas.world.screenX(o) + (Integer) Match.get(GameCanvas.world, "viewOffsetX") - GameCanvas.width / 2);
		// Adding the object's screen position to the old offset and taking off half the screen
		// centres the object, which is where FIRE picks in key mode.
		Match.set(GameCanvas.world, "viewOffsetY", GameCanvas.world.screenY(o) + (Integer) Match.get(GameCanvas.world, "viewOffsetY") - GameCanvas.height / 2);
		Keys.press(Keys.FIRE);
		assertEquals(o, Match.get(GameCanvas.world, "selectedObject"));
		// A second FIRE sends the move as code 7 and clears the selection.
		Keys.press(Keys.FIRE);
		assertNull(Match.get(GameCanvas.world, "selectedObject"));
		assertNotNull(Match.server.next(7, 5000));
	}

	@Test
	public void quitFromTheMenuButton() throws Exception {
		Match.start();
		// The menu button sits one unit left of the chat button, in the second unit from the right
		// edge of the top row; code 17 is the quit the client sends.
		Main.canvas.pointerPressed(GameCanvas.width - 2 * GameCanvas.unit + 1, 1);
		assertNotNull(Match.server.next(17, 5000));
		Emulator.waitUntil("the lobby", 5000, () -> Match.first() == null);
		// After the quit, stepCount reads 20, the same as the maximum seen in the title test.
		assertEquals(20, Match.get(GameWorld.class, "stepCount"));
	}

	@Test
	public void chatFromTheChatButtonThenTheHud() throws Exception {
		Match.start();
		// The top-right pixel hits the chat button, which opens the text box; the text goes out as
		// code 10 and comes back as bob: hi.
		Main.canvas.pointerPressed(GameCanvas.width - 1, 1);
		Keys.type("hi", Command.OK);
		assertEquals("hi", DataIO.readString(Match.server.next(10, 5000).in()));
		Emulator.waitUntil("the echo", 5000, () -> Match.lastLine().equals("bob: hi"));
		// Once chat is done, the HUD is back to two items, menu and chat.
		assertEquals(2, ((UiElement[]) Match.get(GameCanvas.menu, "items")).length);
	}

	@Test
	public void deathShownWithItsOverlayThenRemoved() throws Exception {
		Match.start();
		WorldObject rival = Match.object(22);
		// Two aims of 100 units up by object 12 kill the rival (id 22). While its overlay shows,
		// its id is -1.
		aim(12, 0, -100);
		aim(12, 0, -100);
		Emulator.waitUntil("the overlay", 5000, () -> rival.overlaySprite != null);
		assertEquals(-1, rival.objectId);
		// The condition paints a frame on every poll before it counts the objects left.
		Emulator.waitUntil("the removal", 5000, () -> Match.paint() != null && Match.count() == 3);
	}

	@Test
	public void soundResourcePlayedOnce() throws Exception {
		// A loaded sound is kept; a new loader reads it again.
		Loader.stop();
		Loader.start();
		// The sound manager is stopped so that the new match has to start a player.
		GameCanvas.soundManager.stop();
		Match.start();
		Emulator.waitUntil("the sound", 5000, () -> Match.get(GameCanvas.soundManager, "player") != null
				&& ((Player) Match.get(GameCanvas.soundManager, "player")).getState() == Player.STARTED);
		// A loop count of -1 means endless looping in MMAPI, so a different value means the sound
		// plays a set number of times.
		assertTrue("no loop", -1 != (Integer) Match.get(Match.get(GameCanvas.soundManager, "player"), "iLoopCount"));
	}

	@Test
	public void resourcesDownloadedInChunksStoredAndReadBack() throws Exception {
		Match.start();
		InputStream stored = GameCanvas.openStream(0, 1);
		// Resource 0/1 is stored with 145 bytes after the first match downloads it.
		assertEquals(145, stored.available());
		Loader.stop();
		Loader.start();
		Match.server.received.clear();
		Match.start();
		// After a fresh Loader and a cleared frame log, no code 30 request arrives within 500 ms,
		// so the resource is read from the store.
		assertNull("no request the second time", Match.server.next(30, 500));
	}

	@Test
	public void errorAndChatLinesAsManyAsLinesInChat() throws Exception {
		// With chatLines 2, three chat sends leave only the last two lines, and a Loader error
		// takes a line from the same limit.
		GameCanvas.chatLines = 2;
		for (String text : new String[] { "a", "b", "c" }) {
			GameWorld.sendChat(text);
		}
		Emulator.waitUntil("the lines", 5000, () -> Match.lastLine().equals("bob: c"));
		assertEquals(2, ((java.util.Vector) Match.get(GameCanvas.class, "lines")).size());
		Main.canvas.log(16, "Loader error");
		Image column = Image.createImage(Match.paint(), 0, 0, 1, GameCanvas.height, 0); // left of the text
		// Column 0 holds two bars, each a glyph high plus 2 and in chat grey or error red: with
		// 12-pixel glyphs that is 2 * 14 = 28 pixels.
		assertEquals(2 * (GameCanvas.fonts[0].glyphHeight + 2), Emulator.count(column, 0x202020) + Emulator.count(column, 0x800000));
		GameCanvas.chatLines = 3;
	}

	@Test
	public void aBrokenMessageIsDroppedAndTheConnectionGoesOn() throws Exception {
		// A code 12 message of one byte is malformed; the following code 10 message must still
		// appear, so the bad message is dropped without breaking the stream.
		Match.client().send(12, new byte[] { 1 });
		Match.client().send(10, new byte[] { 0, 2, 0, 'o', 'k' });
		Emulator.waitUntil("the next line", 5000, () -> Match.lastLine().equals("ok"));
	}
}
