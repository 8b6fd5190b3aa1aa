package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A static map object. `type` selects both the wire layout in readFields() and the loader bank used.
 */
public final class MapSprite extends WorldObject implements Listener {
	private Image image;

	
	MapSprite() {		
	}
	
	
	public final void readFields(InputStream in) throws IOException {
		System.out.println("Static " + type);
		// load position
		objectId = StreamUtil.readInt(in);
		// Positions arrive in tiles and are stored in world units.
		posX = StreamUtil.readUnsignedShort(in) * GameCanvas2.gridWidth;
		posY = StreamUtil.readUnsignedShort(in) * GameCanvas2.gridWidth;
				
		if (type == 8) {
			// floor static
			layer = StreamUtil.readUnsignedByte(in);
			posZ = -GameCanvas2.gridWidth;
			height = 1;
			load();
		} else if (type == 9) {
			// wall
			int buf = StreamUtil.readUnsignedByte(in);
			// The low 2 bits hold the rotation and the upper 6 bits hold the extent. For example,
			// buf 21 gives rotation 1 and rotB 5.
			setRotation(buf & 3);
			if (rotation == 0 || rotation == 2) {
				rotA = buf >> 2;
				rotB = 0;
			} else {
				rotA = 0;
				rotB = buf >> 2;
			}
			layer = StreamUtil.readUnsignedByte(in);
			load();
		} else if (type == 11) {
			// decoration
			int buf = StreamUtil.readUnsignedByte(in);
			setRotation(buf & 3);
			frame = buf >> 2;
			layer = StreamUtil.readUnsignedShort(in);
			load();
		} else if (type == 15 || type == 16) {
			// starflowers or obstacles
			posZ = StreamUtil.readSignedByte(in) * GameCanvas2.gridWidth;
			int buf = StreamUtil.readUnsignedByte(in);
			setRotation(buf & 3);
			frame = buf >> 2;
			layer = StreamUtil.readUnsignedShort(in);
			load();
		} else if (type == 64) {
			// audio position
			frame = StreamUtil.readUnsignedByte(in);
			// Audio markers return early, so they get no random animation start and no loader
			// request.
			animTime = 0;
			sprite = GameCanvas.audio;
			return;
		}
		
		// random animation time
		animTime = Math.abs(new Random().nextInt()) % 32;
	}


	public final void setLayer(int layer) {
		// check floor was not rotated and its layer changed
		if (type == 8) {
			// Floors are always reset to one tile below ground with height 1, matching readFields().
			posZ = -GameCanvas2.gridWidth;
			this.height = 1;
		}
		super.setLayer(layer);
	}


	/**
	 * Bank numbers are 8→0, 9→1, 11→2 and 15/16→4. unload() must use the same mapping.
	 */
	public final void load() {
		// request loading
		if (type == 11)
			Loader.load(2, layer, layer, this);
		else if (type == 15 || type == 16)
			Loader.load(4, layer, layer, this);
		else if (type == 8)
			Loader.load(0, layer, layer, this);
		else if (type == 9)
			Loader.load(1, layer, layer, this);
	}


