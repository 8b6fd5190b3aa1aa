package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.UiElement;
import unnamed.UiListener;
import unnamed.UiManager;

/**
 * The canvas: run loop, menu screens, settings and resource records, server messages. Screens: 0
 * main menu, 1 login, 2 registration, 3 settings, 4 help, 5 info, 6 rules, 7 wait.
 */
public final class GameCanvas extends Canvas implements Runnable, Entity, UiListener {
	public static int width;
	public static int height;
	/** Object size: pixels for 64 world units (16, 32, 48 or 64) */
	public static int scale;
	/** Button and font size (16, 32, 48 or 64) */
	public static int unit;
	/** View acceleration per 50 ms tick */
	static int moveStep;
	static GameWorld world;
	public static UiManager menu;
	static UiManager chat;
	static NetworkConnection network;
	static SoundManager soundManager;
	public static BitmapFont[] fonts = new BitmapFont[2];
	static boolean touchMode;
	public static int keySelect;
	public static int keyChat;
	static int pointerX;
	static int pointerY;
	static int seed;
	static int startTime;

	/** 0 the menu screens, 2 the game */
	int state;
	int screen;
	static int chatLines = 3;
	/** The message lines on screen, oldest first: kind and text */
	private static Vector lines = new Vector();
	private static int lineTime;
	private boolean dragged;
	private Hashtable heldKeys = new Hashtable();
	static String login = "";
	static String password = "";
	static String teamName = "";

	GameCanvas() {
		setFullScreenMode(true);
		initSoftKeys();
		touchMode = hasPointerEvents();
		menu = chat = new UiManager(Main.display);
		network = new NetworkConnection();
		soundManager = new SoundManager();
		world = new GameWorld();
		new Thread(this).start();
	}

