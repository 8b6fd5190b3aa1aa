/*
 * Starts the app in the emulator and checks the main menu and the screens it opens, each test
 * returning to the main menu so the others can start from it. The class also holds the key codes
 * and helpers the other test classes import: startMenu to launch and wait for the menu, open to
 * pick a main menu entry, title to read the current screen's title, and text to read what an item
 * paints.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;
import unnamed.ButtonItem;
import unnamed.Item;
import unnamed.PasswordField;
import unnamed.TextItem;

/** The main menu and the screens it opens, each test starting and ending on the main menu. */
public class MenuTest {
	/**
	 * Negative key codes the app handles as the arrow keys, FIRE and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() {
		startMenu();
	}

	static void startMenu() {
		Emulator.start("com.lorvitor.Main");
		// State 1, with MenuScreen2 showing, is the main menu.
		Emulator.waitUntil("the main menu", 10000, () -> Main.screen != null && Main.screen.state == 1 && MenuScreen2.showing);
	}

	/** Moves the highlight to the main menu entry and presses FIRE. */
	static void open(int index) {
		// Five UP presses, one per main menu entry, come before counting down, so index is counted
		// from the first entry.
		for (int i = 0; i < 5; i++) {
			Main.screen.keyPressed(UP);
		}
		for (int i = 0; i < index; i++) {
			Main.screen.keyPressed(DOWN);
		}
		Main.screen.keyPressed(FIRE);
	}

	static String title() {
		return (String) field(Game.menuScreen, MenuScreen2.class, "title");
	}

	/** The text of an item as painted. */
	static String text(Item item) {
		// TextItem exposes its wrapped lines, while ButtonItem's are read by reflection. The lines
		// are joined with no separator, so wrapped text compares as one string.
		String[] lines = item instanceof TextItem ? ((TextItem) item).lines : (String[]) field(item, ButtonItem.class, "lines");
		return String.join("", lines);
	}

	@Test
	public void mainMenuWithItsMusic() {
		assertEquals("Virtles 2D", title());
		String[] expected = { "Вход", "Регистрация", "Настройки", "Помощь", "Выход" };
		assertEquals(expected.length, Game.menuScreen.menu.items.length);
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], text(Game.menuScreen.menu.items[i]));
		}
		assertNotNull("menu music loaded and started", field(null, MidiPlayer.class, "player"));

		Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
		// Painting into an image lets the test count pixels: any of the first colour means the
		// highlighted entry was drawn, and any of the second means the others were.
		Main.screen.paint(frame.getGraphics());
		assertTrue("the selected entry drawn", Emulator.count(frame, 0x40a040) > 0);
		assertTrue("the other entries drawn", Emulator.count(frame, 0x406040) > 0);
	}

	@Test
	public void helpReturnsWithHelpSelected() {
		open(3);
		assertEquals("Помощь", title());
		assertTrue(text(Game.menuScreen.menu.items[0]).startsWith("Добро пожаловать в Virtles!"));
		Main.screen.keyPressed(RIGHT_SOFT);
		assertEquals("Virtles 2D", title());
		// Coming back from a screen leaves the highlight on the entry that opened it.
		assertEquals(3, Game.menuScreen.menu.selectedIndex);
	}

	@Test
	public void rulesThenRegistrationForm() {
		open(1);
		assertEquals("Правила", title());
		Main.screen.keyPressed(RIGHT_SOFT);
		assertEquals("Регистрация", title());
		Item[] items = Game.menuScreen.menu.items;
		String[] labels = { "Логин", "Пароль", "Ник", "Пол", "Мир", "Ник пригласившего:" };
		// Labels sit at the even rows 0 to 10 with their fields after them, so row 3 is the
		// password, row 7 the gender and row 9 the world.
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], text(items[2 * i]));
		}
		assertTrue("password masked", ((PasswordField) items[3]).masked);
		assertEquals("Пол starts at м", "0", Game.menuScreen.getItemLabel(7));
		assertEquals("Мир starts at Древний", "0", Game.menuScreen.getItemLabel(9));
		Main.screen.keyPressed(LEFT_SOFT);
		assertEquals("Virtles 2D", title());
		assertEquals(1, Game.menuScreen.menu.selectedIndex);
	}

	@Test
	public void loginForm() {
		open(0);
		assertEquals("Вход", title());
		Item[] items = Game.menuScreen.menu.items;
		assertEquals(4, items.length);
		assertEquals("Логин", text(items[0]));
		assertEquals("Пароль", text(items[2]));
		// On the login form only the password field, row 3, is masked.
		assertTrue(!((PasswordField) items[1]).masked && ((PasswordField) items[3]).masked);
		Main.screen.keyPressed(LEFT_SOFT);
		assertEquals("Virtles 2D", title());
	}
}
