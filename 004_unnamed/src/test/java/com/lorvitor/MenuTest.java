/*
 * Checks the splash and each main-menu entry of a MIDlet started once by the emulator. Tests run
 * in name order, each starting from the main menu the test before left open. restart builds a
 * second GameCanvas so settings and saved login are read again from the store, then puts back the
 * dialog on screen; openMenuItem walks the selection with UP and DOWN. The key codes and the
 * helpers reading the overlay's caption and items are reused by FormsTest and GameTest.
 */
package com.lorvitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import testkit.Emulator;
import unnamed.ButtonItem;
import unnamed.ChoiceItem;
import unnamed.Item;
import unnamed.TextFieldItem;
import unnamed.TextItem;

/** The splash and the main menu's jobs, each from the main menu, through the MIDlet's own start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Raw key codes passed to keyPressed.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, LEFT_SOFT = -6;

	@BeforeClass
	public static void start() {
		Emulator.start("com.lorvitor.Main");
		Emulator.waitUntil("the splash", 30000, () -> GameCanvas.menuScreen != null && Main.gameCanvas.state == 1);
	}

	@Test
	public void a_splashThenAnyKeyOpensTheMainMenu() {
		Image frame = Image.createImage(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		Main.gameCanvas.paint(frame.getGraphics());
		// Every pixel of the splash is 0x808080, so the count equals width times height.
		assertEquals("splash is the grey screen", GameCanvas.canvasWidth * GameCanvas.canvasHeight, Emulator.count(frame, 0x808080));
		assertFalse(DialogScreen.active);

		Main.gameCanvas.keyPressed('0');
		assertTrue(DialogScreen.active);
		assertEquals("Меню", caption());
		String[] expected = {"Вход", "Регистрация", "Настройки", "Помощь", "Выход"};
		assertEquals(expected.length, items().length);
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(new String[]{expected[i]}, (String[]) field(items()[i], ButtonItem.class, "lines"));
		}
		Main.gameCanvas.paint(frame.getGraphics());
		// After the menu opens, some 0xac8f57 pixels appear, which the all-grey splash could not
		// contain.
		assertTrue("menu drawn over the splash", Emulator.count(frame, 0xac8f57) > 0);
	}

	@Test
	public void b_helpTextAndItsOkBackToTheMenu() {
		openMenuItem(3);
		assertEquals("Помощь", caption());
		assertTrue(String.join(" ", (String[]) field(items()[0], TextItem.class, "lines")).contains("зарегистрироваться"));
		Main.gameCanvas.keyPressed(FIRE);
		assertEquals("Меню", caption());
		// OK in the help returns to the menu with the entry it came from still selected.
		assertEquals("with Помощь selected", 3, GameCanvas.overlay.list.selected);
	}

	@Test
	public void c_registrationShowsTheRulesThenTheForm() {
		openMenuItem(1);
		assertEquals("Правила", caption());
		// The rules are taller than the dialog: the OK button is reached by scrolling down.
		assertEquals(-1, GameCanvas.overlay.list.selected);
		while (GameCanvas.overlay.list.selected == -1) {
			Main.gameCanvas.keyPressed(DOWN);
		}
		Main.gameCanvas.keyPressed(FIRE);
		assertEquals("Регистрация", caption());
		// The form has nine items, with text fields at the odd indices 1 to 7.
		assertEquals(9, items().length);
		for (int i = 1; i < 8; i += 2) {
			assertTrue(items()[i] instanceof TextFieldItem);
		}
		Main.gameCanvas.keyPressed(LEFT_SOFT);
		assertEquals("Меню", caption());
		assertEquals("with Регистрация selected", 1, GameCanvas.overlay.list.selected);
	}

	@Test
	public void d_settingsSavedAndShownAgainAfterARestart() {
		openMenuItem(2);
		assertEquals("Настройки", caption());
		assertEquals("1", ((ChoiceItem) items()[1]).getText());
		// LEFT steps the sound choice from 1 to 0 and turns sound off at once; two LEFTs on the
		// next choice bring it to the 1 read back later, and FIRE on the button saves and closes.
		Main.gameCanvas.keyPressed(LEFT);
		assertFalse("sound off at once", GameCanvas.soundPlayer.enabled);
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(LEFT);
		Main.gameCanvas.keyPressed(LEFT);
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(FIRE);
		assertEquals("Меню", caption());

		// restart presets consoleLines to 3, so reading back 1 shows the value came from the
		// store.
		restart();
		assertFalse(GameCanvas.soundPlayer.enabled);
		assertEquals(1, GameCanvas.consoleLines);
		openMenuItem(2);
		assertEquals("0", ((ChoiceItem) items()[1]).getText());
		assertEquals("1", ((ChoiceItem) items()[3]).getText());
		// Two DOWNs reach the button and FIRE leaves the settings, so the next test starts from
		// the menu.
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(FIRE);
	}

	@Test
	public void e_loginFormFilledWithTheSavedLoginAndPassword() {
		GameCanvas.savedLogin = "bob";
		GameCanvas.savedPassword = "secret";
		// saveGame writes the login and password to the store; restart blanks the in-memory copies
		// first, so the form's values must come from the store.
		GameCanvas.saveGame();
		restart();
		openMenuItem(0);
		assertEquals("Вход", caption());
		assertEquals("bob", ((TextFieldItem) items()[1]).text);
		assertEquals("secret", ((TextFieldItem) items()[3]).text);
		assertEquals(Boolean.TRUE, field(items()[3], TextFieldItem.class, "password"));
		// LEFT_SOFT is back, which returns to the menu.
		Main.gameCanvas.keyPressed(LEFT_SOFT);
	}

	@Test
	public void z_exitEndsTheMIDlet() {
		openMenuItem(4);
		// Exit drives the canvas to state 99 and the MIDlet to destruction, after which its
		// context lookup returns null.
		Emulator.waitUntil("state 99 and the MIDlet destroyed", 5000, () -> Main.gameCanvas.state == 99 && MIDletBridge.getMIDletContext(Main.midlet) == null);
	}

	/** Loads again what the MIDlet loads at its start: a fresh GameCanvas reads the store "Shooter". */
	static void restart() {
		// The constructor's effect on overlay is undone by restoring the dialog saved here.
		DialogScreen shown = GameCanvas.overlay;
		GameCanvas.savedLogin = "";
		GameCanvas.savedPassword = "";
		GameCanvas.consoleLines = 3;
		new GameCanvas();
		// the menu on the screen stays
		GameCanvas.overlay = shown;
	}

	/** Moves the main menu's selection to the item and presses FIRE on it. */
	static void openMenuItem(int index) {
		// Steps up while the selection is past index and down while it is before it; a selection
		// of -1 is walked down.
		while (GameCanvas.overlay.list.selected > index) {
			Main.gameCanvas.keyPressed(UP);
		}
		while (GameCanvas.overlay.list.selected < index) {
			Main.gameCanvas.keyPressed(DOWN);
		}
		Main.gameCanvas.keyPressed(FIRE);
	}

	static Item[] items() {
		return GameCanvas.overlay.list.items;
	}

	static String caption() {
		// The caption is read from DialogScreen's private m_caption field.
		return (String) field(GameCanvas.overlay, DialogScreen.class, "m_caption");
	}

}
