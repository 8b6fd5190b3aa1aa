/*
 * Keeps a list of game entities in step with server messages, draws them through a scrolling
 * camera, and turns key and touch input into camera motion, slot selection and aim packets.
 * handleMessage dispatches on the command byte: it creates, updates and removes entities, and sets
 * the player, the slot table, the aim zone, HUD lines and the countdown end time. advance receives
 * elapsed milliseconds and moves the camera in fixed 50 ms steps from the direction flags that
 * keyPressed and keyReleased maintain. paint draws entities in list order and swaps at most one
 * out-of-order neighbour pair per frame, so the draw order settles over several frames. sendMove
 * turns a screen point into a vector from the player, clamps it to the active radius and sends it
 * as command 7.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.MenuListener;

/** Игровой экран. Игрок может выбирать оружие в "слоты". */
public final class GameScreen implements MenuListener {
	
	// Смещение и радиус зоны прицеливания относительно игрока.
	private int m_aimOffsetX;
	private int m_aimOffsetY;
	/**
	 * Received in command 14 as a byte and doubled; it sets the clamp radius in sendMove and the
	 * circle size in paint while aiming at the cursor.
	 */
	private int m_aimRadius;
	/**
	 * Last vector sent by sendMove, in pixels relative to the player; paint draws a marker there
	 * and command 5 resets it to zero.
	 */
	private int pendingDx;
	private int pendingDy;
	/**
	 * Set by keyPressed and cleared by keyReleased; advance also clears all four while a dialog is
	 * active.
	 */
	private boolean rightHeld;
	private boolean leftHeld;
	private boolean downHeld;
	private boolean upHeld;
	/**
	 * One past the highest non-empty slot index, so empty slots below it still count; for example,
	 * ids {5, -1, 7, -1, ...} give 3.
	 */
	private int slotCount = 0;
	/**
	 * Aim radius of each slot in pixels, 64 until command 11 or 12 overwrites it.
	 */
	private int[] slotRanges;
	/**
	 * Icon id of each slot, or -1 for an empty slot.
	 */
	private int[] slotIds;
	private int[] slotCounts;
	
	/** Игровое время. */
	private int ticks;
	
	/** Время окончания отсчёта в секундах. */
	private static int endTime;
	
	/** Остаточный фрейм тика в мс. */
	private int tickRemainder;
	
	/** Управляемый объект. */
	static Entity player;

	// Выбранный слот.
	private int selectedSlot = 0;
	
	/** Прицеливание в зоне игрока; если нет, то с радиусом выбранного слота. */
	private boolean aimAtCursor = true;
	
	/** Игровые объекты. */
	private Vector objects = new Vector();
	
	/**
	 * Cleared together with the entity list when command 3 starts a new game.
	 */
	Hashtable objectsById = new Hashtable();

	/** Скорость прокрутки камеры по X. */
	private int scrollVelX = 0;
	
	/** Смещение камеры. */
	static int cameraX = 0;
	
	/** Смещение камеры. */
	static int cameraY = 0;

	/** Скорость прокрутки камеры по Y. */
	private int scrollVelY = 0;
	/**
	 * Flipped after each HUD line, so consecutive lines alternate between two shades of the same
	 * colour.
	 */
	private boolean alternateColor = false;
	
	/** Спрайты пуль. */
	public static Sprite bulletSprite;
	
	/** Строки текста на экране. */
	private String[] messages = new String[8];
	
	/** Touch coordinates. */
	private int touchX = -1;
	
	/** Touch coordinates. */
	private int touchY;
	
	/** Drag amount. */
	private int dragX;
	
	/** Drag amount. */
	private int dragY;

	/** Рисовать ли прицел в центре экрана после нажатия клавиш прокрутки. */
	private boolean aimVisible = false;
	
	/** Текущий тикер текста. */
	private String bannerText = new String();
	
	/** Текущий тик текста. */
	private int bannerTicks = 0;
	
	/** Шаг времени последнего кадра. */
	static int frameStep = 0;
	
	/** Отладка. */
	static boolean showDebug = false;
	
