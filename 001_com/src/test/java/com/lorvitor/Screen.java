package com.lorvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import stubs.VirtlesServer121;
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

	/** The stand-in server of the game tests. */
	static VirtlesServer121 server;

	/** Starts the stand-in server on a free port, then the MIDlet pointed at it. */
	static void startWithServer(String... extra) throws java.io.IOException {
		server = new VirtlesServer121(0, new java.io.File("src/main/resources"));
		System.setProperty("lorvitor.server", server.address());
		start(extra);
	}

	/** Logs in through the menu's form and waits for the game with its scene. */
	static void login(String name) throws InterruptedException {
		choose("enter");
		type(1, name);
		type(3, "pw");
		choose("ok");
		Emulator.waitUntil("the game", 10000, () -> Main.game.state == 2 && GameCanvas2.gameScreen != null && GameCanvas.selectedSprite != null);
		assertNotNull("the ping after the login answered", server.next(21, 5000));
		settle();
	}

	/** Waits until the client has handled all the stand-in sent before: it answers a ping (21) in turn. */
	static void settle() {
		try {
			client().send(21, new byte[0]);
			while (server.next(21, 5000) == null) {
				throw new AssertionError("no answer to the ping");
			}
		} catch (java.io.IOException | InterruptedException e) {
			throw new AssertionError(e);
		}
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

	/** The game screen's state (its private screen number, sprite list and so on). */
	static Object game(String name) {
		return field(GameCanvas2.gameScreen, GameCanvas.class, name);
	}

	/** The game screen's number: 0 the map, 1 the menu, 2 a server dialog, ... */
	static int gameScreen() {
		return (Integer) game("screen");
	}

	/** The scene's object with this id, at the top level or inside a container. */
	static WorldObject object(int id) {
		for (WorldObject o = (WorldObject) game("sprites"); o != null; o = o.next) {
			if (o.objectId == id) {
				return o;
			}
			if (o instanceof Creature && ((Creature) o).findChildById(id) != null) {
				return ((Creature) o).findChildById(id);
			}
		}
		return null;
	}

	/** The canvas painted into an image. */
	static javax.microedition.lcdui.Image frame() {
		javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(GameCanvas2.width, GameCanvas2.height);
		Main.game.paint(frame.getGraphics());
		return frame;
	}

	/** Counts the pixels of the image that pass the test (on 0xRRGGBB). */
	static int count(javax.microedition.lcdui.Image image, java.util.function.IntPredicate test) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return (int) java.util.Arrays.stream(pixels).filter(p -> test.test(p & 0xffffff)).count();
	}

	/** The connected client, for frames the stand-in sends as if by itself. */
	static stubs.StandInServer.Client client() {
		return server.clients().get(server.clients().size() - 1);
	}

	/** Types a chat line into the text box the right soft key opens. */
	static void chat(String text) {
		key(RIGHT_SOFT);
		TextBox box = (TextBox) field(GameCanvas2.menu, MenuScreen.class, "inputBox");
		box.setString(text);
		GameCanvas2.menu.commandAction((Command) field(GameCanvas2.menu, MenuScreen.class, "okCommand"), box);
	}

	/** Opens the game menu (left soft key) and presses FIRE on the item with that name. */
	static void menu(String item) {
		String[] rows = {"map\nown\nquests\ntop\npayment", "group\nhist\ninv\nsearch\ninfo", "prof\ncont\nmail\nsmiles\nexit"};
		key(LEFT_SOFT);
		assertEquals("Меню", title());
		for (int row = 0; row < rows.length; row++) {
			int column = java.util.Arrays.asList(rows[row].split("\n")).indexOf(item);
			if (column >= 0) {
				focus(row);
				while (((ChoiceList) focused()).selected[0] != column) {
					key(((ChoiceList) focused()).selected[0] < column ? RIGHT : LEFT);
				}
				key(FIRE);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** Waits for a dialog from the stand-in with this title, and for the client to be done with it. */
	static void waitForTitle(String title) {
		Emulator.waitUntil("the dialog " + title, 5000, () -> title.equals(title()));
		settle();
	}

	/** Leaves a dialog by its back button, else its close button, else its last item. */
	static void dismiss() {
		if (field(GameCanvas2.menu, MenuScreen.class, "backButton") != null) {
			key(LEFT_SOFT);
		} else if (field(GameCanvas2.menu, MenuScreen.class, "closeButton") != null) {
			key(RIGHT_SOFT);
		} else {
			choose(labels()[labels().length - 1]);
		}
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
