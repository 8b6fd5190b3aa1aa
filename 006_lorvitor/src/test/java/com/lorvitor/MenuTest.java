/*
 * Starts the MIDlet once and walks the main menu, Help, the login and registration forms, and the
 * Settings language row by key presses, checking dialog rows through Keys.texts and painted
 * colours. All tests share one MIDlet, so each one ends back on the main menu, and the language
 * test switches back to Russian for the others.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** The main menu and the screens under it, through the MIDlet's own start. */
public class MenuTest {
	@BeforeClass
	public static void start() {
		Keys.start();
	}

	@Test
	public void mainMenuDrawnWithTheBitmapFonts() {
		assertEquals("Вход|Регистрация|Настройки|Помощь|Выход", Keys.texts());
		// At the default menu size of 16, the jar's fonts have 12-pixel glyphs.
		assertEquals("fonts of the unit size, from the jar", 12, GameCanvas.fonts[0].glyphHeight);
		Image frame = Image.createImage(GameCanvas.width, GameCanvas.height);
		Main.canvas.paint(frame.getGraphics());
		// Each colour must appear somewhere in the frame: dialog background, focus bar, item
		// glyphs and title glyphs.
		assertTrue("the dialog", Emulator.count(frame, 0x304870) > 0);
		assertTrue("the focus on Вход", Emulator.count(frame, 0x6a8ad0) > 0);
		assertTrue("the items' glyphs", Emulator.count(frame, 0xffffff) > 0);
		assertTrue("the title's glyphs", Emulator.count(frame, 0xffd040) > 0);
	}

	@Test
	public void helpShowsInfoAndRules() {
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.FIRE);
		assertEquals("Информация|Правила", Keys.texts());
		Keys.press(Keys.FIRE);
		assertEquals(BitmapFont.welcomeText, Keys.texts());
		Keys.press(Keys.BACK, Keys.DOWN, Keys.FIRE);
		assertEquals(BitmapFont.rulesText, Keys.texts());
		// Two BACKs leave the rules and then Help, back to screen 0.
		Keys.press(Keys.BACK, Keys.BACK);
		assertEquals(0, Main.canvas.screen);
	}

	@Test
	public void loginAndRegistrationFilledThroughTheTextBox() {
		Keys.press(Keys.FIRE, Keys.FIRE);
		Keys.type("bob", Command.OK);
		Keys.press(Keys.DOWN, Keys.FIRE);
		// Cancel drops the typed password, so that row stays empty while bob is kept.
		Keys.type("secret", Command.CANCEL);
		assertEquals("Логин|bob|Пароль||Вход", Keys.texts());

		// BACK leaves the login form; two DOWNs on the registration form reach the team name row.
		Keys.press(Keys.BACK, Keys.DOWN, Keys.FIRE, Keys.DOWN, Keys.DOWN, Keys.FIRE);
		Keys.type("Reds", Command.OK);
		assertEquals("Логин||Пароль||Название команды|Reds|Регистрация", Keys.texts());
		Keys.press(Keys.BACK);
	}

	@Test
	public void languageSwitchesEveryText() {
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.FIRE);
		// Five DOWNs from Sound reach Language, RIGHT picks English, and BACK leaves Settings.
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.RIGHT, Keys.BACK);
		assertEquals("Enter|Register|Settings|Help|Exit", Keys.texts());
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.FIRE, Keys.FIRE);
		assertEquals(BitmapFont.welcomeText, Keys.texts());
		assertTrue(BitmapFont.welcomeText.startsWith("Welcome to Step2Win!"));
		Keys.press(Keys.BACK, Keys.BACK, Keys.DOWN, Keys.DOWN, Keys.FIRE);
		assertEquals("Sound: on|Game size: 16|Menu size: 16|Lines in chat: 3|Last steps only: on|Language: English|Clear memory", Keys.texts());
		// LEFT returns to Russian, which the other tests expect.
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.LEFT, Keys.BACK);
		assertEquals("Вход|Регистрация|Настройки|Помощь|Выход", Keys.texts());
	}
}
