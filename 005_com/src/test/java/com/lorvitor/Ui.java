package com.lorvitor;

import static testkit.Emulator.field;

import java.io.File;
import java.io.IOException;

import stubs.VirtlesServer88;
import testkit.Emulator;

/** Starts Virtles 2D and drives its canvas as the device's keys do; reads the dialog on screen. */
final class Ui {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet and waits for the main menu (a key skips the splash). */
	static void startToMenu() {
		Emulator.start("com.lorvitor.Main", "--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem");
		Emulator.waitUntil("the splash", 10000, () -> Main.gameEngine != null && Main.gameEngine.state == 0);
		press('5');
		Emulator.waitUntil("the main menu", 5000, () -> Main.gameEngine.state == 1 && GameCanvas.dialogs.items != null);
	}

	/** Starts a stand-in, the MIDlet pointed at it, and logs in with the name and a password. */
	static VirtlesServer88 startGame(String login) throws IOException {
		VirtlesServer88 server = new VirtlesServer88(0, new File("../007_lorvitor/src/main/resources"));
		System.setProperty("lorvitor.server", server.address());
		startToMenu();
		open(0);
		input(1, login);
		input(3, "secret");
		press(RIGHT_SOFT);
		Emulator.waitUntil("the game", 10000, () -> Main.gameEngine.state == 3 && GameCanvas2.player != null);
		return server;
	}

	/** Fills an input item of the dialog on screen, as the text box does. */
	static void input(int index, String text) {
		((Object[]) GameCanvas.dialogs.items[index])[2] = text;
	}

	static void press(int... keys) {
		for (int key : keys) {
			Main.gameEngine.keyPressed(key);
			Main.gameEngine.keyReleased(key);
		}
	}

	/** Moves the selection to the item and presses FIRE. */
	static void open(int index) {
		for (int i = 0; i < 20 && GameCanvas.dialogs.selectedIndex != index; i++) {
			press(GameCanvas.dialogs.selectedIndex > index ? UP : DOWN);
		}
		if (GameCanvas.dialogs.selectedIndex != index) {
			throw new AssertionError("no item " + index + " in " + title());
		}
		press(FIRE);
	}

	static String title() {
		return (String) field(GameCanvas.dialogs, UiScreen.class, "title");
	}

	/** The text of each item of the dialog on screen, its wrapped lines joined (the value of an input item). */
	static String[] texts() {
		Object[] items = GameCanvas.dialogs.items;
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			Object payload = ((Object[]) items[i])[2];
			texts[i] = payload instanceof String[] ? String.join("", (String[]) payload) : (String) payload;
		}
		return texts;
	}

	/** The lines of a text item, or the value and label pairs of an option item. */
	static String[] lines(int index) {
		return (String[]) ((Object[]) GameCanvas.dialogs.items[index])[2];
	}

	/** The chosen option of an option item. */
	static int option(int index) {
		return ((int[]) ((Object[]) GameCanvas.dialogs.items[index])[0])[1];
	}
}
