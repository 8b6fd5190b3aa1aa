package com.lorvitor;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import testkit.Emulator;
import unnamed.UiElement;
import unnamed.UiManager;

/** Starts Step2Win and drives its canvas as the device's keys do. */
final class Keys {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	static void start() {
		Emulator.start("com.lorvitor.Main", "--rms", "memory");
		Emulator.waitUntil("the main menu", 10000, () -> Main.canvas != null && Main.canvas.screen == 0 && GameCanvas.fonts[1] != null);
	}

	/** Presses each key in turn. */
	static void press(int... keys) {
		for (int key : keys) {
			Main.canvas.keyPressed(key);
			Main.canvas.keyReleased(key);
		}
	}

	/** Types the text into the phone's text box, then OK or cancel, back to the canvas. */
	static void type(String text, int command) {
		Emulator.waitUntil("the text box", 5000, () -> Main.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) Main.display.getCurrent();
		box.setString(text);
		GameCanvas.menu.commandAction(new Command("", command, 1), box);
		Emulator.waitUntil("the canvas back", 5000, () -> Main.display.getCurrent() == Main.canvas);
	}

	/** The rows of the dialog on screen. */
	static UiElement[] rows() {
		try {
			Field f = UiManager.class.getDeclaredField("rows");
			f.setAccessible(true);
			return (UiElement[]) f.get(GameCanvas.menu);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String texts() {
		StringBuilder b = new StringBuilder();
		for (UiElement row : rows()) {
			b.append(b.length() == 0 ? "" : "|").append(row.text).append(row.choices == null ? "" : ": " + row.choices[row.selected]);
		}
		return b.toString();
	}
}
