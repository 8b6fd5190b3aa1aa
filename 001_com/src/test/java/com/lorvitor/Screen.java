package com.lorvitor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import testkit.Emulator;
import unnamed.Button;
import unnamed.ChoiceList;
import unnamed.LabelWidget;
import unnamed.Widget;

/** Test helper: keys on the program's canvas and what its dialog shows. */
final class Screen {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Kept here so that it stays open while the JVM runs. */
	private static java.net.ServerSocket silent;

	private Screen() {
	}

	/**
	 * Starts the MIDlet against a server that takes the connection and never answers, so no error
	 * box comes up.
	 */
	static void startWithSilentServer(String... extra) throws java.io.IOException {
		silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
		System.setProperty("lorvitor.server", "127.0.0.1:" + silent.getLocalPort());
		start(extra);
	}

	/** Starts the MIDlet and waits for its first dialog. */
	static void start(String... extra) {
		GameCanvas2 before = Main.game;
		Emulator.start("com.lorvitor.Main", extra);
		Emulator.waitUntil("the main menu", 20000, () -> Main.game != before && Main.game.state == 0 && "Virtles".equals(title()));
	}

	/** Presses and releases a key on the canvas. */
	static void key(int code) {
		Main.game.keyPressed(code);
		Main.game.keyReleased(code);
	}

	static Widget[] items() {
		return GameCanvas2.menu.dialogMenu.getItems();
	}

	static Widget focused() {
		return items()[GameCanvas2.menu.dialogMenu.focusIndex];
	}

	/** The title of the dialog once it is laid out, or null when none shows. */
	static String title() {
		LabelWidget title = (LabelWidget) field(GameCanvas2.menu, MenuScreen.class, "messageLabel");
		return items() == null || GameCanvas2.menu.getItems() == null || title == null ? null : (String) field(title, LabelWidget.class, "text");
	}

	/** What an item shows: a label's or a button's text, a field's text or a picker's value. */
	static String text(Widget item) {
		if (item instanceof Button) {
			item = (Widget) field(item, Button.class, "target");
		}
		if (item instanceof LabelWidget) {
			return (String) field(item, LabelWidget.class, "text");
		}
		if (item instanceof ChoiceList && field(item, item.getClass(), "values") != null) {
			return ((String[]) field(item, item.getClass(), "values"))[((ChoiceList) item).selected[0]];
		}
		return item.getValue();
	}

	/** The labels of the dialog's items. */
	static String[] labels() {
		Widget[] items = items();
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			labels[i] = items[i].label;
		}
		return labels;
	}

	/** Moves the focus to the item at index with the arrow keys. */
	static void focus(int index) {
		for (int i = 0; i < 30 && GameCanvas2.menu.dialogMenu.focusIndex != index; i++) {
			key(GameCanvas2.menu.dialogMenu.focusIndex < index ? DOWN : UP);
		}
		assertEquals(index, GameCanvas2.menu.dialogMenu.focusIndex);
	}

	/** Moves the focus to the item labelled so and presses FIRE on it. */
	static void choose(String label) {
		focus(java.util.Arrays.asList(labels()).indexOf(label));
		key(FIRE);
	}

	/** Opens the phone's text box on the item at index, types the text and presses OK; returns the box. */
	static TextBox type(int index, String text) {
		focus(index);
		key(FIRE);
		TextBox box = (TextBox) field(GameCanvas2.menu, MenuScreen.class, "inputBox");
		Emulator.waitUntil("the text box", 5000, () -> Main.display.getCurrent() == box);
		box.setString(text);
		GameCanvas2.menu.commandAction((Command) field(GameCanvas2.menu, MenuScreen.class, "okCommand"), box);
		Emulator.waitUntil("the canvas again", 5000, () -> Main.display.getCurrent() == Main.game);
		return box;
	}

	static Object field(Object owner, Class<?> type, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (NoSuchFieldException e) {
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
