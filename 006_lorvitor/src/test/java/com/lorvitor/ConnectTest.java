package com.lorvitor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import testkit.Emulator;

/** With no server at the address, the login ends in an error and the menu comes back. */
public class ConnectTest {
	@Test
	public void noServerEndsInAnErrorAndTheMenu() throws Exception {
		Emulator.pointAtNoServer();
		Keys.start();
		Keys.press(Keys.FIRE, Keys.DOWN, Keys.DOWN, Keys.FIRE);
		assertEquals(7, Main.canvas.screen);
		assertEquals("Идет соединение с сервером...", Keys.texts());
		Emulator.waitUntil("the menu back", 5000, () -> Main.canvas.screen == 0);
		assertEquals("Вход|Регистрация|Настройки|Помощь|Выход", Keys.texts());
		Image frame = Image.createImage(GameCanvas.width, GameCanvas.height);
		Main.canvas.paint(frame.getGraphics());
		// The text starts at x 1: column 0 shows the whole bar.
		assertEquals("the error line", GameCanvas.fonts[0].glyphHeight + 2, Emulator.count(Image.createImage(frame, 0, 0, 1, GameCanvas.height, 0), 0x800000));
	}
}
