/*
 * Keeps the client's list of map objects and draws them through a 2:1 diamond projection, where
 * world pixels (wx, wy) appear at screen (wx - wy, (wx + wy) / 2) minus the scroll offset. update
 * advances timers and eases the scroll velocity in 50 ms steps. paint turns the view centre into
 * tile coordinates, reports it to the server after large moves, draws objects and overlays, and
 * nudges the draw order. Key and pointer handlers lead to pickAt and selectCommand, which select
 * an object or send a command for it. handleMessage applies server packets to the object list and
 * the shared static scroll and player state.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map view: scrolling, object drawing, selection and server messages
 */
public final class GameView {
	/**
	 * Toggled by the "/show" console command; makes paint draw a grid and the centre coordinates.
	 */
	static boolean debugView = false;
	static int frameDelta = 0;
	/**
	 * Set by keyPressed and cleared by keyReleased; update clears all four while
	 * ConsoleInputScreen.active, so the map stops scrolling during console input.
	 */
	private boolean scrollUpHeld, scrollDownHeld, scrollLeftHeld, scrollRightHeld;
	/**
	 * A value of -1 means no drag is in progress, and pointerDragged and pointerReleased then do
	 * nothing.
	 */
	private int dragStartX = -1;
	private int dragStartY;
	/**
	 * Total absolute travel on each axis since the press, used by pointerReleased to tell a tap
	 * from a drag.
	 */
	private int dragDistX;
	private int dragDistY;
	/**
	 * Any direction key sets this and nothing in this class clears it; paint then draws a marker
	 * at the screen centre.
	 */
	private boolean cursorVisible = false;
	/**
	 * Stays -1 until packet 0x0B arrives; pickAt ignores input while it is -1, and it is compared
	 * with an object's team.
	 */
	static int playerId;
	private GameObject selection;
	/**
	 * World-pixel position of the tile marker that paint shows after a command is sent.
	 */
	private static int cursorX, cursorY;
	/**
	 * -1 hides the marker; otherwise it counts milliseconds, and update hides the marker again at
	 * 1000.
	 */
	private static int cursorTimer = -1;

	/**
	 * Array of information for displaying current possible actions
	 */
	private int[] commands;
	/**
	 * Command selected by user, ready to input
	 */
	private int selectedCommand = -1;
	/**
	 * Placement preview built from a command's high byte; it lives in objects so it is drawn and
	 * sorted, and paint moves it to the centre tile each frame.
	 */
	private GameObject cursorObject;

	/**
	 * Array of all the tilesets used
	 */
	Image[] tileImages = new Image[2];

	/**
	 * All the game objects
	 */
	private Vector objects = new Vector();

	Hashtable tilesetCache = new Hashtable();

	/**
	 * Milliseconds not yet used by 50 ms scroll steps.
	 */
	private int tickAccum = 0;
	private static int scrollX = 0;
	private static int scrollY = 0;
	/**
	 * Kept within -8..8 and halved when applied to the scroll.
	 */
	private int velocityX = 0;
	private int velocityY = 0;
	private int popupTimer;
	/**
	 * -1 hides the popup; otherwise it selects a 128-pixel-wide column of uiImage, and update
	 * hides it once popupTimer reaches 3000.
	 */
	private int popupIndex = -1;
	/**
	 * Scroll position at the last camera report, compared in paint.
	 */
	private int lastSentX;
	private int lastSentY;
	/**
	 * Flipped after each console line so that consecutive lines alternate shades.
	 */
	private boolean altColor = false;

