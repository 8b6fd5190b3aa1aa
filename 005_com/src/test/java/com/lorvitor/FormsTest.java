/*
 * Runs three tests in name order after one start-up, and each test returns to the main menu that
 * the next one opens from. Emulator.pointAtNoServer runs before the menu appears, which is why the
 * login attempt in c_ ends in the connection error box. Form rows read through texts() hold labels
 * at even indices and their values at the next odd index, as the entered login at index 1 shows.
 */
package com.lorvitor;

import static com.lorvitor.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static testkit.Emulator.field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testkit.Emulator;

/** The login and registration forms, text entry in both modes, and the login with no server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormsTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.pointAtNoServer();
		startToMenu();
	}

	@Test
	public void a_loginFormThenRulesThenRegistrationForm() {
		open(0);
		assertEquals("Вход", title());
		assertEquals("Логин", texts()[0]);
		assertEquals("Пароль", texts()[2]);
		press(LEFT_SOFT);
		assertEquals("Virtles 2D", title());
		open(1);
		assertEquals("Правила", title());
		press(RIGHT_SOFT);
		assertEquals("Регистрация", title());
		assertArrayEquals(new String[] {"Логин", "Пароль", "Ник", "Пол", "Мир", "Ник пригласившего:"},
				new String[] {texts()[0], texts()[2], texts()[4], texts()[6], texts()[8], texts()[10]});
		// Choice rows list a value, then its label: value 0 is м and value 1 is ж.
		assertArrayEquals(new String[] {"0", "м", "1", "ж"}, lines(7));
		assertArrayEquals(new String[] {"0", "Древний", "1", "Современный"}, lines(9));
		press(LEFT_SOFT);
		assertEquals("back at Регистрация", 1, GameCanvas.dialogs.selectedIndex);
	}

	@Test
	public void b_textEntryInThePhoneBoxAndTheMultiTapEditor() throws Exception {
		open(0);
		// T9 on: the phone's text box.
		UiScreen.useNativeEditor = true;
		press(FIRE);
		Emulator.waitUntil("the text box", 5000, () -> Main.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Main.display.getCurrent();
		assertEquals("Редактирование", box.getTitle());
		box.setString("ivan");
		// Calling commandAction with the form's private okCommand acts as pressing OK on the text
		// box.
		GameCanvas.dialogs.commandAction((Command) field(GameCanvas.dialogs, UiScreen.class, "okCommand"), box);
		assertEquals("ivan", texts()[1]);
		Emulator.waitUntil("the canvas back", 5000, () -> Main.display.getCurrent() == Main.gameEngine);

		// T9 off: multi-tap on the digit keys, '#' steps to the next alphabet.
		UiScreen.useNativeEditor = false;
		// Multi-tap trace: the four LEFT_SOFT presses leave nothing of ivan, then 2 2 gives b, # 2
		// gives A, and # 3 gives д, which makes bAд.
		press(FIRE, LEFT_SOFT, LEFT_SOFT, LEFT_SOFT, LEFT_SOFT, '2', '2', '#', '2', '#', '3');
		Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Main.gameEngine.paint(frame.getGraphics()); // with the alphabet's name shown
		press(FIRE);
		assertEquals("bAд", texts()[1]);
		press(LEFT_SOFT);
	}

	@Test
	public void c_loginWithNoServerShowsTheConnectionError() {
		open(0);
		press(RIGHT_SOFT);
		// The longer wait leaves time for the failed connection attempt before the error box is
		// checked.
		Emulator.waitUntil("the error box", 10000, () -> "Ошибка".equals(title()));
		assertEquals("Невозможно соединиться с сервером", texts()[0]);
		assertSame(Main.gameEngine, Main.display.getCurrent());
		press(RIGHT_SOFT);
		assertEquals("the login form again", "Вход", title());
	}
}
