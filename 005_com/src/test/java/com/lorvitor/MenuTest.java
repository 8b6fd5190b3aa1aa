/*
 * Starts the MIDlet once for the whole class with an in-memory record store, then checks the
 * splash, the main menu with its music, and the help text. All tests share that one running
 * MIDlet, so the NAME_ASCENDING order with the a_, b_ and c_ prefixes makes each test begin on the
 * screen the previous one left.
 */
package com.lorvitor;

import static com.lorvitor.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Emulator;

/** The splash, the main menu with its music, and the help text, through the MIDlet's own start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Emulator.start("com.lorvitor.Main", "--rms", "memory");
		// State 0 is the splash, which every test below relies on having passed through.
		Emulator.waitUntil("the splash", 10000, () -> Main.gameEngine != null && Main.gameEngine.state == 0);
	}

	@Test
	public void a_splashShowsTheLogoUntilAnyKey() {
		SplashCanvas splash = (SplashCanvas) field(Main.gameEngine, GameCanvas.class, "splashScreen");
		assertNotNull("logo loaded", splash.logoImage);
		Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Main.gameEngine.paint(frame.getGraphics());
		// Every pixel of the painted frame must be 0xffffff.
		assertEquals("the logo on white", GameCanvas.screenWidth * GameCanvas.screenHeight, Emulator.count(frame, 0xffffff));
		press('7');
		Emulator.waitUntil("the menu", 2000, () -> Main.gameEngine.state == 1);
		// A phase below 100 shows the key ended the splash early rather than the splash running
		// out.
		assertTrue("skipped before its 100 frames", splash.phase < 100);
	}

	@Test
	public void b_mainMenuWithLoopingMusic() throws Exception {
		// The state changes before the menu rows exist, so this waits for the items as well.
		Emulator.waitUntil("the menu items", 2000, () -> GameCanvas.dialogs.items != null);
		assertEquals("Virtles 2D", title());
		assertArrayEquals(new String[] {"Вход", "Регистрация", "Настройки", "Помощь", "Редактор", "Выход"}, texts());
		Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Main.gameEngine.paint(frame.getGraphics());
		assertTrue("menu text drawn", Emulator.count(frame, 0xffffff) < GameCanvas.screenWidth * GameCanvas.screenHeight);
		// currentPlayer is a static field, so it is read with a null instance; a loop count of -1
		// is the MMAPI value for endless repeat.
		Object player = field(null, SoundPlayer.class, "currentPlayer");
		assertEquals("menu.mid loops", -1, field(player, player.getClass(), "iLoopCount"));
	}

	@Test
	public void c_helpTextAndBack() {
		open(3);
		assertEquals("Помощь", title());
		assertTrue(texts()[0].startsWith("Добро пожаловать в Virtles!"));
		press(RIGHT_SOFT);
		// Six items mean the main menu is back.
		assertEquals("back on the menu", 6, GameCanvas.dialogs.items.length);
		assertEquals("at Помощь", 3, GameCanvas.dialogs.selectedIndex);
	}
}
