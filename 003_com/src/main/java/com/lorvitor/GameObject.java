/*
 * Builds a map object from a binary record and draws it each frame. The constructor reads a kind
 * byte, an int id and two unsigned shorts shifted left by 5, so positions carry 32 units per grid
 * cell, then fields that depend on the kind. Kinds 1 to 3 load a Tileset from /data and share it
 * through GameCanvas.gameScreen.tilesetCache. paint advances elapsed by GameView.frameDelta, moves
 * drawX/drawY toward a pending target, projects to isometric screen space and draws ground tiles,
 * ui.png icons or sprite frames with a bar and label. update applies server actions that start
 * moves or change progress or track.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameObject {
	int kind;
	int id;
	int x;
	int y;
	
	int width;
	int height;

	private int imageIndex;
	private int mode;
	private String label;
	private int progress; // percentage out of 100
	private int progressDelta;
	private int flashTime = 1000;
	private int targetTrack; // animation track to switch to
	int team = -1; // team index
	

	// RESOURCES
	private byte[] tiles; // ground tiles 8x8
	/**
	 * userData[0] and userData[1] hold width and height in cells; from index 2 follow tracks, each
	 * a delay byte, a frame-count byte and that many frame numbers. frameOffset points at the
	 * current track's delay byte.
	 */
	private Tileset sprites;

	// per current instance in the location 
	private int frameOffset = 2;
	/**
	 * Milliseconds since the current move started, advanced in paint; kinds 16 and 17 also use it
	 * as an idle timer.
	 */
	private int elapsed = 0;
	int drawX; // interpolated position while moving
	int drawY;
	private int targetX = -1; // target X/Y for move (-1 is on place)
	private int targetY;
	
	/**
	 * Move length in milliseconds, set by update as 100 times a byte, so a byte of 5 gives 500 ms.
	 */
	private int duration = 1000;
	
	// builds a kind 3 object with the given image index
	static GameObject createFromByte(int b) {
		try {
			// Kind 3 record in the order the constructor reads it: id -1, position 0,0, image
			// index b, team -1, zero-length label, progress 100. That is 16 bytes.
			ByteArrayInputStream in = new ByteArrayInputStream(new byte[]{3,-1,-1,-1,-1,0,0,0,0,(byte)b,-1,-1,-1,-1,0,100});
			
			GameObject newObject = new GameObject(in);
			in.close();
			return newObject;
		} catch (Exception ex) {
			ex.printStackTrace();
			// A read or load failure yields null, so callers must check the result.
			return null;
		}
	}
	
	
	GameObject(InputStream in) throws IOException {
		kind = DataIO.readUnsignedByte(in);
		id = DataIO.readInt(in);
		
		// Example: a stored 3 becomes 96; drawX starts equal so an idle object draws at its
		// position.
		drawX = x = DataIO.readUnsignedShort(in) << 5;
		drawY = y = DataIO.readUnsignedShort(in) << 5;
		
		System.out.println("GameObject "+kind+" "+id+" "+x+" "+y);
		
		Tileset cachedSprites = null;
		
		if (kind == 0) {
			
			// ground
			tiles = new byte[8*8];
			// Sixty-four tile indices, row by row; paint reads index x + y*8.
			in.read(tiles);
			
			width = 256;
			height = 256;
			
		} else if (kind == 1) {
			
			// load file by index
			imageIndex = DataIO.readUnsignedByte(in);
			progress = 0;
			sprites = Tileset.load("/data/r"+imageIndex+".img");
			
			// Cell sizes from the tileset header, scaled by 32 to match the coordinate units.
			width = sprites.userData[0] << 5 ;
			height = sprites.userData[1] << 5 ;
			
		} else if (kind == 2) {
			
			// animate/move
	
			mode = DataIO.readUnsignedByte(in);
			targetTrack = DataIO.readUnsignedByte(in);
  			
			// load file by index
			imageIndex = DataIO.readUnsignedByte(in);
			team = DataIO.readInt(in);

			// prepare for key based search
			Integer key = new Integer(kind | (imageIndex << 8));
			cachedSprites = (Tileset)GameCanvas.gameScreen.tilesetCache.get(key);
			
			// clamp image index to at most 6
			if (imageIndex > 6) {
				imageIndex = 6;
			}
			
			label = DataIO.readString(in);
			progress = DataIO.readUnsignedByte(in);
			
			
			if (cachedSprites != null) {
				sprites = cachedSprites;
			} else {
				sprites = Tileset.load("/data/c"+imageIndex+".img");
			}
			
			// targetTrack also sets the first track shown, so sprites must be assigned before this
			// call.
			skipFrames(targetTrack);
			
			width = sprites.userData[0] << 5;
			height = sprites.userData[1] << 5;
			
		} else if (kind == 3) {

			imageIndex = DataIO.readUnsignedByte(in);
			sprites = Tileset.load("/data/b"+imageIndex+".img");
			
			team = DataIO.readInt(in);
			
			label = DataIO.readString(in);
		
			// Kind 2 stores progress as read, while kind 3 runs setProgress so its shown track
			// follows the value.
			setProgress( DataIO.readUnsignedByte(in) );
			
			width = sprites.userData[0] << 5;
			height = sprites.userData[1] << 5;
			
			System.out.println("Size "+width+" "+height);
		}

		// Only freshly loaded tilesets are stored; kind 0 has no sprites and stores nothing.
		if (cachedSprites == null && sprites != null) {
			Integer key = new Integer(kind | (imageIndex << 8));
			GameCanvas.gameScreen.tilesetCache.put(key, sprites);
		}
		
		System.out.println("GameObject "+kind+" "+id+" "+x+" "+y+" "+imageIndex+" "+label+" "+cachedSprites);
	} 
	
	// move frameOffset to the given animation track
	private void skipFrames(int frameIndex) {
		// Kinds 16 and 17 are drawn from ui.png and have no tracks.
		if (sprites == null) {
			return;
		}
		// Walking restarts at the first track; each step skips the delay and count bytes plus
		// count frame numbers. Example: tracks of 4 and 3 frames put track 1 at 8 and track 2 at
		// 13.
		frameOffset = 2;
		for (int i = frameIndex; i != 0; i--) {
			frameOffset += 2+(0xFF & sprites.userData[frameOffset+1]);
		}
		System.out.println("trackOffset "+frameOffset+" "+sprites+" "+kind);
	}
	
	private void setProgress(int p) {
    	progress = p;
    	
    	if (kind == 2) {
    		return;
    	}
		
    	int framesCount = 0;
    	frameOffset = 2;
    	
    	// Counts tracks by walking to the end of userData.
    	while (frameOffset < sprites.userData.length) {
    		frameOffset += 2+(0xFF & sprites.userData[frameOffset+1]);
    		framesCount ++;
    	}
    	
    	int frameIndex;
    	
		if (framesCount < 2 || p == 0) {
			frameIndex = 0;
		} else {
			// Progress 0 maps to track 0 and the rest is split over the other tracks. Example with
			// 5 tracks: step 25, so p=60 gives 59/25+1 = 3. With 4 tracks the step is 33 and p=100
			// gives 4, which the clamp turns into 3.
			frameIndex = (p-1) / (100/(framesCount-1)) + 1; // first item is zero progress
			if (frameIndex >= framesCount) {
				frameIndex = framesCount - 1;
			}
		}
		
		skipFrames(frameIndex);
	}

    final boolean isActive() {
		return (kind == 0 || kind == 17);
	}

	final void paint(Graphics g, int ox, int oy) {
		elapsed += GameView.frameDelta;
    	flashTime += GameView.frameDelta;
    	
		if (targetX != -1) {
			if (elapsed >= duration) {
				// move finished: take target position and switch to target track
				elapsed = 0;
				this.x = targetX;
				this.y = targetY;
				skipFrames(this.targetTrack);
				this.targetX = -1;
				this.targetY = 0;
			} 
			// Linear blend by elapsed time. Example: x=0, targetX=320, duration=1000, elapsed=250
			// gives drawX=80.
			this.drawX = (this.x * (duration - elapsed) + this.targetX * elapsed) / duration;
			this.drawY = (this.y * (duration - elapsed) + this.targetY * elapsed) / duration;
		}
		// Isometric projection. Example: drawX=64, drawY=32 gives px=ox+32, py=oy+48.
		int px = ox + (this.drawX - this.drawY);
		int py = oy + (this.drawX + this.drawY)/2;
		
		if (kind == 0) {
			// ground
			px -= 32;
			
			long time = System.currentTimeMillis()/250; // animation step every 250 ms
			
			int groundColumns = GameCanvas.gameScreen.tileImages[0].getWidth()/64;
			int animatedColumns = GameCanvas.gameScreen.tileImages[1].getWidth()/64;
			
			for (int y = 0; y < 8; ++y) {
				// Each 64x32 diamond shifts 32 right per column, 32 left per row and 16 down for
				// both, so the tiles interlock.
				int x0 = px - y*32;
				for (int x = 0; x < 8; ++x, x0 += 32) {
					int y0 = py + (x+y)*32/2;

					g.setClip(x0,y0,64,32);

					int idx;
					// Below 16 picks a 64x32 cell of tileImages[0]; 16 to 19 pick a row of
					// tileImages[1] whose column advances every 250 ms.
					if ((idx = tiles[x+y*8]) <16) {
						g.drawImage(GameCanvas.gameScreen.tileImages[0], x0-((idx % groundColumns)*32*2), y0-((idx / groundColumns)*32), Graphics.TOP|Graphics.LEFT);
					} else if (idx < 20) {
						g.drawImage(GameCanvas.gameScreen.tileImages[1], x0-((int)(time % animatedColumns)*32*2), y0-((idx-16)*32), Graphics.TOP|Graphics.LEFT);
					}
				}
			}
						
		} else if (kind == 16) {
			int x0 = px-16, y0 = py-16;
			
			// An idle kind 16 with zero progress scrolls its icon up 16 pixels per 100 ms, and
			// after 500 ms it turns into kind 17.
			if (targetX == -1 && progress == 0 && elapsed >= 500) {
				kind = 17;
			}
			
			g.setClip(x0,y0,32,32);
			// imageIndex selects the 32-pixel column in ui.png; these icons start at row offset
			// 128.
			g.drawImage(ConsoleInputScreen.uiImage, x0-(imageIndex*32), y0-128-(targetX == -1 && progress == 0 ? (elapsed/100)*16 : 0), Graphics.TOP|Graphics.LEFT);
			
		} else if (kind == 17) {
			int x0 = px-16, y0 = py-16;
			
			// Kind 17 removes itself after 60000 elapsed, and only when id is at least 1<<24.
			if (elapsed >= 60000 && id >= (1<<24)) {
				
				GameCanvas.gameScreen.removeObject(this);
			}
			g.setClip(x0,y0,32,32);
			g.drawImage(ConsoleInputScreen.uiImage, x0-(3*32), y0-(5*32)-16, Graphics.TOP|Graphics.LEFT);
			
		} else {
			int frameIndex;
			if (kind == 2 && targetX != -1) {
				// While a kind 2 object moves, frames follow distance along x for modes 0 and 2,
				// or along y otherwise, divided by the track delay, so steps match the distance
				// covered.
				frameIndex = (( (mode == 0 || mode == 2 ? drawX : drawY) / 2 )/(0xFF & sprites.userData[frameOffset])); 
			} else {
				// Otherwise frames advance by time, one tick per 50 ms divided by the delay byte;
				// the mask keeps the index non-negative.
				frameIndex = (int)(((System.currentTimeMillis() / 50) / (0xFF & sprites.userData[frameOffset])) & 0x7FFFFFFF); // frame delay 
			}
			int frameCount = (0xFF & sprites.userData[frameOffset+1]);
			int imageIndex = (0xFF & sprites.userData[frameOffset+2+(frameIndex % frameCount)]); // drop to local index
									
			// tileData holds six values per image, so length/6/4 is a quarter of the images and
			// mode picks the quarter. Example: 48 images with mode 2 adds 24.
			if (mode != 0) {
				// mode depends on tileset data
				imageIndex += mode*(sprites.tileData.length/6/4);
			}

			Tileset ts = sprites;
			if (imageIndex*6 < ts.tileData.length) {
				// Per image the six values are source x, source y, width, height and draw offsets
				// dx, dy.
				int dx = ts.tileData[imageIndex*6+4+0];
				int dy = ts.tileData[imageIndex*6+4+1];
				
				// 1. check if inside screen
				if (px+dx < GameCanvas.screenWidth && py+dy < GameCanvas.screenHeight) {
					
					int width = ts.tileData[imageIndex*6+2+0];
					int height = ts.tileData[imageIndex*6+2+1]; 
														
					if (px+dx+width > 0 && py+dy+height > 0) {
						g.setClip(px+dx,py+dy,width,height);
						
						int deltaX = ts.tileData[imageIndex*6+0];
						int deltaY = ts.tileData[imageIndex*6+1];
						
						// The clip is the on-screen cell; shifting by the source position places
						// that part of the sheet inside it.
						g.drawImage(ts.image, px+dx-deltaX, py+dy-deltaY, Graphics.TOP|Graphics.LEFT);
					}
				}
			}
			
			if (kind == 2 || kind == 3) {
				// The first image's dy offset places the bar relative to the sprite.
				py += ts.tileData[5];
				g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);

				int col0 = 0xA0A0A0;
				
				// The bar is 52 by 5, and the fill starts one pixel in with width progress/2, so
				// 100 fills 50 pixels.
				int row = 5;
				int width = 52;
				int x = px - width/2;
				
				// progress line background
				g.setColor(col0);
				g.fillRect(x, py-row, width, row);
					
				int col;
				if (progress < 25) {
					// Under 25 the bar pulses red, col falling from 250 to 0 and back each second.
					col = (int)(Math.abs(( System.currentTimeMillis() % 1000 ) - 500))/2;
					g.setColor(col, 0, 0);
				} else {
					col = progress >= 75 ? 0x00FF00 :
								(progress >= 50 ? 0xFFFF00 : 0xFF8000);
					g.setColor(col);
				}

				// core part
				g.fillRect(x+1, py-row+1, progress/2, row-2);
				
				// For one second after an action 1 update the change text rises one pixel per 20
				// ms.
				if (flashTime < 1000) {
					g.setColor(progressDelta > 0 ? 0x00FF00 : 0xFF0000);
					g.drawString((progressDelta > 0 ? "+" : "")+""+progressDelta, px, py-flashTime/20, Graphics.TOP|Graphics.HCENTER);
				}
	
				int color = (team == GameView.playerId ? 0x00FF00 : 0xFF0000) ;
				
				g.setColor(color);
				g.drawString(label, px, py-GameCanvas.fontHeights[0]-5, Graphics.TOP|Graphics.HCENTER);
			}
		}
		
		if (GameView.debugView) {
		
			// DEBUG info
			g.setClip(0,0,GameCanvas.screenWidth,GameCanvas.screenHeight);
			g.setColor(0x000000);
			g.drawString(""+id, px, py, Graphics.TOP|Graphics.HCENTER);
		}
	}

	final void update(InputStream in) {
		int action = DataIO.readUnsignedByte(in);
		// Reads in each branch must follow the record order; an unknown action reads nothing
		// further.
		if (action == 0) {
			elapsed = 0;
			// Starting from the drawn position lets a move that interrupts another continue from
			// where the object appears.
			this.x = this.drawX;
			this.y = this.drawY;
			this.targetX = DataIO.readUnsignedShort(in) << 5;
			this.targetY = DataIO.readUnsignedShort(in) << 5;
			// Track 1 shows while moving; paint switches to targetTrack when the move ends.
			skipFrames(1);
			
			if (kind == 2) {
				mode = DataIO.readUnsignedByte(in);
			}
			duration = 100 * DataIO.readUnsignedByte(in);
				
			System.out.println("Modify "+id+" "+targetX+" "+targetY+" "+progress+" speed="+duration);
			
		} else if (action == 1) {
			int progress = DataIO.readUnsignedByte(in);
    		// The delta is taken before setProgress overwrites the value, and flashTime=0 starts
    		// the popup.
    		progressDelta = progress - this.progress;
    		
    		flashTime = 0;
    		setProgress(progress);
    		
		} else if (action == 2) {
			targetTrack = DataIO.readUnsignedByte(in);
			
			// During a move the track is only stored, and paint applies it when the move ends.
			if (targetX == -1) {
				skipFrames(targetTrack);
			}
			
		} else if (action == 3) {

			elapsed = 0;
			this.x = this.drawX;
			this.y = this.drawY;
			this.targetX = DataIO.readUnsignedShort(in) << 5;
			this.targetY = DataIO.readUnsignedShort(in) << 5;
			// Unlike action 0, mode and end track are read for every kind.
			mode = DataIO.readUnsignedByte(in);
			targetTrack = DataIO.readUnsignedByte(in);
			
			skipFrames(1);
			
			duration = 100 * DataIO.readUnsignedByte(in);
				
			System.out.println("Modify "+id+" "+targetX+" "+targetY+" "+progress+" speed="+duration);

		}
	}
}
