package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A tile-walking entity. Kind 128 is a single labelled object, and kind 34 is a composite whose
 * children keep positions in its own rotated coordinates.
 */
public final class Creature extends WorldObject implements LoadCallback {
	/**
	 * These offsets are added to a base frame. At ticks / 3 each pose lasts 3 updates, so one
	 * cycle takes 12 updates.
	 */
	private static int[] walkFrames = new int[]{0, 1, 0, 2};
	/**
	 * Direction 0 is +x, 1 is +y, 2 is -x and 3 is -y. The same tables serve as cosine and sine
	 * for quarter-turn rotations.
	 */
	static final int[] dirX = new int[]{1, 0, -1, 0};
	static final int[] dirY = new int[]{0, 1, 0, -1};
	/**
	 * Packed as 0xRRGGBB, so the default is 0xFF0000, pure red.
	 */
	private int color = 16711680;

	// Hierarchy (children are kept in parent's coordinates)
	private WorldObject parent;
	private Vector children;

	String label;	// Label

	// Movement
	private int frame;
	private int effectId = -1;
	private int effectTicks;
	private int restFrame;
	private int ticks;
	private int prevX, prevY;
	private int stepSize = 2;				// Pixels moved per update

	Creature() {
	}

	Creature(int view) {
		System.out.println("Creature.view " + view);

		// View codes from 0xeb00 up create a composite, and the remainder is the sprite id, so
		// 0xeb05 gives sprite 5.
		if (view >= 0x0eb00) {
			// Creature
			view -= 0x0eb00;
			kind = 34;
			children = new Vector();
			spriteId = view;
			refresh();
		}
	}

	// Read an object, a composite creature or a slot from the stream
	public final void load(InputStream stream) throws IOException {
		// Kind 129 stores the parent id before the record, and the parent must already be loaded;
		// after that it reads as kind 128.
		if (kind == 129) {
			// Linked object: the parent id comes first
			linkTo(DataIo.readInt(stream));
			kind = 128;
		}

		orientX = 1;
		orientY = 1;
		if (kind == 128) {
			// Object coordinates
			id = DataIo.readInt(stream);
			x = DataIo.readUnsignedShort(stream);
			// A tile is 16 pixels, so tile 3 starts at pixel 48.
			posX = targetX = (x << 4);
			y = DataIo.readUnsignedShort(stream);
			posY = targetY = (y << 4);
			dir = nextDir = DataIo.readUnsignedByte(stream);
			frame = restFrame = DataIo.readUnsignedByte(stream);
		} else if (kind == 32 || kind == 33 || kind == 34) {
			// Composite creature with sub-objects
			id = DataIo.readInt(stream);
			x = DataIo.readUnsignedShort(stream);
			posX = targetX = (x << 4);
			y = DataIo.readUnsignedShort(stream);
			posY = targetY = (y << 4);
			nextDir = DataIo.readUnsignedByte(stream);		// Direction
			dir = nextDir;
			spriteId = DataIo.readUnsignedByte(stream);		// View
			// Sprite 0 crosses a tile in 4 updates and the others take 8. Both step sizes divide
			// 16, so tile-aligned targets are reached exactly.
			stepSize = (spriteId == 0) ? 4 : 2;
			children = new Vector();

			// Read the sub-objects
			if (kind == 33) {
				// Read and link a single sub-object
				Creature c;
				if ((c = (Creature) WorldObject.readFrom(stream)) != null) {
					c.parent = this;
					children.addElement(c);
				}
			} else if (kind == 34) {
				// The child count is one byte, so at most 255 children; null entries are skipped.
				int t = DataIo.readUnsignedByte(stream);
				for (int i = 0; i < t; ++i) {
					// Read and link sub-object
					Creature c;
					if ((c = (Creature) WorldObject.readFrom(stream)) != null) {
						c.parent = this;
						children.addElement(c);
					}
				}
			}
			// Every composite ends up as kind 34, which is the only composite value that refresh,
			// update and paint test.
			kind = 34;
			refresh();
		} else {
			// Slot
			id = DataIo.readInt(stream);
			x = DataIo.readUnsignedShort(stream);
			posX = targetX = (x << 4);
			y = DataIo.readUnsignedShort(stream);
			posY = targetY = (y << 4);
			// With nextDir 0 the first update finds the target already reached and settles facing
			// direction 0.
			nextDir = restFrame = 0;

			// Position camera
			GameCanvas2.scrollX = ((x - y) << 4) - GameCanvas.screenWidth / 2;
			GameCanvas2.scrollY = (((x + y) + 1) << 4) / 2 - GameCanvas.screenHeight / 2;
		}

		if (kind == 128) {
			// Label
			label = DataIo.readShortString(stream);
			spriteId = DataIo.readUnsignedShort(stream);

			// Read label color, if any
			if (stream.available() != 0) {
				// The low 16 bits come first and the red byte last: 0x8000 then 0x12 gives
				// 0x128000.
				color = DataIo.readUnsignedShort(stream) | (DataIo.readUnsignedByte(stream) << 16);
			}

			// Refresh sprite
			refresh();
		}
		System.out.println("Creature " + x + " " + y + " " + dir + " " + label + " " + spriteId + " " + posX + " " + posY + " " + targetX + " " + targetY + " " + sprite);
	}

