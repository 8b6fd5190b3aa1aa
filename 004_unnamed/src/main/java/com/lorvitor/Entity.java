package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A game object: a unit or a piece of background from the server (cmd 9), or a bullet (cmd 5).
 * Positions are screen pixels, twice the server's units; moves run over time by the frame step.
 */
public final class Entity {
	int id;
	int x;
	int y;
	int startX;
	int startY;
	int state;

	private int kind; // 0 background, else a unit
	private int icon; // cell of the params sheet; the bullet frame for bullets
	private String label = new String();
	private boolean bullet;

	// the current move, from the start point to the target
	private int targetX;
	private int targetY;
	private int elapsed;
	private int duration;

	/** A bullet: it flies (vx, vy) server units in one second and is then removed. */
	Entity(int x, int y, int vx, int vy, int effectId, int id) {
		this.id = id;
		startX = this.x = x * 2;
		startY = this.y = y * 2;
		targetX = this.x + vx * 2;
		targetY = this.y + vy * 2;
		duration = 1000;
		icon = effectId;
		bullet = true;
	}

	/** Record: s32 id, u8 kind, u16 x, u16 y, s8 state, u8 icon, short-string label. */
	Entity(InputStream in) throws IOException {
		id = DataIO.readInt(in);
		kind = DataIO.readUnsignedByte(in);
		targetX = startX = x = DataIO.readUnsignedShort(in) * 2;
		targetY = startY = y = DataIO.readUnsignedShort(in) * 2;
		state = DataIO.readSignedByte(in);
		icon = DataIO.readUnsignedByte(in);
		label = DataIO.readString(in);
		System.out.println("Entity " + id + " " + kind + " " + x + " " + y + " " + label);
	}

	/** Update record: u16 x, u16 y, u16 move time in ms, s8 state. The move starts where it is drawn. */
	final void update(InputStream in) {
		startX = x;
		startY = y;
		targetX = DataIO.readUnsignedShort(in) * 2;
		targetY = DataIO.readUnsignedShort(in) * 2;
		duration = DataIO.readUnsignedShort(in);
		elapsed = 0;
		state = DataIO.readSignedByte(in);
	}

	final boolean isBackground() {
		return kind == 0;
	}

	final void draw(Graphics g, int offX, int offY) {
		elapsed += GameScreen.frameStep;
		if (elapsed >= duration) {
			x = targetX;
			y = targetY;
			if (bullet) {
				GameCanvas.gameScreen.removeObject(this);
				return;
			}
		} else {
			// Linear: from 0 to 100 in 1000 ms, 250 ms in gives 25.
			x = startX + (targetX - startX) * elapsed / duration;
			y = startY + (targetY - startY) * elapsed / duration;
		}
		int px = x + offX;
		int py = y + offY;
		if (bullet) {
			GameScreen.bulletSprite.drawFrame(g, icon, px, py);
			return;
		}

		// The icon is centred on the position, the label above it.
		int cell = GameCanvas.paramsCellWidth;
		g.setClip(px - cell / 2, py - cell / 2, cell, cell);
		g.drawImage(GameCanvas.paramsImage, px - cell / 2 - GameScreen.slotColumnX(icon), py - cell / 2 - GameScreen.slotRowY(icon), Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		g.setColor(this == GameScreen.player ? 0x008000 : 0);
		g.drawString(label, px, py - cell / 2 - GameCanvas.fontLineHeights[0], Graphics.HCENTER | Graphics.TOP);
	}
}
