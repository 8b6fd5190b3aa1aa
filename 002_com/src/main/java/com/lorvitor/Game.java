package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that runs one screen at a time, chosen by state: 1 MenuScreen, 3 MapCanvas, and 99 to
 * exit. MenuScreen2 is painted over either of them. A background thread runs the frames, and state
 * changes asked for through setScreen are applied between frames.
 */
public final class Game extends Canvas implements Runnable {
	public static Font fonts[] = { Font.getFont(64, 0, 8), Font.getFont(64, 1, 0) };
	public static int lineHeights[] = null;
	public static int screenWidth;
	public static int screenHeight;
	public static int softKeyLeft;
	public static int softKeyRight;
	/** Overlay menus, forms, console and text input */
	public static MenuScreen2 menuScreen;
	/** Main menu, login, registration, settings, help and rules (state 1) */
	static MenuScreen loadingScreen;
	/** The map (state 3) */
	static MapCanvas mapCanvas;
	static ServerConnection server;
	static MidiPlayer sound;
	static String sessionName = new String();
	static String login = new String();
	static String password = new String();
	static String nick = new String();
	/** Console height in lines */
	static int lineCount = 3;
	/** Time of the last login, in seconds */
	static int loginTime = 0;

	int state;
	private int pendingState;

	Game() {
		// -1 means no screen yet, so paint draws nothing and keys reach no screen until run calls
		// setState(1).
		state = -1;
		pendingState = -1;
		detectSoftKeys();
		setFullScreenMode(true);
		// Each line height is the font height plus one pixel of spacing, in the same order as
		// fonts[].
		lineHeights = new int[] { fonts[0].getHeight() + 1, fonts[1].getHeight() + 1 };
		sound = new MidiPlayer();
		server = new ServerConnection();
		menuScreen = new MenuScreen2();
		RecordStore store = null;
		try {
			RecordEnumeration records;
			// Settings layout, which must match resetSession: three strings (session, login,
			// password), one flag byte, the line count, then the login time as an int. If the
			// store cannot be opened, the defaults stay.
			if ((records = (store = RecordStore.openRecordStore("PlanetA", false)).enumerateRecords(null, null, false)).hasNextElement()) {
				ByteArrayInputStream in = new ByteArrayInputStream(records.nextRecord());
				sessionName = DataIO.readString(in);
				login = DataIO.readString(in);
				password = DataIO.readString(in);
				// Flag bits: 1 means the native text box, 2 means sound off.
				int flags = DataIO.readUnsignedByte(in);
				MenuScreen2.useNativeTextBox = (flags & 1) != 0;
				sound.enabled = (flags & 2) == 0;
				lineCount = DataIO.readUnsignedByte(in);
				loginTime = DataIO.readInt(in);
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(this).start();
	}

	/**
	 * Builds the screen for state s and drops the one it replaces. The old value of state chooses
	 * what to tear down, so it is assigned only at the end. Painting, keys and taps wait on the
	 * same lock, so none reaches a screen that is not assigned yet.
	 */
	final synchronized void setState(int s) {
		if (s == 1) {
			if (state == 3) {
				MapCanvas.releaseResources();
				mapCanvas = null;
				System.out.println("Game unloaded");
			}
			loadingScreen = new MenuScreen(state != 3);
		} else if (s == 3) {
			// State 3 is entered only from the menu; its music stops with it.
			MidiPlayer.stopPlayer();
			loadingScreen = null;
			mapCanvas = new MapCanvas();
		} else if (s == 99) {
			MidiPlayer.stopPlayer();
			Main.instance.exit();
		}
		state = s;
		// The connection reader waits while paused, so no packet reaches the old screen or is
		// dropped between states.
		server.paused = false;
	}

	/**
	 * Queues a state change for the run loop, which applies it after the current frame. The
	 * connection pauses at once. A second request before the loop runs replaces the first.
	 */
	final void setScreen(int s) {
		server.paused = true;
		pendingState = s;
	}

	/**
	 * Deletes the whole store and adds a single record, so the constructor, which reads only the
	 * first record, gets this one.
	 */
	static void resetSession() {
		RecordStore store = null;
		try {
			RecordStore.deleteRecordStore("PlanetA");
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			store = RecordStore.openRecordStore("PlanetA", true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataIO.writeString(out, sessionName);
			DataIO.writeString(out, login);
			DataIO.writeString(out, password);
			DataIO.writeUnsignedByte(out, (MenuScreen2.useNativeTextBox ? 1 : 0) | (sound.enabled ? 0 : 2));
			DataIO.writeUnsignedByte(out, lineCount);
			DataIO.writeInt(out, loginTime);
			store.addRecord(out.toByteArray(), 0, out.size());
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For about one second (100 passes of 10 ms), this refreshes screenWidth and screenHeight and
	 * the menu width before the menu starts, so the sizes follow what the full-screen canvas
	 * reports. Items read the menu width when they are built.
	 */
	public final void run() {
		for (int i = 100; i > 0; i--) {
			screenWidth = getWidth();
			screenHeight = getHeight();
			menuScreen.setMenuWidth(-1);
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(10L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Each pass ticks the map, paints, sleeps out the frame, then applies a pending state. A
		// Throwable is shown in the console and the loop goes on.
		setState(1);
		long last = System.currentTimeMillis();
		while (true) {
			try {
				long start = System.currentTimeMillis();
				if (state == 3)
					mapCanvas.tick((int) (start - last));
				last = start;
				repaint();
				serviceRepaints();
				// keep a frame at about 50 ms
				long wait = 50L - (System.currentTimeMillis() - start);
				if (wait > 50L)
					wait = 50L;
				if (wait > 0L)
					Thread.sleep(wait);
				// State 2 has no screen of its own. It opens the menu and then shows the connection
				// error over it.
				if (pendingState != -1) {
					System.out.println("stateQueue " + pendingState);
					setState(pendingState == 2 ? 1 : pendingState);
					if (pendingState == 2)
						menuScreen.showMessage(loadingScreen, "Ошибка", "Невозможно соединиться с сервером");
					pendingState = -1;
				}
			} catch (Throwable t) {
				System.gc();
				t.printStackTrace();
				menuScreen.appendConsole(t.toString(), 0);
			}
		}
	}

	public final synchronized void paint(Graphics g) {
		if (state == 1)
			loadingScreen.paint(g);
		else if (state == 3)
			mapCanvas.paint(g);
		// The overlay is painted last so it covers the current screen.
		if (MenuScreen2.showing)
			menuScreen.paint(g);
	}

	/**
	 * An active menu takes all keys; otherwise the map gets them. The map's wait mode shows the
	 * overlay without making it active.
	 */
	public final synchronized void keyPressed(int keyCode) {
		if (MenuScreen2.menuActive)
			menuScreen.handleKey(keyCode);
		else if (state == 3)
			mapCanvas.keyPressed(keyCode);
	}

	public final synchronized void keyReleased(int keyCode) {
		if (!MenuScreen2.menuActive && state == 3)
			mapCanvas.keyReleased(keyCode);
	}

	public final synchronized void pointerPressed(int x, int y) {
		if (MenuScreen2.menuActive)
			menuScreen.startDrag(x, y);
		else if (state == 3)
			mapCanvas.pointerPressed(x, y);
	}

	public final synchronized void pointerReleased(int x, int y) {
		if (MenuScreen2.menuActive)
			menuScreen.handleTap(x, y);
		else if (state == 3)
			mapCanvas.pointerReleased(x, y);
	}

	public final synchronized void pointerDragged(int x, int y) {
		if (MenuScreen2.menuActive)
			menuScreen.handleDrag(x, y);
		else if (state == 3)
			mapCanvas.pointerDragged(x, y);
	}

	/**
	 * Defaults are -6/-7. If a certain vendor class is present, they become -1/-4. If a certain
	 * vendor IMEI property is present, the defaults stay. Otherwise each candidate code whose key
	 * name starts with SOFT1 or SOFT2 takes over.
	 */
	private void detectSoftKeys() {
		softKeyLeft = -6;
		softKeyRight = -7;
		try {
			Class.forName("com.siemens.mp.lcdui.Image");
			softKeyLeft = -1;
			softKeyRight = -4;
		} catch (ClassNotFoundException e) {
			try {
				if (System.getProperty("com.sonyericsson.imei") != null)
					return;
			} catch (Exception e2) {
			}
			int codes[] = { -22, -21, 21, 22 };
			for (int i = 0; i < codes.length; i++) {
				try {
					String name = getKeyName(codes[i]).toUpperCase();
					if (name.startsWith("SOFT1"))
						softKeyLeft = codes[i];
					else if (name.startsWith("SOFT2"))
						softKeyRight = codes[i];
				} catch (Exception e3) {
				}
			}
		}
		System.out.println("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
	}

	/**
	 * The store is named "type-id", for example (3, 7) gives "3-7". Returns its first record as a
	 * stream, or null if the store is missing or empty.
	 */
	static InputStream loadRecord(int type, int id) {
		RecordStore store = null;
		try {
			RecordEnumeration records = (store = RecordStore.openRecordStore(type + "-" + id, false)).enumerateRecords(null, null, false);
			if (records.hasNextElement())
				return new ByteArrayInputStream(records.nextRecord());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Deletes and re-creates store "type-id" so it holds exactly this one record, which is the one
	 * loadRecord returns.
	 */
	static void saveRecord(int type, int id, byte data[]) {
		RecordStore store = null;
		try {
			RecordStore.deleteRecordStore(type + "-" + id);
		} catch (Exception e) {
		}
		try {
			(store = RecordStore.openRecordStore(type + "-" + id, true)).addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			ServerConnection.log(e.getMessage());
			e.printStackTrace();
		}
	}
}
