package com.lorvitor;

import static com.lorvitor.Screen.*;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** With no server at the address, a connection error box, and the menu still works. */
public class NoServerTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.pointAtNoServer();
		Emulator.start("com.lorvitor.Main");
		Emulator.waitUntil("the menu after the first failed connection", 20000, () -> Main.game != null && Main.game.state == 0
				&& title() != null && GameCanvas2.menu.listMenu.getItems().length > 0);
	}

	@Test
	public void loginShowsTheErrorBoxAndTheMenuStaysUsable() {
		// The first failure, while the menu is still being built, may or may not show its box.
		if ("Ошибка".equals(title())) {
			choose("ok");
		} else {
			choose("enter");
		}
		assertEquals("Вход", title());
		type(1, "alice");
		choose("ok");
		Emulator.waitUntil("the error box", 5000, () -> "Ошибка".equals(title()));
		assertEquals("Невозможно соединиться с сервером", text(items()[0]));
		choose("ok");
		assertEquals("the form comes back", "Вход", title());
		key(LEFT_SOFT);
		assertEquals("Virtles", title());
		choose("help");
		assertEquals("Помощь", title());
	}
}
