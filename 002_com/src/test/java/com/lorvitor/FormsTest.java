/*
 * Checks text entry and a failed login, both started from the main menu with the client pointed at
 * no server. Tests run in name order because the second relies on the login text typed in the
 * first. The first test fills the login field through both the phone's text box and the built-in
 * multi-tap editor. The second submits the form, expects the connection error, and then the form
 * comes back with the typed login still in place.
 */
package com.lorvitor;

import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.FIRE;
import static com.lorvitor.MenuTest.LEFT_SOFT;
import static com.lorvitor.MenuTest.RIGHT_SOFT;
import static com.lorvitor.MenuTest.UP;
import static com.lorvitor.MenuTest.open;
import static com.lorvitor.MenuTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Emulator;
import unnamed.PasswordField;

/** Text entry and the login with no server, each from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTest {
	@BeforeClass
	public static void start() throws Exception {
		// The server target must be set before the menu starts, or the login would reach a live
		// server.
		Emulator.pointAtNoServer();
		MenuTest.startMenu();
	}

	/**
	 * Fetches a private Command field of the overlay by name, so the test can fire it as the text
	 * box would.
	 */
	static Command command(String name) {
		return (Command) field(Game.menuScreen, MenuScreen2.class, name);
	}

	/**
	 * Paints only the overlay menu, without the screen beneath it.
	 */
	static Image frame() {
		Image frame = Image.createImage(Game.screenWidth, Game.screenHeight);
		Game.menuScreen.paint(frame.getGraphics());
		return frame;
	}

	@Test
	public void a_textEntryInThePhoneBoxAndTheMultiTapEditor() {
		open(0);
		// Item 1 of the login form is the login field.
		PasswordField login = (PasswordField) Game.menuScreen.menu.items[1];

		// T9 on: the phone's text box, masked only for the password.
		MenuScreen2.useNativeTextBox = true;
		Main.screen.keyPressed(FIRE);
		TextBox box = (TextBox) field(Game.menuScreen, MenuScreen2.class, "textBox");
		assertEquals("Редактирование", box.getTitle());
		assertEquals(0, box.getConstraints() & TextField.PASSWORD);
		box.setString("alice");
		Game.menuScreen.commandAction(command("okCommand"), box);
		assertEquals("alice", login.text);
		Emulator.waitUntil("the canvas back", 2000, () -> Main.display.getCurrent() == Main.screen);
		Main.screen.keyPressed(DOWN);
		Main.screen.keyPressed(FIRE);
		box = (TextBox) field(Game.menuScreen, MenuScreen2.class, "textBox");
		assertEquals(TextField.PASSWORD, box.getConstraints() & TextField.PASSWORD);
		// Cancel leaves the password unchanged; UP then returns the cursor to the login field.
		Game.menuScreen.commandAction(command("cancelCommand"), box);
		Main.screen.keyPressed(UP);

		// T9 off: the built-in multi-tap editor; '#' switches to capitals, the left soft key
		// deletes.
		MenuScreen2.useNativeTextBox = false;
		Main.screen.keyPressed(FIRE);
		// Two presses of '2' cycle to 'b'. '#' then switches to capitals, '2' gives 'A', and '3'
		// starts a letter that the left soft key deletes. FIRE confirms, appending "bA" to the
		// text.
		Main.screen.keyPressed('2');
		Main.screen.keyPressed('2');
		Image before = frame();
		Main.screen.keyPressed('#');
		// Switching to capitals draws a label, which adds black pixels to the frame.
		assertTrue("the alphabet's label drawn", Emulator.count(frame(), 0) > Emulator.count(before, 0));
		Main.screen.keyPressed('2');
		Main.screen.keyPressed('3');
		Main.screen.keyPressed(LEFT_SOFT);
		Main.screen.keyPressed(FIRE);
		assertEquals("alicebA", login.text);
		Main.screen.keyPressed(LEFT_SOFT);
		assertEquals("Virtles 2D", title());
	}

	@Test
	public void b_loginWithNoServerShowsTheErrorAndTheFormComesBack() {
		open(0);
		Main.screen.keyPressed(RIGHT_SOFT);
		Emulator.waitUntil("the error box", 5000, () -> "Ошибка".equals(title()));
		assertEquals("Невозможно соединиться с сервером", MenuTest.text(Game.menuScreen.menu.items[0]));
		Main.screen.keyPressed(RIGHT_SOFT);
		assertEquals("Вход", title());
		// The form returns with its four items and keeps the text typed in the first test.
		assertEquals(4, Game.menuScreen.menu.items.length);
		assertEquals("alicebA", Game.menuScreen.getItemLabel(1));
		Main.screen.keyPressed(LEFT_SOFT);
	}
}