	public final void unload() {
		// unload all data		
		if (type == 8)
			Loader.loadDefault(0, layer, this);
		else if (type == 9)
			Loader.loadDefault(1, layer, this);
		else if (type == 11)
			Loader.loadDefault(2, layer, this);
		else if (type == 15 || type == 16)
			Loader.loadDefault(4, layer, this);
	}

	
	public final void update(int time) {
		// update state
		super.update(time);
		
		// update animation time
		animTime += time;
	}
	
	
	public final void paint(Graphics g) {
		// check data was loaded or drawing flowers
		if (sprite == null && image == null)
			return;
		
		if (type == 8 && image != null) {
			// check image frames number
			int y = 0;
			int h = image.getHeight();
			// Floor images at least two tiles tall hold frames stacked vertically, at most 4, each
			// shown for 200 ms. With gridWidth 32 and height 96, there are 3 frames of 32 px.
			if (h >= (GameCanvas2.gridWidth << 1)) {
				// calculate number of frames on picture
				int nf = h / GameCanvas2.gridWidth;
				int n = Math.min(4, nf);
				
				// offset to current frame
				y = (GameCanvas.elapsedTime / 200) % n;
				h /= n;
			}
			
			// paint floor
			final int sx = posX - posY - GameCanvas.scrollX;
			final int sy = (posX + posY) / 2 - GameCanvas.scrollY;			
			if (sy >= GameCanvas2.height || (sy + (rotA + rotB) * GameCanvas2.gridWidth / 2) <= 0)
				return;
			
			final int dy = sy + (GameCanvas2.gridWidth - h) / 2;
			if (sx - rotB * GameCanvas2.gridWidth >= GameCanvas2.width || sx + rotA * GameCanvas2.gridWidth < 0)
				return;
			
			// The clip shows only one frame's height, and the image is shifted up by y frames.
			g.setClip(0, dy, GameCanvas2.width, h);
			g.drawImage(image, sx, dy - y * h, Graphics.HCENTER | Graphics.TOP);
		} else if (type == 9) {
			Main.game.showMessage(16, "Deprecated object: " + objectId);
		} else if (type == 11 || type == 15 || type == 16 || (type == 8 && image == null)) {
			// get sprite position and mirroring
			final int x = screenX();
			final int y = screenY(false);
			int mirrored = rotation;
			
			// check selection (static at offset)
			boolean selected = false;
			// Sprite frame data uses 6 ints per frame: source x, source y, width, height, offset x
			// and offset y. Picking tests the first frame's box.
			if (GameCanvas.selectedSprite != null && sprite.getShift(0) >= (GameCanvas2.gridWidth << 1) && GameCanvas.pickX < posX && GameCanvas.pickY < posY) {
				final int dx = GameCanvas.pickX - posX;
				final int dy = GameCanvas.pickY - posY;
				final int sx = (dx - dy) >> 2;
				final int sy = (dx + dy) >> 2;
				
				// check pick position
				selected = sx >= sprite.frames[4] && sy >= sprite.frames[5] && sx - sprite.frames[4] < sprite.frames[2]
				          && sy - sprite.frames[5] < sprite.frames[3];
			}			

			// draw outline
			if ((selected || (frame >= 61 && frame <= 63)) && (frame == 0 || (GameCanvas.elapsedTime / 800) % 2 == 0)) {
				// Outlines blink off every other 800 ms, except when frame is 0. Frames 61, 62 and
				// 63 pick yellow, orange and red.
				
				g.setColor(frame == 62 ? 0x80FF8000 : (frame == 63 ? 0x80FF0000 : (frame == 61 ? 0x80FFFF00 : 0x80000000)));
				paintOutline(g, false);				
			}
			
			// A picked sprite draws only its outline.
			if (selected)
				return;

			// calculate animation frame
			int animFrame = -1;
			if (type == 11) {
				if (layer == 44) {
					// fixed six-frame animation
					animFrame = (animTime / 100) % 6;
				} else if (layer == 13 || layer == 14 || layer == 15 || layer == 31 || layer == 50) {
					// no animation for some decors
					animFrame = frame;
				} else if (sprite.extraData != null) {
					// check loop for defined animation
					animFrame = getFrameIndex(rotation, this.frame, animTime);
					if (animFrame < 0 && sprite.extraData.length > 2) {
						if (sprite.extraData[2] == 0)
							animFrame = frame;
						else
							animFrame = (animTime + sprite.extraData[2]) % (sprite.getFrameCount() * 100) / 100;
					}
				}
			}
			
			// select common animation
			if (animFrame == -1)
				animFrame = (animTime / 100) % sprite.getFrameCount();
			
			// draw sprite
			sprite.drawFrame(g, animFrame, x, y, mirrored == 0 || mirrored == 2 ? 0 : 2);
			
			// draw position point
			g.setColor(0xFFFFFFFF);
			paintMarker(g, x, y);
		} else if (type == 64) {
			// audio position
			final int sx = posX - posY - GameCanvas.scrollX;
			final int sy = (posX + posY) / 2 - GameCanvas.scrollY;
			if (moveDuration != -1) {
				// draw line from the interpolated position
				g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
				// The marker line lags moveElapsed by 100 ms, clamped at 0. With moveDuration 1000
				// and moveElapsed 600, t is 500, which is the midpoint.
				int t = Math.max(0, moveElapsed - 100);
				int rest = moveDuration - t;
				int px = (startX * rest + endX * t) / moveDuration;
				int py = (startY * rest + endY * t) / moveDuration;
				int lx = px - py - GameCanvas.scrollX;
				int ly = (px + py) / 2 - GameCanvas.scrollY;
				g.setColor(0xFFA08080);
				g.drawLine(lx, ly, sx, sy);
			}
			
			// draw sprite frame without mirroring
			int index = getFrameIndex(0, frame, animTime) * 6;
			if (index >= 0 && index < sprite.frames.length) {
				int fx = sx + sprite.frames[index + 4];
				int fy = sy + sprite.frames[index + 5];
				if (fx >= GameCanvas2.width || fy >= GameCanvas2.height)
					return;
				
				int fw = sprite.frames[index + 2];
				int fh = sprite.frames[index + 3];
				if (fx + fw <= 0 || fy + fh <= 0)
					return;
				
				g.setClip(fx, fy, fw, fh);
				g.drawImage(sprite.sheet, fx - sprite.frames[index], fy - sprite.frames[index + 1], Graphics.TOP | Graphics.LEFT);
			}
		}
	}


	// *************************************************************************
	// **************************************** Network command listeners ******
	// *************************************************************************
	public final void handleProperty(int cmd, InputStream in) throws IOException {
		// The old layer is unloaded before the new one is read, so its loader slot is returned
		// first.
		if (cmd == 5) {
			// unload previous data
			unload();

			// load object layer
			this.layer = StreamUtil.readUnsignedShort(in);
			this.animTime = 0;
			load();
		} else 
			super.handleProperty(cmd, in);
	}
	
	
	public final int getDefaultType() {
		// Floors are a draw class of their own, below everything else.
		return type == 8 ? 1 : super.getDefaultType();
	}


	/**
	 * The first data delivered changes the footprint, so the object is sorted again: `settled`
	 * becomes false.
	 */
	public final void onLoaded(int type, int i, Object data) {
		// check data was not loaded and set unsettled state
		if (image == null && sprite == null)
			settled = false;			
				
		// check image or sprite type
		if (data instanceof Image)
			image = (Image) data;
		else if (data instanceof Sprite) {
			sprite = (Sprite) data;
			
			if (sprite != null)
				applyUserData();
		} else {
			// Any other data is expected to be an array with the image at index 1. Anything else
			// throws ClassCastException.
			Object[] od = (Object[]) data;
			image = (Image) od[1];
		}
	}
}
