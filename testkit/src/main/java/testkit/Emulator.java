package testkit;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Test helper: starts a MIDlet in MicroEmulator without a window, in this JVM. */
public final class Emulator {
	private Emulator() {
	}

	/** Starts the MIDlet class with in-memory record stores; extra arguments go before it. */
	public static void start(String midlet, String... extra) {
		System.setProperty("java.awt.headless", "true");
		final String[] args = new String[extra.length + 3];
		args[0] = "--appclassloader";
		args[1] = "system";
		System.arraycopy(extra, 0, args, 2, extra.length);
		args[args.length - 1] = midlet;
		Thread thread = new Thread(() -> Headless.main(args), "emulator");
		thread.setDaemon(true);
		thread.start();
	}

	/** Points the program's lorvitor.server setting at a port of 127.0.0.1 that nothing listens on. */
	public static void pointAtNoServer() throws java.io.IOException {
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
			System.setProperty("lorvitor.server", "127.0.0.1:" + closed.getLocalPort());
		}
	}

	/** Waits up to ms for the condition; fails with what was awaited. */
	public static void waitUntil(String what, long ms, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A field's value, private ones too. */
	public static Object field(Object owner, Class<?> type, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits until the connection's threads (the fields named) have ended. A reader or writer of a
	 * closed connection that is still running when the next connection opens takes that one over
	 * too: the reader closes it on its old socket's error, the writer shares its queue.
	 */
	public static void awaitThreadsEnded(Object connection, String... threadFields) {
		waitUntil("the old connection's threads' end", 5000, () -> {
			for (String name : threadFields) {
				Thread thread = (Thread) field(connection, connection.getClass(), name);
				if (thread != null && thread.isAlive()) {
					return false;
				}
			}
			return true;
		});
	}

	/** Counts the pixels of the image whose RGB (alpha ignored) is rgb. */
	public static int count(Image image, int rgb) {
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		int n = 0;
		for (int p : pixels) {
			if ((p & 0xffffff) == rgb) {
				n++;
			}
		}
		return n;
	}
}
