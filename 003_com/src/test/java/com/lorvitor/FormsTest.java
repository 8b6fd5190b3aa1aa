/*
 * Drives the main menu's login form through the emulator. One test covers text entry in the
 * phone's TextBox (nativeInput true) and in the canvas's multi-tap editor (nativeInput false); the
 * other submits a login that cannot reach a server. Both tests share one MIDlet started in
 * start(). Name ordering makes a run before b, and a must end back on the main menu for b's
 * openMenuItem check. openMenuItem, editor, awaitTextBox and ok are also used by the other test
 * classes.
 */
package com.lorvitor;

import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.FIRE;
import static com.lorvitor.MenuTest.RIGHT_SOFT;
import static com.lorvitor.MenuTest.title;
import static org.junit.Assert.assertEquals;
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
import unnamed.MaskedTextItem;

/** Text entry and the login with no server, each from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTest {
	/**
	 * Key codes the canvas receives for UP, LEFT, RIGHT and the left soft key; DOWN, FIRE and the
	 * right soft key come from MenuTest.
	 */
	static final int UP = -1, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6;

	@BeforeClass
	public static void start() throws Exception {
		// Called before the MIDlet starts, so the login submitted in b finds no server.
		Emulator.pointAtNoServer();
		Emulator.start("com.lorvitor.Main");
		Emulator.waitUntil("the splash", 10000, () -> GameCanvas.loadingScreen != null && Main.gameScreen.state == 1);
		Main.gameScreen.keyPressed('0');
	}

	/**
	 * Precondition: the main menu is showing; the title check fails fast otherwise.
	 */
	static void openMenuItem(int index) {
		assertEquals("Total Control", title());
		// Steps the cursor one press at a time toward index, for at most five presses. For
		// example, from 3 to 0 it presses UP three times. FIRE then opens whatever entry is
		// focused.
		for (int i = 0; i < 5 && GameCanvas.uiManager.cursor != index; i++) {
			Main.gameScreen.keyPressed(GameCanvas.uiManager.cursor > index ? UP : DOWN);
		}
		Main.gameScreen.keyPressed(FIRE);
	}

	/** FIRE on the focused field; the phone's text box it shows. */
	static TextBox editor() {
		Main.gameScreen.keyPressed(FIRE);
		return awaitTextBox();
	}

	static TextBox awaitTextBox() {
		Emulator.waitUntil("the text box", 5000, () -> Main.display.getCurrent() instanceof TextBox);
		return (TextBox) Main.display.getCurrent();
	}

	static Command ok() {
		// The OK command is a private field of ConsoleInputScreen, read from uiManager by
		// reflection so the test can fire it directly.
		return (Command) field(GameCanvas.uiManager, ConsoleInputScreen.class, "okCommand");
	}

	@Test
	public void a_textEntryInThePhoneBoxAndTheMultiTapEditor() throws Exception {
		openMenuItem(0);
		assertEquals("Вход", title());
		// Item 1 is the login field that follows its label at item 0.
		MaskedTextItem login = (MaskedTextItem) GameCanvas.uiManager.items[1];

		// T9 on: the phone's text box, masked only for the password.
		ConsoleInputScreen.nativeInput = true;
		TextBox box = editor();
		assertEquals("Редактирование", box.getTitle());
		assertEquals(0, box.getConstraints() & TextField.PASSWORD);
		box.setString("alice");
		// Fires OK through commandAction directly, as if the user had pressed it on the box.
		GameCanvas.uiManager.commandAction(ok(), box);
		assertEquals("alice", login.text);
		Emulator.waitUntil("the canvas back", 5000, () -> Main.display.getCurrent() == Main.gameScreen);
		Main.gameScreen.keyPressed(DOWN);
		box = editor();
		// After DOWN the focus is on the password field, so its box carries the PASSWORD flag.
		assertEquals(TextField.PASSWORD, box.getConstraints() & TextField.PASSWORD);
		GameCanvas.uiManager.commandAction((Command) field(GameCanvas.uiManager, ConsoleInputScreen.class, "cancelCommand"), box);
		Emulator.waitUntil("the canvas back", 5000, () -> Main.display.getCurrent() == Main.gameScreen);
		// UP returns focus to the login field, so the multi-tap input below appends to "alice".
		Main.gameScreen.keyPressed(UP);

		// T9 off: the multi-tap editor; '#' switches to capitals and shows its banner.
		ConsoleInputScreen.nativeInput = false;
		Main.gameScreen.keyPressed(FIRE);
		// Two presses of '2' select "b". '#' then switches to capitals, one more '2' gives "A" and
		// FIRE commits, giving "alicebA".
		Main.gameScreen.keyPressed('2');
		Main.gameScreen.keyPressed('2');
		Main.gameScreen.keyPressed('#');
		// Painting a frame after '#' runs the drawing path for the capitals banner; nothing is
		// asserted about the pixels.
		Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.uiManager.paint(frame.getGraphics());
		Main.gameScreen.keyPressed('2');
		Main.gameScreen.keyPressed(FIRE);
		assertEquals("aliceb" + "A", login.text);
		Main.gameScreen.keyPressed(LEFT_SOFT);
		assertEquals("Total Control", title());
	}

	@Test
	public void b_loginWithNoServerShowsTheErrorAndOkReopensTheForm() {
		openMenuItem(0);
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		Emulator.waitUntil("the error box", 5000, () -> "Ошибка".equals(title()));
		// Clears busy by hand, as LoginTest.awaitBox does, before the soft key on the error box.
		GameCanvas.uiManager.busy = false;
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		assertEquals("Вход", title());
		// The reopened form has four items, unlike the one-item error box it replaces.
		assertEquals(4, GameCanvas.uiManager.items.length);
		// LEFT_SOFT leaves the form, so the main menu is showing again.
		Main.gameScreen.keyPressed(LEFT_SOFT);
	}
}
