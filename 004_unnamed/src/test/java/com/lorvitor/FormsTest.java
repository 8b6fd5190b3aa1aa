/*
 * Drives the login form from the main menu of a MIDlet that the emulator starts with no server
 * reachable, calling the canvas's key handlers and the overlay's command handler directly. The
 * setup waits for the splash, then presses a key to open the menu. Tests run in name order and
 * share the screen: b relies on the login alice that a typed, and on a leaving the selection on
 * the login field.
 */
package com.lorvitor;

import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.FIRE;
import static com.lorvitor.MenuTest.UP;
import static com.lorvitor.MenuTest.caption;
import static com.lorvitor.MenuTest.items;
import static com.lorvitor.MenuTest.openMenuItem;
import static org.junit.Assert.assertEquals;
import static testkit.Emulator.field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Emulator;
import unnamed.TextFieldItem;

/** Text entry and the login with no server, from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.pointAtNoServer();
		Emulator.start("com.lorvitor.Main");
		// Polls up to 30 s for state 1 with the menu screen built, which is the splash; key '0'
		// then opens the main menu.
		Emulator.waitUntil("the splash", 30000, () -> GameCanvas.menuScreen != null && Main.gameCanvas.state == 1);
		Main.gameCanvas.keyPressed('0');
	}

	@Test
	public void a_textEntryThroughThePhonesTextBox() {
		openMenuItem(0);
		assertEquals("Вход", caption());
		TextBox box = openTextBox();
		assertEquals("Редактирование", box.getTitle());
		assertEquals(0, box.getConstraints() & TextField.PASSWORD);
		box.setString("alice");
		// The OK command is read out of DialogScreen by reflection and passed to commandAction as
		// if the phone had fired it; the text lands in item 1, the login field.
		GameCanvas.overlay.commandAction((Command) field(GameCanvas.overlay, DialogScreen.class, "okCommand"), box);
		assertEquals("alice", ((TextFieldItem) items()[1]).text);
		Emulator.waitUntil("the game canvas back", 2000, () -> Main.display.getCurrent() == Main.gameCanvas);

		// DOWN selects item 3, the password field, whose text box carries the PASSWORD constraint.
		Main.gameCanvas.keyPressed(DOWN);
		box = openTextBox();
		assertEquals(TextField.PASSWORD, box.getConstraints() & TextField.PASSWORD);
		box.setString("pw");
		GameCanvas.overlay.commandAction((Command) field(GameCanvas.overlay, DialogScreen.class, "cancelCommand"), box);
		assertEquals("cancel keeps the text", "", ((TextFieldItem) items()[3]).text);
		Main.gameCanvas.keyPressed(UP);

		// The editor opened with a size keeps that size.
		GameCanvas.overlay.openEditor("abcdef", 3);
		TextBox passwordBox = box;
		// The wait skips the earlier password box so it returns only once the new editor is
		// current; openEditor was given 3, so "abcdef" arrives cut to "abc".
		Emulator.waitUntil("the text box", 2000, () -> Main.display.getCurrent() instanceof TextBox && Main.display.getCurrent() != passwordBox);
		box = (TextBox) Main.display.getCurrent();
		assertEquals("abc", box.getString());
		GameCanvas.overlay.commandAction((Command) field(GameCanvas.overlay, DialogScreen.class, "cancelCommand"), box);
		Emulator.waitUntil("the game canvas back", 2000, () -> Main.display.getCurrent() == Main.gameCanvas);
	}

	/** FIRE on the selected field opens the phone's text box. */
	static TextBox openTextBox() {
		Main.gameCanvas.keyPressed(FIRE);
		Emulator.waitUntil("the text box", 2000, () -> Main.display.getCurrent() instanceof TextBox);
		return (TextBox) Main.display.getCurrent();
	}

	@Test
	public void b_loginWithNoServerShowsTheErrorAndOkReopensTheForm() {
		// Two DOWNs from the login field reach the login button; with no server the answer is a
		// dialog captioned Ошибка, and FIRE on its OK reopens the form.
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(DOWN);
		Main.gameCanvas.keyPressed(FIRE);
		Emulator.waitUntil("the error box", 5000, () -> "Ошибка".equals(caption()));
		Main.gameCanvas.keyPressed(FIRE);
		assertEquals("Вход", caption());
		assertEquals("the login typed stays", "alice", ((TextFieldItem) items()[1]).text);
	}
}