	/**
	 * If a tile sheet fails to load, the stack trace is printed and that slot stays null.
	 */
	GameView() {
		GameCanvas.uiManager.showConsole(0);
		playerId = -1;

		try {
			System.out.println("Init game");
			tileImages[0] = Image.createImage("/data/tiles.png");
			tileImages[1] = Image.createImage("/data/tiles2.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Update the game state
	 */
	final void update(int delta) {
		// Timers advance by the full delta on every call, but scrolling moves in fixed 50 ms
		// steps, at most one per call. For example, a delta of 120 uses one step and leaves 70 in
		// tickAccum.
		frameDelta = delta;

		if (ConsoleInputScreen.active) {
			scrollLeftHeld = false;
			scrollRightHeld = false;
			scrollUpHeld = false;
			scrollDownHeld = false;
		}

		tickAccum += delta;
		if (popupIndex != -1) {
			popupTimer += delta;
			if (popupTimer >= 3000) {
				popupIndex = -1;
			}
		}
		if (cursorTimer != -1) {
			cursorTimer += delta;
			if (cursorTimer >= 1000) {
				cursorTimer = -1;
			}
		}
		if (tickAccum < 50) {
			return;
		}
		tickAccum -= 50;

		// Scroll the map
		if (scrollLeftHeld) {
			// Holding a direction raises the velocity by 1 per step up to 8. Releasing it decays
			// the velocity by 9/10 with integer division: 8, 7, 6, 5, 4, 3, 2, 1, then 0.
			if (--velocityX < -8) velocityX = -8;
		} else if (scrollRightHeld) {
			if (++velocityX > 8) velocityX = 8;
		} else {
			velocityX = velocityX * 9 / 10;
		}
		if (scrollUpHeld) {
			if (--velocityY < -8) velocityY = -8;
		} else if (scrollDownHeld) {
			if (++velocityY > 8) velocityY = 8;
		} else {
			velocityY = velocityY * 9 / 10;
		}

		// Halving limits the scroll to 4 pixels per step, and a velocity of ±1 moves nothing.
		scrollX += velocityX / 2;
		scrollY += velocityY / 2;
	}

	public final void paint(Graphics gc) {
		gc.setFont(GameCanvas.fonts[0]);
		gc.setColor(0xC0, 0xC0, 0xC0);
		gc.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

		// Inverts the projection to find the tile under the screen centre: wx = sx/2 + sy and wy =
		// -sx/2 + sy, then divides by the 32-pixel tile. For a centre at (64, 64) this gives camx
		// 3 and camy 1.
		int x = scrollX + GameCanvas.screenWidth / 2;
		int y = scrollY + GameCanvas.screenHeight / 2;
		int camx = (x / 2 + y) / 32;
		int camy = (-x / 2 + y) / 32;

		// Packet 0x0E goes out only after the view moves 256 pixels sideways or 128 pixels
		// vertically. lastSent is updated even when sending throws.
		if (Math.abs(lastSentX - scrollX) >= 256 || Math.abs(lastSentY - scrollY) >= 128) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataIO.writeUnsignedShort(baos, camx);
				DataIO.writeUnsignedShort(baos, camy);
				System.out.println("Send scroll " + camx + " " + camy);
				GameCanvas.serverLink.sendPacket((byte)0x0E, baos.toByteArray());
			} catch (Exception e) {
			}
			lastSentX = scrollX;
			lastSentY = scrollY;
		}

		if (cursorObject != null) {
			cursorObject.drawX = camx << 5;
			cursorObject.drawY = camy << 5;
		}

		// One pass paints the objects and finds the first adjacent pair where a non-active object
		// comes before an active one, or before an object with a smaller drawX + drawY.
		GameObject prev = null;
		int swapIndex = -1;
		int k = 0;
		int count = objects.size();
		for (Enumeration objs = objects.elements(); objs.hasMoreElements(); ) {
			GameObject obj = (GameObject)objs.nextElement();
			obj.paint(gc, -scrollX, -scrollY);

			if (prev != null) {
				if (swapIndex == -1 && !prev.isActive() && (obj.isActive() || (prev.drawX + prev.drawY > obj.drawX + obj.drawY))) {
					swapIndex = k;
				}
			}
			prev = obj;
			k++;
		}

		// Swap the first out-of-order pair so the draw order sorts itself over frames
		if (swapIndex != -1 && count == objects.size()) {
			Object o = objects.elementAt(swapIndex - 1);
			objects.setElementAt(objects.elementAt(swapIndex), swapIndex - 1);
			objects.setElementAt(o, swapIndex);
		}

		if (selection != null) {
			gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			gc.setColor(0xFFFFFF);
			// The bracket spans the object's projected box, which is width + height pixels wide
			// and half that tall; each corner is a 10-pixel L.
			int selX1 = selection.drawX - selection.drawY - selection.height - scrollX;
			int selY1 = (selection.drawX + selection.drawY) / 2 - scrollY;
			int selX2 = selX1 + selection.width + selection.height;
			int selY2 = selY1 + (selection.width + selection.height) / 2;
			gc.drawLine(selX1, selY1, selX1 + 10, selY1);
			gc.drawLine(selX1, selY1, selX1, selY1 + 10);
			gc.drawLine(selX2, selY1, selX2 - 10, selY1);
			gc.drawLine(selX2, selY1, selX2, selY1 + 10);
			gc.drawLine(selX1, selY2, selX1 + 10, selY2);
			gc.drawLine(selX1, selY2, selX1, selY2 - 10);
			gc.drawLine(selX2, selY2, selX2 - 10, selY2);
			gc.drawLine(selX2, selY2, selX2, selY2 - 10);
		}

		if (cursorTimer != -1) {
			// The clip shows the 32x32 cell at (160, 96) of uiImage, centred on the chosen tile.
			gc.setClip(cursorX - scrollX, cursorY - scrollY, 32, 32);
			gc.drawImage(ConsoleInputScreen.uiImage, cursorX - scrollX - 160, cursorY - scrollY - 96, Graphics.LEFT | Graphics.TOP);
		}

		if (cursorVisible) {
			gc.setClip((GameCanvas.screenWidth - 32) / 2, (GameCanvas.screenHeight - 32) / 2, 32, 32);
			gc.drawImage(ConsoleInputScreen.uiImage, (GameCanvas.screenWidth - 32) / 2 - 160, (GameCanvas.screenHeight - 32) / 2 - 64, Graphics.LEFT | Graphics.TOP);
		}

		// Draw overlay
		gc.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		gc.setColor(0xFFFFFF);
		gc.setFont(GameCanvas.fonts[0]);
		gc.drawString(camx + ":" + camy, GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.LEFT);
		// Slots are 32 pixels wide in a row at y 32. The low byte of each command picks its icon
		// from an 8-column grid that starts 192 pixels down the sheet; id 10, for example, shows
		// the cell at (64, 224).
		if (commands != null) {
			for (int i = 0; i < commands.length; i++) {
				int cmdX = (i << 5);
				int cmdY = 32;
				int cmdId = commands[i] & 0xFF;
				gc.setClip(cmdX, cmdY, 32, 32);
				if (selectedCommand == i) {
					gc.setColor(0x00FF00);
					gc.fillRect(cmdX, cmdY, 32, 32);
				}
				gc.drawImage(ConsoleInputScreen.uiImage, cmdX - 32 * (cmdId % 8), -cellY(cmdId) + cmdY, Graphics.LEFT | Graphics.TOP);
			}
		}
		if (debugView) {
			gc.drawString((scrollX + GameCanvas.screenWidth / 2) + ":" + (scrollY + GameCanvas.screenHeight / 2), GameCanvas.screenWidth / 2, 32, Graphics.TOP | Graphics.HCENTER);
			// Draws 20 lines on each axis, a 640-pixel square in scroll space that does not follow
			// the diamond projection.
			for (int i = 0; i < 10 * 64; i += 32) {
				gc.drawLine(-scrollX + i, -scrollY, -scrollX + i, -scrollY + 10 * 64);
			}
			for (int i = 0; i < 10 * 64; i += 32) {
				gc.drawLine(-scrollX, -scrollY + i, -scrollX + 10 * 64, -scrollY + i);
			}
		}

		if (popupIndex != -1) {
			int px = (GameCanvas.screenWidth - 128) / 2,
				py = (GameCanvas.screenHeight - 64) / 2;
			gc.setClip(px, py, 128, 64);
			// The popup is the 128x64 cell in the row at y 128 of uiImage, in column popupIndex.
			gc.drawImage(ConsoleInputScreen.uiImage, px - (popupIndex << 7), py - 128, Graphics.LEFT | Graphics.TOP);
		}
    }

	/**
	 * Key pressed
	 */
    public final void keyPressed(int key) {
		// Key 3 starts console input. The left soft key cancels a placement preview, or otherwise
		// sends an empty packet 0x03. The right soft key places the preview at the centre, or
		// otherwise opens an empty input. Star and pound step through the commands without sending
		// them.
		if (key == Canvas.KEY_NUM3) {
			ConsoleInputScreen.active = true;
			return;
		}
		if (key == GameCanvas.softKeyLeft) {
			if (cursorObject != null) {
				removeObject(cursorObject);
				cursorObject = null;
				selectedCommand = -1;
				GameCanvas.uiManager.showConsole(0);
				return;
			}
			GameCanvas.serverLink.sendPacket((byte) 0x03, new byte[0]);
			return;
		}
		if (key == GameCanvas.softKeyRight) {
			if (cursorObject != null) {
				pickAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
				return;
			}
			GameCanvas.uiManager.startEmptyInput();
			return;
		}
		if (key == Canvas.KEY_STAR) {
			selectCommand(selectedCommand - 1, false);
			return;
		}
		if (key == Canvas.KEY_POUND) {
			selectCommand(selectedCommand + 1, false);
			return;
		}

		int action = -1;
		try {
			// If getGameAction throws, the action stays -1 and the key is ignored.
			action = Main.gameScreen.getGameAction(key);
		} catch (Exception e) {
			System.out.println("Cannot get gameAction.");
		}
		if (action == Canvas.UP) {
			scrollUpHeld = true;
			cursorVisible = true;
			return;
		}
		if (action == Canvas.DOWN) {
			scrollDownHeld = true;
			cursorVisible = true;
			return;
		}
		if (action == Canvas.LEFT) {
			scrollLeftHeld = true;
			cursorVisible = true;
			return;
		}
		if (action == Canvas.RIGHT) {
			scrollRightHeld = true;
			cursorVisible = true;
			return;
		}
		if (action == Canvas.FIRE) {
			pickAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
			return;
		}
    }

	/**
	 * Key released
	 */
    public final void keyReleased(int key) {
		// Only the four directions are handled here; releasing one clears its hold flag.
		int action = -1;
		try {
			action = Main.gameScreen.getGameAction(key);
		} catch (Exception e) {
			System.out.println("Cannot get gameAction.");
		}
		if (action == Canvas.UP) {
			scrollUpHeld = false;
			return;
		}
		if (action == Canvas.DOWN) {
			scrollDownHeld = false;
			return;
		}
		if (action == Canvas.LEFT) {
			scrollLeftHeld = false;
			return;
		}
		if (action == Canvas.RIGHT) {
			scrollRightHeld = false;
			return;
		}
	}

	/**
	 * In the bottom 32-pixel strip, the outer 64 pixels on the left and right act as the soft
	 * keys. While commands are shown, a press above y 64 picks slot x/32 with rel set. Every other
	 * press starts a drag.
	 */
	public final void pointerPressed(int x, int y) {
		if (y > GameCanvas.screenHeight - 32) {
			if (x < 64) {
				keyPressed(GameCanvas.softKeyLeft);
				return;
			}
			if (x >= GameCanvas.screenWidth - 64) {
				keyPressed(GameCanvas.softKeyRight);
				return;
			}
		} else if (commands != null && y < 64) {
			selectCommand(x / 32, true);
			return;
		}

		dragStartX = x;
		dragStartY = y;
		dragDistX = 0;
		dragDistY = 0;
	}

	public final void pointerReleased(int x, int y) {
		if (dragStartX == -1) {
			return;
		}
		// Detect tap, by checking overall drag distance
		if (dragDistX * dragDistX + dragDistY * dragDistY < 16) {
			if (cursorObject == null) {
				pickAt(x, y);
			} else {
				// Place the cursor object at the screen center
				pickAt(GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2);
			}
		}
		dragStartX = -1;
	}

	public final void pointerDragged(int x, int y) {
		if (dragStartX == -1) {
			return;
		}
		// The scroll moves against the pointer so the map follows it. The start point is reset on
		// each event, so dragDist adds up the whole path.
		scrollX -= x - dragStartX;
		scrollY -= y - dragStartY;
		dragDistX += Math.abs(x - dragStartX);
		dragDistY += Math.abs(y - dragStartY);
		dragStartX = x;
		dragStartY = y;
	}

	/**
	 * Only index 0 is handled: the first input item is sent as packet 0x08. "/show" also toggles
	 * debugView locally and is still sent.
	 */
	static void handleDebugCommand(int index) {
		switch (index) {
			case 0:
				String command = GameCanvas.uiManager.getItemValue(0);
				if (command.equals("/show")) {
					debugView = !debugView;
				}
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataIO.writeString(baos, command);
					GameCanvas.serverLink.sendPacket((byte) 0x08, baos.toByteArray());
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
    }

	/**
	 * Process the message from server
	 */
	final void handleMessage(byte packetId, InputStream is) {
		// Dispatches on the packet id. Any exception, including one from reading the stream, is
		// printed and the rest of that packet is dropped.
		try {
			if (packetId == (byte) 0xFF) {
				Main.gameScreen.requestState(1);
				return;
			}
  			if (packetId == 0x03) {
				// Remove all objects
				objects.removeAllElements();
				tilesetCache.clear();
				playerId = -1;
				selection = null;
				cursorObject = null;
				selectedCommand = -1;
				GameCanvas.uiManager.showConsole(0);
				return;
			}
			if (packetId == 0x05) {
				// The object reads the rest of the update from the stream itself.
				int id = DataIO.readInt(is);
				System.out.println("Modify " + id);
				GameObject object = findObjectById(id);
				object.update(is);
				return;
			}

			if (packetId == 0x06) {
				// Get player's possible actions
				int commandCount = DataIO.readUnsignedByte(is);
				commands = new int[commandCount];
				for (int i = 0; i < commandCount; i++) {
					commands[i] = DataIO.readUnsignedShort(is);
				}
				selectedCommand = -1;
				return;
			}

			if (packetId == 0x08) {
				// A leading '*' gives green and a leading '!' gives red, and the marker is
				// stripped. Each colour has two shades chosen by altColor.
				String message = DataIO.readShortString(is);
				int color = 0x000000;
				if (message.startsWith("*")) {
					color = altColor ? 0x60FF60 : 0xA0FFA0;
					message = message.substring(1);
				} else if (message.startsWith("!")) {
					color = altColor ? 0xA00000 : 0xFF0000;
					message = message.substring(1);
				} else {
					color = altColor ? 0x606060 : 0x000000;
				}
				GameCanvas.uiManager.appendConsole(message, color);
				altColor = !altColor;
				return;
			}

			if (packetId == 0x09) {
				// New objects are appended at the end, and paint's swaps move them into draw order
				// over later frames.
				objects.addElement(new GameObject(is));
				return;
			}

			if (packetId == 0x0A) {
				int objectId = DataIO.readInt(is);
				GameObject object = findObjectById(objectId);
				// Goes through removeObject so the selection is cleared if it pointed at this
				// object.
				removeObject(object);
				return;
			}

			if (packetId == 0x0B) {
				// View center at world coordinates
				playerId = DataIO.readInt(is);
				// Tile coordinates times 32 give world pixels, which are projected and centred;
				// the +16 is half a tile's projected height. Tile (2, 1) gives (32, 64) before
				// centring, and paint maps that back to camx 2 and camy 1.
				int wx = DataIO.readUnsignedShort(is) << 5;
				int wy = DataIO.readUnsignedShort(is) << 5;
				System.out.println("Got scroll " + wx + " " + wy);
				scrollX = wx - wy - GameCanvas.screenWidth / 2;
				scrollY = (wx + wy) / 2 + 16 - GameCanvas.screenHeight / 2;
				return;
			}
			// Ids not handled here are passed to Main.gameScreen.
			Main.gameScreen.handleMessage(packetId, is);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * The screen point goes into world pixels through the same inverse projection as paint. The
	 * last non-active object whose x, y, width and height box contains that point wins. The method
	 * returns true if a command was sent or an object ended up selected.
	 */
	private boolean pickAt(int x, int y) {
		if (playerId == -1) {
			return false;
		}
		x += scrollX;
		y += scrollY;
		int tx = (x / 2 + y);
		int ty = (-x / 2 + y);
		System.out.println("Pick at " + x + " " + y + " -> " + tx + " " + ty);
		GameObject obj = null;

		for (Enumeration objs = objects.elements(); objs.hasMoreElements();) {
			GameObject obj1 = (GameObject) objs.nextElement();
			System.out.println("Check " + obj1.kind + " " + obj1.x + " " + obj1.y + " " + obj1.width + " " + obj1.height);
			if (!obj1.isActive()) {
				if (tx >= obj1.x && ty >= obj1.y && tx < obj1.x + obj1.width && ty < obj1.y + obj1.height) {
					System.out.println("Collision");
					obj = obj1;
				}
			}
		}
		// With a selection, a command is sent when the point hit nothing, hit another team's
		// object, or a preview is being placed. The packet holds the selection id, the command
		// index, the target id or -1, and the tile.
		if (selection != null && (obj == null || obj.team != playerId || cursorObject != null)) {
			try {
 				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataIO.writeInt(baos, selection.id);
				DataIO.writeUnsignedByte(baos, selectedCommand);
				DataIO.writeInt(baos, obj != null ? obj.id : -1);
				DataIO.writeUnsignedShort(baos, tx / 32);
 				DataIO.writeUnsignedShort(baos, ty / 32);
				GameCanvas.serverLink.sendPacket((byte) 0x07, baos.toByteArray());
			} catch (Exception e) {
			}
			sendSelection();

			// Projects the tile back and centres the 32-pixel marker: tile (2, 1) gives (16, 48).
			int cx = tx / 32;
			int cy = ty / 32;
			cursorX = ((cx - cy) << 5) - 16;
			cursorY = ((cx + cy + 1) << 5) / 2 - 16;
			cursorTimer = 0;
			selectedCommand = -1;

			if (cursorObject != null) {
				removeObject(cursorObject);
				cursorObject = null;
			}
			return true;
		}
		// If nothing was hit, selection becomes null and sendSelection's catch swallows the failed
		// id read, so no packet goes out.
		commands = null;
		selection = obj;
		sendSelection();

		if (selection != null) {
			return true;
		}
		return false;
	}

	/**
	 * removeElement drops only the first occurrence.
	 */
	final void removeObject(Object o) {
		if (selection == o) {
			selection = null;
		}
		objects.removeElement(o);
	}

	/**
	 * Sends the selected id as packet 0x06; any exception is ignored.
	 */
	private void sendSelection() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataIO.writeInt(baos, selection.id);
			GameCanvas.serverLink.sendPacket((byte) 0x06, baos.toByteArray());
		} catch (Exception e) {
		}
	}

	/**
	 * Indices outside the command array are ignored, so star on the first slot and pound on the
	 * last do nothing. A 0xFF command is sent at once only when rel is true, with -1 for the
	 * target and tile. Any other command replaces the placement preview.
	 */
	private void selectCommand(int command, boolean rel) {
		System.out.println("selCmd " + command + " " + rel);
		if (commands == null) {
			return;
		}
		if (command < 0 || command >= commands.length) {
			return;
		}
		selectedCommand = command;

		if ((commands[command] >> 8) == 0xFF && rel) {
			try {
 				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataIO.writeInt(baos, selection.id);
				DataIO.writeUnsignedByte(baos, selectedCommand);
				DataIO.writeInt(baos, -1);
				DataIO.writeUnsignedShort(baos, -1);
				DataIO.writeUnsignedShort(baos, -1);
				GameCanvas.serverLink.sendPacket((byte) 0x07, baos.toByteArray());
				System.out.println("Command written " + selection.id + " " + selectedCommand);
				sendSelection();
			} catch (Exception e) {
			}
			return;
		}
		if ((commands[command] >> 8) != 0xFF) {
			if (cursorObject != null) {
				removeObject(cursorObject);
			}
			cursorObject = GameObject.createFromByte(commands[command] >> 8);
			objects.addElement(cursorObject);
			System.out.println("Create cursor");

			GameCanvas.uiManager.softKeyFlags = 17;
		}
	}

	/**
	 * A linear search that returns the first match, or null.
	 */
	private GameObject findObjectById(int id) {
		for (Enumeration objs = objects.elements(); objs.hasMoreElements();) {
			GameObject obj = (GameObject) objs.nextElement();
			if (obj.id == id) {
				return obj;
			}
		}
		return null;
	}

	public static final int cellX(int id) {
		// Icons sit in 8 columns of 32 pixels: id 10 gives 64.
		return (id % 8) << 5;
	}

	public static final int cellY(int id) {
		// Icon rows start at y 192: id 10 gives 224.
		return 192 + ((id / 8) << 5);
	}

}
