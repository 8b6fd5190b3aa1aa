package com.lorvitor;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import stubs.StandInServer;
import stubs.Step2WinServer;
import testkit.Emulator;

/** Step2Win logged in to the stand-in server, in this JVM. */
final class Match {
	static Step2WinServer server;

	/** Starts the server and the MIDlet and sends the form of screen 1 (login) or 2 (registration). */
	static void login(int screen, String... inputs) throws Exception {
		server = new Step2WinServer(0, new File("src/main/resources/net"));
		server.matchDelay = -1;
		System.setProperty("lorvitor.server", server.address());
		Keys.start();
		Keys.press(screen == 1 ? new int[] { Keys.FIRE } : new int[] { Keys.DOWN, Keys.FIRE });
		for (String text : inputs) {
			Keys.press(Keys.FIRE);
			Keys.type(text, Command.OK);
			Keys.press(Keys.DOWN);
		}
		Keys.press(Keys.FIRE);
	}

	static StandInServer.Client client() {
		return server.clients().get(0);
	}

	/** A new match, once its objects have their views. */
	static void start() throws Exception {
		server.startMatch(client());
		Emulator.waitUntil("the objects", 5000, () -> count() == 4 && object(22) != null && object(22).sprite != null && object(11).sprite != null);
	}

	static int count() {
		int n = 0;
		for (WorldObject o = first(); o != null; o = o.next) {
			n++;
		}
		return n;
	}

	static WorldObject first() {
		return (WorldObject) get(GameCanvas.world, "firstObject");
	}

	static WorldObject object(int id) {
		for (WorldObject o = first(); o != null; o = o.next) {
			if (o.objectId == id) {
				return o;
			}
		}
		return null;
	}

	/** The newest message line on screen, or "". */
	static String lastLine() {
		java.util.Vector lines = (java.util.Vector) get(GameCanvas.class, "lines");
		return lines.isEmpty() ? "" : (String) ((Object[]) lines.lastElement())[1];
	}

	/** A frame as the canvas paints it. */
	static Image paint() {
		Image frame = Image.createImage(GameCanvas.width, GameCanvas.height);
		Main.canvas.paint(frame.getGraphics());
		return frame;
	}

	/** A private field of the owner (a class for a static one). */
	static Object get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object owner, String name, Object value) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