	// Request the sprite for the current view
	private void refresh() {
		// Composites request their sprites from group 32, not 34.
		if (kind == 128) {
			ObjectLoader.requestLoad(128, spriteId, spriteId, this);
		} else if (kind == 34) {
			ObjectLoader.requestLoad(32, spriteId, spriteId, this);
		}
		if (sprite != null) {
			updateOrientation();
		}
	}

	public final void release() {
		if (kind == 128) {
			ObjectLoader.requestLoadWithKey(128, spriteId, this);
		} else if (kind == 34) {
			ObjectLoader.requestLoadWithKey(32, spriteId, this);
		}
	}

	// Get tile position (offset by the parent's tile for linked objects)
	final int[] getPosition() {

		// Linked objects store their tile relative to the parent, so the parent tile is added
		// here.
		if (parent != null && kind == 128) {
			return new int[]{x + parent.x, y + parent.y};
		}

		return new int[]{x, y};
	}

	/**
	 * Moves posX/posY stepSize pixels toward the target, one axis at a time. The current facing
	 * picks the axis, and a nextDir of -1 means idle.
	 */
	public final void update() {
		int oldx = x;
		int oldy = y;
		int oldPosX = posX;
		int oldPosY = posY;

		// Continue moving object, one axis at a time
		while (nextDir != -1) {
			// Move to tile
			if (dir == 0 || dir == 2) {
				// Move horizontally to tile
				if (posX < targetX) {
					posX += stepSize;
					dir = 0;
					frame = 0;
					ticks++;
					break;
				} else if (posX > targetX) {
					posX -= stepSize;
					dir = 2;
					frame = 0;
					ticks++;
					break;
				}
				if (posY != targetY) {
					// Move vertically to tile
					dir = 1;
					// Re-enters the loop in the vertical branch. The loop runs at most twice
					// before a break.
					continue;
				}
				// Arrival: the requested facing and rest frame take over, and the creature becomes
				// idle.
				dir = nextDir;
				frame = restFrame;
				nextDir = -1;
				break;
			}
			if (posY < targetY) {
				posY += stepSize;
				dir = 1;
				frame = 0;
				ticks++;
				break;
			}
			if (posY > targetY) {
				posY -= stepSize;
				dir = 3;
				frame = 0;
				ticks++;
				break;
			}
			if (posX != targetX) {
				// Move horizontally to tile
				dir = 0;
				continue;
			}
			dir = nextDir;
			frame = restFrame;
			nextDir = -1;
			break;
		}
		if (nextDir == -1) {
			// Idle creatures still count ticks, so animated rest poses keep playing.
			ticks++;
		}

		// Scroll the camera with the followed creature and ease it toward
		// a point ahead in the facing direction
		if (GameCanvas2.player == this && GameCanvas.gameScreen.isFreeMove()) {
			// Move the screen in the movement direction
			GameCanvas2.scrollX += (posX - oldPosX) - (posY - oldPosY);
			GameCanvas2.scrollY += ((posX - oldPosX) + (posY - oldPosY)) / 2;

			// Looks ahead a third of the smaller screen side; a 240x320 screen gives 80 pixels in
			// the facing direction.
			int l_horison = Math.min(GameCanvas.screenWidth, GameCanvas.screenHeight);
			int l_x = posX + dirX[dir] * l_horison / 3;
			int l_y = posY + dirY[dir] * l_horison / 3;

			int l_isoX = l_x - l_y;
			l_y = (l_x + l_y) / 2;
			l_x = l_isoX;

			// Move at one pixel per one turn
			int l_targetX = l_x - GameCanvas.screenWidth / 2;
			int l_targetY = l_y - GameCanvas.screenHeight / 2;

			// Eases toward the look-ahead point by one pixel per update on each axis.
			if (GameCanvas2.scrollX < l_targetX) {
				GameCanvas2.scrollX++;
			} else if (GameCanvas2.scrollX > l_targetX) {
				GameCanvas2.scrollX--;
			}
			if (GameCanvas2.scrollY < l_targetY) {
				GameCanvas2.scrollY++;
			} else if (GameCanvas2.scrollY > l_targetY) {
				GameCanvas2.scrollY--;
			}
		}

		// Integer division truncates toward zero, so negative child coordinates round toward tile
		// 0.
		x = (posX) / 16;
		y = (posY) / 16;

		// If tile coordinates changed, mark for screen update
		if (oldx != x || oldy != y) {
			sorted = false;
			GameCanvas2.needsSort = true;
		}

		// Update children
		if (kind == 34) {
			WorldObject entity;
			Enumeration entities = children.elements();
			while (entities.hasMoreElements()) {
				entity = (WorldObject) entities.nextElement();
				entity.update();
			}
		}
	}

