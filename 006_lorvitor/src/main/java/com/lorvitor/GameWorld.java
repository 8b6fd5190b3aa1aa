package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ImageButton;
import unnamed.ImageElement;
import unnamed.UiElement;
import unnamed.UiListener;
import unnamed.UiManager;

/**
 * The World class
 */
public final class GameWorld implements Entity, UiListener {

	/** Key held for moving up */
	private static boolean keyUpHeld = false;
	/** Key held for moving down */
	private static boolean keyDownHeld = false;
	/** Key held for moving left */
	private static boolean keyLeftHeld = false;
	/** Key held for moving right */
	private static boolean keyRightHeld = false;

	/** Animation frame ticker */
	private static int tickCounter = 0;
	/** Animation ticker */
	private static int animTime = 0;

	/** Root of objects list */
	private WorldObject firstObject = null;
	private WorldObject selectedObject = null;

	/** Object id of player */
	public static int playerId;

	/** Flag image of the first party */
	private static Image leftFlag;
	/** Flag image of the second party */
	private static Image rightFlag;

	/** Objects counter */
	private int objectCount;

	// Parameters for moving animation view

	/** Time for moving animation */
	private static int frameAccumulator = 0;

	/** View X coordinate */
	private int viewOffsetX;
	/** View Y coordinate */
	private int viewOffsetY;

	// Parameters for showing score and current turns number

	/** Title data */
	private static String titleText;
	/** Subtitle data */
	private static String subtitleText;

	/** Scores of the first party */
	private static int scoreA;
	/** Scores of the second party */
	private static int scoreB;

	/** Current step number */
	private static int stepCount;
	/** Maximum step number */
	private static int maxStepCount;

	/** Flag of quit request sent */
	private static boolean quitRequested = false;

	/** Flag of adaptive step delay */
	static boolean fastMode = true;

	// View motion variables for touch mode

	/** Current X velocity */
	private static int velocityX = 0;
	/** Current Y velocity */
	private static int velocityY = 0;

	/** Background image */
	private static Image backgroundImage;

	/** Create empty world */
	GameWorld() {
	}

	private static final int[] cOffsetsX = { 1, 0, -1, 0 };
	private static final int[] cOffsetsY = { 0, 1, 0, -1 };

	private static final int[] cPointerColors = { 0xffff0000, 0xff7f00ff, 0xffff00ff, 0xffff8000, 0xffffff00, 0xff000000,
			0xff000000, 0xff000000 };

	/** Request the background image */
	static void loadBackground() {
		// A taller screen picks a larger group, e.g. height 480 gives 26. It is capped at 27 from
		// height 660 up.
		int resourceGroup = 24 + Math.min(3, GameCanvas.height / 220);
		Loader.loadObject(resourceGroup, 9, 9, GameCanvas.world);
	}

	// Remove all objects
	private synchronized void clearObjects() {
		// Recycle
		for (WorldObject next = firstObject; next != null; /* No iterate */) {
			next.release();
			next = next.next;
		}
		firstObject = null;
		selectedObject = null;
		objectCount = 0;
	}

	public static void initMenu() {
		System.out.println("World.initMenu " + GameCanvas.menu.isActive());
		quitRequested = false;
		GameCanvas.menu.clear();

		Vector items = new Vector();
		ImageButton menuItem = ImageButton.create("menu", ImageAssets.sprites, GameCanvas.unit * 3, GameCanvas.unit,
				GameCanvas.unit, GameCanvas.unit);
		menuItem.setPosition(GameCanvas.width - (GameCanvas.unit << 1), 0);
		items.addElement(menuItem);
		ImageButton chatItem = ImageButton.create("chat", ImageAssets.sprites, GameCanvas.unit << 1, 0, GameCanvas.unit,
				GameCanvas.unit);
		chatItem.setPosition(GameCanvas.width - GameCanvas.unit, 0);
		items.addElement(chatItem);
		if (!GameCanvas.touchMode) {
			ImageElement cursor = new ImageElement(ImageAssets.sprites, GameCanvas.unit << 2, GameCanvas.unit << 1,
					GameCanvas.unit, GameCanvas.unit);
			cursor.setPosition((GameCanvas.width - GameCanvas.unit) / 2, (GameCanvas.height - GameCanvas.unit) / 2);
			items.addElement(cursor);
		}

		// Create items array
		UiElement[] objects = new UiElement[items.size()];
		for (int j = 0; j < objects.length; j++) {
			objects[j] = (UiElement) items.elementAt(j);
		}
		UiManager.listener = GameCanvas.world;
		GameCanvas.menu.itemsVisible = true;
		GameCanvas.menu.setItems(objects);

	}

