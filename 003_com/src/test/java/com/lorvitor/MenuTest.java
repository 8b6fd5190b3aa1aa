/*
 * Starts Main and checks that the splash paints as a plain grey screen. It then checks that '0'
 * opens the five-entry main menu, that DOWN and FIRE open Помощь, and that the right soft key
 * returns with that entry still selected. The key codes and title() are shared with the other test
 * classes.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;
import unnamed.BoxItem;

/** Splash and main menu, through the MIDlet's own start. */
public class MenuTest {
	/**
	 * Key codes for DOWN, FIRE and the right soft key, imported by the other tests.
	 */
	static final int DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() {
		Emulator.start("com.lorvitor.Main");
		Emulator.waitUntil("the splash", 10000, () -> GameCanvas.loadingScreen != null && Main.gameScreen.state == 1);
	}

	@Test
	public void splashThenMenuMovedThroughAndOpened() {
		Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Main.gameScreen.paint(frame.getGraphics());
		// Every pixel of the splash is 0x808080.
		assertEquals("splash is the grey screen", GameCanvas.screenWidth * GameCanvas.screenHeight, Emulator.count(frame, 0x808080));

		Main.gameScreen.keyPressed('0');
		assertTrue(ConsoleInputScreen.active);
		Object[] items = GameCanvas.uiManager.items;
		String[] expected = {"Вход", "Регистрация", "Настройки", "Помощь", "Выход"};
		assertEquals(expected.length, items.length);
		for (int i = 0; i < expected.length; i++) {
			// Each BoxItem keeps its text as wrapped lines, joined here with spaces.
			assertEquals(expected[i], String.join(" ", (String[]) field(items[i], BoxItem.class, "text")));
		}
		Main.gameScreen.paint(frame.getGraphics());
		assertTrue("menu text drawn", Emulator.count(frame, 0x808080) < GameCanvas.screenWidth * GameCanvas.screenHeight);

		// Three DOWN presses from 0 reach index 3, Помощь.
		Main.gameScreen.keyPressed(DOWN);
		assertEquals(1, GameCanvas.uiManager.cursor);
		Main.gameScreen.keyPressed(DOWN);
		Main.gameScreen.keyPressed(DOWN);
		Main.gameScreen.keyPressed(FIRE);
		assertEquals("help opened with FIRE", "Помощь", title());
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		assertEquals("back on the menu", 5, GameCanvas.uiManager.items.length);
		// Coming back from help keeps the cursor on entry 3.
		assertEquals("with Помощь selected", 3, GameCanvas.uiManager.cursor);
	}

	/**
	 * Reads the dialog's private title field; most assertions across the tests identify the screen
	 * this way.
	 */
	static String title() {
		return (String) field(GameCanvas.uiManager, ConsoleInputScreen.class, "title");
	}
}
