/*
 * Runs the top-level canvas: a background thread waits for a real screen size, loads saved
 * settings from the "PlanetA" record store or picks defaults from the screen size, then ticks
 * every 10 ms to update the active screen, repaint it and apply any queued state change. The
 * integer state selects the main menu (0), the game (2), the editor (3) or quitting (99). Other
 * threads call queueState, and only the loop calls setState. Key and pointer events go first to
 * the menu or panels and fall through to the active screen, with a shared press timer turning a
 * held press into a long press.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import porting.Model;

public final class GameCanvas2 extends Canvas implements Runnable {
	/**
	 * Current screen, -1 until the run loop's first setState(0). A queued value of 1 is turned
	 * into 0 plus an error message, so 1 is never stored here.
	 */
	int state = -1;
	/**
	 * -1 means nothing is queued; it is read and written only while holding this object's monitor.
	 */
	private int pendingState = -1;

	static MusicPlayer music;
	public static MenuScreen menu;
	public static NetworkConnection connection;
	public static int width;
	public static int height;
	public static Font[] fonts;
	public static int[] fontHeights = null;

	static MainMenu splashScreen;
	static GameCanvas gameScreen;
	private static MeshEditor editorScreen;
    
	private static boolean flag = false;
	static String nickname = new String();
	static String token = new String();
    
	static String extra = new String();
	/**
	 * Starts empty so the constructor's length check runs the device-id lookup; run later replaces
	 * it with the saved value if a settings record exists.
	 */
	static String signature = new String();
	static String plusSign = "+";
	static String text = new String();
	static int startLevel = 2;
	private static String pendingMessage = null;
	 
	/**
	 * Key codes of the two soft keys, chosen by initSoftKeys for the running device.
	 */
	static int softKeyLeft = 0;
	static int softKeyRight = 0;
	
	static int mode = 3;
    static int progress = 0;
    static boolean trial;
    public static boolean hintsEnabled = true;
    private boolean toggle = false;
    
	/**
	 * Milliseconds since the current fire-key or pointer press began, advanced by the run loop; -1
	 * means no press is being tracked.
	 */
	private static int pressTimer = -1;
	/**
	 * Last pointer position of the current press; keyPressed sets it to Integer.MAX_VALUE when the
	 * press comes from the fire key.
	 */
	static int pressX;
	static int pressY;

	/**
	 * Sum of absolute x and y moves since the press; compared with gridHeight / 2 to tell a tap or
	 * long press from a drag.
	 */
	private static int dragDistance;

	public static int gridWidth;
	public static int gridHeight;
	/**
	 * Cells per 16-cell unit, set in run as gridWidth / 16, for example 32 gives 2.
	 */
	public static int gridScale;

	GameCanvas2() {
		this.initSoftKeys();
    setFullScreenMode(true);
		music = new MusicPlayer();
		connection = new NetworkConnection();
		menu = new MenuScreen();
		// Tries a series of vendor-specific system properties in turn, stopping at the first
		// non-empty value; each lookup has its own try so an exception from one still lets the
		// rest run.
		if (signature.length() == 0) {
            try {
			    signature = System.getProperty("phone.imei");
            } catch (Exception e) {
                /* pass */
            }
            try {
    			if (signature == null || signature.length() == 0) signature = System.getProperty("com.nokia.IMEI");
            } catch (Exception e) {
                /* pass */
            }
            try {
    			if (signature == null || signature.length() == 0) signature = System.getProperty("com.sonyericsson.imei");
            } catch (Exception e) {
                /* pass */
            }
            try {
    			if (signature == null || signature.length() == 0) signature = System.getProperty("com.sonyericsson.imei");
            } catch (Exception e) {
                /* pass */
            }
            try {
    			if (signature == null || signature.length() == 0) signature = System.getProperty("IMEI");
            } catch (Exception e) {
                /* pass */
            }
            try {
    			if (signature == null || signature.length() == 0) signature = System.getProperty("com.motorola.IMEI");
            } catch (Exception e) {
                /* pass */
            }
            try {
    			if (signature == null || signature.length() == 0) signature = System.getProperty("com.samsung.imei");
            } catch (Exception e) {
                /* pass */
            }
            try {
    			if (signature == null || signature.length() == 0) signature = System.getProperty("com.siemens.imei");
            } catch (Exception e) {
                /* pass */
            }
			// Ensures later length checks and writes see a string, not null, when no property gave
			// a value.
			if (signature == null) signature = new String();
		}
		System.out.println ("Signature is " + signature);
		// The thread runs run(), which waits until the canvas reports a non-zero size.
		new Thread (this).start();
	}

    private static void loadFonts() {
        fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        };
	// One extra pixel is added to each font height per text line.
	fontHeights = new int[] {
			fonts[0].getHeight() + 1,
			fonts[1].getHeight() + 1,
	};
    }

	/**
	 * Swaps screens for the new state. Entering 0 builds a new MainMenu, first unloading the game
	 * and closing the connection, or resetting the editor. Entering 2 or 3 disposes the splash
	 * screen, so it needs a live splashScreen, that is, state 0.
	 */
	private void setState(final int i) {
		System.out.println("setState " + i);
		if (i == 0) {
			if (state == -1) {
				splashScreen = new MainMenu(true);
			} else if (state == 2) {
				gameScreen.unloadLevel();
				this.connection.close();
				System.out.println("Game unloaded");
				splashScreen = new MainMenu(false);
				gameScreen = null;
			} else if (state == 3) {
				editorScreen.modelReset();
				splashScreen = new MainMenu(true);
				editorScreen = null;
			} else {
				splashScreen = new MainMenu(false);
			}
		} else if (i == 2) {
			splashScreen.dispose();
			splashScreen = null;
			gameScreen = new GameCanvas();
		} else if (i == 3) {
			splashScreen.dispose();
			splashScreen = null;
			editorScreen = new MeshEditor();
		} else if (i == 99) {
			Main.instance.quit();
		}
		this.state = i;
		// Lifts the pause set by queueState now that the new screen is in place.
		this.connection.paused = false;
	}

	/**
	 * Pauses the connection until the loop applies the change. Only the latest queued value is used.
	 */
	final synchronized void queueState(final int i) {
		// Both writes happen under this monitor, which the run loop also takes when reading and
		// clearing pendingState.
		connection.paused = true;
		pendingState = i;
	}

	/**
	 * Replaces the settings store with a single record. The field order must match the reads in
	 * run. For example, music off, images on and trial off give flags 2 | 0 | 8 = 10.
	 */
	public static void saveProgress() {
		RecordStore rs = null;
		// The delete fails on the very first save, when the store does not exist yet; the error is
		// only printed.
		try { RecordStore.deleteRecordStore("PlanetA"); } catch (Exception e) { e.printStackTrace(); }
		try {
			rs = RecordStore.openRecordStore("PlanetA", true);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamUtil.writeString(baos, signature);
			StreamUtil.writeString(baos, nickname);
			StreamUtil.writeString(baos, token);
			// option flags: a set bit means the option is off
			 StreamUtil.writeByte(baos,
                (music.enabled ? 0 : 2) |
                (WeatherBackground.imagesEnabled ? 0 : 4) |
                (trial ? 0 : 8)
            );
			StreamUtil.writeByte(baos, mode);
			StreamUtil.writeInt(baos, progress);
			// Placeholder byte, read and discarded in run.
			StreamUtil.writeByte(baos, 0);
			StreamUtil.writeByte(baos, startLevel);
			// Read back as unsigned bytes, so grid sizes round-trip only in 0 to 255; the defaults
			// 16, 32 and 64 fit.
			StreamUtil.writeByte(baos, gridWidth);
			StreamUtil.writeByte(baos, gridHeight);
			rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
			baos.close();
		} catch (Exception e) { e.printStackTrace(); }
		try { rs.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Deletes every record store of this suite, settings and saved records alike; an exception
	 * stops the loop and leaves the remaining stores in place.
	 */
	public static void clearRecordStores() {
		try {
			String[] names = RecordStore.listRecordStores();
			for (int i = 0; i < names.length; i++) {
				System.out.println("Removing " + names[i]);
				RecordStore.deleteRecordStore(names[i]);
			}
		} catch (Exception e) { e.printStackTrace(); }
		System.gc();
	}

    public final void run() {
        // The canvas may report a zero size before it is shown, so the size is polled every 10 ms.
        while (width == 0 || height == 0) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                /* pass */
            }
            width = this.getWidth();
            height = this.getHeight();
        }
			RecordStore rs = null;
			InputStream is = null;
			try {
				rs = RecordStore.openRecordStore("PlanetA", false);
				// A null stream, meaning no record, is treated like a missing store and handled by
				// the catch below.
				if ((is = Model.readRecord(rs.enumerateRecords(null, null, false))) != null) {
					signature = StreamUtil.readShortString(is);
					nickname = StreamUtil.readShortString(is);
					token = StreamUtil.readShortString(is);
					int flags = StreamUtil.readUnsignedByte(is);
                    music.enabled = (flags & 2) == 0;
                    WeatherBackground.imagesEnabled = (flags & 4) == 0;
                    trial = (flags & 8) == 0;
                    mode = StreamUtil.readUnsignedByte(is);
                    progress = StreamUtil.readInt(is);
                    StreamUtil.readUnsignedByte(is);

                    // Fonts are loaded in both the load path and the default path, so they exist
                    // before menu.setup.
                    loadFonts();
                    startLevel = StreamUtil.readUnsignedByte(is);
				    gridWidth = StreamUtil.readUnsignedByte(is);
				    gridHeight = StreamUtil.readUnsignedByte(is);
					is.close();
				} else {
					// An empty store holds no saved settings either.
					throw new Exception("No settings record");
				}
			} catch (final Exception e) {
                // Defaults are used when the store is missing or a read fails partway; fields read
                // before the failure keep their loaded values. The average of width and height
                // picks the grid: 240x320 gives 280, so 16 cells; 480x800 gives 640, so 32;
                // anything of 800 or more gives 64.
                final int scrSize = (getWidth() + getHeight()) / 2;
				trial = System.getProperty("lorvitor.impl") == null;
                loadFonts();
				gridWidth = scrSize < 300 ? 16 : scrSize < 800 ? 32 : 64;
				gridHeight = scrSize < 300 ? 16 : scrSize < 800 ? 32 : 64;
				e.printStackTrace();
			}
			try { rs.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
			// For example, 64 gives 4 and 16 gives 1.
			gridScale = gridWidth / 16;
			System.out.println("Cells " + gridWidth + " " + gridHeight);
        Loader.start();
        
		// The menu is prepared and state 0 entered before the loop, so the first tick already has
		// a screen to update and paint.
		menu.setup();
        menu.setMenuWidth(-1);
        setState(0);

			// ms holds the time of the last tick; timeStep is the real elapsed time, usually 10 ms
			// or more.
			for (long ms = System.currentTimeMillis(); true; ) {
				try {
					Thread.sleep(10);
					final long timeStep = System.currentTimeMillis() - ms;
					ms += timeStep;
					// a press held for 750 ms without much dragging counts as a long press
					if (pressTimer != -1) {
						pressTimer += (int)timeStep;
						// For example, with gridHeight 32 a press must stay under 16 pixels of
						// total movement to count.
						if (pressTimer >= 750 && dragDistance < gridHeight / 2) {
							final int x = pressX;
							final int y = pressY;
							// Panels get the long press first; the game screen sees it only if no
							// panel took it.
							if (!unnamed.Panel.dispatchLongPress(0)) {
								if (gameScreen != null) gameScreen.longPress(x, y);
							}
							// Clearing the timer makes the long press fire once, and the following
							// release is then ignored by keyReleased and pointerReleased.
							pressTimer = -1;
						}

					}
					if (this.state == 0 && splashScreen != null) {
                    	final MainMenu menu = splashScreen;
					} else if (this.state == 2 && gameScreen != null) {
						gameScreen.update((int)timeStep);
					} else if (this.state == 3 && editorScreen != null) {
						editorScreen.tick();
					}
					// Menu scrolling advances on every tick, whatever the state.
					menu.scroll2((int)timeStep);
					repaint();
					serviceRepaints();
					// The state change is applied only after serviceRepaints has finished
					// painting, so a screen is never swapped out in the middle of an update or
					// paint.
					// The pending state is taken and cleared at once, so a state queued meanwhile
					// waits for the next tick.
					final int queued;
					synchronized (this) {
						queued = pendingState;
						pendingState = -1;
					}
					if (queued != -1) {
						System.out.println("stateQueue " + queued);
						// Value 1 means return to the main menu, then show the error message on
						// the new menu.
						setState(queued == 1 ? 0 : queued);
						if (queued == 1) {
							menu.showMessage(splashScreen,
									"\u041e\u0448\u0438\u0431\u043a\u0430",
									"\u041d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0441\u043e\u0435\u0434\u0438\u043d\u0438\u0442\u044c\u0441\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c");
							pendingMessage = null;
						}
					}
				} catch (final Throwable e) {
					// Any throwable in a tick is logged and shown as a code 16 message, and the
					// loop carries on with the next tick.
					System.gc();
					NetworkConnection.log("Manager.run " + e.toString());
					Main.game.showMessage(16, e.getMessage());
				}
			}
	}

	public final void paint(final Graphics g) {
		try {
			if (this.state == 0 && splashScreen != null) {
            	final MainMenu menu = splashScreen;
				// The main menu gets a solid fill with its image anchored bottom-left; the int is
				// an ARGB colour.
				g.setColor(-15565899);
				g.fillRect(0, 0,
						    width,
						    height
								);
				if (menu.menuImage != null) g.drawImage(menu.menuImage, 0, height, Graphics.BOTTOM | Graphics.LEFT);
		} else {
				if (this.state == 2 && gameScreen != null) {
					gameScreen.paint(g);
				} else if (this.state == 3 && editorScreen != null) {
					editorScreen.paint(g);
				} 		
		}
            // The menu background and panels are drawn over whichever screen is active, every
            // frame.
            menu.paintBackground(g);
			unnamed.Panel.paintAll(g);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public final void keyPressed(final int keyCode) {
		System.out.println ("Manager.keyPressed " + pressTimer + " " + pressX);
		// The fire key starts the long-press timer; Integer.MAX_VALUE marks that the press has no
		// pointer position.
		if (Main.game.getGameAction(keyCode) == Canvas.FIRE) {
			pressTimer = 0;
			pressX = Integer.MAX_VALUE;
			dragDistance = 0;
		}
		// While the menu has content it takes every key, and the active screen gets none.
		if (menu.hasContent()) {
			menu.onKeyPressed(keyCode);
			return;
		}
		if (this.state == 2) {
			gameScreen.keyPressed(keyCode);
		} else if (this.state == 3) {
			editorScreen.keyPressed(keyCode);
		}
	}

	public final void keyRepeated(final int keyCode) {
		System.out.println ("Manager.keyRepeated " + pressTimer + " " + pressX);
		// Fire repeats are dropped so they do not disturb the long-press timing; other repeats
		// reach only the menu.
		if (Main.game.getGameAction(keyCode) == Canvas.FIRE) return;
		if (menu.hasContent()) {
			menu.onKeyPressed(keyCode);
			return;
		}
	}

	public final void keyReleased(final int keyCode) {
		System.out.println ("Manager.keyReleased " + pressTimer + " " + pressX);
		if (Main.game.getGameAction(keyCode) == Canvas.FIRE) {
			// A -1 timer here means a long press already fired, so the release is swallowed.
			if (pressTimer == -1) return;
			pressTimer = -1;
		}
		try {
			if (menu.hasContent()) {
				menu.onKeyReleased(keyCode);
				return;
			}
			if (this.state == 2) {
				gameScreen.keyReleased(keyCode);
			} else if (this.state == 3) {
				editorScreen.keyReleased(keyCode);
			}
		} catch (final Exception e) { e.printStackTrace(); }
	}

	public final void pointerPressed(final int x, final int y) {
		System.out.println ("pointerPressed " + x + " " + y);
		pressTimer = 0;
		pressX = x;
		pressY = y;
		dragDistance = 0;
		// Panels get the press first; only the game screen receives it otherwise.
		if (!unnamed.Panel.dispatchPointerPressed(0, x, y)) {
			if (gameScreen != null) gameScreen.pointerPressed(x, y);
		}
	}

	public final void pointerReleased(final int x, final int y) {
		System.out.println ("pointerReleased " + x + " " + y);
		// Ignored after a long press has already fired for this press.
		if (pressTimer == -1) return;
		pressTimer = -1;
		if (!unnamed.Panel.dispatchPointerReleased(0, x, y)) {
			// A release counts as a tap only when the drag stayed short; the game takes it, or
			// else the editor edits at that point.
			if (dragDistance < gridHeight / 2) {
				if (gameScreen != null) {
					gameScreen.pointerReleased(x, y);
				} else {
					if (editorScreen != null) editorScreen.editAt(x, y);
				}
			}
		}
	}

	public final void pointerDragged(final int x, final int y) {
		if (pressTimer == -1) return;
		// Adds the move since the last event, for example (0,0) to (3,4) adds 7; pressX and pressY
		// are updated below so the next move is measured from here.
		dragDistance += Math.abs(x - pressX) + Math.abs(y - pressY);
		if (!unnamed.Panel.dispatchPointerDragged(0, x, y)) {
			if (gameScreen != null) {
				gameScreen.pointerDragged(x, y);
			} else if (editorScreen != null) {
				editorScreen.pan(x, y);
			}
		}
		pressX = x;
		pressY = y;
	}

	/**
	 * Starts from -6 and -7. A vendor-specific class switches to -1 and -4, and a vendor-specific
	 * property keeps -6 and -7. Otherwise codes -22, -21, 21 and 22 are probed for key names
	 * starting with SOFT1 or SOFT2.
	 */
	private void initSoftKeys() {
		softKeyLeft = -6;
		softKeyRight = -7;
		try {
			Class.forName("com.siemens.mp.lcdui.Image");
			softKeyLeft = -1;
			softKeyRight = -4;
		} catch (ClassNotFoundException e) {
			try {
				String str;
				if ((str = System.getProperty("com.sonyericsson.imei")) != null) {
					softKeyLeft = -6;
					softKeyRight = -7;
					System.out.println ("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
					return;
				}
			} catch (Exception e2) {
			}
			final int[] keyCodes = new int[] { -22, -21, 21, 22 };
			for (int i = 0; i < keyCodes.length; i++) {
				try {
					String name;
					if ((name = getKeyName(keyCodes[i])).toUpperCase().startsWith("SOFT1")) {
						softKeyLeft = keyCodes[i];
					} else if (name.toUpperCase().startsWith("SOFT2")) {
						softKeyRight = keyCodes[i];
					}
				} catch (Exception e2) { }
			}
		}
		System.out.println ("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
	}

    /**
     * Each record pair has its own store named uuid-rid, for example 5 and 2 give "5-2". Returns
     * null when the store is missing, empty or fails to open.
     */
    static InputStream loadRecord(int uuid, int rid) {
		System.out.println("Load " + uuid + " " + rid);
		RecordStore rs = null;
		try { 
			rs = RecordStore.openRecordStore(uuid + "-" + rid, false);
			final RecordEnumeration renum = rs.enumerateRecords(null, null, false);
			InputStream is;
            if ((is = Model.readRecord(renum)) != null) {
                return is;
            }
            return null;
		} catch (final Exception e) {
			return null;
		} finally {
			try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) { }
		}
    }

	/**
	 * Deleting first makes the store hold only this one record; the delete failing for a new name
	 * is only printed.
	 */
	static void saveRecord(int uuid, int rid, byte[] data) {
		System.out.println("Save " + uuid + " " + rid + " " + data.length);
		RecordStore rs = null;
		try { RecordStore.deleteRecordStore(uuid + "-" + rid); } catch (Exception e) { e.printStackTrace(); }
		try {
			rs = RecordStore.openRecordStore(uuid + "-" + rid, true);
			rs.addRecord(data, 0, data.length);
		} catch (final Exception e) {
			connection.log(e.getMessage());
			e.printStackTrace();
		}
		try { rs.closeRecordStore(); } catch (Exception e) { e.printStackTrace(); }
	}

	// picks the colour for a message code; codes 0 and 1 alternate between two shades
	final void showMessage(int messageCode, final String msg) {
        int code = 0xFF000000;
		if (messageCode == 0) {
			code = toggle ? 0xFF303030 : 0xFF000000;
		} else if (messageCode == 1) {
            code = toggle ? 0xFFE00000 : 0xFFC00000;
		} else if (messageCode == 2) {
            code = 0xFF0000FF;
		} else if (messageCode == 3) {
            code = 0xFF006000;
		} else if (messageCode == 4) {
            code = 0xFFFFE000;
		} else if (messageCode == 5) {
        // Hints are dropped entirely when disabled, and the shade toggle is left unchanged.
        if (!hintsEnabled) {
          return;
        }
            code = 0xFF00C0FF;
        } else if (messageCode == 16) {
        	// Code 16 is used by the run loop for error reports.
        	code = 0xffffffff;
        }
        // Flips on every shown message, so consecutive code 0 or 1 messages alternate shades;
        // unknown codes stay opaque black.
        toggle = !toggle;
        menu.appendItem(msg, code);
	}

	public final void onNetworkCommand(final byte command, final InputStream is) throws IOException {
		System.out.println("Manager networkCommand " + command);
		// Only command 10 is handled: an unsigned byte message code followed by a short string.
		// Other commands are ignored.
		if (command == 10) {
            final int messageCode = StreamUtil.readUnsignedByte(is);
			String msg = copyString(StreamUtil.readShortString(is));
            System.out.println("CODE_TEXT " + messageCode + " " + msg);
			showMessage(messageCode, msg);
		} 
	}
    
    /**
     * Returns a new string with the same characters as str.
     */
    static String copyString(String str) {
		String temp = new String();
        int start = -1;
		while ((start = str.indexOf('[', start + 1)) != -1){
		}
		temp += str.substring(0);
        return temp;
	}
}