	/**
	 * Init world
	 * <p>
	 * Format:<br>
	 * int playerId;<br>
	 * short seed;<br>
	 * short maxStepCount;<br>
	 * </p>
	 * 
	 * @param gs
	 *            Input stream
	 */
	public final void init(InputStream gs) {
		try {
			synchronized (GameCanvas.world) {
				System.out.println("World.init");
				clearObjects();

				// An empty stream means no game is running; only the menu is set up and game state
				// is left as it was.
				if (gs.available() == 0) {
					// Creating of world
					System.out.println("World clear");
					if (!GameCanvas.menu.isActive()) {
						initMenu();
					}
					return;
				}

				animTime = 0;
				stepCount = 0;
				playerId = DataIO.readInt(gs);
				GameCanvas.startTime = (int) (System.currentTimeMillis() / 1000L);
				GameCanvas.seed = DataIO.readSignedShort(gs);
				// maxStepCount is optional; when absent the previous value is kept.
				if (gs.available() != 0) {
					maxStepCount = DataIO.readUnsignedShort(gs);
				}
				Main.canvas.onWorldStart();
				// Puts world origin 0,0 at the screen centre, since screenX subtracts viewOffsetX.
				viewOffsetX = -GameCanvas.width / 2;
				viewOffsetY = -GameCanvas.height / 2;
			}
		} catch (IOException ex) {
			// Rethrows the IOException unchecked, so init needs no throws clause.
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Process world step
	 * <p>
	 * Format:<br>
	 * short count;<br>
	 * struct {<br>
	 * int objectId;<br>
	 * char flags;<br>
	 * if(flags&1) {<br>
	 * fixed x;<br>
	 * fixed y;<br>
	 * char angle;<br>
	 * }<br>
	 * if(flags&4) {<br>
	 * short viewId;<br>
	 * }<br>
	 * }<br>
	 * </p>
	 * 
	 * @param gs
	 *            Input stream
	 */
	public final void step(InputStream gs) throws IOException {
		// Shift binds looser than + and -, so this is (50 - maxStepCount + stepCount) << 2, using
		// the count before this step's increment. For example, with stepCount 40 of 100 it gives
		// -40, raised to the 10 ms floor; at the last step it gives 200. Quitting gives 10 ms and
		// slow mode gives 100 ms.
		int stepDuration = quitRequested ? 10 : fastMode ? Math.max(10, 50 - maxStepCount + stepCount << 2) : 100;
		System.out.println("Wait " + stepDuration);

		// Read and set new data to objects
		synchronized (this) {
			stepCount++;
			maxStepCount = Math.max(stepCount, maxStepCount);

			int count = DataIO.readUnsignedShort(gs);
			System.out.println("World step " + count);

			for (int j = 0; j < count; j++) {
				int objectId = DataIO.readInt(gs);
				WorldObject obj = findObject(objectId);
				if (obj == null) {
					// Object to move not found
					System.err.println("Not found object " + objectId);
					return;
				}

				// Got an object to move
				InputStream input = gs;
				WorldObject object = obj;

				int flags = DataIO.readUnsignedByte(input);
				if ((flags & 1) != 0) {
					// Fixed point
					object.fromX = object.x;
					object.fromY = object.y;
					object.fromAngle = object.angle;
					// toX and toY receive the target X and Y; advance interpolates from
					// fromX/fromY towards them.
					object.toX = DataIO.readFixed(input);
					object.toY = DataIO.readFixed(input);
					// A signed byte doubled gives degrees in steps of 2, from -256 to 254.
					object.toAngle = DataIO.readSignedByte(input) << 1;

					// Moves the start angle by a full turn so interpolation takes the short way
					// round. For example, 170 to -170 becomes -190 to -170, a 20 degree turn
					// instead of 340.
					if (object.fromAngle - object.toAngle >= 180) {
						object.fromAngle -= 360;
					} else if (object.fromAngle - object.toAngle < -180) {
						object.fromAngle += 360;
					}

					object.elapsed = 0;
					// The motion runs 10% longer than the sleep below, e.g. a 200 ms step animates
					// over 220 ms. It is at least 11 ms, so advance never divides by zero.
					object.duration = (stepDuration * 11) / 10;
				}
				if ((flags & 4) != 0) {
					// View changed
					object.showOverlay(DataIO.readUnsignedShort(input));
				}
				// Integer.MAX_VALUE means no aim; paint skips the target dots for it.
				obj.targetX = Integer.MAX_VALUE;
			}
		}

		try {
			Thread.sleep(stepDuration);
		} catch (Exception ex) {
		}
	}

	/**
	 * Set target of an object
	 * 
	 * @param id
	 *            Object identifier
	 * @param x
	 *            Target X
	 * @param y
	 *            Target Y
	 */
	public final void setObjectTarget(int id, int x, int y) {
		synchronized (this) {
			WorldObject obj = findObject(id);
			if (obj != null) {
				obj.setTarget(x, y);
			}
		}
	}

	/**
	 * Animate world each tick
	 * 
	 * @param d
	 *            Tick duration
	 */
	public static void animate(int d) {
		synchronized (GameCanvas.world) {
			GameWorld w = GameCanvas.world;

			long currTime = System.currentTimeMillis();

			if (GameCanvas.menu.isActive()) {
				keyUpHeld = false;
				keyDownHeld = false;
				keyLeftHeld = false;
				keyRightHeld = false;
			}

			// Controls run on fixed 50 ms ticks with the remainder carried over, e.g. dt 70 runs
			// one tick and keeps 20. At most one tick runs per call.
			if (GameCanvas.world == w && (GameWorld.frameAccumulator += d) >= 50) {
				GameWorld.frameAccumulator -= 50;

				// Player control
				if (keyLeftHeld) {
					// Velocity is capped at 10 * moveStep in each direction.
					if (velocityX > -10 * GameCanvas.moveStep) {
						velocityX -= GameCanvas.moveStep;
					}
				} else if (keyRightHeld) {
					if (velocityX < 10 * GameCanvas.moveStep) {
						velocityX += GameCanvas.moveStep;
					}
				} else {
					// With no key held, velocity decays to 8/10 each tick. Integer division
					// truncates towards zero, so it always reaches 0, e.g. 4, 3, 2, 1, 0.
					velocityX = (velocityX << 3) / 10;
				}
				if (keyUpHeld) {
					if (velocityY > -10 * GameCanvas.moveStep) {
						velocityY -= GameCanvas.moveStep;
					}
				} else if (keyDownHeld) {
					if (velocityY < 10 * GameCanvas.moveStep) {
						velocityY += GameCanvas.moveStep;
					}
				} else {
					velocityY = (velocityY << 3) / 10;
				}

				w.viewOffsetX += velocityX;
				w.viewOffsetY += velocityY;
				// In key mode the screen centre is the cursor, so a selected object keeps aiming
				// at it while the view scrolls.
				if (!GameCanvas.touchMode && GameCanvas.world.selectedObject != null) {
					w.dragView(GameCanvas.width / 2, GameCanvas.height / 2);
				}
			}

			// Move all objects, keep them sorted and remove the dead ones
			int minX = 0, minY = 0;
			int maxX = 0, maxY = 0;
			WorldObject lastObject = null;
			for (WorldObject object = w.firstObject; object != null; /* No iterate */) {
				if (object.next != null) {
					boolean thisDead = object.isDead();
					boolean nextDead = object.next.isDead();

					// One bubble pass per frame. Live neighbours are ordered by y so lower objects
					// paint later, over higher ones. Dead objects sink behind live ones and are
					// ordered among themselves by objectId. After a swap, object points at the
					// moved-up node, so each node is still advanced once and the list settles over
					// several frames.
					if (thisDead == false && nextDead == false && object.y > object.next.y) {
						// Swap
						/** Object have changed when swapping */
						WorldObject nextObject = object.next;
						if (lastObject == null) {
							w.firstObject = nextObject;
						} else {
							lastObject.next = nextObject;
						}
						WorldObject next = object.next.next;
						object.next.next = object;
						object.next = next;
						object = nextObject;
					} else if (thisDead == false && nextDead == true || thisDead == true && nextDead == true
							&& object.objectId > object.next.objectId) {
						// Swap
						/** Object have changed when swapping */
						WorldObject nextObject = object.next;
						if (lastObject == null) {
							w.firstObject = nextObject;
						} else {
							lastObject.next = nextObject;
						}
						WorldObject next = object.next.next;
						object.next.next = object;
						object.next = next;
						object = nextObject;
					}
				}

				object.advance(d);
				// removeObject marks death with objectId -1. The node stays linked until its
				// overlay has finished and been released (pendingViewId back to -1), so death
				// animations play out. lastObject is left unchanged when unlinking.
				if (object.objectId == -1 && object.pendingViewId == (-1)) {
					System.out.println("Found to remove");
					if (lastObject == null) {
						w.firstObject = object.next;
					} else {
						lastObject.next = object.next;
					}
					object = object.next;
					continue;
				}

				// Add to bounds
				if (object.ownerId == 0 && object.sprite != null) {
					// Neutral object
					int frame = object.currentFrame();
					int x1 = object.x * GameCanvas.scale / 64 + object.sprite.boxes[frame * 6 + 4];
					int y1 = object.y * GameCanvas.scale / 64 + object.sprite.boxes[frame * 6 + 5];
					int x2 = x1 + object.sprite.boxes[frame * 6 + 2];
					int y2 = y1 + object.sprite.boxes[frame * 6 + 3];
					minX = Math.min(minX, x1);
					minY = Math.min(minY, y1);
					maxX = Math.max(maxX, x2);
					maxY = Math.max(maxY, y2);
				}

				lastObject = object;
				object = object.next;
			}

			GameWorld.tickCounter += d;
			GameWorld.animTime += d;
		}
	}

	/**
	 * Paint world
	 * 
	 * @param g
	 *            Graphics
	 */
	public static void paint(Graphics g) {
		synchronized (GameCanvas.world) {
			// Draw background
			if (GameCanvas.world.firstObject != null) {
				// Gray background
				g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
				g.setColor(0xffc0c0c0);
				g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			} else if (backgroundImage != null) {
				// Parallax background
				int sx = backgroundImage.getWidth() / 8;
				int sx2 = backgroundImage.getWidth();
				int sy2 = backgroundImage.getHeight();
				int anim = GameWorld.tickCounter;
				// Java % keeps the dividend's sign. Scrolling 2048 units moves the tiles by an
				// eighth of the image width.
				int seq = ((-GameCanvas.world.viewOffsetX - anim) * sx / 2048) % sx2;
				for (int i = seq; i < GameCanvas.width; i += sx2) {
					for (int j = 0; j < GameCanvas.height; j += sy2) {
						g.drawImage(backgroundImage, i, j, Graphics.TOP | Graphics.LEFT);
					}
				}
			}

			// Read objects data for drawing
			GameWorld world = GameCanvas.world;
			Graphics graphics = g;
			for (WorldObject obj = world.firstObject; obj != null; obj = obj.next) {
				try {
					Graphics g2 = graphics;

					// Draw object
					int x = world.screenX(obj);
					int y = world.screenY(obj);

					if (obj.sprite != null && obj.viewId != -1) {
						// View available for drawing
						if (obj.ownerId == GameWorld.playerId) {
							// Our object
							g2.setClip(0, 0, GameCanvas.width, GameCanvas.height);
							int size = obj.radius * 10;

							// Rotate pointers
							float speed = obj.frameTime * 0.005F;
							int radius = size;
							g2.setColor(0x80a0a0a0);
							g2.drawArc(x - (radius * GameCanvas.scale / 64), y - (radius * GameCanvas.scale / 64),
									radius * GameCanvas.scale / 32, radius * GameCanvas.scale / 32, 0, 360);
							for (int i = 0; i < 2; i++) {
								// frameTime * 0.005 spins the markers at 5 radians per second.
								// Each pass draws four squares 90 degrees apart, and the second
								// pass is offset by 2*PI/20 (18 degrees).
								int dx = (int) (Math.cos(speed) * radius * GameCanvas.scale / 64.0);
								int dy = (int) (Math.sin(speed) * radius * GameCanvas.scale / 64.0);
								g2.fillRect(x + dx - (GameCanvas.scale / 16), y + dy - (GameCanvas.scale / 16),
										GameCanvas.scale / 8, GameCanvas.scale / 8);
								g2.fillRect(x + dy - (GameCanvas.scale / 16), y - dx - (GameCanvas.scale / 16),
										GameCanvas.scale / 8, GameCanvas.scale / 8);
								g2.fillRect(x - dx - (GameCanvas.scale / 16), y - dy - (GameCanvas.scale / 16),
										GameCanvas.scale / 8, GameCanvas.scale / 8);
								g2.fillRect(x - dy - (GameCanvas.scale / 16), y + dx - (GameCanvas.scale / 16),
										GameCanvas.scale / 8, GameCanvas.scale / 8);
								speed += (float) (Math.PI * 2 / 20);
							}

							g2.setColor(0xff000000);
							if (obj.targetX != (Integer.MAX_VALUE)) {
								for (int i = 1; i <= 4; i++) {
									// scale/256 is a quarter of the world-to-screen factor, so
									// dots sit at 1/4, 2/4, 3/4 and all of the target offset.
									int px = x + (obj.targetX * i * GameCanvas.scale / 256) - GameCanvas.unit / 2;
									int py = y + (obj.targetY * i * GameCanvas.scale / 256) - GameCanvas.unit / 2;
									g2.setClip(px, py, GameCanvas.unit, GameCanvas.unit);
									// The clip shows one unit cell of the sprite sheet: the cell
									// at 0,0 for the first three dots and the next cell for the
									// last one.
									g2.drawImage(ImageAssets.sprites, px - (i == 4 ? GameCanvas.unit : 0), py,
											Graphics.TOP | Graphics.LEFT);
								}
							}
						}
						obj.sprite.draw(g2, obj.frameOffset, x, y);
					}
					if (obj.overlaySprite != null) {
						int overlayFrame = WorldObject.pickFrame(obj.overlaySprite, 0, obj.overlayTime, false);
						// A non-looping overlay returns -1 after its last frame. Releasing it here
						// is what lets animate drop a dead object.
						if (overlayFrame != -1) {
							obj.overlaySprite.draw(g2, overlayFrame, x, y);
						} else {
							obj.releaseOverlay();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// Show text data
			graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);

			if (GameCanvas.menu.isActive()) {
				// Showing menu nothing to do with
				return;
			}

			if (GameWorld.titleText != null) {
				// Show title
				g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
				int th = GameCanvas.fonts[0].glyphHeight;
				GameCanvas.fonts[0].drawString(g, GameWorld.titleText, GameCanvas.width / 2 - GameCanvas.unit / 2
							- GameCanvas.fonts[0].stringWidth(GameWorld.titleText), 0);
				GameCanvas.fonts[0].drawString(g, GameWorld.subtitleText, GameCanvas.width / 2 + GameCanvas.unit / 2, 0);
				String scoreTitle = "" + GameWorld.scoreA + ":" + GameWorld.scoreB;
				GameCanvas.fonts[1].drawString(g, scoreTitle, (GameCanvas.width - GameCanvas.fonts[1].stringWidth(scoreTitle)) / 2, (GameCanvas.fonts[0].glyphHeight + GameCanvas.fonts[1].glyphHeight) / 2);
				GameCanvas.fonts[0].drawString(g, "" + GameWorld.stepCount + "/" + GameWorld.maxStepCount, 0, 0);
				if (GameWorld.leftFlag != null) {
					g.drawImage(GameWorld.leftFlag, GameCanvas.width / 2 - GameCanvas.unit * 3 / 2, th, Graphics.TOP
							| Graphics.HCENTER);
				}
				if (GameWorld.rightFlag != null) {
					g.drawImage(GameWorld.rightFlag, GameCanvas.width / 2 + GameCanvas.unit * 3 / 2, th,
							Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Process of key pressed
	 * 
	 * @param keyCode
	 *            Key code
	 */
	public final synchronized void keyPressed(int keyCode) {

		// Translate key to action

		int action = -1;
		try {
			action = Main.canvas.getGameAction(keyCode);
		} catch (Exception ex) {
			System.out.println("Cannot get gameAction.");
		}
		// Number keys 2, 4, 6 and 8 do not start panning even when they map to a direction.
		// Release clears the flag either way.
		if (action == Canvas.UP && keyCode != Canvas.KEY_NUM2) {
			keyUpHeld = true;
		} else if (action == Canvas.DOWN && keyCode != Canvas.KEY_NUM8) {
			keyDownHeld = true;
		} else if (action == Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
			keyLeftHeld = true;
		} else if (action == Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
			keyRightHeld = true;
		}
	}

	/**
	 * Process of pressing key release
	 * 
	 * @param keyCode
	 *            Key code
	 */
	public final synchronized void keyReleased(int keyCode) {

		// Translate key to action

		int action = -1;
		try {
			action = Main.canvas.getGameAction(keyCode);
		} catch (Exception ex) {
			System.out.println("Cannot get gameAction.");
		}
		if (action == Canvas.UP) {
			keyUpHeld = false;
		} else if (action == Canvas.DOWN) {
			keyDownHeld = false;
		} else if (action == Canvas.LEFT) {
			keyLeftHeld = false;
		} else if (action == Canvas.RIGHT) {
			keyRightHeld = false;
		} else if (action == Canvas.FIRE) {
			if (GameCanvas.world.selectedObject != null) {
				sendTarget();
			} else {
				GameCanvas.menu.pointerPressed(GameCanvas.width / 2, GameCanvas.height / 2);
				// Check somebody is nearby
				selectObjectAt(GameCanvas.width / 2, GameCanvas.height / 2);
				if (GameCanvas.world.selectedObject == null) {
					sendTarget();
				}
			}
		} else if (keyCode == GameCanvas.keySelect) {
			requestQuit();
		} else if (keyCode == GameCanvas.keyChat) {
			GameCanvas.chat.show();
		}
	}

	/**
	 * Process stylus pressed
	 * 
	 * @param x
	 *            Screen X
	 * @param y
	 *            Screen Y
	 */
	public final synchronized void selectObjectAt(int x, int y) {

		selectedObject = null;
		for (WorldObject child = firstObject; child != null; child = child.next) {
			/** Distance to object */
			int dx = screenX(child) - x;
			int dy = screenY(child) - y;
			// Only the player's own objects within scale pixels can be picked. A later match in
			// the list wins, and the list is sorted by y.
			if (child.ownerId == playerId && dx * dx + dy * dy < GameCanvas.scale * GameCanvas.scale) {
				selectedObject = child;
			}
		}
	}

	/**
	 * Process stylus long pressed
	 * 
	 * @param x
	 *            Screen X
	 * @param y
	 *            Screen Y
	 */
	public final synchronized void longPress(int x, int y) {
		System.out.println("Long press " + x + " " + y);
	}

	/** Send target of the selected object and drop the selection */
	public final synchronized void sendTarget() {
		if (selectedObject == null) {
			return;
		}
		try {
			ByteArrayOutputStream outopt = new ByteArrayOutputStream();
			// Message 7 layout: int objectId, short targetX, short targetY.
			DataIO.writeInt(outopt, selectedObject.objectId);
			DataIO.writeUnsignedShort(outopt, selectedObject.targetX);
			DataIO.writeUnsignedShort(outopt, selectedObject.targetY);
			byte[] data = outopt.toByteArray();
			GameCanvas.network.send((byte) 7, data);
			outopt.close();
		} catch (Exception ioexception) {
			ioexception.printStackTrace();
		}
		// The selection is dropped even when sending fails.
		GameCanvas.world.selectedObject = null;
	}

	/**
	 * Change view, or aim the selected object
	 * 
	 * @param x
	 *            Screen X
	 * @param y
	 *            Screen Y
	 */
	public final synchronized void dragView(int x, int y) {
		if (GameCanvas.world.selectedObject != null) {
			// This is the inverse of screenX/screenY: screen to world units, relative to the
			// object. The shift binds after the addition.
			GameCanvas.world.selectedObject.setTarget(((x + viewOffsetX << 6) / GameCanvas.scale) - GameCanvas.world.selectedObject.x,
					((y + viewOffsetY << 6) / GameCanvas.scale) - GameCanvas.world.selectedObject.y);
		} else {
			// Without a selection the view pans by the distance from GameCanvas.pointerX/pointerY
			// to the new point.
			viewOffsetX += GameCanvas.pointerX - x;
			viewOffsetY += GameCanvas.pointerY - y;
		}
	}

	/**
	 * User command processing
	 * 
	 * @param command
	 *            Command
	 * @param index
	 *            Pressed button index
	 */
	public final void onCommand(UiElement command, int index) {
		System.out.println("World.uiCommand " + command + " " + index);

		// Index 1 is confirm. A null command is the menu's text input, sent as chat.
		if (index != 1) {
			// Cancel pressed
			return;
		}
		if (command == null) {
			// Menu
			sendChat(GameCanvas.menu.getInput(0));
		} else if (command.name.equals("menu")) {
			requestQuit();
		} else if (command.name.equals("chat")) {
			GameCanvas.chat.show();
		}
	}

	/**
	 * Read one object from data stream
	 * <p>
	 * One object data description:<br>
	 * int objectId;<br>
	 * fixed x;<br>
	 * fixed y;<br>
	 * char angle;<br>
	 * int ownerId;<br>
	 * short viewId;<br>
	 * char boundRadius;
	 * </p>
	 * 
	 * @param input
	 *            Input stream
	 */
	final WorldObject readObject(InputStream input) throws IOException {
		WorldObject obj = new WorldObject();
		obj.objectId = DataIO.readInt(input);
		obj.x = DataIO.readFixed(input);
		obj.y = DataIO.readFixed(input);
		obj.angle = DataIO.readSignedByte(input) << 1;
		obj.ownerId = DataIO.readInt(input);
		obj.viewId = DataIO.readUnsignedShort(input);
		obj.radius = DataIO.readUnsignedByte(input);

		System.out.println("Obj " + obj.viewId);
		// The group scale/16 - 1 must match the one release uses to free this view.
		Loader.loadObject(GameCanvas.scale / 16 - 1, obj.viewId, 0, obj);

		addObject(obj);
		return obj;
	}

	/**
	 * Add object
	 * 
	 * @param obj
	 *            New object
	 */
	private void addObject(WorldObject obj) {
		System.out.println("addObject " + obj.objectId);
		// 0xffff means no death overlay. The old node is only marked dead, not unlinked. The new
		// node goes to the head, so findObject reaches it before any dead copy.
		removeObject(obj.objectId, 0xffff);

		synchronized (GameCanvas.world) {
			obj.next = firstObject;
			firstObject = obj;
		}

		System.out.println("addObject done");
	}

	/**
	 * Find object in the list by objectId
	 * 
	 * @param objectId
	 *            Identifier of object
	 * @return WorldObject
	 */
	private WorldObject findObject(int objectId) {
		WorldObject obj = firstObject;
		while (obj != null) {
			if (obj.objectId == objectId) {
				break;
			}
			obj = obj.next;
		}
		return obj;
	}

	/**
	 * Remove object from list
	 * <p>
	 * Removing of object may be delayed due deadAnimation
	 * </p>
	 * 
	 * @param objectId
	 *            Object identifier
	 * @param deadView
	 *            Dead object
	 */
	final void removeObject(int objectId, int deadView) {
		synchronized (GameCanvas.world) {
			System.out.println("removeObject " + objectId + " " + deadView);
			// Delete object from objects list, may be need repaint
			WorldObject obj = firstObject;
			while (obj != null) {
				if (obj.objectId == objectId) {
					break;
				}
				obj = obj.next;
			}

			if (obj != null) {
				// Found
				System.out.println("Found with view " + obj.viewId);
				// release looks up the loaded view by viewId, so it must run before viewId is
				// cleared. A cleared viewId also stops paint from drawing the sprite.
				obj.release();
				obj.objectId = -1;
				obj.viewId = -1;
				// Without a death overlay pendingViewId stays -1, and the next animate unlinks the
				// node.
				if (deadView != 0xffff) {
					obj.showOverlay(deadView);
				}
				return;
			}
			System.out.println("Not found!!!");
		}
	}

	/**
	 * Process of image loading
	 * 
	 * @param type
	 *            Resource type
	 * @param param
	 *            Value passed with the request
	 * @param img
	 *            Image
	 */
	public final void onLoaded(int type, int param, Object img) {
		if (type == 5) {
			GameCanvas.soundManager.start(false);
		} else if (type >= 17 && type < 21) {
			if (param == 0) {
				leftFlag = (Image) img;
			} else {
				rightFlag = (Image) img;
			}
		} else if (img instanceof Image && param == 9) {
			backgroundImage = (Image) img;
		}
	}

	/**
	 * Calculates X on screen for object
	 * 
	 * @param object
	 *            Object on world
	 * @return int
	 */
	public final int screenX(WorldObject object) {
		return (object.x) * GameCanvas.scale / 64 - viewOffsetX;
	}

	/**
	 * Calculates Y on screen for object
	 * 
	 * @param object
	 *            Object on world
	 * @return int
	 */
	public final int screenY(WorldObject object) {
		return (object.y) * GameCanvas.scale / 64 - viewOffsetY;
	}

	/**
	 * Set title
	 * 
	 * @param firstId
	 *            First part ID
	 * @param str1
	 *            First title
	 * @param secondId
	 *            Second part ID
	 * @param str2
	 *            Second title
	 */
	public static final void showTitle(int firstId, String str1, int secondId, String str2) {
		titleText = str1;
		subtitleText = str2;
		// unit/16 - 1 selects the flag group by unit size, e.g. unit 16 gives group 17.
		int frame = GameCanvas.unit / 16 - 1;
		Loader.loadObject(frame + 16 + 1, firstId, 0, GameCanvas.world);
		Loader.releaseObject(frame + 16 + 1, firstId, GameCanvas.world);
		Loader.loadObject(frame + 16 + 1, secondId, 1, GameCanvas.world);
		Loader.releaseObject(frame + 16 + 1, secondId, GameCanvas.world);
		System.out.println("Flags " + firstId + " " + secondId);
		scoreA = 0;
		scoreB = 0;
	}

	/**
	 * Increment score
	 * 
	 * @param index
	 *            Score index
	 */
	public static final void addScore(int index) {
		if (index == 0) {
			scoreA++;
		} else {
			scoreB++;
		}
	}

	/**
	 * Send exit request
	 */
	private static void requestQuit() {
		quitRequested = true;
		try {
			ByteArrayOutputStream outogs = new ByteArrayOutputStream();
			// Message 17 with an empty payload. The quitRequested flag set above also cuts step
			// delays to 10 ms.
			GameCanvas.network.send((byte) 17, outogs.toByteArray());
			outogs.close();
		} catch (Exception ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Send chat message
	 * 
	 * @param text
	 *            Text
	 */
	public static void sendChat(String text) {
		try {
			ByteArrayOutputStream outogs = new ByteArrayOutputStream();
			DataIO.writeString(outogs, text);
			// Message 10 carries the chat text; the menu is rebuilt afterwards.
			GameCanvas.network.send((byte) 10, outogs.toByteArray());
			outogs.close();
		} catch (Exception ioexception) {
			ioexception.printStackTrace();
		}
		initMenu();
	}

	/** Rethrows a checked exception without declaring it */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