	// Paint particular entity
	public final void paint(Graphics canvas) {
		paintAt(canvas, -GameCanvas2.scrollX, -GameCanvas2.scrollY, 0);
	}

	// Paint at coordinates with rotation
	private void paintAt(Graphics canvas, int rootX, int rootY, int rootDir) {
		int l_dir = (dir + rootDir) % 4;

		// Root coordinates
		int l_posX = posX * dirX[rootDir] - posY * dirY[rootDir];
		int l_posY = posX * dirY[rootDir] + posY * dirX[rootDir];

		// Screen coordinates of entity center
		int l_isoX = l_posX - l_posY;
		l_posY = (l_posX + l_posY) / 2;
		l_posX = l_isoX;

		l_posX += rootX;
		l_posY += rootY;

		if (sprite == null) {
			return;
		}
		if (kind == 128) {
			// Paint label and sprite
			int ticks = this.ticks;
			int frame = this.frame;

			// Effect 11 on an idle creature shows pose 2, timed by the effect
			if (spriteId % 128 >= 0x20 && frame == 0 && effectId == 11 && nextDir == -1) {
				frame = 2;
				ticks = effectTicks;
			}

			int frameId = -1;

			// Frame described by sprite user data
			if (sprite.userData != null) {
				// The state argument is 1 while walking, 0 for rest frame 0, and frame + 1
				// otherwise.
				frameId = lookupFrame(l_dir, nextDir != -1 ? 1 : ((frame == 0) ? 0 : (frame + 1)), ticks);
			}

			if (frame >= 2) {
				// Animated pose
				if (sprite.userData != null) {
					if (frameId == -1) {
						// User data lists the frames, first half for front, second for back
						int lh = sprite.userData.length / 2;
						// With 6 entries and l_dir 3, ticks 7 picks index 2 + 3 = 5.
						frameId = sprite.userData[(ticks / 3) % lh + (l_dir < 2 ? 0 : lh)];
					}
				} else {
					if (spriteId == 0 || spriteId == 0x080) {
						frameId = 6 + (ticks / 3) % 3 + ((l_dir < 2) ? 0 : 3);
					} else {
						if (spriteId == 0x040 || spriteId == 0x0c0) {
							// This pose runs on effectTicks rather than the movement ticks.
							frameId = walkFrames[(effectTicks / 3) % 4] + ((l_dir < 2) ? 0 : 3);
						} else if (spriteId == 3) {
							frameId = 8 + (ticks / 3) % 2 + ((l_dir < 2) ? 0 : 2);
						} else {
							if (l_dir < 2) {
								frameId = 0;
							} else if (spriteId == 0
									|| spriteId == 0x02
									|| spriteId == 0x04
									|| spriteId == 0x05
									|| spriteId == 0x080) {
								frameId = 3;
							} else {
								frameId = 4;
							}
						}
					}
				}
			} else {
				// Walking animation or static pose
				if (frameId == -1) {
					frameId = 0;
					if (l_dir >= 2) {
						// Back-facing frames
						if (sprite.userData != null && sprite.userData[0] == 0x010) {
							frameId = sprite.getFrameCount() / 2;
						} else {
							if (spriteId > 2
									&& (spriteId < 4 || spriteId >= 0x081)
									&& spriteId != 0x082
									&& spriteId < 0x084) {
								frameId = 4;
							} else {
								frameId = 3;
							}
						}
					}
					if (frame == 1) {
						if (spriteId >= 0xa && spriteId < 0x080) {
							frameId = (l_dir < 2) ? 6 : 7;
						} else {
							frameId += 3;
						}
					} else if (nextDir != -1) {
						// Walking animation
						frameId += walkFrames[(ticks / 3) % 4];
					}
				}
			}
			// Directions 0 and 1 share the front frames, and 2 and 3 share the back. Transform 2
			// mirrors 1 and 3.
			sprite.paintRegion(canvas,
					frameId,
					l_posX,
					l_posY + ((spriteId >= 257) ? (0) : 8),
					(l_dir == 0 || l_dir == 2) ? 0 : 2);

			int y = l_posY - 48;
			// Effect icon above the head, otherwise the label
			if (effectId != -1) {
				// The effect sheet holds three 16-pixel icons per row. Effect 4 is at column 1,
				// row 1, and the clip shows only that cell.
				canvas.setClip(l_posX - 8, y - 16 - 2, 16, 16);
				canvas.drawImage(GameCanvas2.smilesImage,
						l_posX - 8 - ((effectId % 3) << 4),
						y - 16 - 2 - ((effectId / 3) << 4),
						Graphics.LEFT | Graphics.TOP);

				// Counted per painted frame, so the icon lasts 100 repaints rather than 100
				// updates.
				effectTicks++;
				if (effectTicks >= 100) {
					effectId = -1;
				}
			} else if (GameCanvas2.notificationsOn) {
				// Green for the followed creature, orange for labels starting with '#', otherwise own color
				canvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				if (this == GameCanvas2.player) {
					canvas.setColor(0, 128, 0);
				} else if (label.length() != 0 && label.charAt(0) == '#') {
					canvas.setColor(0xff, 0x80, 0);
				} else {
					canvas.setColor(
							(color >> 16) & 0x0ff,
							(color >> 8) & 0x0ff,
							(color) & 0x0ff);
				}
				canvas.drawString(label, l_posX, y - GameCanvas.lineHeights[0] - 2, Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			// Composite creature: own sprite, then the children in its rotated frame
			int frame;
			// Frame 0 is front and 1 is back. When the first user-data byte is 25, the back is
			// frame 2 and frame + 1 is an overlay.
			if (l_dir < 2) {
				frame = 0;
			} else if (sprite.userData != null && sprite.userData[0] == 25) {
				frame = 2;
			} else {
				frame = 1;
			}
			sprite.paintRegion(canvas, frame, l_posX, l_posY + ((spriteId < 2) ? 8 : 0), (l_dir == 0 || l_dir == 2) ? 0 : 2);

			// Children are positioned relative to the rotated footprint corner
			int x = l_posX;
			int y = l_posY;
			// Shifts to the rotated footprint corner; tileWidth 3 adds 32 to x and 16 to y.
			if (l_dir == 1 || l_dir == 2) {
				x += ((orientX - 1) << 4);
				y += (((orientX - 1) << 4) / 2);
			}
			if (l_dir == 2 || l_dir == 3) {
				x -= ((orientY - 1) << 4);
				y += (((orientY - 1) << 4) / 2);
			}

			// Paint children
			WorldObject entity;
			Enumeration entities = children.elements();

			while (entities.hasMoreElements()) {
				entity = (WorldObject) entities.nextElement();
				((Creature) entity).paintAt(canvas, x, y, l_dir);
			}
			if (sprite.userData != null && sprite.userData[0] == 25) {
				// Second layer drawn over the children
				sprite.paintRegion(canvas, frame + 1, l_posX, l_posY, (l_dir == 0 || l_dir == 2) ? 0 : 2);
			}
		}
	}

	// Apply a modification record read from the stream
	public final void applyModification(InputStream stream) throws IOException {
		// Modification code
		int t = DataIo.readUnsignedByte(stream);
		System.out.println("Modification code " + this + " " + t + " " + kind + " " + id);
		if (t == 0) {
			// Walk to tile, then rest with the given frame and direction
			int l_x = DataIo.readUnsignedByte(stream);
			int l_y = DataIo.readUnsignedByte(stream);
			// Byte tile coordinates limit this code to tiles 0..255.
			targetX = l_x << 4;		// X of tile multiplied by 16
			targetY = l_y << 4;		// Y of tile multiplied by 16
			restFrame = DataIo.readUnsignedByte(stream);		// Frame
			nextDir = DataIo.readUnsignedByte(stream);		// Direction
			return;
		}
		if (t == 1) {
			// Show effect
			effectTicks = 0;
			effectId = DataIo.readUnsignedByte(stream);
			return;
		}
		if (t == 2) {
			// Set target tile
			targetX = (DataIo.readUnsignedShort(stream) << 4);
			targetY = (DataIo.readUnsignedShort(stream) << 4);
			System.out.println("Move to " + targetX + " " + targetY);
			return;
		}
		if (t == 3) {
			// Movement of person or creature
			prevX = posX;
			prevY = posY;
			ticks = 0;
			// Codes 3 and 7 carry half-pixels, so 40 becomes 80 pixels, the start of tile 5.
			targetX = (DataIo.readUnsignedShort(stream) << 1);
			targetY = (DataIo.readUnsignedShort(stream) << 1);
			System.out.println("Move " + prevX + " " + prevY + " -> " + targetX + " " + targetY);

			// Direction in degrees, to the nearest quarter turn (90 gives 1), which is always
			// within half a turn of the current direction
			nextDir = (DataIo.readUnsignedShort(stream) + 45) / 90 % 4;
			while (nextDir > dir + 180) {
				dir += 360;
			}
			while (nextDir < dir - 180) {
				dir -= 360;
			}
			return;
		}
		if (t == 4) {
			// Walk to tile, then face the given direction
			targetX = (DataIo.readUnsignedShort(stream) << 4);
			targetY = (DataIo.readUnsignedShort(stream) << 4);
			nextDir = DataIo.readUnsignedByte(stream);
			// Only kind 128 records carry the rest frame byte, so the record length depends on the
			// kind.
			if (kind == 128) {
				// Frame
				restFrame = DataIo.readUnsignedByte(stream);
			}
			return;
		}
		if (t == 5) {
			// Change view and request the new sprite
			release();
			spriteId = DataIo.readUnsignedShort(stream);
			ObjectLoader.requestLoad(128, spriteId, spriteId, this);
			return;
		}
		if (t == 6) {
			// Set target tile and direction, stop walking
			targetX = (DataIo.readUnsignedShort(stream) << 4);
			targetY = (DataIo.readUnsignedShort(stream) << 4);
			dir = DataIo.readUnsignedByte(stream);
			nextDir = -1;
			return;
		}
		if (t == 7) {
			// Set target position
			targetX = (DataIo.readUnsignedShort(stream) << 1);
			targetY = (DataIo.readUnsignedShort(stream) << 1);
			return;
		}
		if (t == 8) {
			// Attach to parent
			linkTo(DataIo.readInt(stream));
			return;
		}
		if (t == 9) {
			// Detach from parent
			linkTo(-1);
		}
	}

	// Attach creature to the entity with the specified id, or detach when id is -1
	private void linkTo(int id) {
		System.out.println("Link " + this.id + " " + parent + " with " + id);
		if (id == -1) {
			// Convert position from parent's rotated coordinates to world coordinates
			int fx = posX * dirX[parent.dir] - posY * dirY[parent.dir];
			int fy = posX * dirY[parent.dir] + posY * dirX[parent.dir];
			posX = fx;
			posY = fy;

			posX += ((Creature) parent).posX;
			posY += ((Creature) parent).posY;
			if (parent.dir == 1 || parent.dir == 2) {
				posX += ((parent.orientX - 1) << 4);
			}
			if (parent.dir == 2 || parent.dir == 3) {
				posY += ((parent.orientY - 1) << 4);
			}

			x = posX / 16;
			y = posY / 16;

			// Stop moving
			nextDir = -1;
			dir = (dir + parent.dir) % 4;
			((Creature) parent).children.removeElement(this);
			parent = null;

			GameCanvas.gameScreen.addObject(this);
			return;
		}
		// Otherwise parent should have been already loaded and added to collection
		WorldObject entity;
		// The parent must already be in the top-level list and be a Creature; otherwise this logs
		// and stays unlinked.
		if ((entity = GameCanvas.gameScreen.findObject(id)) != null
				&& entity instanceof Creature) {
			((Creature) entity).children.addElement(this);
			this.parent = (Creature) entity;

			// Wraps the facing into 0..3: dir 1 under parent direction 3 gives 2.
			dir -= entity.dir;
			if (dir < 0) {
				dir += 4;
			}

			// Convert world coordinates into the parent's rotated coordinates
			posX -= ((Creature) entity).posX;
			posY -= ((Creature) entity).posY;
			System.out.println("Was " + posX + " " + posY);
			if (parent.dir == 1 || parent.dir == 2) {
				posX -= ((parent.orientX - 1) << 4);
			}
			if (parent.dir == 2 || parent.dir == 3) {
				posY -= ((parent.orientY - 1) << 4);
			}
			System.out.println("Now2 " + posX + " " + posY);
			// Rotates by minus the parent's facing. For parent direction 1, (0,16) becomes (16,0).
			int fx = posX * dirX[entity.dir] + posY * dirY[entity.dir];
			int fy = -posX * dirY[entity.dir] + posY * dirX[entity.dir];
			posX = fx;
			posY = fy;
			System.out.println("Now " + posX + " " + posY);

			this.x = posX / 16;
			this.y = posY / 16;
			// The next updates walk the child to the parent's local origin, then face direction 0.
			targetX = 0;
			targetY = 0;
			nextDir = 0;

			// Remove from the top-level object list
			GameCanvas.gameScreen.removeObject(this.id, false);
			return;
		}
		Connection.log("Cannot join " + entity);
	}

	// Find child with specified id
	public final WorldObject findChild(int id) {
		// Non-composites have no child list.
		if (children == null) {
			return null;
		}

		Enumeration enumeration = children.elements();
		WorldObject child;
		while (enumeration.hasMoreElements()) {
			child = (WorldObject) enumeration.nextElement();
			if (child.id == id) {
				return child;
			}
		}

		return null;
	}

	public final void onObjectLoaded(int typeIndex, int objectId, Object data) {
		// Only the first delivery marks the screen for redraw.
		if (this.sprite == null) {
			sorted = false;
			GameCanvas2.needsSort = true;
		}
		this.sprite = (Sprite) data;
	}
}
