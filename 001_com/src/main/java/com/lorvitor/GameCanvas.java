/*
 * Drives the in-game world view of a networked client. It keeps a linked list of world objects in
 * paint order and scrolls an isometric-style camera from held keys, drags and server commands.
 * Each frame it paints the objects, the weather layer, the status text and three stat bars. Server
 * commands arrive through handleCommand, which changes the object list, inventory, mail, quests
 * and contacts and can open server-built dialogs. Key, pointer and widget input (onAction) becomes
 * outgoing commands on GameCanvas2.connection, while setScreen builds each menu and records a
 * screen id that the input handlers branch on. update must be called each frame with elapsed
 * milliseconds to advance scrolling, the cursor cell, picking and draw-order settling.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.*;

/**
 * Loader results come back through onLoaded and widget presses through onAction; the scroll,
 * cursor and selection fields are static, so they are shared through the class rather than per
 * instance.
 */
public
final
class GameCanvas
extends Canvas
implements Listener,
		   ActionListener {

	/**
	 * Held-direction flags: keyPressed sets them and keyReleased clears them. update also clears
	 * all four while the menu has content, so a key held when a dialog opens does not keep
	 * scrolling.
	 */
	private static boolean upHeld;

	private static boolean downHeld;

	private static boolean leftHeld;

	private static boolean rightHeld;

	/**
	 * Current screen id, which onAction and keyReleased branch on. setScreen stores it only after
	 * building that screen's widgets, while screens 26 and 28 are assigned directly after a custom
	 * menu is shown.
	 */
	private int screen = 0;
	/**
	 * Meaning depends on the screen: on 18 the open message index, on 26 the reported user's id,
	 * on 24 whether placement came from a dialog (1). On 14 the value -1 adds the item row to the
	 * inventory.
	 */
	private int selectedIndex = -1;
	/**
	 * Private messages as {sender or recipient, int[]{time in epoch seconds, state, message id},
	 * text}. State 1 is unread, 2 is sent from here, and 0 is read.
	 */
	private Vector messages = new Vector();
	/**
	 * Counted params as {int[]{id, count, icon}, name, ImageSprite}; an entry is removed when its
	 * count reaches zero.
	 */
	private Vector params = new Vector();
	/**
	 * Inventory items as {int[]{id, icon}, null, ImageSprite}, added and removed by command 17.
	 */
	private Vector items = new Vector();
	/**
	 * Head of the singly linked object list in paint order: an object later in the list is painted
	 * over an earlier one.
	 */
	private WorldObject sprites = null;

	/**
	 * Milliseconds carried between the 50 ms scroll steps in update.
	 */
	private static int frameTimer;

	/**
	 * Camera offset in screen pixels, changed by scroll speed, drags, command 11 and
	 * centerOnSelected.
	 */
	static int scrollX;

	static int scrollY;

	/**
	 * Scroll velocity per 50 ms step, moved in gridScale units and capped at ten units either way.
	 */
	private static int scrollSpeedX;

	private static int scrollSpeedY;

	/**
	 * Object under the player's control, set by readControl or by a tap on a selected object. Its
	 * position centres the camera and its label names the player in mail.
	 */
	public static WorldObject selectedSprite;

	/**
	 * End of the countdown in epoch seconds cast to int; 0 means no countdown is shown.
	 */
	private static int timerEnd = 0;

	/**
	 * Cell under the screen centre from the last update; -1 forces the next update to treat the
	 * cell as changed.
	 */
	private static int cellX = -1;

	private static int cellY = -1;

	private static int cellZ;

	/**
	 * World coordinates of the last point hit by spriteAt, before they are divided into cells.
	 */
	static int pickX;

	static int pickY;

	private static int pickZ;

	/**
	 * Milliseconds since the last pick, or -1 when no pick outline is drawn.
	 */
	private int pickTimer = -1;

	/**
	 * Object outlined while pickTimer runs.
	 */
	private WorldObject pickedSprite;

	private static WeatherBackground weather = new WeatherBackground();

	public static Image backImage;

	public static Sprite audio;

	/**
	 * Sum of every delta passed to update.
	 */
	static int elapsedTime = 0;

	/**
	 * Dialog id from command 41. It is written first in every reply to that dialog, including
	 * placement results and cancels.
	 */
	private int menuId;

	/**
	 * Payload of the current screen: the object being placed on 24 and 27, {entry list, path} on
	 * 21, file bytes on 22, and the param id as an Integer on 28.
	 */
	private Object screenData;

	/**
	 * Toggled by the /n chat command.
	 */
	static boolean showNames = true;

	private int frameCounter = 0;

	private int frameCountAlt = 0;

	/**
	 * Contact strings from command 39, each starting with a marker character that screen 30
	 * strips; a '-' marker adds an ignore note to the caption.
	 */
	private static Vector contacts = new Vector();

	/**
	 * First character of the last chat line when it was '*', '!' or '#'. It is passed back as the
	 * starting text of the next chat input.
	 */
	private String chatPrefix = new String();

	/**
	 * Map origin from command 4, added to local cells in the status text and in map requests.
	 */
	public static int mapOffsetX;

	public static int mapOffsetY;

	/**
	 * Quests as {int[]{id, flags}, title}. Flag bit 1 marks a quest counted on screen 0 and
	 * reached by key 9; bit 2 selects a different icon and notice.
	 */
	private Vector quests = new Vector();

	/**
	 * Top-centre text, recomputed by every update.
	 */
	private String statusText = "";

	/**
	 * Stat values from readParam: id 0 sets strength, id 1 agility, and any other id up to 2 sets
	 * intellect. paint draws them as bars.
	 */
	private int strength;

	private int intellect;

	private int agility;

	/**
	 * Starts on screen 0 and requests two resources. onLoaded stores the type 2 result in audio
	 * and the type 24, id 3 result in backImage.
	 */
	GameCanvas() {
		timerEnd = 0;
		this.setScreen(0);
		Loader.loadObject(2, 65535, 65535, this);
		Loader.loadObject(24, 3, 3, this);
	}

	/**
	 * Unloads every object and releases the param and item icons, then stops music. It calls
	 * Loader.loadDefault for the same two types the constructor requested and drops backImage
	 * until a new one arrives.
	 */
	final synchronized void unloadLevel() {
		for(WorldObject sprite = this.sprites; sprite != null; sprite = sprite.next) {
			sprite.unload();
		}

		this.sprites = null;
		int count = this.params.size();

		for(int i = 0; i < count; ++i) {
			Object[] entry = (Object[])this.params.elementAt(i);
			((ImageSprite)entry[2]).release();
		}

		count = this.items.size();

		for(int i = 0; i < count; ++i) {
			Object[] entry = (Object[])this.items.elementAt(i);
			((ImageSprite)entry[2]).release();
		}

		MusicPlayer.stop();
		Loader.loadDefault(2, 65535, this);
		Loader.loadDefault(24, 3, this);
		backImage = null;
	}

	/**
	 * Advances one frame by delta milliseconds. It holds the canvas lock, so locked command
	 * handling and addSprite or removeSprite cannot interleave with it.
	 */
	final synchronized void update(int delta) {
		elapsedTime += delta;
		if(this.pickTimer != -1) {
			this.pickTimer += delta;
			// The outline stops after 800 ms, which lets paint blink it exactly once.
			if(this.pickTimer >= 800) {
				this.pickTimer = -1;
			}
		}

		if(GameCanvas2.menu.hasContent()) {
			upHeld = false;
			downHeld = false;
			leftHeld = false;
			rightHeld = false;
		}

		frameTimer += delta;
		// Scrolling moves in fixed 50 ms steps. A long delta still yields one step per call, and
		// the remainder carries over in frameTimer.
		if(frameTimer >= 50) {
			frameTimer -= 50;
			if(leftHeld) {
				// Speed grows by one gridScale step per tick and is capped at 10 steps in either
				// direction.
				if(scrollSpeedX > -10 * GameCanvas2.gridScale) {
					scrollSpeedX -= GameCanvas2.gridScale;
				}
			} else if(rightHeld) {
				if(scrollSpeedX < 10 * GameCanvas2.gridScale) {
					scrollSpeedX += GameCanvas2.gridScale;
				}
			} else {
				// With no key held, speed decays to 80% per step, truncating toward zero: 10, 8,
				// 6, 4, 3, 2, 1, 0.
				scrollSpeedX = (scrollSpeedX << 3) / 10;
			}

			if(upHeld) {
				if(scrollSpeedY > -10 * GameCanvas2.gridScale) {
					scrollSpeedY -= GameCanvas2.gridScale;
				}
			} else if(downHeld) {
				if(scrollSpeedY < 10 * GameCanvas2.gridScale) {
					scrollSpeedY += GameCanvas2.gridScale;
				}
			} else {
				scrollSpeedY = (scrollSpeedY << 3) / 10;
			}

			scrollX += scrollSpeedX;
			scrollY += scrollSpeedY;
		}

		// The screen centre acts as the cursor. spriteAt fills pickX, pickY and pickZ, which are
		// divided into cells here. Nothing changes while the menu has content or while no object
		// lies under the centre.
		if(!GameCanvas2.menu.hasContent() && this.spriteAt(GameCanvas2.width/2, GameCanvas2.height/2) != null) {
			int x = pickX/GameCanvas2.gridWidth;
			int y = pickY/GameCanvas2.gridWidth;
			int z = pickZ/GameCanvas2.gridWidth;
			// The work below runs only when the cursor enters a new cell, including right after
			// cellX is reset to -1.
			if(x != cellX || y != cellY || z != cellZ) {
				cellX = x;
				cellY = y;
				cellZ = z;
				// While placing, the pending object follows the cursor cell.
				if(this.screen == 24) {
					((WorldObject)this.screenData).moveTo(cellX, cellY, cellZ);
				} else if(this.screen == 27) {
					MapSprite mapSprite = (MapSprite)this.screenData;
					// Type 8 spans from its origin cell to the cursor inclusive, wrapped to
					// 0..255. Origin cell 4 and cursor 6 give 6+1-4 = 3; cursor 2 gives -1, which
					// wraps to 255.
					if(mapSprite.type == 8) {
						mapSprite.rotA = cellX + 1 - mapSprite.posX/GameCanvas2.gridWidth & 255;
						mapSprite.rotB = cellY + 1 - mapSprite.posY/GameCanvas2.gridWidth & 255;
					} else if(mapSprite.type == 9) {
						// Type 9 takes the larger of the two inclusive extents, wrapped to 0..63.
						// It is stored in rotB when rotation is neither 0 nor 2, otherwise in
						// rotA.
						int size = Math.max(cellX - mapSprite.posX/GameCanvas2.gridWidth, cellY - mapSprite.posY/GameCanvas2.gridWidth) + 1 & 63;
						int rotation;
						if((rotation = mapSprite.rotation) != 0 && rotation != 2) {
							mapSprite.rotB = size;
						} else {
							mapSprite.rotA = size;
						}
					} else if(mapSprite.type == 16) {
						// Type 16 uses the same inclusive extents as type 8, but without wrapping.
						mapSprite.rotA = cellX + 1 - mapSprite.posX/GameCanvas2.gridWidth;
						mapSprite.rotB = cellY + 1 - mapSprite.posY/GameCanvas2.gridWidth;
					}
				}
			}
		}

		// Screen 1 shows the clock with an unpadded hour, for example 9:05. Screen 24 shows the
		// cursor cell plus the map offsets. Other screens show the countdown while one runs.
		if(this.screen == 1) {
			Calendar calendar = Calendar.getInstance();
			this.statusText = calendar.get(Calendar.HOUR_OF_DAY)+":"+(calendar.get(Calendar.MINUTE) < 10?"0":"")+calendar.get(Calendar.MINUTE);
		} else if(this.screen == 24) {
			this.statusText = cellX+mapOffsetX+":"+(cellY+mapOffsetY)+":"+cellZ;
		} else if(timerEnd != 0) {
			int remaining;
			if((remaining = timerEnd-(int)(System.currentTimeMillis()/1000L)) <= 0) {
				timerEnd = 0;
			} else {
				// 125 seconds left gives 2 minutes and 5 seconds, shown as 2:05. When the
				// countdown reaches zero it is cleared, and the old text stays until the next
				// frame blanks it.
				int minutes = remaining/60;
				int seconds = remaining-minutes*60;
				this.statusText = "" + minutes + ":" + (seconds < 10?"0":"") + seconds;
			}
		} else {
			this.statusText = "";
		}

		// Draw-order settling runs once per frame, after scrolling and cursor updates.
		this.updateSprites(delta);
	}

	// Updates every sprite and moves unsettled ones into their draw order.
	private void updateSprites(int delta) {
		// Holds the node before sprite, so sprite can be unlinked when it has to move forward.
		WorldObject previous = null;

		for(WorldObject sprite = this.sprites; sprite != null; sprite = sprite.next) {
			sprite.update(delta);
			// Only unsettled objects are checked. A move also marks the other object unsettled, so
			// it gets rechecked.
			if(!sprite.settled) {
				boolean moved = false;
				boolean afterSprite = false;
				WorldObject otherPrevious = null;

				// Scans the whole list and compares sprite with each other object, using the side
				// of sprite that the other object currently sits on.
				for(WorldObject other = this.sprites; other != null; other = other.next) {
					if(other == sprite) {
						afterSprite = true;
					} else {
						WorldObject front;
						WorldObject back;
						if(afterSprite) {
							front = sprite;
							back = other;
						} else {
							front = other;
							back = sprite;
						}

						// A true result means the pair is in the wrong order for their current
						// positions.
						if(shouldDrawBefore(front, back)) {
							// Sprite sits too early, so it is unlinked and reinserted directly
							// after other.
							if(afterSprite) {
								if(previous != null) {
									previous.next = sprite.next;
								} else {
									this.sprites = sprite.next;
								}

								WorldObject next = other.next;
								other.next = sprite;
								sprite.next = next;
							} else {
								// Other sits too early, so it is unlinked and reinserted directly
								// after sprite.
								if(otherPrevious != null) {
									otherPrevious.next = other.next;
								} else {
									this.sprites = other.next;
								}

								WorldObject next = sprite.next;
								sprite.next = other;
								other.next = next;
							}

							other.settled = false;
							moved = true;
							// Each sprite makes at most one move per call, so larger reorderings
							// take several calls.
							break;
						}
					}

					otherPrevious = other;
				}

				// A full scan without a misordered pair settles the sprite until something marks
				// it unsettled again.
				if(!moved) {
					sprite.settled = true;
				}
			}

			previous = sprite;
		}
	}

	/**
	 * Returns true when first has to sit after second in the sprite list, so that it is painted
	 * over it. A higher layer always wins. On the same layer the two boxes must overlap on all
	 * three axes, and first must lie at or beyond second's far edge on at least one axis. Extents
	 * are rotA cells on x, rotB on y and height on z, each times gridWidth.
	 */
	private static boolean shouldDrawBefore(WorldObject first, WorldObject second) {
		if(first.getDefaultType() > second.getDefaultType()) {
			return true;
		} else if(first.getDefaultType() == second.getDefaultType() && first.posX+first.rotA*GameCanvas2.gridWidth > second.posX && first.posY+first.rotB*GameCanvas2.gridWidth > second.posY && first.posZ+first.height*GameCanvas2.gridWidth > second.posZ && (first.posX >= second.posX+second.rotA*GameCanvas2.gridWidth || first.posY >= second.posY+second.rotB*GameCanvas2.gridWidth || first.posZ >= second.posZ+second.height*GameCanvas2.gridWidth)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Paints back to front: a weather-coloured fill, the objects in list order, the weather tiles,
	 * the pick outline, then overlays, status text and stat bars. An exception from one object is
	 * printed so the others still paint.
	 */
	public final synchronized void paint(Graphics g) {
		g.setFont(GameCanvas2.fonts[0]);
		g.setColor(weather.color);
		g.fillRect(0, 0, GameCanvas2.width, GameCanvas2.height);

		for(WorldObject sprite = this.sprites; sprite != null; sprite = sprite.next) {
			try {
				sprite.paint(g);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		weather.drawTiles(g);
		if(this.pickTimer != -1) {
			// The outline colour alternates every 400 ms of pickTimer.
			g.setColor(this.pickTimer%800 < 400?-2139062144:-2130706433);
			this.pickedSprite.paintOutline(g, false);
		}

		// In trial mode, a one-cell clip at the screen centre shows part of the icon sheet, drawn
		// one and a half cells higher.
		if(GameCanvas2.trial) {
			int left = (GameCanvas2.width-GameCanvas2.gridHeight)/2;
			int top = (GameCanvas2.height-GameCanvas2.gridHeight)/2;
			g.setClip(left, top, GameCanvas2.gridHeight, GameCanvas2.gridHeight);
			g.drawImage(MenuScreen.icon, left, top-GameCanvas2.gridHeight*3/2, 20);
		}

		// The clip is reset before the text so earlier clips cannot cut it off.
		g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
		g.setColor(-1);
		// Anchor 17 is Graphics.TOP|HCENTER, so the status text is centred horizontally with its
		// top one gridWidth below the screen top.
		g.drawString(this.statusText, GameCanvas2.width/2, GameCanvas2.gridWidth, 17);
		// Each stat bar draws a row of the icon sheet twice: the filled part comes from a copy
		// shifted four cells left, the rest from the unshifted copy. The split is proportional to
		// the stat; strength 50 with gridHeight 32 gives unit 2 and a split at 50*2*63/100 = 63 px
		// of a 128 px bar.
		if(!GameCanvas2.menu.hasContent()) {
			int unit = GameCanvas2.gridHeight/16;
			int strengthWidth = this.strength*unit*63/100;
			g.setClip(0, 0, strengthWidth, unit<<3);
			g.drawImage(MenuScreen.icon, -GameCanvas2.gridHeight<<2, 0, 20);
			g.setClip(strengthWidth, 0, (GameCanvas2.gridHeight<<2)-strengthWidth, unit<<3);
			g.drawImage(MenuScreen.icon, 0, 0, 20);
			int agilityWidth = this.agility*unit*55/100;
			g.setClip(0, unit<<3, agilityWidth, unit<<3);
			g.drawImage(MenuScreen.icon, -GameCanvas2.gridHeight<<2, 0, 20);
			g.setClip(agilityWidth, unit<<3, (GameCanvas2.gridHeight<<2)-agilityWidth, unit<<3);
			g.drawImage(MenuScreen.icon, 0, 0, 20);
			int intellectWidth = this.intellect*unit*47/100;
			g.setClip(0, unit<<4, intellectWidth, unit<<3);
			g.drawImage(MenuScreen.icon, -GameCanvas2.gridHeight<<2, 0, 20);
			g.setClip(intellectWidth, unit<<4, (GameCanvas2.gridHeight<<2)-intellectWidth, unit<<3);
			g.drawImage(MenuScreen.icon, 0, 0, 20);
		}
	}

	/**
	 * Handles one server command and reads its payload from stream; every path returns -1. Unknown
	 * commands go to Main.game.onNetworkCommand. An exception while reading is printed and
	 * swallowed, leaving the rest of that payload unread.
	 */
	final int handleCommand(byte command, InputStream stream) {
		System.out.println("NETWORK COMMAND " + command);

		try {
			// Command -1 queues state 1 on Main.game.
			if(command == -1) {
				Main.game.queueState(1);
				return -1;
			}

			// Shows a server message (short title, long text) and switches to screen 12, where any
			// action returns to screen 0.
			if(command == 2) {
				String title = StreamUtil.readShortString(stream);
				String text = GameCanvas2.copyString(StreamUtil.readLongString(stream));
				GameCanvas2.menu.showMessage(this, title, text);
				this.setScreen(12);
				return -1;
			}

			// Full level load: clears objects, selection and the pick outline. It then reads a
			// skipped byte, a count byte, that many objects, two unsigned-short map offsets and a
			// weather byte. A dialog open on screen 2 stays open.
			if(command == 4) {
				synchronized(this) {
					if(this.screen != 2) {
						this.setScreen(0);
					}

					selectedSprite = null;
					this.pickTimer = -1;

					for(WorldObject sprite = this.sprites; sprite != null; sprite = sprite.next) {
						sprite.unload();
					}

					this.sprites = null;
					System.gc();
					StreamUtil.readUnsignedByte(stream);
					scrollX = Integer.MAX_VALUE;
					int count = StreamUtil.readUnsignedByte(stream);
					System.out.println("CODE_porting.Size.CELL n = " + count);

					for(int i = 0; i < count; ++i) {
						this.readSprite(stream);
					}

					mapOffsetX = StreamUtil.readUnsignedShort(stream);
					mapOffsetY = StreamUtil.readUnsignedShort(stream);
					weather.setWeather(StreamUtil.readUnsignedByte(stream));
					return -1;
				}
			}

			// Property change for one object, found by id among top-level objects and Creature
			// children; the object reads its own value for the code. For an unknown id the change
			// is logged and its value bytes stay unread.
			if(command == 7) {
				synchronized(this) {
					int id = StreamUtil.readInt(stream);
					int code = StreamUtil.readUnsignedByte(stream);
					WorldObject sprite;
					if((sprite = this.findSprite(id)) == null) {
						NetworkConnection.log("Not found modification "+id+", code "+code);
						return -1;
					}

					sprite.handleProperty(code, stream);
				}

				return -1;
			}

			if(command == 8) {
				this.readSprite(stream);
				return -1;
			}

			// Control commands: 9 selects an object after clearing the previous selection flag, 23
			// and each entry of 24 select without clearing it, and 25 releases one.
			if(command == 9) {
				this.readControl(stream, 1);
				return -1;
			}

			if(command == 23) {
				this.readControl(stream, 0);
				return -1;
			}

			if(command == 24) {
				int count = StreamUtil.readUnsignedByte(stream);

				for(int i = 0; i < count; ++i) {
					this.readControl(stream, 0);
				}

				return -1;
			}

			if(command == 25) {
				this.readControl(stream, 2);
				return -1;
			}

			// Centres the view on cell (u, v) using the isometric layout. With gridWidth 16 on a
			// 240x320 screen, u 3 and v 1 give scrollX (3-1)*16-120 = -88 and scrollY 4*16/2-160 =
			// -128.
			if(command == 11) {
				int u = StreamUtil.readUnsignedByte(stream);
				int v = StreamUtil.readUnsignedByte(stream);
				System.out.println("Scroll "+u+" "+v);
				scrollX = (u-v)*GameCanvas2.gridWidth-GameCanvas2.width/2;
				scrollY = (u+v)*GameCanvas2.gridWidth/2-GameCanvas2.height/2;
				return -1;
			}

			if(command == 12) {
				this.removeSprite(StreamUtil.readInt(stream));
				return -1;
			}

			// Starts a countdown of that many seconds from now; 0 stops it.
			if(command == 13) {
				int seconds;
				if((seconds = StreamUtil.readUnsignedShort(stream)) == 0) {
					timerEnd = 0;
				} else {
					timerEnd = (int)(System.currentTimeMillis()/1000L)+seconds;
				}

				System.out.println("Timer "+timerEnd);
				return -1;
			}

			// Command 14 is a batch of params with name and icon, 19 is one such param, and 15 is
			// one param with only id and value.
			if(command == 14) {
				int count = StreamUtil.readUnsignedByte(stream);

				for(int i = 0; i < count; ++i) {
					this.readParam(stream, true);
				}

				return -1;
			}

			if(command == 15 || command == 19) {
				this.readParam(stream, command == 19);
				return -1;
			}

			// Inventory update: action 0 adds an item with its icon id. Any other action removes
			// the first item with that id and releases its icon; an id with no match is ignored.
			if(command == 17) {
				int action = StreamUtil.readUnsignedByte(stream);
				int itemId = StreamUtil.readInt(stream);
				System.out.println("Inventory action "+action+" "+itemId);
				if(action == 0) {
					int icon = StreamUtil.readInt(stream);
					this.items.addElement(new Object[]{new int[]{itemId, icon}, null, new ImageSprite(icon, true)});
					return -1;
				}

				int count = this.items.size();

				for(int i = 0; i < count; ++i) {
					Object[] item = (Object[])this.items.elementAt(i);
					if(((int[])item[0])[0] == itemId) {
						this.items.removeElementAt(i);
						((ImageSprite)item[2]).release();
						return -1;
					}
				}

				return -1;
			}

			// Fills the map screen's info label when that screen is showing; otherwise the text is
			// dropped.
			if(command == 28) {
				String text = StreamUtil.readLongString(stream);
				LabelWidget info = (LabelWidget)GameCanvas2.menu.findItem("mapinfo");
				System.out.println("Info " + info + " " + text);
				if(info != null) {
					info.setText(text);
				}

				return -1;
			}

			// Replaces the whole contact list with an unsigned-short count of short strings.
			if(command == 39) {
				contacts.removeAllElements();
				int count = StreamUtil.readUnsignedShort(stream);
				NetworkConnection.log("Got contacts " + count);

				for(int i = 0; i < count; ++i) {
					String contact = StreamUtil.readShortString(stream);
					NetworkConnection.log("Got contact " + contact);
					contacts.addElement(contact);
				}

				return -1;
			}

			if(command == 40) {
				StreamUtil.readUnsignedByte(stream);
				return -1;
			}

			// Server-built dialog: a dialog id, a title, then a count of long-string items whose
			// first character selects the widget kind. A leading '^' and then a '~' are stripped
			// from the title and passed to showDialog as flags. Because '^' is checked first,
			// "~^T" keeps its caret.
			if(command == 41) {
				this.menuId = StreamUtil.readUnsignedByte(stream);
				String title = StreamUtil.readShortString(stream);
				boolean caretPrefix = false;
				boolean noTildePrefix = true;
				if(title.startsWith("^")) {
					caretPrefix = true;
					title = title.substring(1);
				}

				if(title.startsWith("~")) {
					noTildePrefix = false;
					title = title.substring(1);
				}

				int count = StreamUtil.readUnsignedByte(stream);
				GameCanvas2.menu.setMenuWidth(-1);
				Widget[] widgets = new Widget[count];

				for(int i = 0; i < count; ++i) {
					String item = StreamUtil.readLongString(stream);
					System.out.println("MENU_ITEM " + item);
					char kind;
					// 'T' is plain text. 'C' takes six hex colour digits with full alpha forced,
					// so "Cff0000Hi" shows Hi in 0xffff0000.
					if((kind = item.charAt(0)) == 'T') {
						widgets[i] = new LabelWidget(item.substring(1), -1);
					} else if(kind == 'C') {
						int color = Integer.parseInt(item.substring(1, 7), 16)|0xff000000;
						widgets[i] = new LabelWidget(item.substring(7), color);
					} else if(kind == 'B') {
						// 'B' is a button. The part before the first newline becomes the label
						// that onAction later reports, and the rest becomes its caption.
						int newline = item.indexOf(10);
						System.out.println("CODE_MENU " + newline);
						widgets[i] = Button.create(item.substring(1, newline), item.substring(newline+1));
					} else if(kind == 'E') {
						widgets[i] = new TextField(item.substring(1), 1024, false);
					} else if(kind == 'F') {
						// 'F' holds three newline-separated integers for a NumberPicker:
						// "F5\n1\n10" passes 5, 1 and 10.
						int newline = item.indexOf(10);
						int secondNewline = item.indexOf(10, newline+1);
						widgets[i] = new NumberPicker("", Integer.parseInt(item.substring(1, newline)), Integer.parseInt(item.substring(newline+1, secondNewline)), Integer.parseInt(item.substring(secondNewline+1)));
					} else if(kind == 'L') {
						widgets[i] = new ChoicePicker(item.substring(1), 0);
					} else if(kind == 'I') {
						widgets[i] = new IconWidget(Integer.parseInt(item.substring(1)), false);
					} else {
						// 'P' starts placing instead of showing the dialog. A new object of the
						// given type and layer is put at the cursor cell and screen 24 opens.
						if(kind == 'P') {
							System.out.println("Place " + item);
							int newline = item.indexOf(10);
							int objectType = Integer.parseInt(item.substring(1, newline));
							int layer = Integer.parseInt(item.substring(newline+1));
							WorldObject placed;
							(placed = WorldObject.createObject(objectType)).setLayer(layer);
							placed.moveTo(cellX, cellY, cellZ);
							this.screenData = placed;
							this.addSprite(placed);
							this.setScreen(24);
							// Marks the placement as dialog-started, so cancelling with the left
							// soft key still answers the dialog.
							this.selectedIndex = 1;
							return -1;
						}

						// 'U' is an icon with one or two '|'-separated captions. 'V' wraps the
						// same in a button whose label sits between the kind and a newline:
						// "Vbuy\n12|Sword" gives label buy, icon 12 and caption Sword.
						if(kind == 'U' || kind == 'V') {
							int start = kind == 'U'?0:item.indexOf(10);
							int firstBar = item.indexOf(124, start);
							int secondBar = item.indexOf(124, firstBar+1);
							int icon = Integer.parseInt(item.substring(start+1, firstBar));
							if(secondBar == -1) {
								widgets[i] = SplitLayout.createIconLabel(icon, item.substring(firstBar+1), -1);
							} else {
								widgets[i] = SplitLayout.createIconTwoLabels(icon, item.substring(firstBar+1, secondBar), item.substring(secondBar+1), -1);
							}

							if(kind == 'V') {
								widgets[i] = new Button(item.substring(1, start), widgets[i]);
							}
						}
					}
				}

				// Showing the dialog under the lock keeps it from changing during a locked update
				// or paint; the reply is handled by onAction on screen 2.
				synchronized(this) {
					GameCanvas2.menu.showDialog(this, title, widgets, caretPrefix, noTildePrefix);
					this.setScreen(2);
					return -1;
				}
			}

			// Loads a type 5 resource, and onLoaded starts music when it arrives.
			if(command == 42) {
				int resource = StreamUtil.readUnsignedShort(stream);
				Loader.load(5, resource, resource, this);
				return -1;
			}

			if(command == 43) {
				weather.setWeather(StreamUtil.readUnsignedByte(stream));
				return -1;
			}

			// Quest update: the low 14 bits are the quest id and the top 2 are flags, so 0x4005 is
			// quest 5 with flag 1. A known quest with a title ORs in the flags and takes the new
			// title, and an empty title removes it. An unknown id is added even with an empty
			// title.
			if(command == 44) {
				int value = StreamUtil.readUnsignedShort(stream);
				int questId = value & 0x3fff;
				int flags = value >> 14;
				String title = StreamUtil.readShortString(stream);
				boolean found = false;
				Enumeration enumeration = this.quests.elements();

				while(enumeration.hasMoreElements()) {
					Object[] quest = (Object[])enumeration.nextElement();
					if(((int[])quest[0])[0] != questId) {
						continue;
					}

					if(title.length() != 0) {
						((int[])quest[0])[1] |= flags;
						quest[1] = title;
					} else {
						Main.game.showMessage(16, "Удален квест "+quest[1]);
						this.quests.removeElement(quest);
					}

					found = true;
					break;
				}

				if(!found) {
					this.quests.addElement(new Object[]{new int[]{questId, flags}, title});
				}

				// A notice appears only when flag 1 is set and the title is not empty. Its wording
				// depends on flag 2 and on whether the quest was already known.
				if((flags & 1) != 0 && title.length() != 0) {
					if((flags & 2) != 0) {
						Main.game.showMessage(16, "Завершен квест "+title);
					} else if(found) {
						Main.game.showMessage(16, "Обновлен квест "+title);
					} else {
						Main.game.showMessage(16, "Добавлен квест "+title);
					}
				}

				// Rebuilding screen 0 refreshes its quest counter; this is skipped while a menu
				// has content.
				if(!GameCanvas2.menu.hasContent()) {
					this.setScreen(0);
				}

				return -1;
			}

			// Private message: id, state, sender, age in seconds and text, stored with time set to
			// now minus age. An unread one (state 1) plays the ring resource, refreshes screen 0's
			// counter when that screen is idle, and shows a notice.
			if(command == 64) {
				int messageId = StreamUtil.readInt(stream);
				int state = StreamUtil.readUnsignedByte(stream);
				String sender = StreamUtil.readShortString(stream);
				int time = (int)(System.currentTimeMillis()/1000L)-StreamUtil.readInt(stream);
				String text = StreamUtil.readLongString(stream);
				this.messages.addElement(new Object[]{sender, new int[]{time, state, messageId}, text});
				if(state == 1) {
					MusicPlayer.stop();
					GameCanvas2.music.playResource("ring");
					MusicPlayer.start(false);
					if(this.screen == 0 && !GameCanvas2.menu.hasContent()) {
						this.setScreen(0);
					}

					showMessage(16, "Новое приватное сообщение от "+sender);
				}

				return -1;
			}

			if(command == 73) {
				StreamUtil.readShortString(stream);
				return -1;
			}

			// Commands not handled above go to Main.game together with the partly read stream.
			Main.game.onNetworkCommand(command, stream);
			return -1;
		} catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Dispatches widget events by the current screen. Actions 0 and -2 are ignored, and on screen
	 * 14 actions 1 and 2 lead to different paths.
	 */
	public final void onAction(Widget widget, int action) {
		System.out.println("Game.uiCommand " + this.screen+" "+widget+" "+action);
		if(action == 0 || action == -2) {
			return;
		}

		if(this.screen == 0) {
			// On screen 0 the label identifies the overlay button; msg and quest reuse the
			// KEY_NUM7 and KEY_NUM9 handlers in keyReleased.
			if(widget.label.equals("menu")) {
				this.setScreen(1);
				return;
			}

			if(widget.label.equals("chat")) {
				GameCanvas2.menu.showText(this.chatPrefix, 80);
				return;
			}

			if(widget.label.equals("msg")) {
				keyReleased(55);
				return;
			}

			if(widget.label.equals("quest")) {
				keyReleased(57);
				return;
			}

			// Any other label except back means the chat input has closed. The text of the menu's
			// first item runs as a local slash command or is sent as command 10, then screen 0 is
			// rebuilt; empty text returns without rebuilding.
			if(!widget.label.equals("back")) {
				String text;
				if((text = GameCanvas2.menu.getItemText(0)).length() == 0) {
					return;
				}

				// The prefix is updated before slash handling, so a slash command clears it.
				if(text.charAt(0) != '*' && text.charAt(0) != '!' && text.charAt(0) != '#') {
					this.chatPrefix = "";
				} else {
					this.chatPrefix = text.substring(0, 1);
				}

				// Slash commands stay local: /w recentres, /n toggles names, /0 and /# call
				// keyPressed with those key codes, and /r+ and /r- switch hints. Anything else
				// shows a notice.
				if(text.charAt(0) == '/') {
					if(text.equals("/w")) {
						if(selectedSprite != null) {
							centerOnSelected();
						}
						return;
					}

					if(text.equals("/n")) {
						showNames = !showNames;
						return;
					}

					if(text.equals("/0")) {
						this.keyPressed(48);
						return;
					}

					if(text.equals("/#")) {
						this.keyPressed(35);
						return;
					}

					if(text.equals("/r+")) {
						GameCanvas2.hintsEnabled = true;
						return;
					}

					if(text.equals("/r-")) {
						GameCanvas2.hintsEnabled = false;
						return;
					}

					showMessage(16, "Unknown command");
					return;
				}

				try {
					ByteArrayOutputStream stream;
					StreamUtil.writeString(stream = new ByteArrayOutputStream(), text);
					GameCanvas2.connection.send((byte)10, stream.toByteArray());
					stream.close();
					System.out.println("Send text");
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			this.setScreen(0);
			return;
		}

		// Main menu: item values come from the row strings built in setScreen(1). Items that open
		// another screen return, while items that only send a request fall through to screen 0.
		if(this.screen == 1) {
			if(!widget.label.equals("close")) {
				String value = widget.getValue();
				if(value.equals("inv")) {
					this.selectedIndex = -1;
					this.setScreen(14);
					return;
				}

				if(value.equals("quests")) {
					this.setScreen(33);
					return;
				}

				if(value.equals("cont")) {
					this.setScreen(30);
					return;
				}

				if(value.equals("mail")) {
					this.setScreen(16);
					return;
				}

				if(value.equals("own")) {
					try {
						GameCanvas2.connection.send((byte)28, new byte[0]);
					} catch(Exception e) {
					}
				} else if(value.equals("hist")) {
					this.setScreen(32);
					return;
				} else if(value.equals("prof")) {
					requestProfile("");
					return;
				} else if(value.equals("search")) {
					this.selectedIndex = 0;
					this.setScreen(5);
					return;
				} else if(value.equals("info") || value.equals("payment") || value.equals("top")) {
					try {
						GameCanvas2.connection.send((byte)68, new byte[]{(byte)(value.equals("info")?0:(value.equals("payment")?1:2))});
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else if(value.equals("map")) {
					this.setScreen(29);
					return;
				} else if(value.equals("group")) {
					try {
						GameCanvas2.connection.send((byte)29, new byte[0]);
					} catch(Exception e) {
						e.printStackTrace();
					}
				} else if(value.equals("smiles")) {
					this.setScreen(15);
					return;
				} else if(value.equals("exit")) {
					Main.game.queueState(0);
					return;
				}
			}

			this.setScreen(0);
			return;
		}

		// Dialog submit: the reply holds the dialog id and an item count, then the text of each
		// item with an empty name and non-null text, and finally the pressed widget's label. The
		// count byte is written as 0 and patched at offset 1, so two text fields plus the button
		// give 3.
		if(this.screen == 2 && action == 1) {
			System.out.println("Menu data " + this.screenData + " " + widget.label);
			try {
				ByteArrayOutputStream stream;
				StreamUtil.writeByte(stream = new ByteArrayOutputStream(), this.menuId);
				StreamUtil.writeByte(stream, 0);
				int count = 0;

				for(int i = 0; i < GameCanvas2.menu.dialogMenu.getItems().length; ++i) {
					String text;
					if(GameCanvas2.menu.getItemName(i).equals("") && (text = GameCanvas2.menu.getItemText(i)) != null) {
						StreamUtil.writeLongString(stream, text);
						++count;
					}
				}

				StreamUtil.writeLongString(stream, widget.label);
				++count;
				byte[] data;
				(data = stream.toByteArray())[1] = (byte)count;
				GameCanvas2.connection.send((byte)41, data);
				stream.close();
				// After replying, a label of the form '@name' also opens a new message addressed
				// to name.
				if(widget.label.startsWith("@")) {
					this.composeMessage(widget.label.substring(1));
					return;
				}

				// "photo" opens the photo browser, "!<id>" the complaint form about that user.
				if(widget.label.equals("photo")) {
					this.screenData = null;
					this.setScreen(21);
					return;
				}

				if(widget.label.startsWith("!")) {
					// The id after '!' is kept for the complaint reply. screen is set directly
					// because the form is already built here.
					this.selectedIndex = Integer.parseInt(widget.label.substring(1));
					GameCanvas2.menu.showMenu(this, "Жаловаться", new Widget[]{new LabelWidget("Причина", -1), new TextField("", 32, false), Button.create("ok", "OK")});
					this.screen = 26;
					return;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			this.setScreen(0);
			return;
		}

		// Search sends the keyword field and the numeric choice at item 3 as one byte.
		if(this.screen == 5) {
			if(widget.label.equals("back")) {
				this.setScreen(0);
				return;
			}

			if(action == 1) {
				try {
					ByteArrayOutputStream stream;
					StreamUtil.writeString(stream = new ByteArrayOutputStream(), GameCanvas2.menu.getItemText(1));
					StreamUtil.writeByte(stream, Integer.parseInt(GameCanvas2.menu.getItemText(3)));
					GameCanvas2.connection.send((byte)67, stream.toByteArray());
					stream.close();
				} catch(Exception e) {
					e.printStackTrace();
				}

				this.setScreen(0);
			}
		} else if(this.screen == 12) {
			this.setScreen(0);
		} else if(this.screen == 14) {
			if(widget.label.equals("back")) {
				this.setScreen(0);
				return;
			}

			System.out.println("Inventory " + widget.label);
			String value = widget.getValue();
			// Values starting with 's' are items from the top row. Selecting one sends command 17
			// with action 3 and the item id.
			if(value.startsWith("s")) {
				try {
					int itemId = Integer.parseInt(value.substring(1));
					ByteArrayOutputStream stream;
					StreamUtil.writeByte(stream = new ByteArrayOutputStream(), 3);
					StreamUtil.writeInt(stream, itemId);
					GameCanvas2.connection.send((byte)17, stream.toByteArray());
					stream.close();
				} catch(Exception e) {
					e.printStackTrace();
				}

				this.setScreen(0);
				return;
			}

			System.out.println("inventory "+value);
			// Other values are indexes into params. Action 1 uses one unit at once, and action 2
			// opens the item menu for screen 28.
			int index = Integer.parseInt(value);
			Object[] param;
			int[] info = (int[])(param = (Object[])this.params.elementAt(index))[0];
			if(action != 1) {
				if(action == 2) {
					Vector targets = new Vector();

					for(WorldObject sprite = this.sprites; sprite != null; sprite = sprite.next) {
						// Gift targets are other creatures not inside a container, within one
						// gridWidth of the controlled object on both axes, whose label is neither
						// empty nor starts with '#'.
						if(sprite instanceof Creature && sprite != selectedSprite && ((Creature)sprite).container == null && Math.abs(selectedSprite.posX-sprite.posX) <= GameCanvas2.gridWidth && Math.abs(selectedSprite.posY-sprite.posY) <= GameCanvas2.gridWidth && ((Creature)sprite).label.length() != 0 && !((Creature)sprite).label.startsWith("#")) {
							targets.addElement(sprite);
						}
					}

					GameCanvas2.menu.setMenuWidth(-1);
					Widget[] widgets;
					(widgets = new Widget[targets.size()+3])[0] = new NumberPicker("", 1, 1, info[1]);
					widgets[1] = Button.create("use", "Использовать");

					for(int i = 0; i < targets.size(); ++i) {
						Creature target = (Creature)targets.elementAt(i);
						widgets[i+2] = Button.create("p"+target.objectId, "Подарить "+target.label);
					}

					widgets[widgets.length-1] = Button.create("drop", "Выбросить");
					GameCanvas2.menu.showMenu(this, (String)param[1]+" ("+info[1]+")", widgets);
					// The picker at item 0 is built with 1, 1 and the current count. The param id
					// is kept in screenData as an Integer for screen 28.
					this.screenData = new Integer(info[0]);
					this.screen = 28;
				}

				return;
			}

			try {
				ByteArrayOutputStream stream;
				StreamUtil.writeByte(stream = new ByteArrayOutputStream(), 0);
				StreamUtil.writeInt(stream, info[0]);
				StreamUtil.writeShort(stream, 1);
				GameCanvas2.connection.send((byte)17, stream.toByteArray());
				stream.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

			this.setScreen(0);
		} else if(this.screen == 15) {
			if(!widget.label.equals("back")) {
				try {
					// The value of the selected cell is the index 0..15 from screen 15, sent as
					// one byte.
					GameCanvas2.connection.send((byte)16, new byte[]{(byte)Integer.parseInt(widget.getValue())});
				} catch(Exception e) {
				}
			}

			this.setScreen(0);
		} else if(this.screen == 16) {
			if(!widget.label.equals("back")) {
				if(widget.label.equals("newmsg")) {
					this.composeMessage("");
					return;
				}

				// Other labels are message indexes set by setScreen(16).
				this.openMessage(Integer.parseInt(widget.label));
				return;
			}

			this.setScreen(0);
		} else if(this.screen == 17) {
			if(widget.label.equals("back")) {
				this.setScreen(0);
				return;
			}

			if(action == 1) {
				// Item 1 is the recipient field and item 3 the text, as laid out in
				// composeMessage.
				this.sendMessage(GameCanvas2.menu.getItemText(1), GameCanvas2.menu.getItemText(3));
			}
		} else if(this.screen == 18) {
			if(widget.label.equals("back")) {
				this.setScreen(0);
				return;
			}

			if(widget.label.equals("reply")) {
				// selectedIndex is the message openMessage was called with, and the reply goes to
				// that message's first field.
				Object[] message = (Object[])this.messages.elementAt(this.selectedIndex);
				Widget textField = GameCanvas2.menu.dialogMenu.findItem("text");
				this.sendMessage((String)message[0], textField.getValue());
				this.setScreen(0);
				return;
			}

			if(widget.label.equals("profile")) {
				requestProfile((String)((Object[])this.messages.elementAt(this.selectedIndex))[0]);
				return;
			}

			if(widget.label.equals("del")) {
				try {
					int[] info = (int[])((Object[])this.messages.elementAt(this.selectedIndex))[1];
					ByteArrayOutputStream stream;
					StreamUtil.writeInt(stream = new ByteArrayOutputStream(), info[2]);
					GameCanvas2.connection.send((byte)65, stream.toByteArray());
					this.messages.removeElementAt(this.selectedIndex);
					stream.close();
				} catch(Exception e) {
					e.printStackTrace();
				}

				this.setScreen(0);
				return;
			}

			if(widget.label.equals("delold")) {
				try {
					// Deletes selectedIndex messages from the head of the list (the oldest
					// stored), sending command 65 for each.
					for(int i = this.selectedIndex; i > 0; --i) {
						int[] info = (int[])((Object[])this.messages.elementAt(0))[1];
						ByteArrayOutputStream stream;
						StreamUtil.writeInt(stream = new ByteArrayOutputStream(), info[2]);
						GameCanvas2.connection.send((byte)65, stream.toByteArray());
						this.messages.removeElementAt(0);
						stream.close();
					}
				} catch(Exception e) {
					e.printStackTrace();
				}

				this.setScreen(0);
			}
		} else if(this.screen == 21) {
			if(widget.label.equals("back")) {
				this.setScreen(0);
				return;
			}

			// browser[1] is the current path; it is empty while the roots are listed.
			Object[] browser = (Object[])this.screenData;
			String path;
			if((path = (String)browser[1]).length() == 0) {
				path = "file:///";
			}

			String name = widget.label;
			String newPath;
			if(name.equals("..")) {
				if((newPath = path.substring(0, path.lastIndexOf(47, path.length()-2)+1)).equals("file:///")) {
					this.screenData = null;
				}
			} else {
				try {
					if(!name.endsWith("/")) {
						// A name without a trailing slash is a file. It is opened with mode 1
						// (Connector.READ) and read fully in 1 KiB chunks, then refused at 61440
						// bytes or more; a smaller file moves to screen 22.
						FileConnection connection = (FileConnection)Connector.open(path+name, 1);
						InputStream input = connection.openInputStream();
						ByteArrayOutputStream output = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int read;

						while((read = input.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}

						if(output.size() >= 61440) {
							showMessage(16, "Размер слишком велик");
							input.close();
							connection.close();
							return;
						}

						this.screenData = output.toByteArray();
						output.close();
						input.close();
						connection.close();
						this.setScreen(22);
						return;
					}
				} catch(Exception e) {
					showMessage(16, e.getMessage());
				}

				// Directories, and files whose read threw, are appended to the path and listed
				// again.
				newPath = path+name;
			}

			browser[1] = newPath;
			this.setScreen(21);
		} else if(this.screen == 22) {
			if(!widget.label.equals("back")) {
				// An empty title leaves the form open.
				if(GameCanvas2.menu.getItemText(1).length() == 0) {
					return;
				}

				try {
					ByteArrayOutputStream stream;
					StreamUtil.writeString(stream = new ByteArrayOutputStream(), GameCanvas2.menu.getItemText(1));
					// Upload layout: title, byte length as a short, then the bytes.
					StreamUtil.writeShort(stream, ((byte[])this.screenData).length);
					stream.write((byte[])this.screenData);
					GameCanvas2.connection.send((byte)66, stream.toByteArray());
					stream.close();
				} catch(Exception e) {
					e.printStackTrace();
				}

				this.screenData = null;
			}

			this.setScreen(0);
		} else if(this.screen == 24) {
			if(widget.label.equals("back")) {
				// The overlay buttons on screen 24 act as the two soft keys.
				this.keyReleased(GameCanvas2.softKeyLeft);
				return;
			}

			if(widget.label.equals("rotate")) {
				this.keyReleased(GameCanvas2.softKeyRight);
			}
		} else if(this.screen == 26) {
			if(widget.label.equals("back")) {
				this.setScreen(0);
				return;
			}

			String text;
			// Complaint text shorter than three characters leaves the form open.
			if((text = GameCanvas2.menu.getItemText(1)).length() < 3) {
				return;
			}

			try {
				ByteArrayOutputStream stream;
				StreamUtil.writeInt(stream = new ByteArrayOutputStream(), this.selectedIndex);
				StreamUtil.writeString(stream, text);
				GameCanvas2.connection.send((byte)35, stream.toByteArray());
				stream.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

			this.setScreen(0);
		} else if(this.screen == 28) {
			if(widget.label.equals("back")) {
				this.setScreen(14);
				return;
			}

			// use, drop and any label starting with 'p' map to item actions 0, 2 and 13, and any
			// other label sends 12. The quantity comes from item 0, and actions 13 and 12 also
			// send the number after the label's first character.
			int itemAction;
			if(widget.label.equals("use")) {
				itemAction = 0;
			} else if(widget.label.equals("drop")) {
				itemAction = 2;
			} else if(widget.label.startsWith("p")) {
				itemAction = 13;
			} else {
				itemAction = 12;
			}

			try {
				ByteArrayOutputStream stream;
				StreamUtil.writeByte(stream = new ByteArrayOutputStream(), itemAction);
				StreamUtil.writeInt(stream, ((Integer)this.screenData).intValue());
				StreamUtil.writeShort(stream, Integer.parseInt(GameCanvas2.menu.getItemText(0)));
				if(itemAction == 13 || itemAction == 12) {
					StreamUtil.writeInt(stream, Integer.parseInt(widget.label.substring(1)));
				}

				GameCanvas2.connection.send((byte)17, stream.toByteArray());
				stream.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

			this.setScreen(0);
		} else if(this.screen == 29) {
			if(!widget.label.equals("close")) {
				// The label is the row and the value the column; each is added to CellCursor's
				// offset and shifted left by 4. Offset 10 with column 2 gives (10+2)<<4 = 192.
				this.requestMap(CellCursor.offsetX2+Integer.parseInt(widget.getValue())<<4, CellCursor.offsetY+Integer.parseInt(widget.label)<<4);
				return;
			}

			// Closing the map sets MenuScreen.spaced back, since requestMap turned it off.
			MenuScreen.spaced = true;
			this.setScreen(0);
		} else if(this.screen == 30) {
			if(widget.label.equals("back")) {
				this.setScreen(0);
				return;
			}

			requestProfile(widget.label);
		} else if(this.screen == 32) {
			this.setScreen(0);
		} else if(this.screen == 33) {
			if(widget.label.equals("back")) {
				this.setScreen(1);
				return;
			}

			if(widget.label.equals("close")) {
				this.setScreen(0);
				return;
			}

			this.completeQuest(Integer.parseInt(widget.label));
			this.setScreen(0);
		}
	}

	/**
	 * Marks a direction as held using MIDP game actions 1, 6, 2 and 5 (UP, DOWN, LEFT, RIGHT).
	 * KEY_NUM0 (48) sends command 20 when it maps to none of them.
	 */
	public final synchronized void keyPressed(int keyCode) {
		int gameAction = -1;

		try {
			gameAction = Main.game.getGameAction(keyCode);
		} catch(Exception e) {
			System.out.println("Cannot get gameAction.");
		}

		if(gameAction == 1) {
			upHeld = true;
		} else if(gameAction == 6) {
			downHeld = true;
		} else if(gameAction == 2) {
			leftHeld = true;
		} else if(gameAction == 5) {
			rightHeld = true;
		} else if(keyCode == 48) {
			try {
				GameCanvas2.connection.send((byte)20, new byte[0]);
			} catch(Exception e) {
			}
		}
	}

	/**
	 * Handles, in order, screen 0 shortcuts, soft keys and clearing of held directions. Game
	 * action 8 (FIRE) acts as a tap at the screen centre.
	 */
	public final synchronized void keyReleased(int keyCode) {
		// Screen 0 shortcuts: KEY_NUM1 opens screen 15 and KEY_NUM3 screen 32. KEY_NUM7 opens the
		// first unread message, and KEY_NUM9 runs completeQuest on the first quest with flag bit
		// 1.
		if(this.screen == 0) {
			if(keyCode == 49) {
				this.setScreen(15);
				return;
			}

			if(keyCode == 51) {
				this.setScreen(32);
				return;
			}

			if(keyCode == 55) {
				int index = 0;
				Enumeration enumeration = this.messages.elements();

				while(enumeration.hasMoreElements()) {
					int[] info = (int[])((Object[])enumeration.nextElement())[1];
					if(info[1] == 1) {
						this.openMessage(index);
						break;
					}

					++index;
				}
			} else if(keyCode == 57) {
				Enumeration enumeration = this.quests.elements();

				while(enumeration.hasMoreElements()) {
					int[] info = (int[])((Object[])enumeration.nextElement())[0];
					if((info[1]&1) != 0) {
						this.completeQuest(info[0]);
						break;
					}
				}
			}
		}

		// The left soft key cancels placement, sending the dialog a reply with zero items when
		// placement came from one; on screen 0 it opens the main menu.
		if(keyCode == GameCanvas2.softKeyLeft) {
			if(this.screen == 24) {
				if(this.selectedIndex != 0) {
					GameCanvas2.connection.send((byte)41, new byte[]{(byte)this.menuId, 0});
				}

				this.setScreen(0);
				this.removeSprite(((WorldObject)this.screenData).objectId);
				this.screenData = null;
			} else if(this.screen == 0) {
				this.setScreen(1);
			}
		} else if(keyCode == GameCanvas2.softKeyRight) {
			if(this.screen == 24) {
				((WorldObject)this.screenData).rotate();
			} else {
				GameCanvas2.menu.showText(this.chatPrefix, 80);
			}
		}

		// Directions are cleared after the soft keys, so a key that is both still releases its
		// direction.
		int gameAction = -1;

		try {
			gameAction = Main.game.getGameAction(keyCode);
		} catch(Exception e) {
			System.out.println("Cannot get gameAction.");
		}

		if(gameAction == 1) {
			upHeld = false;
		} else if(gameAction == 6) {
			downHeld = false;
		} else if(gameAction == 2) {
			leftHeld = false;
		} else if(gameAction == 5) {
			rightHeld = false;
		} else if(gameAction == 8) {
			this.pointerReleased(GameCanvas2.width/2, GameCanvas2.height/2);
		}
	}

	public final synchronized void pointerPressed(int x, int y) {
	}

	/**
	 * An x of Integer.MAX_VALUE means a long press without a position, which is taken as the
	 * screen centre.
	 */
	public final synchronized void longPress(int x, int y) {
		if(x == Integer.MAX_VALUE) {
			GameCanvas2.pressX = GameCanvas2.width/2;
			GameCanvas2.pressY = GameCanvas2.height/2;
		}

		System.out.println("Long press "+x+" "+y);
		this.pickAt(true);
	}

	/**
	 * On screen 24, a tap either moves to sizing on screen 27 or finishes placing, and a tap on 27
	 * always finishes. On other screens it picks the object under the press point.
	 */
	public final synchronized void pointerReleased(int x, int y) {
		// Floors, walls and type 16 are sized on screen 27 before a second tap sends them.
		int placing = this.screen == 24 ? ((WorldObject)this.screenData).type : -1;
		if(placing == 8 || placing == 9 || placing == 16) {
			this.setScreen(27);
			return;
		}

		// The placement result answers the dialog with four items: cell x, cell y and two values
		// that depend on type. These are rotA and rotB for type 8, rotation and the larger extent
		// for 9, and rotation and 0 otherwise. The temporary object is then removed.
		if(this.screen == 24 || this.screen == 27) {
			WorldObject placed = (WorldObject)this.screenData;
			System.out.println("Inventory "+((WorldObject)this.screenData).layer);

			try {
				ByteArrayOutputStream stream;
				StreamUtil.writeByte(stream = new ByteArrayOutputStream(), this.menuId);
				StreamUtil.writeByte(stream, 4);
				StreamUtil.writeLongString(stream, ""+placed.posX/GameCanvas2.gridWidth);
				StreamUtil.writeLongString(stream, ""+placed.posY/GameCanvas2.gridWidth);
				if(placed.type == 8) {
					StreamUtil.writeLongString(stream, ""+placed.rotA);
					StreamUtil.writeLongString(stream, ""+placed.rotB);
				} else if(placed.type == 9) {
					StreamUtil.writeLongString(stream, ""+placed.rotation);
					StreamUtil.writeLongString(stream, ""+Math.max(placed.rotA, placed.rotB));
				} else {
					StreamUtil.writeLongString(stream, ""+placed.rotation);
					StreamUtil.writeLongString(stream, "0");
				}

				GameCanvas2.connection.send((byte)41, stream.toByteArray());
				stream.close();
			} catch(Exception e) {
				e.printStackTrace();
			}

			this.setScreen(0);
			this.removeSprite(((WorldObject)this.screenData).objectId);
			this.screenData = null;
			return;
		}

		this.pickAt(false);
	}

	/**
	 * Drags scroll by the distance from GameCanvas2.pressX and pressY, which are not updated here.
	 */
	public final synchronized void pointerDragged(int x, int y) {
		scrollX += GameCanvas2.pressX-x;
		scrollY += GameCanvas2.pressY-y;
	}

	/**
	 * Builds the widgets for newScreen, then records it. The loop exists so screen 21 can fall
	 * back to screen 0 through continue; every other path leaves with break. Screens without a
	 * branch (such as 12, 17, 18 or 27) only record the id.
	 */
	private void setScreen(int newScreen) {
		while(true) {
			if(newScreen == 0) {
				int unread = 0;
				Enumeration enumeration = this.messages.elements();

				while(enumeration.hasMoreElements()) {
					int[] info = (int[])((Object[])enumeration.nextElement())[1];
					if(info[1] == 1) {
						++unread;
					}
				}

				int activeQuests = 0;
				Enumeration questEnumeration = this.quests.elements();

				while(questEnumeration.hasMoreElements()) {
					int[] info = (int[])((Object[])questEnumeration.nextElement())[0];
					if((info[1]&1) != 0) {
						++activeQuests;
					}
				}

				System.out.println("setScreen "+newScreen+" "+unread+" "+activeQuests);
				GameCanvas2.menu.clearItems();
				// The overlay has two fixed buttons, plus a button and count label for unread mail
				// and another pair for active quests. Three unread messages and no active quests
				// give 4 widgets.
				Widget[] widgets = new Widget[2+(unread != 0?2:0)+(activeQuests != 0?2:0)];
				Button menuButton;
				(menuButton = Button.create("menu", MenuScreen.icon, GameCanvas2.gridHeight<<1, GameCanvas2.gridHeight<<1, GameCanvas2.gridHeight, GameCanvas2.gridHeight)).x = GameCanvas2.width-(GameCanvas2.gridHeight<<1);
				Button chatButton;
				(chatButton = Button.create("chat", MenuScreen.icon, GameCanvas2.gridHeight*3, GameCanvas2.gridHeight<<1, GameCanvas2.gridHeight, GameCanvas2.gridHeight)).x = GameCanvas2.width-GameCanvas2.gridHeight;
				widgets[0] = menuButton;
				widgets[1] = chatButton;
				int slot = 2;
				if(unread != 0) {
					Button messageButton;
					(messageButton = Button.create("msg", MenuScreen.icon, GameCanvas2.gridHeight*5, GameCanvas2.gridHeight*5, GameCanvas2.gridHeight, GameCanvas2.gridHeight)).x = GameCanvas2.width-GameCanvas2.gridHeight*3;
					widgets[2] = messageButton;
					LabelWidget messageCount;
					(messageCount = new LabelWidget(""+unread, -1)).alignment = 1;
					messageCount.x = GameCanvas2.width-GameCanvas2.gridHeight*3;
					messageCount.y = GameCanvas2.gridHeight;
					messageCount.setWidth(GameCanvas2.gridHeight);
					widgets[3] = messageCount;
					slot += 2;
				}

				if(activeQuests != 0) {
					Button questButton;
					(questButton = Button.create("quest", MenuScreen.icon, GameCanvas2.gridHeight*7, GameCanvas2.gridHeight*5, GameCanvas2.gridHeight, GameCanvas2.gridHeight)).x = GameCanvas2.width-(GameCanvas2.gridHeight<<2);
					widgets[slot] = questButton;
					LabelWidget questCount;
					(questCount = new LabelWidget(""+activeQuests, -1)).alignment = 1;
					questCount.x = GameCanvas2.width-(GameCanvas2.gridHeight<<2);
					questCount.y = GameCanvas2.gridHeight;
					questCount.setWidth(GameCanvas2.gridHeight);
					widgets[slot+1] = questCount;
				}

				// The overlay is transparent and reports to this canvas through Panel.listener.
				Panel.listener = this;
				GameCanvas2.menu.transparent = true;
				GameCanvas2.menu.setItems(widgets);
				break;
			}

			if(newScreen == 1) {
				// Three rows of five icons; each row string lists the values that onAction
				// compares on screen 1. Icon index i sits at column 2+i%6 and row 3+i/6 of the
				// icon sheet in gridHeight cells, so 14 maps to (4, 5).
				GameCanvas2.menu.setMenuWidth(GameCanvas2.gridHeight*5*5/4);
				String[] rows = new String[]{"map\nown\nquests\ntop\npayment", "group\nhist\ninv\nsearch\ninfo", "prof\ncont\nmail\nsmiles\nexit"};
				int[] iconIndexes = new int[]{9, 3, 14, 12, 13, 10, 4, 0, 6, 8, 5, 1, 2, 11, 7};
				Image[] images = new Image[]{MenuScreen.icon, MenuScreen.icon, MenuScreen.icon, MenuScreen.icon, MenuScreen.icon};
				Widget[] widgets = new Widget[3];
				int[] selection = new int[]{2};

				for(int row = 0; row < widgets.length; ++row) {
					int[] rects = new int[20];

					for(int column = 0; column < 5; ++column) {
						rects[column<<2] = GameCanvas2.gridHeight*(2+iconIndexes[row*5+column]%6);
						rects[(column<<2)+1] = GameCanvas2.gridHeight*(iconIndexes[row*5+column]/6)+GameCanvas2.gridHeight*3;
						rects[(column<<2)+2] = GameCanvas2.gridHeight;
						rects[(column<<2)+3] = GameCanvas2.gridHeight;
					}

					widgets[row] = new ItemList("", rows[row], images, rects, null, GameCanvas2.gridHeight*5/4, selection);
				}

				GameCanvas2.menu.showDialog(this, "Меню", widgets, false, true);
				GameCanvas2.menu.setSelectedIndex(1);
				break;
			}

			if(newScreen == 5) {
				GameCanvas2.menu.setMenuWidth(-1);
				GameCanvas2.menu.showMenu(this, "Поиск", new Widget[]{new LabelWidget("Ключевые слова", -1), new TextField("", 32, false), new LabelWidget("Онлайн", -1), new ChoicePicker("1\nда\n0\nне важно", 0), Button.create("ok", "OK")});
				break;
			}

			if(newScreen == 14) {
				this.showInventory();
				break;
			}

			// backImage is cut into 4x4 cells, each a quarter of its width on a side, with ids
			// row*4+column running from 0 to 15.
			if(newScreen == 15) {
				Image[] images = new Image[]{backImage, backImage, backImage, backImage};
				Widget[] widgets = new Widget[4];
				int size = backImage.getWidth()/4;
				GameCanvas2.menu.setMenuWidth((size<<2)*5/4);
				int[] selection = new int[1];

				for(int row = 0; row < widgets.length; ++row) {
					int[] rects = new int[16];
					StringBuffer ids = new StringBuffer();

					for(int column = 0; column < 4; ++column) {
						rects[column<<2] = size*column;
						rects[(column<<2)+1] = size*row;
						rects[(column<<2)+2] = size;
						rects[(column<<2)+3] = size;
						ids.append((row<<2)+column+"\n");
					}

					widgets[row] = new ItemList("", ids.toString(), images, rects, null, GameCanvas2.gridHeight*5/4, selection);
				}

				GameCanvas2.menu.showMenu(this, "Смайлы", widgets);
				break;
			}

			// Mailbox, newest first: each button label is the message's index in messages, and its
			// icon and direction text depend on the message state.
			if(newScreen == 16) {
				this.selectedIndex = -1;
				this.screenData = null;
				GameCanvas2.menu.setMenuWidth(-1);
				Widget[] widgets;
				(widgets = new Widget[this.messages.size()+1])[0] = Button.create("newmsg", "Нов.сообщение");
				String me = selectedSprite != null?((Creature)selectedSprite).label:"Я";
				int count = this.messages.size();

				for(int i = 0; i < count; ++i) {
					Object[] message;
					int[] info = (int[])(message = (Object[])this.messages.elementAt(count-i-1))[1];
					widgets[i+1] = Button.create(""+(count-i-1), MenuScreen.icon, GameCanvas2.gridHeight*(info[1] == 1?5:4), GameCanvas2.gridHeight*(info[1] == 1?5:3), (info[1] == 2?me+" >> "+(String)message[0]:(String)message[0]+" >> "+me)+"\n"+StreamUtil.abbreviate((String)message[2]));
				}

				GameCanvas2.menu.showMenu(this, "Почта", widgets);
				break;
			}

			if(newScreen == 21) {
				// Without the FileConnection version property the browser cannot open, so screen 0
				// is built instead.
				if(System.getProperty("microedition.io.file.FileConnection.version") == null) {
					newScreen = 0;
					continue;
				}

				Vector entries = new Vector();
				Enumeration names;
				if(this.screenData == null) {
					// The first visit lists the roots and creates {entries, empty path}. Later
					// visits list the current path, with '..' added first.
					names = FileSystemRegistry.listRoots();
					this.screenData = new Object[]{entries, new String()};
				} else {
					try {
						showMessage(16, (String)((Object[])this.screenData)[1]);
						FileConnection connection;
						names = (connection = (FileConnection)Connector.open((String)((Object[])this.screenData)[1], 1)).list();
						connection.close();
						((Object[])this.screenData)[0] = entries;
						entries.addElement("..");
					} catch(Exception e) {
						showMessage(16, e.getMessage());
						newScreen = 0;
						continue;
					}
				}

				while(names.hasMoreElements()) {
					entries.addElement((String)names.nextElement());
				}

				GameCanvas2.menu.setMenuWidth(-1);
				Widget[] widgets = new Widget[entries.size()];
				int count = entries.size();

				for(int i = 0; i < count; ++i) {
					widgets[i] = Button.create((String)entries.elementAt(i), (String)entries.elementAt(i));
				}

				GameCanvas2.menu.showMenu(this, "Добавить фото", widgets);
				break;
			}

			if(newScreen == 22) {
				GameCanvas2.menu.setMenuWidth(-1);
				// The title shows the file size in whole KiB, rounded down.
				GameCanvas2.menu.showMenu(this, "Добавить фото("+((byte[])this.screenData).length/1024+"kb)", new Widget[]{new LabelWidget("Название", -1), new TextField("", 16, false), Button.create("ok", "OK")});
				break;
			}

			// Placement overlay with back and rotate buttons, handled by onAction and the soft
			// keys.
			if(newScreen == 24) {
				GameCanvas2.menu.clearItems();
				Button backButton;
				(backButton = Button.create("back", MenuScreen.icon, GameCanvas2.gridHeight<<2, GameCanvas2.gridHeight<<1, GameCanvas2.gridHeight, GameCanvas2.gridHeight)).x = GameCanvas2.width-(GameCanvas2.gridHeight<<1);
				Button rotateButton;
				(rotateButton = Button.create("rotate", MenuScreen.icon, GameCanvas2.gridHeight*5, GameCanvas2.gridHeight<<1, GameCanvas2.gridHeight, GameCanvas2.gridHeight)).x = GameCanvas2.width-GameCanvas2.gridHeight;
				Panel.listener = this;
				GameCanvas2.menu.transparent = true;
				GameCanvas2.menu.setItems(new Widget[]{backButton, rotateButton});
				break;
			}

			if(newScreen == 29) {
				// Centres the map on the controlled creature's cell in map coordinates;
				// selectedSprite must be a non-null Creature here.
				this.requestMap(mapOffsetX+((Creature)selectedSprite).getX()/GameCanvas2.gridWidth, mapOffsetY+((Creature)selectedSprite).getY()/GameCanvas2.gridWidth);
				break;
			}

			if(newScreen == 30) {
				GameCanvas2.menu.setMenuWidth(-1);
				if(contacts.size() != 0) {
					Widget[] widgets = new Widget[contacts.size()];
					int i = 0;
					Enumeration enumeration = contacts.elements();

					while(enumeration.hasMoreElements()) {
						String contact = (String)enumeration.nextElement();
						// The marker character is stripped from both the label and the caption.
						widgets[i] = Button.create(contact.substring(1), contact.substring(1)+(contact.startsWith("-")?" (игнор)":""));
						++i;
					}

					GameCanvas2.menu.showMenu(this, "Контакты", widgets);
				} else {
					GameCanvas2.menu.showMenu(this, "Контакты", new Widget[]{new LabelWidget("Нет контактов", -1)});
				}
			} else if(newScreen == 32) {
				GameCanvas2.menu.setMenuWidth(-1);
				// History copies each listMenu label, with its lines joined by spaces, into a new
				// label of the same colour, then scrolls to the end.
				Widget[] widgets = new Widget[GameCanvas2.menu.listMenu.getItems().length];

				for(int i = 0; i < widgets.length; ++i) {
					LabelWidget line = (LabelWidget)GameCanvas2.menu.listMenu.getItems()[i];
					String text = "";

					for(int j = 0; j < line.lines.length; ++j) {
						text = text+(j != 0?" ":"")+line.lines[j];
					}

					widgets[i] = new LabelWidget(text, line.normalColor);
				}

				GameCanvas2.menu.showMenu(this, "История", widgets);
				GameCanvas2.menu.dialogMenu.scroll(10000);
			} else if(newScreen == 33) {
				GameCanvas2.menu.setMenuWidth(-1);
				// Quests appear in reverse storage order; with none, a placeholder label fills the
				// single slot.
				Widget[] widgets = new Widget[Math.max(1, this.quests.size())];
				int i = 0;
				Enumeration enumeration = this.quests.elements();

				while(enumeration.hasMoreElements()) {
					Object[] quest;
					int[] info = (int[])(quest = (Object[])enumeration.nextElement())[0];
					// Icon column 7 marks flag bit 1; otherwise column 6 marks bit 2, and column 4
					// is used when neither bit is set.
					widgets[this.quests.size()-1-i] = Button.create(""+info[0], MenuScreen.icon, GameCanvas2.gridHeight*((info[1]&1) != 0?7:((info[1]&2) != 0?6:4)), GameCanvas2.gridHeight*5, (String)quest[1]);
					++i;
				}

				if(this.quests.size() == 0) {
					widgets[0] = new LabelWidget("Нет квестов", -1);
				}

				GameCanvas2.menu.showDialog(this, "Квесты", widgets, true, true);
			}
			break;
		}

		// The id is stored only after the widgets are built, so the branches above still see the
		// previous screen. requestMap depends on this to build the grid on entry and only move the
		// selection while already on 29.
		System.out.println("setScreen " + newScreen);
		this.screen = newScreen;
	}

	/**
	 * Field 1 holds the recipient and field 3 the text; onAction reads both on screen 17.
	 */
	private void composeMessage(String recipient) {
		GameCanvas2.menu.setMenuWidth(-1);
		GameCanvas2.menu.showMenu(this, "Нов.сообщение", new Widget[]{new LabelWidget("Кому", -1), new TextField(recipient, 16, false), new LabelWidget("Сообщение", -1), new TextField("", 1024, false), Button.create("ok", "OK")});
		this.setScreen(17);
	}

	/**
	 * An object whose id is already present replaces the old one, which is unloaded, and is
	 * inserted in paint order.
	 */
	private void readSprite(InputStream stream) throws IOException {
		WorldObject sprite = WorldObject.readObject(stream);
		this.removeSprite(sprite.objectId);
		this.addSprite(sprite);
	}

	/**
	 * Returns the first top-level object with the id, or a child found through a Creature, or null
	 * when there is none.
	 */
	private WorldObject findSprite(int id) {
		for(WorldObject sprite = this.sprites; sprite != null; sprite = sprite.next) {
			if(sprite.objectId == id) {
				return sprite;
			}

			WorldObject child;
			if(sprite instanceof Creature && (child = ((Creature)sprite).findChildById(id)) != null) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Reads an object id and applies a mode: 1 and 0 select the object and centre on it, with 1
	 * first clearing the previous selection flag; 2 deselects it. An unknown id is ignored, but
	 * mode 1 has already cleared the old flag by then.
	 */
	private void readControl(InputStream stream, int mode) throws IOException {
		if(selectedSprite != null && mode == 1) {
			selectedSprite.selected = false;
		}

		System.out.println("Available "+stream.available());
		int id = StreamUtil.readInt(stream);
		WorldObject sprite = this.findSprite(id);
		System.out.println("setControl "+id+" "+mode+" "+sprite);
		if(sprite == null) {
			return;
		}

		if(mode == 2) {
			sprite.selected = false;
			if(selectedSprite == sprite) {
				selectedSprite = null;
			}
			return;
		}

		sprite.selected = true;
		selectedSprite = sprite;
		centerOnSelected();
	}

	/**
	 * Puts the creature at the screen centre by inverting the isometric layout: x comes from the
	 * difference of its two coordinates and y from half their sum plus gridWidth.
	 */
	private static void centerOnSelected() {
		int[] position;
		scrollX = (position = ((Creature)selectedSprite).getPosition())[0]-position[1]-GameCanvas2.width/2;
		scrollY = (position[0]+position[1]+GameCanvas2.gridWidth)/2-GameCanvas2.height/2;
		// Forces update to recompute the cursor cell on the next frame.
		cellX = -1;
		System.out.println("scroll "+scrollX+" "+scrollY);
	}

	/**
	 * Inserts the new object before the first object that must be painted over it, or appends it
	 * at the end. On an empty list, or when the first object qualifies, the new object becomes the
	 * head.
	 */
	final synchronized void addSprite(WorldObject sprite) {
		WorldObject previous = null;

		for(WorldObject other = this.sprites; other != null; other = other.next) {
			if(shouldDrawBefore(other, sprite)) {
				sprite.next = other;
				break;
			}

			previous = other;
		}

		if(previous == null) {
			this.sprites = sprite;
			return;
		}

		previous.next = sprite;
	}

	/**
	 * Unloads and unlinks each top-level object with the id, and asks every other Creature to drop
	 * a child with that id.
	 */
	final synchronized void removeSprite(int id) {
		System.out.println("Remove "+id);
		WorldObject previous = null;

		for(WorldObject sprite = this.sprites; sprite != null; sprite = sprite.next) {
			if(sprite.objectId == id) {
				System.out.println("Found "+sprite);
				sprite.unload();
				if(previous != null) {
					previous.next = sprite.next;
				} else {
					this.sprites = sprite.next;
				}
			} else if(sprite instanceof Creature) {
				((Creature)sprite).removeChildById(id);
			}

			previous = sprite;
		}
	}

	/**
	 * Reads id, then name and icon when withInfo is set, then value. Ids 8 and 10 only show a
	 * notice and ids above 2 update counted params; the rest set the three stats.
	 */
	private void readParam(InputStream stream, boolean withInfo) throws IOException {
		int paramId = StreamUtil.readInt(stream);
		String name = withInfo?StreamUtil.readShortString(stream):null;
		int icon = withInfo?StreamUtil.readInt(stream):-1;
		int value = StreamUtil.readInt(stream);
		System.out.println("setParam "+paramId+" "+name+" "+icon+" "+value);
		if(paramId == 8 || paramId == 10) {
			Main.game.showMessage(16, "Hands deprecated");
		} else if(paramId > 2) {
			Vector list = this.params;
			int count = list.size();

			for(int i = 0; i < count; ++i) {
				Object[] param;
				int[] info;
				if((info = (int[])(param = (Object[])list.elementAt(i))[0])[0] == paramId) {
					// A known param reports the change, so 5 followed by 3 shows (-2). Reaching 0
					// removes the param and releases its icon.
					int change = value-info[1];
					if(value == 0) {
						change = -info[1];
					}

					info[1] = value;
					if(change != 0) {
						showMessage(16, (String)param[1]+" ("+(change > 0?"+":"")+change+")");
					}

					if(value == 0) {
						list.removeElementAt(i);
						((ImageSprite)param[2]).release();
					}

					return;
				}
			}

			// A new param is added only with a non-zero value, and reports (+value).
			if(value != 0) {
				list.addElement(new Object[]{new int[]{paramId, value, icon}, name, new ImageSprite(icon, true)});
				showMessage(16, name+" (+"+value+")");
			}
		} else if(paramId == 0) {
			this.strength = value;
		} else if(paramId == 1) {
			this.agility = value;
		} else {
			this.intellect = value;
		}
	}

	private static void showMessage(int type, String text) {
		Main.game.showMessage(16, text);
	}

	/**
	 * Hit test in list order, where a later match overwrites an earlier one. The result is the
	 * last-painted object under the point, and pickX, pickY and pickZ hold where it was hit.
	 * Objects inside a container and the object being placed are skipped.
	 */
	private WorldObject spriteAt(int x, int y) {
		WorldObject found = null;

		for(WorldObject sprite = this.sprites; sprite != null; sprite = sprite.next) {
			if((!(sprite instanceof Creature) || ((Creature)sprite).container == null) && sprite != this.screenData) {
				boolean raised = sprite.type == 8 || sprite.type == 15;
				int dx = x-sprite.screenX();
				int dy = y-sprite.screenY(raised);
				// Converts the screen offset to the object's cell axes: dx 8 and dy 10 give u 14
				// and v 6. That is a hit when both are below rotA and rotB times gridWidth. Types
				// 8 and 15 are measured from their raised position and report a z at their top.
				int cellU = dy+dx/2;
				int cellV = dy-dx/2;
				if(cellU >= 0 && cellV >= 0 && cellU < sprite.rotA*GameCanvas2.gridWidth && cellV < sprite.rotB*GameCanvas2.gridWidth) {
					found = sprite;
					pickX = sprite.posX+cellU;
					pickY = sprite.posY+cellV;
					pickZ = sprite.posZ+(raised?sprite.height*GameCanvas2.gridWidth:0);
				}
			}
		}

		return found;
	}

	/**
	 * Opens the thread for the sender at index: every message whose first field matches
	 * case-insensitively, in storage order. Unread ones are marked read locally and with command
	 * 70. The view scrolls to the first unread entry, or to the last entry when none is unread.
	 */
	private void openMessage(int index) {
		String sender = ((String)((Object[])this.messages.elementAt(index))[0]).toLowerCase();
		this.selectedIndex = index;
		Object[] all = new Object[this.messages.size()];
		this.messages.copyInto(all);
		Vector thread = new Vector();
		int firstUnread = -1;

		for(int i = 0; i < all.length; ++i) {
			Object[] message = (Object[])all[i];
			if(((String)message[0]).toLowerCase().equals(sender)) {
				int[] info;
				if((info = (int[])message[1])[1] == 1) {
					if(firstUnread == -1) {
						firstUnread = thread.size();
					}

					try {
						ByteArrayOutputStream stream;
						StreamUtil.writeInt(stream = new ByteArrayOutputStream(), info[2]);
						GameCanvas2.connection.send((byte)70, stream.toByteArray());
						stream.close();
					} catch(Exception e) {
						e.printStackTrace();
					}

					info[1] = 0;
				}

				String date = StreamUtil.formatDate(info[0]);
				// Sent messages are shown under the controlled creature's label when there is one.
				thread.addElement(new String[]{info[1] == 2 && selectedSprite != null?((Creature)selectedSprite).label:(String)message[0], date, (String)message[2]});
			}
		}

		if(firstUnread == -1) {
			firstUnread = thread.size()-1;
		}

		GameCanvas2.menu.setMenuWidth(-1);
		// Two labels per message, plus the reply field and four buttons; widget 2*firstUnread is
		// that message's date label.
		Widget[] widgets = new Widget[(thread.size()<<1)+5];
		int pos = 0;
		Enumeration enumeration = thread.elements();

		while(enumeration.hasMoreElements()) {
			String[] entry = (String[])enumeration.nextElement();
			widgets[pos] = new LabelWidget(entry[1], -32768);
			widgets[pos+1] = new LabelWidget(entry[0]+": "+entry[2]+"\n ", -16777216);
			pos += 2;
		}

		widgets[pos] = new TextField("text", "", 1024, false);
		widgets[pos+1] = Button.create("reply", "Ответить");
		widgets[pos+2] = Button.create("profile", "Профиль");
		widgets[pos+3] = Button.create("del", "Удалить");
		widgets[pos+4] = Button.create("delold", "Удалить старые");
		GameCanvas2.menu.showMenu(this, "Почта", widgets);
		GameCanvas2.menu.dialogMenu.scroll(widgets[firstUnread<<1].y);
		GameCanvas2.menu.dialogMenu.focusByLabel("text");
		this.setScreen(18);
	}

	/**
	 * Type 2 becomes audio, type 5 starts music, and type 24 with id 3 becomes backImage; other
	 * loads are ignored.
	 */
	public final void onLoaded(int type, int id, Object resource) {
		if(type == 2) {
			audio = (Sprite)resource;
			return;
		}

		if(type == 5) {
			MusicPlayer.start(false);
			return;
		}

		if(type == 24 && id == 3) {
			backImage = (Image)resource;
		}
	}

	/**
	 * Picks the object at the press point, or at the centre in trial mode, and starts its outline.
	 * A selected object just becomes selectedSprite. Any other object except the current selection
	 * is reported with command 6: the long-press flag, the object id and the hit cell.
	 */
	private void pickAt(boolean longPress) {
		int x = GameCanvas2.pressX;
		int y = GameCanvas2.pressY;
		if(GameCanvas2.trial) {
			x = GameCanvas2.width / 2;
			y = GameCanvas2.height / 2;
		}

		System.out.println("Pick " + 0 + " 0" + " " + 0 / GameCanvas2.gridWidth + " " + 0 / GameCanvas2.gridWidth);
		WorldObject sprite;
		if((sprite = this.spriteAt(x, y)) == null) {
			return;
		}

		this.pickedSprite = sprite;
		this.pickTimer = 0;
		System.out.println("pick " + longPress + " " + sprite.type + ", selected " + sprite.selected + " " + sprite.posX + " " + sprite.posY + " " + sprite.posX / GameCanvas2.gridWidth + " " + sprite.posY / GameCanvas2.gridWidth);
		if(sprite.selected) {
			selectedSprite = sprite;
			return;
		}

		if(sprite != selectedSprite) {
			System.out.println("Send");

			try {
				ByteArrayOutputStream stream;
				StreamUtil.writeByte(stream = new ByteArrayOutputStream(), longPress ? 1 : 0);
				StreamUtil.writeInt(stream, sprite.objectId);
				StreamUtil.writeShort(stream, pickX / GameCanvas2.gridWidth);
				StreamUtil.writeShort(stream, pickY / GameCanvas2.gridWidth);
				GameCanvas2.connection.send((byte) 6, stream.toByteArray());
				stream.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Up to six icons per row, fewer on narrow screens: a 240 px width with gridHeight 32 gives
	 * 180/32 = 5. Seven params then need 2 rows; with selectedIndex -1 the item row and a spacer
	 * label bring it to 4 widgets.
	 */
	private void showInventory() {
		int perRow = Math.min(6, GameCanvas2.width*3/4/GameCanvas2.gridHeight);
		GameCanvas2.menu.setMenuWidth(GameCanvas2.gridHeight*perRow*5/4);
		Widget[] widgets = new Widget[(this.params.size()+perRow-1)/perRow+(this.selectedIndex == -1?2:1)];
		int row = 0;
		int[] selection = new int[1];
		if(this.selectedIndex == -1) {
			StringBuffer ids = new StringBuffer();
			Image[] images;
			int[] rects = new int[(images = new Image[this.items.size()]).length<<2];

			for(int i = 0; i < this.items.size(); ++i) {
				Object[] item;
				int[] info = (int[])(item = (Object[])this.items.elementAt(i))[0];
				ids.append("s"+info[0]+"\n");
				images[i] = ((ImageSprite)item[2]).image;
				// Only width and height are set, so each icon is drawn from the corner of its own
				// image.
				rects[(i<<2)+2] = GameCanvas2.gridHeight;
				rects[(i<<2)+3] = GameCanvas2.gridHeight;
			}

			if(images.length == 0) {
				widgets[0] = new LabelWidget("", -1);
			} else {
				widgets[0] = new ItemList("", ids.toString(), images, rects, null, GameCanvas2.gridHeight*5/4, selection);
				widgets[0].setWidth(GameCanvas2.gridHeight*images.length*5/4);
			}

			++row;
		}

		widgets[row] = new LabelWidget("", -1);
		++row;
		int index = 0;

		for(; row < widgets.length; ++row) {
			StringBuffer ids = new StringBuffer();
			Image[] images;
			// Each row takes up to perRow params, and its ids are the indexes into params that
			// onAction parses on screen 14.
			int[] rects = new int[(images = new Image[Math.min(perRow, this.params.size()-index)]).length<<2];
			String[] counts = new String[images.length];

			for(int i = 0; i < images.length; ++i) {
				Object[] param;
				int[] info = (int[])(param = (Object[])this.params.elementAt(index))[0];
				ids.append(index+"\n");
				images[i] = ((ImageSprite)param[2]).image;
				rects[(i<<2)+2] = GameCanvas2.gridHeight;
				rects[(i<<2)+3] = GameCanvas2.gridHeight;
				counts[i] = ""+info[1];
				++index;
			}

			widgets[row] = new ItemList("", ids.toString(), images, rects, counts, GameCanvas2.gridHeight*5/4, selection);
			widgets[row].setWidth(GameCanvas2.gridHeight*images.length*5/4);
		}

		GameCanvas2.menu.showMenu(this, "Инвентарь", widgets);
		// Focus starts on the first param row when the item row is present.
		if(this.selectedIndex == -1 && widgets.length > 2) {
			GameCanvas2.menu.setSelectedIndex(2);
		}
	}

	/**
	 * Sends command 32 with the name; the main menu passes an empty name.
	 */
	private static void requestProfile(String name) {
		try {
			ByteArrayOutputStream stream;
			StreamUtil.writeString(stream = new ByteArrayOutputStream(), name);
			GameCanvas2.connection.send((byte)32, stream.toByteArray());
			stream.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends only when both fields are non-empty. It then keeps a local copy with state 2 and id -1
	 * and returns to screen 0; with an empty field nothing changes.
	 */
	private void sendMessage(String recipient, String text) {
		if(recipient.length() != 0 && text.length() != 0) {
			try {
				ByteArrayOutputStream stream;
				StreamUtil.writeString(stream = new ByteArrayOutputStream(), recipient);
				StreamUtil.writeLongString(stream, text);
				GameCanvas2.connection.send((byte)64, stream.toByteArray());
				stream.close();
				this.messages.addElement(new Object[]{recipient, new int[]{(int)(System.currentTimeMillis()/1000L), 2, -1}, text});
			} catch(Exception e) {
				e.printStackTrace();
			}

			this.setScreen(0);
		}
	}

	/**
	 * Clears flag bit 1 on the matching quest while keeping bit 2. Command 44 is sent with the id
	 * even when no quest matched.
	 */
	private void completeQuest(int questId) {
		System.out.println("Looking for quest " + questId);
		Enumeration enumeration = this.quests.elements();

		while(enumeration.hasMoreElements()) {
			int[] info = (int[])((Object[])enumeration.nextElement())[0];
			System.out.println("Enumerate " + info[0] + " " + info[1]);
			if(info[0] == questId) {
				info[1] &= 2;
			}
		}

		try {
			ByteArrayOutputStream stream;
			StreamUtil.writeShort(stream = new ByteArrayOutputStream(), questId);
			GameCanvas2.connection.send((byte)44, stream.toByteArray());
			stream.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cells are at most 64 px or two gridHeights. Column and row counts are at least 3 and forced
	 * odd, leaving a middle cell: at 240 px wide with gridHeight 32, 240/64-2 = 1 becomes 3
	 * columns.
	 */
	private void requestMap(int x, int y) {
		int cellSize = Math.min(64, GameCanvas2.gridHeight<<1);
		int columns;
		if((columns = Math.max(3, GameCanvas2.width/cellSize-2))%2 == 0) {
			--columns;
		}

		LabelWidget info;
		(info = new LabelWidget("Загружается\nинформация о регионе...", -1)).label = "mapinfo";
		info.setWidth(1000);
		int rows;
		if((rows = Math.max(3, (MenuScreen.availableHeight()-info.getHeight())/cellSize))%2 == 0) {
			--rows;
		}

		// While already on screen 29 only the selection moves. Otherwise the CellCursor rows and
		// the info label are built and MenuScreen spacing is turned off.
		if(this.screen == 29) {
			int selected = CellCursor.computeScroll(x, y, columns, rows, ((ItemList)GameCanvas2.menu.dialogMenu.getItems()[0]).selected);
			GameCanvas2.menu.setSelectedIndex(selected);
		} else {
			int[] positions = new int[1];
			int selected = CellCursor.computeScroll(x, y, columns, rows, positions);
			Widget[] widgets = new Widget[rows+1];

			for(int row = 0; row < rows; ++row) {
				ImageSprite[] cells = new ImageSprite[columns];
				StringBuffer ids = new StringBuffer();

				for(int column = 0; column < columns; ++column) {
					cells[column] = new CellCursor(column, row);
					ids.append(column+"\n");
				}

				ItemList line;
				(line = new ItemList(row+"", ids.toString(), cells, cellSize)).selected = positions;
				line.setCellSize(cellSize);
				widgets[row] = line;
			}

			widgets[widgets.length-1] = info;
			GameCanvas2.menu.setMenuWidth(columns * cellSize);
			MenuScreen.spaced = false;
			GameCanvas2.menu.showDialog(this, "Карта", widgets, false, true);
			GameCanvas2.menu.setSelectedIndex(selected);
		}

		try {
			// Requests region info as two bytes, x/16 and y/16; only the low 8 bits of each
			// quotient are sent.
			GameCanvas2.connection.send((byte)28, new byte[]{(byte)(x/16), (byte)(y/16)});
		} catch(Exception e) {
		}
	}
}
