package com.lorvitor;

import static com.lorvitor.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;

import stubs.StandInServer.Frame;
import stubs.VirtlesServer88;
import testkit.Emulator;

/** Registration, a refused login and a login that enters the game, against the stand-in. */
public class LoginTest {
	@Test
	public void registrationRefusedLoginThenTheGameWithTheModel() throws Exception {
		VirtlesServer88 server = new VirtlesServer88(0, new File("../007_lorvitor/src/main/resources"));
		// Set before the MIDlet starts, since NetworkConnection reads this property when an
		// instance is built.
		System.setProperty("lorvitor.server", server.address());
		startToMenu();

		open(1);
		press(RIGHT_SOFT);
		input(1, "ivan");
		input(3, "pw");
		input(5, "Иван");
		press(DOWN, DOWN, DOWN, RIGHT, DOWN, RIGHT); // ж, Современный
		input(11, "Петя");
		press(RIGHT_SOFT);
		Frame reg = server.next(0, 5000);
		InputStream in = reg.in();
		assertEquals(88, DataIO.readUnsignedByte(in));
		// The string after the code byte is read past without being checked.
		DataIO.readString(in);
		assertEquals("ivan pw Иван", DataIO.readString(in) + " " + DataIO.readString(in) + " " + DataIO.readString(in));
		// The first argument is only the failure message; from picker choice 0, DOWN×3 then RIGHT
		// gives 1, and DOWN then RIGHT gives 1 again.
		assertEquals("ж, Современный", "1, 1", DataIO.readUnsignedByte(in) + ", " + DataIO.readUnsignedByte(in));
		assertEquals("Петя", DataIO.readString(in));
		Emulator.waitUntil("the reply box", 5000, () -> "Регистрация".equals(title()) && texts().length == 1);
		assertEquals("Игрок Иван зарегистрирован: логин ivan, пол ж, мир Современный, пригласил Петя", texts()[0]);
		press(RIGHT_SOFT, LEFT_SOFT);
		Emulator.waitUntil("the menu", 5000, () -> "Virtles 2D".equals(title()));

		// The editor's model goes with the login.
		open(4);
		Emulator.waitUntil("the editor", 5000, () -> Main.gameEngine.state == 4);
		press('0', FIRE, LEFT_SOFT);
		Emulator.waitUntil("the login form", 5000, () -> Main.gameEngine.state == 1 && "Вход".equals(title()));
		input(3, "");
		// The next press goes out only after the named threads on GameCanvas.manager have ended.
		Emulator.awaitThreadsEnded(GameCanvas.manager, "thread", "readerThread");
		press(RIGHT_SOFT);
		Frame login = server.next(1, 5000);
		// Expected total is 1 + 1 + 5 + 1 + 3 + 256 = 267 bytes, the last part being 8 × 8 × 4 =
		// 256 voxels.
		assertEquals("88, no signature, ivan, no password, 8x8x4 voxels", 1 + 1 + 5 + 1 + 3 + 256, login.payload.length);
		Emulator.waitUntil("the reply box", 5000, () -> "Ошибка".equals(title()));
		assertEquals("Неверный пароль для ivan; модель 8x8x4, блоков 1", texts()[0]);

		press(RIGHT_SOFT);
		input(3, "pw");
		Emulator.awaitThreadsEnded(GameCanvas.manager, "thread", "readerThread");
		press(RIGHT_SOFT);
		Emulator.waitUntil("the game", 10000, () -> Main.gameEngine.state == 3 && GameCanvas2.player != null);
		assertEquals("ivan", ((Creature) GameCanvas2.player).label);
		assertEquals("the session saved", "s-ivan", GameCanvas.deviceId);
		assertTrue(UiScreen.useNativeEditor);
	}
}
