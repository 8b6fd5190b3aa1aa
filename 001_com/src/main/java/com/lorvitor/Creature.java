/*
 * Represents a placed world object that is read from a binary record. It can be a plain object, a
 * container holding nested creatures (types 32 to 35, kept as 34), or a labelled object (types 128
 * and 129, kept as 128). readFields decodes the record and calls load, which asks Loader for the
 * sprite and overlay image; the results arrive later through onLoaded, and unload releases them.
 * Containers own a children vector that update, paintAt and setRotation walk, and handleProperty
 * applies changes such as joins, unlinks and overlay swaps. Painting projects grid coordinates to
 * isometric screen positions and draws a name label or effect icon above the sprite.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature extends WorldObject implements Listener {

	/**
	 * Index of the effect icon drawn above the object, or -1 for none.
	 */
	private int effectId = -1;
	private int effectTime;

	/**
	 * Label color packed as 0xRRGGBB.
	 */
	private int color = 0xFF0000;
	private Image image;
	/**
	 * Image id requested through Loader type 17, or -1 when there is none.
	 */
	private int overlayId = -1;
	String label = new String();
	private Vector children;

	/**
	 * Owning container while nested; for type 128 the position getters report the container's
	 * position instead.
	 */
	WorldObject container;
	/**
	 * Unit steps for the four quarter-turn rotations, used to rotate grid coordinates in paintAt
	 * and setRotation.
	 */
	private final static int[] dirY = { 0, 1, 0, -1 };
	private final static int[] dirX = { 1, 0, -1, 0 };

	Creature() {
	}

	public final void setLayer(int layer) {
		System.out.println("Creature.view " + layer);
		// Type 34 starts with an empty child list, replacing any earlier one.
		if (type == 34)
			children = new Vector();
		super.setLayer(layer);
	}

	/**
	 * Decodes one record chosen by type; every branch reads an int id and two unsigned shorts of
	 * position, and rotA and rotB are reset to 1 first.
	 */
	public final void readFields(InputStream in) throws IOException {
		rotA = 1;
        rotB = 1;		
		
		// Records of the remaining types carry only an id and a position, and they also center the
		// view on that position.
		if (type != 32 && type != 33 && type != 34 && type != 35 && type != 128 && type != 129) {
			objectId = StreamUtil.readInt(in);
			int x = StreamUtil.readUnsignedShort(in);
			int y = StreamUtil.readUnsignedShort(in);
			placeAt(x, y, 0);
            currentFrame = 0;
            setRotation(0);

			// Isometric projection of the cell minus half the screen, e.g. x 5, y 3, gridWidth 32
			// and width 240 give scrollX 2*32 - 120 = -56.
			GameCanvas.scrollX = (x - y) * GameCanvas2.gridWidth - GameCanvas2.width / 2;
			GameCanvas.scrollY = (x + y + 1) * GameCanvas2.gridWidth / 2 - GameCanvas2.height / 2;
		} else if (type == 32 || type == 33 || type == 34 || type == 35) {
			objectId = StreamUtil.readInt(in);
			// Only type 35 carries a height byte; the others use 0.
			placeAt(StreamUtil.readUnsignedShort(in), StreamUtil.readUnsignedShort(in), (type == 35) ? StreamUtil.readUnsignedByte(in) : 0);
			// The low two bits are the rotation and the rest is the frame index, e.g. 13 gives
			// rotation 1 and frame 3.
			int dir = StreamUtil.readUnsignedByte(in);
			setRotation(dir & 3);
            frame = dir >> 2;
			layer = StreamUtil.readUnsignedByte(in);

			children = new Vector();

			// Type 33 holds exactly one nested object, while types 34 and 35 hold a count byte
			// followed by that many objects; each one is treated as a Creature and points back to
			// this container.
			if(type == 33){
				WorldObject obj = readObject(in);
				((Creature)obj).container = (WorldObject)this;
				children.addElement(obj);
			} else if (type == 34 || type == 35) {
				int count = StreamUtil.readUnsignedByte(in);
				System.out.println("Container " + count);
				for (int i = 0; i < count; i++) {
					WorldObject obj = readObject(in);
					if(obj == null)
						continue;
					((Creature)obj).container = (WorldObject)this;
					children.addElement(obj);
				}
			}
			// All container variants are handled as type 34 from here on, so load requests sprite
			// type 32.
			type = 34;
			load();
		} else {
			
			objectId = StreamUtil.readInt(in);
			placeAt(StreamUtil.readUnsignedShort(in), StreamUtil.readUnsignedShort(in), (type == 129) ? StreamUtil.readUnsignedByte(in) : 0);

			int var = StreamUtil.readUnsignedByte(in);
			setRotation(var & 3);
			currentFrame = frame = var >> 2;
			
			label = StreamUtil.readShortString(in);
			layer = StreamUtil.readUnsignedShort(in);

			// The low 16 bits come first, then the high byte, e.g. 0x00FF followed by 0x12 gives
			// 0x1200FF.
			color = StreamUtil.readUnsignedShort(in) | (StreamUtil.readUnsignedByte(in) << 16);

			// The overlay id is an optional trailer, read only when bytes remain.
			if (in.available() != 0)
				overlayId = StreamUtil.readInt(in);

			// Type 129 differs only by its height byte, so it is handled as type 128 from here on.
			type = 128;
			load();
		}
		System.out.println("Creature " + type + " " + objectId + " " + posX + " " + posY + " " + rotation+ " " + label + " " + layer + " " + sprite);
	}
    
	/**
	 * Requests go through Loader, so the sprite usually arrives later in onLoaded; the layer
	 * doubles as the id passed back to onLoaded. If a sprite is already present, its user data is
	 * applied at once.
	 */
	public final void load() {
		if (type == 128) {
			Loader.load(128, layer, layer, this);

			if (overlayId != -1)
				Loader.load(17, overlayId, overlayId, this);
		} else if (type == 34) {
			Loader.load(32, layer, layer, this);			
		}
		if(sprite != null)
			applyUserData();
	}

	/**
	 * Each loadDefault queues a release that lowers the reference count of the matching cache
	 * slot.
	 */
	public final void unload() {
		if (type == 128) {
			Loader.loadDefault(128, layer, this);
			if (overlayId != -1)
				Loader.loadDefault(17, overlayId, this);
		} else if (type == 34) {
			Loader.loadDefault(32, layer, this);
		}
	}

	public final int[] getPosition() {
		// A type 128 object inside a container takes the container's position.
		if (container != null && type == 128)
			return new int[] { container.posX, container.posY };
		return new int[] { posX, posY };
	}
	public final int getX() {
		if (container != null && type == 128)
			return container.posX;
		return posX;
	}
	public final int getY() {
		if (container != null && type == 128)
			return container.posY;
		return posY;
	}

	public final void update(int delta) {
    	int x = posX, y = posY;

		super.update(delta);
		animTime += delta;
		// The effect icon expires 5000 ms after handleProperty code 1 set it.
		if (effectId != -1) {
			effectTime += delta;
			if (effectTime >= 5000)
				effectId = -1;
		}

		// Points the selection at this instance whenever it carries the selected object id.
		if (GameCanvas.selectedSprite != null && GameCanvas.selectedSprite.objectId == objectId) {
			GameCanvas.selectedSprite = (Creature) this;
		}
		
		// Container children are updated here by their container.
		if (type == 34) {
			Enumeration subs = children.elements();
			while (subs.hasMoreElements()) {
				WorldObject subobj = (WorldObject)subs.nextElement();
				subobj.update(delta);
			}
		}
	}

	public final void paint(Graphics g) {
		paintAt(g, -GameCanvas.scrollX, -GameCanvas.scrollY, 0);
	}

	/**
	 * Draws at the grid position rotated by center quarter turns and projected isometrically, e.g.
	 * posX 10, posY 4, posZ 0 and center 0 give dx shiftX + 6 and dy shiftY + 7. Containers call
	 * this on each child with their own screen point and direction.
	 */
	private void paintAt(Graphics g, int shiftX, int shiftY, int center) {
		int d = (rotation + center) % 4;
		int x = posX * dirX[center] - posY * dirY[center];
		int y = posX * dirY[center] + posY * dirX[center];
		int dx = shiftX + x - y;
		int dy = shiftY + (x + y - posZ) / 2;
        if(sprite == null)
            return;
		// While moving, the current animation frame is used instead of the stored frame.
		int f = (moveDuration != -1) ? currentFrame : frame;

		if (type == 128) {
			int el = animTime;
            int frame2 = 0;

            if (sprite.extraData != null){
        		// While moving, the animation step follows the remaining Manhattan distance to the
        		// target rather than elapsed time, e.g. distance 4 with gridScale 2 gives 80.
        		el = (moveDuration != -1)?(Math.abs(posX - endX) + Math.abs(posY - endY)) * 40 / GameCanvas2.gridScale:animTime;
                frame2 = getFrameIndex(d, f, el);
            }
            
			// Layers below 257 are drawn half a grid cell lower.
			if (layer < 257)
				dy += GameCanvas2.gridWidth/2;
            if(frame2 != -1)
                sprite.drawFrame(g, frame2, dx, dy, (d == 0 || d == 2)?0:2);
		} else {
        	int el = (moveDuration != -1)?(Math.abs(posX - endX) + Math.abs(posY - endY)) * 40 / GameCanvas2.gridScale:animTime;
		    int frame2 = getFrameIndex(d, f, el);
			sprite.drawFrame(g, frame2, dx, dy, (d == 0 || d == 2)?0:2);
			
			int px = dx, py = dy;
			
			// For directions 1 and 2 the child anchor moves rotA - 1 cells right and half a cell
			// down per cell; for directions 2 and 3 it moves rotB - 1 cells left and down. With
			// both values at 1 it stays on the sprite.
			if(d == 1 || d == 2){
				px += (rotA - 1) * GameCanvas2.gridWidth;
				py += (rotA - 1) * GameCanvas2.gridWidth / 2;
			}
			if(d == 2 || d == 3){
				px -= (rotB - 1) * GameCanvas2.gridWidth;
				py += (rotB - 1) * GameCanvas2.gridWidth / 2;
			}
			
	        Enumeration enum1 = children.elements();
	        while (enum1.hasMoreElements()) {
	    		Creature subobj = (Creature)enum1.nextElement();
	    		subobj.paintAt(g, px, py, d);
	    	}

	        // Sprites whose extraData starts with 21 or 22 draw the next frame again after the
	        // children, so that frame covers them.
	        if(sprite.extraData != null  && (sprite.extraData[0] == 21 || sprite.extraData[0] == 22)){
				sprite.drawFrame(g, frame2 + 1, dx, dy, (d == 0 || d == 2)?0:2);
	        }
		
		}

		int ty = dy - sprite.getShift(0) - 2;
		// Floating text takes precedence, then an effect icon (never for effect 15), and otherwise
		// the name label.
		if (!drawFloatingText(g, dx, ty)) {
			if (effectId != -1 && effectId != 15 && GameCanvas.backImage != null) {
				// backImage holds four icons per row, e.g. effectId 6 is clipped from column 2,
				// row 1.
				int sz = GameCanvas.backImage.getWidth() / 4;
				g.setClip(dx - sz / 2, ty - sz, sz, sz);
				g.drawImage(GameCanvas.backImage, dx - sz / 2 - (effectId % 4) * sz, ty - sz
						- (effectId / 4) * sz, Graphics.LEFT | Graphics.TOP);
			} else if (GameCanvas.showNames && label != null) {
				g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
				// Labels beginning with '#' are drawn orange whatever the color field holds.
				if (label.length() != 0 && label.charAt(0) == '#')
					g.setColor(255, 128, 0);
				else
					g.setColor(color >> 16 & 255, color >> 8 & 255, color & 255);
				ty -= GameCanvas2.fontHeights[0];
				g.drawString(label, dx, ty, Graphics.TOP | Graphics.HCENTER);
				if (image != null)
					g.drawImage(image, dx, ty, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Applies a change code read from the stream: 1 sets an effect icon, 5 swaps the sprite layer,
	 * 8 adds a nested object, 9 releases a child to the map and 17 replaces the overlay image;
	 * other codes go to the superclass.
	 */
	public final void handleProperty(int var, InputStream in) throws IOException {
		System.out.println("Modification code " + this + " " + var + " " + type + " "
				+ objectId);
		if (var == 1) {
			effectTime = 0;
			effectId = StreamUtil.readUnsignedByte(in);
		} else if (var == 5) {
			// The sprite of the old layer is released before the new one is requested.
			Loader.loadDefault(128, layer, this);
			layer = StreamUtil.readUnsignedShort(in);
			Loader.load(128, layer, layer, this);
		} else if (var == 8) {
			System.out.println("Join");
			WorldObject subobj = readObject(in);
			if (subobj != null) {
				// The joined object leaves the screen's sprite list and is then updated and drawn
				// by this container.
				GameCanvas2.gameScreen.removeSprite(subobj.objectId);
				((Creature)subobj).container = (WorldObject)this;
				children.addElement(subobj);
			}
		} else if (var == 9) {
			Creature subobj = (Creature)findChildById(StreamUtil.readInt(in));
			if (subobj == null)
				return;
			System.out.println("Unlink " + subobj.objectId);
			children.removeElement(subobj);
			subobj.container = null;
			// The released child takes this container's position and rotation before it rejoins
			// the screen.
			subobj.posX = posX;
			subobj.posY = posY;
            subobj.setRotation(rotation);
			GameCanvas2.gameScreen.addSprite(subobj);
		} else if (var == 17) {
			int imageId = StreamUtil.readInt(in);
			// Releases the previous overlay and clears the image until the new one arrives in
			// onLoaded; an id of -1 just removes it.
			if (overlayId != -1)
				Loader.loadDefault(17, overlayId, this);

			overlayId = imageId;
			image = null;

			if (imageId != -1)
				Loader.loadObject(17, imageId, imageId, this);
		} else {
			super.handleProperty(var, in);
		}
	}

	/**
	 * Linear search of the children by object id; returns null when none match or when there is no
	 * list.
	 */
	public final WorldObject findChildById(int objectId) {
		if (children == null)
			return null;
        Enumeration enumeration = children.elements();
        WorldObject child = null;
        
        while(enumeration.hasMoreElements()) {
        	child = (WorldObject)enumeration.nextElement();
        	if(child.objectId == objectId)
        		return child;
        }	 		
		return null;
	}

	/**
	 * Unloads and removes the children that have the given id.
	 */
	public final void removeChildById(int objectId) {
		if (children == null)
			return;
        Enumeration enumeration = children.elements();
        WorldObject child = null;
        int i = 0;
        while(enumeration.hasMoreElements()) {
        	child = (WorldObject)enumeration.nextElement();
	    	if(child.objectId == objectId){
	    		System.out.println("Found in container " + this);
	    		child.unload();
	    		children.removeElementAt(i);
	    	}
    		i++;
        }
	}

	/**
	 * Runs on the Loader worker thread, with id equal to the layer argument of the request. A
	 * sprite replaces the current one, while an image is kept only if its id still matches the
	 * current overlay, so a stale overlay result is ignored.
	 */
	public final void onLoaded(int type, int id, Object data) {
		if(data instanceof Sprite){		
			if (sprite == null)
				settled = false;
			sprite = (Sprite) data;
			if(sprite != null) {
				applyUserData();
			}
		} else if((data instanceof Image) && id == overlayId) {
			image = (Image) data;
		}
	}
	
    final void setRotation(int rotation){
        super.setRotation(rotation);
        
        // keep children sorted by their depth in the rotated view
        if(children != null){
            // Adjacent-swap sort on the rotated depth x' + y'. After a swap it steps back one pair
            // (i - 2 plus the loop increment) to recheck, so lower depths come first; with
            // rotation 1 the key is posX - posY.
            for(int i = 1; i < children.size(); i++){
            	WorldObject el1 = (WorldObject)children.elementAt(i - 1);
            	WorldObject el2 = (WorldObject)children.elementAt(i);
        		if(el1.posX*dirX[rotation] - el1.posY*dirY[rotation] + el1.posX*dirY[rotation] + el1.posY*dirX[rotation] > 
                           el2.posX*dirX[rotation] - el2.posY*dirY[rotation] + el2.posX*dirY[rotation] + el2.posY*dirX[rotation]){
            		children.setElementAt(el2, i - 1);
            		children.setElementAt(el1, i);
    		
            		if(i != 1){
            			i = i - 2;
            		}
            	}
            }
        }
    }	
}