	/**
	 * Reads the seconds remaining, then two unsigned shorts as half-scale world coordinates, and
	 * centres the camera on that point; for x = 100 and width 240, cameraX = 200 - 120 = 80.
	 */
	static void readTimeSync(InputStream inputStream) throws java.io.IOException {
		int currentTime = (int) (System.currentTimeMillis() / 1000);
		endTime = currentTime + DataIO.readInt(inputStream);
		cameraX = DataIO.readUnsignedShort(inputStream) * 2 - (GameCanvas.canvasWidth / 2);
		cameraY = DataIO.readUnsignedShort(inputStream) * 2 - (GameCanvas.canvasHeight / 2);

		System.out.println("Time " + (endTime - currentTime));
	}
	
	// загрузка игровых ресурсов.
	GameScreen() {
		GameCanvas.overlay.showSplash();
		player = null;
		// Every slot starts empty (id -1, count 0) with a default range of 64 pixels.
		slotRanges = new int[8];
		slotRanges[0] = 64;
		slotRanges[1] = 64;
		slotRanges[2] = 64;
		slotRanges[3] = 64;
		slotRanges[4] = 64;
		slotRanges[5] = 64;
		slotRanges[6] = 64;
		slotRanges[7] = 64;

		slotIds = new int[8];
		slotIds[0] = -1;
		slotIds[1] = -1;
		slotIds[2] = -1;
		slotIds[3] = -1;
		slotIds[4] = -1;
		slotIds[5] = -1;
		slotIds[6] = -1;
		slotIds[7] = -1;

		slotCounts = new int[8];
		slotCounts[0] = 0;
		slotCounts[1] = 0;
		slotCounts[2] = 0;
		slotCounts[3] = 0;
		slotCounts[4] = 0;
		slotCounts[5] = 0;
		slotCounts[6] = 0;
		slotCounts[7] = 0;
		
		try {
			// The sprite is static and loaded only while it is still null; a load error is printed
			// and leaves it null.
			if (bulletSprite == null) {
				bulletSprite = Sprite.load("/data/bullets.img");
				System.out.println("Bullets " + bulletSprite + " " + bulletSprite.userData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// Сдвигает игровое время на delta мс и прокручивает камеру.
	final void advance(int delta) {
		// In debug mode the published frame step is ten times the real delta.
		GameScreen.frameStep = GameScreen.showDebug ? delta * 10 : delta;
		// Clearing the held flags lets the camera slow down and stop while a dialog is open.
		if (DialogScreen.active) {
			upHeld = false;
			downHeld = false;
			rightHeld = false;
			leftHeld = false;
		}

		// ticks keeps the full elapsed time for paint's aim overlay, while tickRemainder paces the
		// 50 ms scroll steps.
		tickRemainder += delta;
		ticks += delta;
		// A call makes at most one step; a remainder of 120 becomes 70, and the extra time is used
		// by later calls.
		if (tickRemainder < 50) {
			return;
		}

		tickRemainder -= 50;
		bannerTicks++;
		
		// Velocity grows by 2 per step up to 16 in either direction, with left winning over right.
		// With no key held it decays by nine tenths, and integer division truncates, so 9 → 8 → 7
		// … and 1 → 0 reaches rest.
		if (leftHeld) {
			scrollVelX -= 2;
			if (scrollVelX < -16) {
				scrollVelX = -16;
			}
		} else if (rightHeld) {
			scrollVelX += 2;
			if (scrollVelX > 16) {
				scrollVelX = 16;
			}
		} else {
			scrollVelX = scrollVelX * 9 / 10;
		}
		
		if (upHeld) {
			scrollVelY -= 2;
			if (scrollVelY < -16) {
				scrollVelY = -16;
			}
		} else if (downHeld) {
			scrollVelY += 2;
			if (scrollVelY > 16) {
				scrollVelY = 16;
			}
		} else {
			scrollVelY = scrollVelY * 9 / 10;
		}
		
		// The camera moves half the velocity per step, so at most 8 pixels per 50 ms.
		cameraX += scrollVelX / 2;
		cameraY += scrollVelY / 2;
		
	}

	// Рисует игровой экран: фон, объекты, прицел и интерфейс.
	public final void paint(Graphics graphics) {
		graphics.setFont(GameCanvas.fonts[0]);
		graphics.setColor(192, 192, 192);
		graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		Entity prev = null;
		int swapAt = -1;
		int i = 0;
		int size = objects.size();

		Enumeration enumeration = objects.elements();
		while (enumeration.hasMoreElements()) {
			Entity entity = (Entity) enumeration.nextElement();
			// The aim overlay is drawn where the first foreground entity follows a background one,
			// which puts it above the background and below the objects. It appears only for a
			// player in state -1, and only once ticks reaches 1000 (one second after command 14
			// resets it).
			if (!entity.isBackground() && prev != null && prev.isBackground()) {
				if (player != null && player.state == -1 && ticks >= 1000) {
					int midX = player.x - cameraX;
					int midY = player.y - cameraY;
					int centerX = midX;
					int centerY = midY;
					if (aimAtCursor) {
						centerX += m_aimOffsetX;
						centerY += m_aimOffsetY;
					}
					
					// ticks * 0.25 modulo 720 gives 0..719, so the start angle runs from 360 down
					// to -359 and the quarter arc turns one degree every 4 ms.
					int angle = 360 - (int) (ticks * 0.25f) % 720;
					// A 32×32 cell is cut from uiImage by clipping and shifting the whole image,
					// so its cell at (192, 64) lands on the aim zone centre.
					int clipX = midX - 16 + m_aimOffsetX;
					int clipY = midY - 16 + m_aimOffsetY;
					graphics.setClip(clipX, clipY, 32, 32);
					graphics.drawImage(
						DialogScreen.uiImage,
						clipX - 192,
						clipY - 64,
						Graphics.LEFT | Graphics.TOP
					);

					graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
					// The radius is that of the aim zone, or of the selected slot when aiming by
					// slot.
					int rad = aimAtCursor ? m_aimRadius : slotRanges[selectedSlot];
					graphics.setColor(0x808080);
					// A grey quarter arc one pixel outside the radius spins around a white full
					// circle.
					graphics.drawArc(
						centerX - rad - 1,
						centerY - rad - 1,
						2 + rad * 2,
						2 + rad * 2,
						angle,
						90
					);
					graphics.setColor(0xffffff);
					graphics.drawArc(
						centerX - rad,
						centerY - rad,
						rad * 2,
						rad * 2,
						0,
						360
					);
					// The marker for the last sent vector uses the uiImage cell at (160, 96),
					// centred on the player plus that vector.
					if (pendingDx != 0 || pendingDy != 0) {
						int dropX = midX + (pendingDx - 16);
						int dropY = midY + (pendingDy - 16);
						graphics.setClip(dropX, dropY, 32, 32);
						graphics.drawImage(
							DialogScreen.uiImage,
							dropX - 160,
							dropY - 96,
							Graphics.LEFT | Graphics.TOP
						);
					}

				}
			}
			// Passing the negated camera offset converts world coordinates to screen coordinates.
			entity.draw(graphics, -cameraX, -cameraY);

			// This finds the first neighbour pair out of the target order: background entities
			// first, sorted by id, then foreground entities sorted by ascending y. A background
			// entity after a foreground one, or a foreground entity with a smaller y than the one
			// before it, marks position i.
			if (prev != null && swapAt == -1) {
				if (!prev.isBackground()) {
					if (entity.isBackground() || prev.y > entity.y) {
						swapAt = i;
					}
				} else if (entity.isBackground()) {
					if (prev.id > entity.id) {
						swapAt = i;
					}
				}
			}
			prev = entity;
			i++;
		}

		// Меняем соседей местами, только если список не изменился во время отрисовки.
		if (swapAt != -1 && size == objects.size()) {
			// Swaps elements swapAt-1 and swapAt; swapAt is always at least 1 because prev was
			// non-null when it was set.
			Object b = objects.elementAt(swapAt - 1);
			objects.setElementAt(objects.elementAt(swapAt), swapAt - 1);
			objects.setElementAt(b, swapAt);
		}

		// The slot bar position is computed before the early return, which hides the whole HUD
		// while a dialog is open.
		int slotBarX = slotBarX();
		if (DialogScreen.active) {
			return;
		}

		if (player != null) {
			// Cell 0 of the bar is the aim-zone icon, so activeSlot -1 highlights cell 0 and slot
			// 2 highlights cell 3.
			int activeSlot = aimAtCursor ? -1 : selectedSlot;
			graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
			graphics.setColor(0xf3ce93);
			graphics.fillRect(
				slotBarX + GameCanvas.paramsCellWidth * (activeSlot + 1),
				0,
				GameCanvas.paramsCellWidth,
				GameCanvas.paramsCellWidth
			);
			graphics.setClip(slotBarX, 0, GameCanvas.paramsCellWidth, GameCanvas.paramsCellWidth);
			// Icon 46 of the parameter sheet fills cell 0, at column 6 and row 5 of the 8-column
			// grid.
			graphics.drawImage(
				GameCanvas.paramsImage,
				slotBarX - slotColumnX(46),
				-slotRowY(46),
				Graphics.LEFT | Graphics.TOP
			);

			// Each slot's icon is drawn one cell to the right of the previous one, cut from the
			// sheet by its id.
			for (int slot = 0; slot < slotCount; slot++) {
				slotBarX += GameCanvas.paramsCellWidth;
				graphics.setClip(slotBarX, 0, GameCanvas.paramsCellWidth, GameCanvas.paramsCellWidth);
				graphics.drawImage(
					GameCanvas.paramsImage,
					slotBarX - slotColumnX(slotIds[slot]),
					-slotRowY(slotIds[slot]),
					Graphics.LEFT | Graphics.TOP
				);
				
				// Only the selected slot shows its count, drawn just below the bar.
				if (!aimAtCursor && slot == selectedSlot) {
					graphics.setColor(0);
					graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
					String slotCountText = "" + slotCounts[selectedSlot];
					graphics.drawString(slotCountText, slotBarX + GameCanvas.paramsCellWidth / 2, GameCanvas.paramsCellWidth, Graphics.HCENTER | Graphics.TOP);
				}
			}

		}
		
		// The centre crosshair marks where FIRE aims, because FIRE sends the canvas centre to
		// sendMove.
		if (aimVisible) {
			int skullX = (GameCanvas.canvasWidth - 32) / 2;
			int skullY = (GameCanvas.canvasHeight - 32) / 2;
			graphics.setClip(skullX, skullY, 32, 32);
			graphics.drawImage(
				DialogScreen.uiImage,
				skullX - 160,
				skullY - 64,
				Graphics.LEFT | Graphics.TOP
			);
		}
		graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
		graphics.setColor(0);
		graphics.setFont(GameCanvas.fonts[0]);

		// Server lines from command 13 are stacked by index, starting below the timer row.
		for (int line = 0; line < messages.length; line++) {
			if (messages[line] != null) {
				graphics.drawString(
					messages[line],
					0,
					8 + (line + 2) * GameCanvas.fontLineHeights[0],
					Graphics.LEFT | Graphics.TOP
				);
			}
		}

		// The countdown is shown as m:ss, so 125 seconds prints "2:05"; nothing is drawn once it
		// reaches zero.
		int timeLeftSec = endTime - (int) (System.currentTimeMillis() / 1000);
		if (timeLeftSec > 0) {
			int timeLeftMin = timeLeftSec / 60;
			timeLeftSec = timeLeftSec % 60;
			String ts = timeLeftMin + ":" + (timeLeftSec < 10 ? "0" + timeLeftSec : "" + timeLeftSec);
			graphics.drawString(ts, 0, GameCanvas.fontLineHeights[0], Graphics.LEFT | Graphics.TOP);
		}
		
		if (showDebug) {
			// The debug readout is the camera centre in half-scale world units, rounded to the
			// nearest multiple of 8; for example, 93 → 97 / 8 = 12 → 96.
			int cx = (GameScreen.cameraX + GameCanvas.canvasWidth / 2) / 2;
			int cy = (GameScreen.cameraY + GameCanvas.canvasHeight / 2) / 2;
			cx = (cx + 4) / 8 << 3;
			cy = (cy + 4) / 8 << 3;
			graphics.drawString(cx + ":" + cy, GameCanvas.canvasWidth / 2, 32, Graphics.HCENTER | Graphics.TOP);
			
			// The grid lines are 64 pixels apart over a 5120-pixel square starting at the world
			// origin.
			for (int x = 0; x < 5120; x += 64) {
				graphics.drawLine(
					-GameScreen.cameraX + x,
					-GameScreen.cameraY,
					-GameScreen.cameraX + x,
					-GameScreen.cameraY + 5120
				);
			}
			for (int y = 0; y < 5120; y += 64) {
				graphics.drawLine(
					-GameScreen.cameraX,
					-GameScreen.cameraY + y,
					-GameScreen.cameraX + 5120,
					-GameScreen.cameraY + y
				);
			}
		}
		
		// Рисуем текущий бегущий текст.
		final int tickerWidth = 600;
		// The banner enters from the right edge and moves 1 + width/512 pixels per tick. It
		// restarts every 600 ticks, which is 30 seconds at 50 ms per tick; a 240-pixel screen
		// moves it 1 pixel per tick.
		graphics.drawString(
			bannerText, 
			GameCanvas.canvasWidth - (bannerTicks % tickerWidth) * (1 + GameCanvas.canvasWidth / 512), 
			GameCanvas.fontLineHeights[0] * 2, 
			Graphics.LEFT | Graphics.TOP
		);
	}

	// Обрабатывает нажатия: выбор слота, прокрутка и выстрел.
	public final void keyPressed(int keyCode) {
		// # moves selection right and stops at the last slot. From aim-zone mode it enters slot 0,
		// but only when slots exist.
		if (keyCode == Canvas.KEY_POUND) {
			if (!aimAtCursor || slotCount == 0) {
				if (selectedSlot < slotCount - 1) {
					selectedSlot++;
				}
			} else {
				aimAtCursor = false;
				selectedSlot = 0;
			}
			return;
		}

		// * moves selection left only in slot mode; from slot 0 it returns to aim-zone mode.
		if (keyCode == Canvas.KEY_STAR && !aimAtCursor) {
			if (selectedSlot == 0 && !aimAtCursor) {
				aimAtCursor = true;
			} else {
				selectedSlot--;
			}
			return;
		}

		// Key 0 toggles the mode without returning, so the key still goes on to game-action
		// mapping.
		if (keyCode == Canvas.KEY_NUM0) {
			aimAtCursor = !aimAtCursor;
		}

		if (keyCode == Canvas.KEY_NUM3) {
			DialogScreen.active = true;
		}

		// The left soft key sends command 3 with an empty payload.
		if (keyCode == GameCanvas.softKeyLeft) {
			GameCanvas.connection.send((byte) 3, new byte[0]);
			return;
		}

		if (keyCode == GameCanvas.softKeyRight) {
			GameCanvas.overlay.openEditor(new String(), 80);
			return;
		}
		
		int gameAction = -1;
		// If mapping fails, gameAction stays -1, which matches no action below.
		try {
			gameAction = Main.gameCanvas.getGameAction(keyCode);
		} catch (Exception ex) {
			System.out.println("Cannot get gameAction.");
		}
		
		if (gameAction == Canvas.UP) {
			upHeld = true;
			aimVisible = true;
			return;
		}
		
		if (gameAction ==  Canvas.DOWN) {
			downHeld = true;
			aimVisible = true;
			return;
		}
		
		if (gameAction ==  Canvas.LEFT) {
			leftHeld = true;
			aimVisible = true;
			return;
		}
		
		if (gameAction ==  Canvas.RIGHT) {
			rightHeld = true;
			aimVisible = true;
			return;
		}
		
		// FIRE aims at the screen centre, where the crosshair is drawn.
		if (gameAction ==  Canvas.FIRE) {
			System.out.println("Fire " + player);
			sendMove(GameCanvas.canvasWidth / 2, GameCanvas.canvasHeight / 2);
			return;
		}
	}
	
	// Отпускает клавиши прокрутки.
	public final void keyReleased(int keyCode) {
		// Direction releases clear only the matching flag, so advance starts decaying that axis.
		int gameAction = -1;
		try {
			gameAction = Main.gameCanvas.getGameAction(keyCode);
		} catch (Exception ex) {
			System.out.println("Cannot get gameAction.");
		}
		
		if (gameAction == Canvas.UP) {
			upHeld = false;
			return;
		}
		
		if (gameAction ==  Canvas.DOWN) {
			downHeld = false;
			return;
		}
		
		if (gameAction ==  Canvas.LEFT) {
			leftHeld = false;
			return;
		}
		
		if (gameAction ==  Canvas.RIGHT) {
			rightHeld = false;
			return;
		}
	}

	// Нажатие указателя мышки.
	public final void pointerPressed(int x, int y) {
		// The bottom 32-pixel strip acts as the soft keys, left half and right half.
		if (y > GameCanvas.canvasHeight - 32) {
			if (x < GameCanvas.canvasWidth / 2) {
				keyPressed(GameCanvas.softKeyLeft);
			} else {
				keyPressed(GameCanvas.softKeyRight);
			}
			return;
		}
		
		// A tap in the slot bar picks a cell: cell 0 selects aim-zone mode and cell k selects slot
		// k-1. With 16-pixel cells and the bar at 100, x = 140 gives cell 2, which is slot 1.
		if (y < GameCanvas.paramsCellWidth) {
			int slotX = slotBarX();
			if (x >= slotX && x < slotX + GameCanvas.paramsCellWidth * (slotCount + 1)) {
				slotX = (x - slotX) / GameCanvas.paramsCellWidth;
				slotX--;
				System.out.println("Picked at " + slotX);
				if (slotX < 0) {
					aimAtCursor = true;
					return;
				} else {
					selectedSlot = slotX;
					aimAtCursor = false;
					return;
				}
			}				
		}
		
		// Any other press starts tracking, and the drag totals restart at zero.
		touchX = x;
		touchY = y;
		dragX = 0;
		dragY = 0;
	}
	
	// Отпускает указатель мышки.
	public final void pointerReleased(int x, int y) {
		// A release counts as a tap when the summed x and y travel is under 8 pixels, and the
		// release point is then sent as a shot. touchX = -1 means no press is being tracked.
		if (touchX != -1 && dragX + dragY < 8) {
			sendMove(x, y);
		}
		touchX = -1;
	}
	
	// Перемещае указатель мышки.
	public final void pointerDragged(int x, int y) {
		if (touchX == -1) {
			return; // Stray event.
		}
		
		// The camera moves opposite to the finger so the map follows it, and absolute travel is
		// added up for the tap test.
		int deltaX = x - touchX;
		int deltaY = y - touchY;
		cameraX -= deltaX;
		cameraY -= deltaY;
		dragX += Math.abs(deltaX);
		dragY += Math.abs(deltaY);
		touchX = x;
		touchY = y;
	}
	
	/**
	 * Action 0 sends item 0's text as command 8, encoded with DataIO.writeString; a send failure
	 * is only printed.
	 */
	public final void onMenuAction(int index, int action) {
		// Only action 0 sends the text. "/show" toggles debug and is still sent as a chat message.
		if (action == 0) {
			String text = GameCanvas.overlay.getItemText(0);
			if (text.equals("/show")) {
				showDebug = !showDebug;
			}
			
			try {
				final ByteArrayOutputStream message = new ByteArrayOutputStream();    
				DataIO.writeString(message, text);
				GameCanvas.connection.send((byte) 8, message.toByteArray());
				message.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// The splash is shown again after any action, not just after sending.
		GameCanvas.overlay.showSplash();
	}

	// Обрабатывает сообщение сервера.
	final void handleMessage(byte cmd, InputStream data) {
		try {
			// Command -1 hands control back to the canvas by queuing state 1.
			if (cmd == -1) {
				Main.gameCanvas.queueState(1);
				return;
			}

			// Начало новой игры: сбрасываем состояние.
			if (cmd == 3) {
				// Флушим все объекты.
				readTimeSync(data);
				// A new game clears entities, HUD lines, the id table and the player after the
				// time sync has moved the camera.
				objects.removeAllElements();
				messages = new String[8];
				objectsById.clear();
				player = null;
				GameCanvas.overlay.showSplash();
				return;
			}
			
			// Command 5 carries an int of seconds left, a ushort update count with an int id per
			// entity, then a ushort count of new projectiles. Each projectile has four signed
			// shorts, an effect byte and a ushort id. Fields must be read in this order because
			// each Entity.update reads its own fields from the same stream.
			if (cmd == 5) {
				if (selectedSlot != -1) {
					pendingDx = 0;
					pendingDy = 0;
				}
				
				endTime = (int) (System.currentTimeMillis() / 1000) + DataIO.readInt(data);
				
				// Изменяем все необходимые объекты.
				int modified = DataIO.readUnsignedShort(data);
				System.out.println("Step " + modified);

				for (int i = 0; i < modified; i++) {
					int objectId = DataIO.readInt(data);
					Entity object = findObject(objectId);
					System.out.println("Modify " + objectId + " " + object);
					object.update(data);
				}

			// Добавляем новые объекты.
				int added = DataIO.readUnsignedShort(data);
				if (added != 0) {
					// One shot sound plays per message that adds anything, however many objects
					// arrive.
					SoundPlayer.playPlayer(GameCanvas.soundPlayer.createPlayer("shot"), false);
				}
				for (int i = 0; i < added; i++) {
					int x = DataIO.readSignedShort(data);
					int y = DataIO.readSignedShort(data);
					int velocityX = DataIO.readSignedShort(data);
					int velocityY = DataIO.readSignedShort(data);
					int effectId = DataIO.readUnsignedByte(data);
					int objectId = DataIO.readUnsignedShort(data);
					Entity object = new Entity(x, y, velocityX, velocityY, effectId, objectId);
					objects.addElement(object);
				}
				return;
			}

			// Command 6 carries nothing this screen uses.
			if (cmd == 6) {
				return;
			}

			if (cmd == 8) {
				// короткое сообщение для HUD.
				String message = DataIO.readShortString(data);
				int color = 0;
				// A leading *, ! or @ picks green, red or orange and is stripped. A leading %
				// instead replaces the banner text and restarts its scroll.
				if (message.startsWith("*")) {
					color = alternateColor ? 0x60ff60 : 0xa0ffa0;
					message = message.substring(1);
				} else if (message.startsWith("!")) {
					color = alternateColor ? 0xa00000 : 0xff0000;
					message = message.substring(1);
				} else if (message.startsWith("@")) {
					color = alternateColor ? 0xa05000 : 0xff8000;
					message = message.substring(1);
				} else if (message.startsWith("%")) {
					bannerText = message.substring(1);
					bannerTicks = 0;
					return;
				} else {
					color = alternateColor ? 0x606060 : 0;
				}
				
				GameCanvas.overlay.appendLine(message, color);
				alternateColor = !alternateColor;
				return;
			
			}
			// Command 9 carries a full entity that the Entity constructor parses from the stream.
			if (cmd == 9) {
				Entity entity = new Entity(data);
				objects.addElement(entity);
				return;
			} 
			
			// Command 10 removes the first entity with the given id.
			if (cmd == 10) {
				int id = DataIO.readInt(data);
				System.out.println("Remove object " + id);
				Entity object = findObject(id);
				objects.removeElement(object);
				return;
			}
			
			if (cmd == 11) {
				// set current weapon slots and relative ranges; initialize player object
				player = findObject(DataIO.readInt(data));
				if (player == null) {
					return;
				}
				// The camera is centred on the player's start position.
				cameraX = -GameCanvas.canvasWidth / 2 + player.startX;
				cameraY = -GameCanvas.canvasHeight / 2 + player.startY;
				
				// Радиусы читаются, если данных не ровно по 4 байта на слот.
				boolean withRadii = data.available() != slotIds.length * 4;
				for (int i = 0; i < slotIds.length; i++) {
					slotIds[i] = DataIO.readUnsignedShort(data);
					slotCounts[i] = DataIO.readUnsignedShort(data);
					if (slotIds[i] == 65535) {
						slotIds[i] = -1;
					}
					if (withRadii) {
						slotRanges[i] = DataIO.readUnsignedShort(data) * 2;
						System.out.println("Got radius " + slotRanges[i]);
					}
				}
				updateSlotCount();
				return;
			}
			
			if (cmd == 12) {
				// Fields: one byte for slot number, 3 shorts for charId, count and radius.
				int slotNo = DataIO.readUnsignedByte(data);
				int charId = DataIO.readUnsignedShort(data);
				int count = DataIO.readUnsignedShort(data);
				int radius = DataIO.readUnsignedShort(data);
				if (charId == 65535) {
					charId = -1;
				}
				// All fields are read before this check, so an out-of-range slot still consumes
				// its bytes.
				if (slotNo >= slotIds.length) {
					return;
				}
				slotIds[slotNo] = charId;
				slotCounts[slotNo] = count;
				// The radius here is scaled by 16, so a value of 4 becomes 64 pixels, while
				// command 11 only doubles it.
				slotRanges[slotNo] = radius * 2 * 8;
				updateSlotCount();
				
				return;
			}
			
			if (cmd == 13) {
				// Command 13 sets one HUD line; an index of 8 or more is ignored.
				int lineNo = DataIO.readUnsignedByte(data);
				String line = DataIO.readString(data);
				if (lineNo < messages.length) {
					messages[lineNo] = line;
				}
				return;
			}
			
			// Command 14 gives the aim zone in half-scale units, and resetting ticks delays the
			// overlay by one second.
			if (cmd == 14) {
				m_aimOffsetX = DataIO.readSignedByte(data) * 2;
				m_aimOffsetY = DataIO.readSignedByte(data) * 2;
				m_aimRadius = DataIO.readUnsignedByte(data) * 2;
				ticks = 0;
				return;
			}
			
			// Any command not handled above goes to the canvas menu reader.
			Main.gameCanvas.readMenu(cmd, data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Отправляет пакет с направлением полета пули.
	private void sendMove(int x, int y) {
		if (player == null) return;
		
		// check ranges
		int vx = (x + (cameraX - player.x));
		int vy = (y + (cameraY - player.y));
		System.out.println("Set velocity " + vx + " " + vy);
		if (aimAtCursor) {
			// do not go out of base's raidius
			x = vx -= m_aimOffsetX;
			y = vy -= m_aimOffsetY;
			
			// clamp to the circle
			int r = x * x + y * y;
			if (r >= m_aimRadius * m_aimRadius) {
				try {
					float scale = (float) m_aimRadius / (float) Math.sqrt(r);
					vx = (int) (x * scale) + m_aimOffsetX;
					vy = (int) (y * scale) + m_aimOffsetY;
				} catch (Exception ex) {
					return;
				}
			} else {
				vx += m_aimOffsetX;
				vy += m_aimOffsetY;
			}
		} else if (slotRanges[selectedSlot] == 0) {
			vx = 0;
			vy = 1;
		} else {
			// Vectors longer than the slot range are scaled back onto its circle.
			if (vx * vx + vy * vy >= slotRanges[selectedSlot] * slotRanges[selectedSlot]) {
				// Ограничиваем радиус.
				try {
					float scale = (float) slotRanges[selectedSlot] / (float) Math.sqrt(vx * vx + vy * vy);
					vx = (int) (vx * scale);
					vy = (int) (vy * scale);
				} catch (Exception ex) {
					return;
				}
			}
		}

		// Stored so paint can draw the target marker until command 5 resets it.
		pendingDx = vx;
		pendingDy = vy;

		try {
			final ByteArrayOutputStream message = new ByteArrayOutputStream();    
			// The payload is the slot byte (-1 for aim-zone mode) followed by the vector halved
			// into the protocol's half-scale units, sent as command 7.
			DataIO.writeUnsignedByte(message, aimAtCursor ? -1 : selectedSlot);
			DataIO.writeUnsignedShort(message, pendingDx / 2);
			DataIO.writeUnsignedShort(message, pendingDy / 2);
			GameCanvas.connection.send((byte) 7, message.toByteArray());
			message.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}

	final void removeObject(Object object) {
		objects.removeElement(object);
	}

	/**
	 * Linear scan that returns the first entity with this id, or null.
	 */
	private Entity findObject(int objectId) {
		Enumeration enumeration = objects.elements();
		while (enumeration.hasMoreElements()) {
			Entity entity = (Entity) enumeration.nextElement();
			if (entity.id == objectId) {
				return entity;
			}
		}
		return null;
	}

	private void updateSlotCount() {
		// Scans from the top so the highest filled slot decides the count; with no filled slots
		// the count is 0.
		for (int i = slotIds.length - 1; i >= 0; i--) {
			if (slotIds[i] != -1) {
				slotCount = i + 1;
				return;
			}
		}
		slotCount = 0;
	}

	private final int slotBarX() {
		// Centres a bar of slotCount + 1 cells; width 240, 16-pixel cells and 3 slots give (240 -
		// 64) / 2 = 88.
		return (GameCanvas.canvasWidth - GameCanvas.paramsCellWidth * (slotCount + 1)) / 2;
	}

	public static final int slotColumnX(int slotId) {
		// Icons sit in an 8-column grid, so id 11 is at column 3, row 1.
		return GameCanvas.paramsCellWidth * (slotId % 8);
	}

	public static final int slotRowY(int slotId) {
		return GameCanvas.paramsCellWidth * (slotId / 8);
	}

}
