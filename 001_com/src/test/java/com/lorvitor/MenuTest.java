/*
 * Checks the main menu and the screens reachable from it without logging in. The server accepts
 * the connection but never replies, so no error box interrupts. The tests read the dialog's
 * labels, texts and focus index through Screen's reflective helpers, and one paints a frame to
 * count background pixels. The last test fills the record stores and clears them from the settings
 * screen.
 */
package com.lorvitor;

import static com.lorvitor.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** The main menu and its screens, through the MIDlet's own start. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Screen.startWithSilentServer();
	}

	@Test
	public void mainMenuListsItsEntries() {
		assertEquals("Virtles", title());
		assertArrayEquals(new String[] {"enter", "reg", "set", "help", "editor", "exit"}, labels());
		String[] texts = {"Вход", "Регистрация", "Настройки", "Помощь", "Редактор", "Выход"};
		for (int i = 0; i < texts.length; i++) {
			assertEquals(texts[i], text(items()[i]));
		}
		Image frame = Image.createImage(GameCanvas2.width, GameCanvas2.height);
		Main.game.paint(frame.getGraphics());
		// The background colour must cover some of the frame but less than half of it, because the
		// menu dialog is drawn over it.
		int background = Emulator.count(frame, 0x127bb5);
		assertTrue("the background and the dialog over it are drawn", background > 0 && background < GameCanvas2.width * GameCanvas2.height / 2);
	}

	@Test
	public void helpAndRulesReturnToTheMenu() {
		choose("help");
		assertEquals("Помощь", title());
		assertTrue(text(items()[0]).startsWith("Добро пожаловать в Virtles!"));
		choose("ok");
		assertEquals("Virtles", title());
		// Returning from help keeps the focus on its entry, index 3.
		assertEquals("Помощь stays selected", 3, GameCanvas2.menu.dialogMenu.focusIndex);

		// Registration shows the rules first, and OK on them opens the form. The left soft key
		// goes back to the menu with the focus on entry 1.
		choose("reg");
		assertEquals("Правила", title());
		assertTrue(text(items()[0]).startsWith("1. Мат"));
		choose("ok");
		assertEquals("the form follows the rules", "Регистрация", title());
		key(LEFT_SOFT);
		assertEquals("Virtles", title());
		assertEquals(1, GameCanvas2.menu.dialogMenu.focusIndex);
	}

	@Test
	public void loginAndRegistrationFormsAreFilledThroughTheTextBox() {
		choose("enter");
		assertEquals("Вход", title());
		assertEquals("Логин", text(items()[0]));
		assertEquals("Пароль", text(items()[2]));
		// type returns the box, so its constraints can be checked: 0 for the login and PASSWORD
		// for the password.
		assertEquals(0, type(1, "alice").getConstraints());
		assertEquals("the password box is masked", TextField.PASSWORD, type(3, "secret").getConstraints());
		assertEquals("alice", items()[1].getValue());
		assertEquals("secret", items()[3].getValue());
		key(LEFT_SOFT);

		choose("reg");
		choose("ok");
		assertEquals("Регистрация", title());
		String[] fields = {"Логин", "Пароль", "Ник", "Пол", "Телефон", "E-mail"};
		String[] values = {"bob", "pw", "Bobby", "женский", "+380501234567", "bob@example.org"};
		for (int i = 0; i < fields.length; i++) {
			assertTrue(text(items()[2 * i]).startsWith(fields[i]));
			// Item 7 is the gender picker, set with one RIGHT; the other values are typed.
			if (i == 3) {
				focus(7);
				key(RIGHT);
			} else {
				type(2 * i + 1, values[i]);
			}
			assertEquals(values[i], text(items()[2 * i + 1]));
		}
		key(LEFT_SOFT);
		assertEquals("Virtles", title());
	}

	@Test
	public void clearingMemoryRemovesEveryStore() throws Exception {
		// Two stores exist after these saves. Clearing deletes every one, and listRecordStores
		// then returns null.
		GameCanvas2.saveRecord(24, 3, new byte[] {1});
		GameCanvas2.saveProgress();
		assertEquals(2, RecordStore.listRecordStores().length);
		choose("set");
		assertEquals("Настройки", title());
		choose("clear");
		assertNull(RecordStore.listRecordStores());
		assertEquals("Virtles", title());
	}
}