	/**
	 * Defaults are -6 and -7. Otherwise the key names of four candidate codes are probed.
	 */
	private void initSoftKeys() {
		keySelect = -6;
		keyChat = -7;
		final int[] keyCodes = new int[] { -22, -21, 21, 22 };
		for (int i = 0; i < keyCodes.length; i++) {
			try {
				String name = getKeyName(keyCodes[i]).toUpperCase();
				if (name.startsWith("SOFT1")) {
					keySelect = keyCodes[i];
				} else if (name.startsWith("SOFT2")) {
					keyChat = keyCodes[i];
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * The settings record: sound, scale, unit, lines in chat, last steps only, language. Without
	 * one, the sizes follow the average screen side: 240x320 gives 280, so 16; 480x800 gives 640,
	 * so 32.
	 */
	static void loadSettings() {
		int size = (width + height) / 2;
		scale = unit = size < 300 ? 16 : size < 800 ? 32 : 64;
		int language = 1;
		try {
			InputStream is = loadRecord("Step2Win");
			soundManager.enabled = is.read() != 0;
			scale = is.read();
			unit = is.read();
			chatLines = is.read();
			GameWorld.fastMode = is.read() != 0;
			language = is.read();
		} catch (Exception e) {
			System.out.println("No settings saved");
		}
		moveStep = scale / 8;
		BitmapFont.setLanguage(language);
	}

	static void saveSettings() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(soundManager.enabled ? 1 : 0);
		out.write(scale);
		out.write(unit);
		out.write(chatLines);
		out.write(GameWorld.fastMode ? 1 : 0);
		out.write(BitmapFont.languageIndex);
		saveRecord("Step2Win", out.toByteArray());
	}

	/** A resource: from the jar, else from its record store "type-id"; null when neither has it. */
	static InputStream openStream(int type, int id) {
		InputStream is = GameCanvas.class.getResourceAsStream("/res/" + type + "-" + id);
		return is != null ? is : loadRecord(type + "-" + id);
	}

	static void store(int type, int id, byte[] data) {
		saveRecord(type + "-" + id, data);
	}

	/** The store's one record, or null if the store is missing. */
	private static InputStream loadRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
			rs.closeRecordStore();
			return new ByteArrayInputStream(data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the whole store, so it holds only this one record.
	 */
	private static void saveRecord(String name, byte[] data) {
		System.out.println("Save " + name + " " + data.length);
		try { RecordStore.deleteRecordStore(name); } catch (Exception e) { }
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes every record store of the application: the settings and the stored resources.
	 */
	static void clearRecordStores() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			try {
				System.out.println("Removing " + names[i]);
				RecordStore.deleteRecordStore(names[i]);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/** Loads the fonts and the UI sheet of the unit size, and drops those of the old size (0: none). */
	private void loadAssets(int oldUnit) {
		if (oldUnit != 0) {
			Loader.releaseObject(31 + oldUnit / 16, 0, this);
			Loader.releaseObject(31 + oldUnit / 16, 1, this);
			Loader.releaseObject(23 + oldUnit / 16, 10, this);
		}
		Loader.loadObject(31 + unit / 16, 0, 0, this);
		Loader.loadObject(31 + unit / 16, 1, 1, this);
		Loader.loadObject(23 + unit / 16, 10, 10, this);
	}

	public final void onLoaded(int type, int param, Object data) {
		if (type >= 32) {
			fonts[param] = (BitmapFont) data;
		} else {
			ImageAssets.sprites = (Image) data;
		}
	}

	public final void run() {
		// The canvas size is known once it is shown.
		while (!isShown()) {
			try {
				Thread.sleep(10);
			} catch (Exception e) { }
		}
		width = getWidth();
		height = getHeight();
		loadSettings();
		Loader.start();
		loadAssets(0);
		showScreen(0);
		// ms advances by exactly the measured step, so sleep and work time both count.
		for (long ms = System.currentTimeMillis(); true; ) {
			try {
				Thread.sleep(10);
				int dt = (int) (System.currentTimeMillis() - ms);
				ms += dt;
				if (state == 2) {
					GameWorld.animate(dt);
				}
				// Every 5 s without a new line the oldest line goes.
				if (lines.size() > 0 && (lineTime += dt) >= 5000) {
					lines.removeElementAt(0);
					lineTime = 0;
				}
				repaint();
				serviceRepaints();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	protected final void paint(Graphics g) {
		try {
			g.setClip(0, 0, width, height);
			g.setColor(state == 2 ? 0 : 0x1a2a40);
			g.fillRect(0, 0, width, height);
			if (state == 2) {
				GameWorld.paint(g);
			}
			menu.paint(g);
			if (fonts[0] == null) {
				return;
			}
			// The message lines sit at the bottom, the newest lowest.
			g.setClip(0, 0, width, height);
			int h = fonts[0].glyphHeight + 2;
			for (int i = lines.size() - 1, y = height - h; i >= 0; i--, y -= h) {
				Object[] line = (Object[]) lines.elementAt(i);
				g.setColor(((Integer) line[0]).intValue() == 16 ? 0x800000 : 0x202020);
				g.fillRect(0, y, width, h);
				fonts[0].drawString(g, (String) line[1], 1, y + 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Shows a message line; only the last "Lines in chat" lines stay. */
	final void log(int kind, String text) {
		System.out.println("log " + kind + " " + text);
		lines.addElement(new Object[] { new Integer(kind), text });
		while (lines.size() > chatLines) {
			lines.removeElementAt(0);
		}
		lineTime = 0;
	}

	protected final void keyPressed(int keyCode) {
		if (menu.isActive()) {
			menu.keyPressed(keyCode);
		} else if (state == 2) {
			heldKeys.put(new Integer(keyCode), this);
			world.keyPressed(keyCode);
		}
	}

	/** Only a key the world saw pressed: a soft key that closed the text box is released here too. */
	protected final void keyReleased(int keyCode) {
		if (heldKeys.remove(new Integer(keyCode)) != null && state == 2) {
			world.keyReleased(keyCode);
		}
	}

	protected final void pointerPressed(int x, int y) {
		dragged = false;
		if (!menu.pointerPressed(x, y) && state == 2) {
			world.selectObjectAt(x, y);
		}
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerDragged(int x, int y) {
		dragged = true;
		if (!menu.isActive() && state == 2) {
			world.dragView(x, y);
		}
		pointerX = x;
		pointerY = y;
	}

	protected final void pointerReleased(int x, int y) {
		// A drag ends the aim of the selected object.
		if (dragged && !menu.isActive() && state == 2) {
			world.sendTarget();
		}
	}

	private static UiElement row(String name, String text, int input) {
		UiElement row = new UiElement(name, text);
		row.input = input;
		return row;
	}

	private static UiElement choice(String text, String[] choices, int selected) {
		UiElement row = new UiElement("choice", text);
		row.choices = choices;
		row.selected = selected;
		return row;
	}

	final void showScreen(int s) {
		System.out.println("showScreen " + s);
		screen = s;
		UiManager.listener = this;
		if (s == 0) {
			menu.showDialog("Step2Win", new UiElement[] { row("enter", BitmapFont.enter, 0), row("reg", BitmapFont.register, 0),
					row("set", BitmapFont.settings, 0), row("help", BitmapFont.help, 0), row("exit", BitmapFont.exit, 0) });
		} else if (s == 1 || s == 2) {
			// Labels and inputs alternate: login, password and, for a registration, the team name.
			UiElement[] rows = new UiElement[s == 1 ? 5 : 7];
			rows[0] = row(null, BitmapFont.login, 0);
			rows[1] = row("input", login, 1);
			rows[2] = row(null, BitmapFont.password, 0);
			rows[3] = row("input", password, 2);
			if (s == 2) {
				rows[4] = row(null, BitmapFont.teamName, 0);
				rows[5] = row("input", teamName, 1);
			}
			rows[rows.length - 1] = row("ok", s == 1 ? BitmapFont.enter : BitmapFont.register, 0);
			menu.showDialog(s == 1 ? BitmapFont.enter : BitmapFont.register, rows);
		} else if (s == 3) {
			String[] sizes = new String[] { "16", "32", "48", "64" };
			String[] onOff = new String[] { BitmapFont.off, BitmapFont.on };
			menu.showDialog(BitmapFont.settings, new UiElement[] { choice(BitmapFont.sound, onOff, soundManager.enabled ? 1 : 0),
					choice(BitmapFont.gameSize, sizes, scale / 16 - 1), choice(BitmapFont.menuSize, sizes, unit / 16 - 1),
					choice(BitmapFont.linesInChat, new String[] { "1", "2", "3", "4", "5", "6" }, chatLines - 1),
					choice(BitmapFont.lastStepsOnly, onOff, GameWorld.fastMode ? 1 : 0),
					choice(BitmapFont.languageLabel, new String[] { "English", "Русский" }, BitmapFont.languageIndex),
					row("clear", BitmapFont.clearMemory, 0) });
		} else if (s == 4) {
			menu.showDialog(BitmapFont.help, new UiElement[] { row("info", BitmapFont.info, 0), row("rules", BitmapFont.rules, 0) });
		} else if (s == 5) {
			menu.showDialog(BitmapFont.info, new UiElement[] { row(null, BitmapFont.welcomeText, 0) });
		} else if (s == 6) {
			menu.showDialog(BitmapFont.rules, new UiElement[] { row(null, BitmapFont.rulesText, 0) });
		} else {
			menu.showDialog(BitmapFont.wait, new UiElement[] { row(null, BitmapFont.connecting, 0) });
		}
	}

	/** Settings inputs: 0 sound, 1 game size, 2 menu size, 3 lines in chat, 4 last steps only, 5 language. */
	private void applySettings() {
		soundManager.enabled = menu.getInput(0).equals("1");
		if (!soundManager.enabled) {
			soundManager.stop();
		}
		scale = 16 + 16 * Integer.parseInt(menu.getInput(1));
		moveStep = scale / 8;
		int oldUnit = unit;
		unit = 16 + 16 * Integer.parseInt(menu.getInput(2));
		chatLines = 1 + Integer.parseInt(menu.getInput(3));
		GameWorld.fastMode = menu.getInput(4).equals("1");
		BitmapFont.setLanguage(Integer.parseInt(menu.getInput(5)));
		if (unit != oldUnit) {
			loadAssets(oldUnit);
		}
		saveSettings();
	}

	public final void onCommand(UiElement item, int index) {
		System.out.println("COMMAND " + screen + " " + item.name + " " + index);
		if (screen == 0) {
			if (item.name.equals("enter")) {
				showScreen(1);
			} else if (item.name.equals("reg")) {
				showScreen(2);
			} else if (item.name.equals("set")) {
				showScreen(3);
			} else if (item.name.equals("help")) {
				showScreen(4);
			} else if (item.name.equals("exit")) {
				Main.instance.exit();
			}
		} else if (item.name.equals("back")) {
			if (screen == 3) {
				applySettings();
			}
			// Info and rules go back to help, the rest to the main menu.
			showScreen(screen == 5 || screen == 6 ? 4 : 0);
		} else if (item.name.equals("info")) {
			showScreen(5);
		} else if (item.name.equals("rules")) {
			showScreen(6);
		} else if (item.name.equals("clear")) {
			clearRecordStores();
			Loader.stop();
			Loader.start();
			loadAssets(0);
			showScreen(0);
		} else if (item.name.equals("ok")) {
			// Request: login and password, and for a registration the team name; 1 = login, 0 =
			// registration.
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				login = menu.getInput(0);
				password = menu.getInput(1);
				DataIO.writeString(bout, login);
				DataIO.writeString(bout, password);
				if (screen == 2) {
					teamName = menu.getInput(2);
					DataIO.writeString(bout, teamName);
				}
				byte code = screen == 1 ? (byte) 1 : (byte) 0;
				showScreen(7);
				if (network.closed) {
					network.reset();
				}
				network.send(code, bout.toByteArray());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A server message, on the reader thread: -1 connection lost (null stream), 3 accepted (the
	 * name), 4 world init, 8 objects, 7 step, 12 remove (id, death view), 5 title (flag, team,
	 * flag, team), 6 score (side), 10 text line (kind, text), 42 sound (id).
	 */
	final void onNetworkCommand(byte code, InputStream in) {
		System.out.println("NETWORK COMMAND " + code);
		try {
			if (code == -1) {
				state = 0;
				showScreen(0);
			} else if (code == 3) {
				login = DataIO.readShortString(in);
				menu.clear();
				state = 2;
				GameWorld.loadBackground();
			} else if (code == 4) {
				world.init(in);
			} else if (code == 8) {
				while (in.available() != 0) {
					world.readObject(in);
				}
			} else if (code == 7) {
				world.step(in);
			} else if (code == 12) {
				world.removeObject(DataIO.readInt(in), DataIO.readUnsignedShort(in));
			} else if (code == 5) {
				GameWorld.showTitle(DataIO.readUnsignedShort(in), DataIO.readString(in), DataIO.readUnsignedShort(in), DataIO.readString(in));
			} else if (code == 6) {
				GameWorld.addScore(DataIO.readUnsignedByte(in));
			} else if (code == 10) {
				log(DataIO.readUnsignedByte(in), DataIO.readShortString(in));
			} else if (code == 42) {
				int id = DataIO.readUnsignedShort(in);
				Loader.loadObject(5, id, id, world);
			}
		} catch (Exception e) {
			// One bad message is printed and dropped; the connection goes on.
			e.printStackTrace();
		}
	}

	/** A match begins: the game view is shown. */
	final void onWorldStart() {
		state = 2;
	}
}
