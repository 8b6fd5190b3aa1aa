package com.lorvitor;

/**
 * An object in the world
 */
public final class WorldObject implements Entity {

	/** Root list element */
	WorldObject next;
	/** Current X */
	public int x;
	/** Current Y */
	public int y;
	/** Current angle */
	public int angle;
	/** Current view identifier */
	public int viewId;
	/** Current owner identifier */
	public int ownerId;
	/** Current frame number */
	public int frameOffset;
	/** Unique object ID */
	public int objectId;
	// Saved previous point parameters
	/** Previous X position */
	public int fromX;
	/** Previous Y position */
	public int fromY;
	/** Previous angle */
	public int fromAngle;
	/** Next X position */
	public int toX;
	/** Next Y position */
	public int toY;
	/** Next angle */
	public int toAngle;
	/** Radius of object */
	public int radius;

	// Elapsed and duration time of step animation
	/** Elapsed */
	int elapsed;
	/** Duration */
	int duration = -1;
	/** View identifier is waiting for showing */
	int pendingViewId = -1;
	/** Frame counter */
	int frameTime;
	/** Overlay frame time */
	int overlayTime;
	/** Target X for shot direction */
	int targetX = Integer.MAX_VALUE;
	/** Target Y for shot direction */
	int targetY;
	/** Current view sprite */
	public Animation sprite;
	/** Emitted particles */
	public Animation overlaySprite;
	
	/** Release object resources */
	public final void release() {
		Loader.releaseObject(GameCanvas.scale / 16 - 1, viewId, this);
		releaseOverlay();
	}

	/** Delete pendingView from loader and frameView */
	public final void releaseOverlay() {
		if (pendingViewId != -1) {
			Loader.releaseObject(GameCanvas.scale / 16 - 1, pendingViewId, this);
			overlaySprite = null;
			pendingViewId = -1;
		}
	}

	/**
	 * Advance animation for step
	 * 
	 * @param d
	 *            Tick duration
	 */
	public final void advance(int d) {

		// Simple animation
		if (sprite != null && sprite.groups != null) {
			try {
				// Group 1 is used while a move animation runs and group 0 at rest. The result is
				// added to the base frame for the facing direction.
				frameOffset = WorldObject.pickFrame(sprite, duration != -1 ? 1 : 0, frameTime, true);
				frameOffset += currentFrame();
			} catch (Exception ex) {
				System.err.println("Cannot get frame for " + ownerId + " " + viewId + " " + angle);
				ex.printStackTrace();
			}
		}

		frameTime += d;
		
		if (overlaySprite != null) {
			overlayTime += d;
		}

		if (duration == -1) {
			return;
		}

		elapsed += d;
		if (elapsed >= duration) {
			elapsed = -1;
			duration = -1;
		}

		// Calculate arguments
		int q = duration - elapsed;
		// After the last tick elapsed and duration are both -1, so q is 0 and this reduces to
		// toX * -1 / -1, snapping exactly onto the target. Midway, e.g. 0 to 100 with
		// elapsed 110 of 220, gives 50.
		x = (fromX * q + toX * elapsed) / duration;
		y = (fromY * q + toY * elapsed) / duration;
		angle = (fromAngle * q + toAngle * elapsed) / duration;
	}

	/**
	 * Set the animation
	 * 
	 * @param type
	 *            Resource type
	 * @param param
	 *            0 for the view, 1 for the overlay
	 * @param anim
	 *            Animation data
	 */
	public final void onLoaded(int type, int param, Object anim) {
		if (param == 0) {
			sprite = (Animation) anim;
		} else {
			overlaySprite = (Animation) anim;
			overlayTime = 0;
		}
	}

	/**
	 * Object dead
	 * 
	 * @return boolean
	 */
	public final boolean isDead() {
		// A radius of 255 marks a dead object.
		if (radius == 255) {
			// Quit wait dead animation is over
			return true;
		}
		return false;
	}

	/** Frame depending on rotation angle */
	public final int currentFrame() {
		// Maps angle to a quadrant: 0 gives 0, 90 gives 1, 180 gives 2, -90 gives 3. Each frame
		// takes 6 entries in boxes, and the frames split into four direction blocks, e.g. with 8
		// frames quadrant 1 starts at frame 2. sprite must be loaded.
		int frame = 2 + ((angle + 180 + 45) / 90);
		frame %= 4;
		// Calculate frame
		int frameCount = sprite.boxes.length / 6;
		return frame * frameCount / 4;
	}

	// Set pendingView for showing only after data was loaded
	/** Set view waiting for load complete */
	public final void showOverlay(int viewId) {
		releaseOverlay();
		pendingViewId = viewId;
		Loader.loadObject(GameCanvas.scale / 16 - 1, pendingViewId, 1, this);
	}

	/**
	 * Save target direction for shot
	 * 
	 * @param x
	 *            Delta X
	 * @param y
	 *            Delta Y
	 */
	public final void setTarget(int x, int y) {
		final int r = radius * 10;
		int length2 = (x) * (x) + (y) * (y);
		// Clamps the target to radius * 10 but keeps its direction. For example, radius 5 turns
		// (60, 80) into (30, 40).
		if (length2 > r * r) {
			// Scale to outside the radius
			float length = (float) Math.sqrt(length2);
			x = (int) ((x) * 10 * radius / length);
			y = (int) ((y) * 10 * radius / length);
		}
		targetX = x;
		targetY = y;
	}

	/**
	 * Calculates frame depending on animation group and time
	 * 
	 * @param anim
	 *            Animation
	 * @param group
	 *            Group
	 * @param time
	 *            Time
	 * @param loop
	 *            Loop animation
	 * @return int next frame
	 */
	static final int pickFrame(Animation anim, int group, int time, boolean loop) {
		int offset = 0;
		for (int j1 = group; j1 > 0; j1--) {
			// Each group is stored as count, delay, then count frame bytes; the & 0xff masks the
			// signed bytes.
			offset += (anim.groups[offset]&0xff) + 2;
		}

		// The delay is in 10 ms units, e.g. delay 5 with time 120 gives frame 2. A zero delay
		// throws ArithmeticException.
		int sresult = time/(anim.groups[offset+1]&0xff)/10;
		int count = anim.groups[offset]&0xff;
		// A non-looping animation returns -1 past its end; a looping one wraps.
		if (!loop && sresult >= count) {
			return -1;
		}
		return anim.groups[offset + 2 + (sresult % count)];
	}
}
