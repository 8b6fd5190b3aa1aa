/*
 * Runs the client side of a multiplayer isometric world on a MIDP canvas, with dialogs, mail,
 * contacts, inventory and file upload screens on top. The platform calls tick, paint and the key
 * and pointer handlers, and the network layer calls handlePacket; tick, paint and keyPressed lock
 * this canvas, and handlePacket locks it only around scene rebuilds and object edits. tick turns
 * held keys into viewport scrolling or a step of the controlled object, finds the hovered tile
 * under the screen centre, updates every object and re-sorts the list into draw order when
 * something was added. paint then draws the list and the cursor overlays. The int field state
 * selects what handleCommand, keyPressed and tick do. setState builds the screen for each state,
 * and target holds that state's data, whose runtime type differs by state.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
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

/**
 * The core game canvas: holds the world state (objects, the local player,
 * timers), drives the per-tick update, renders the scene, handles input and
 * dispatches incoming network messages.
 */
public final class GameCanvas2 extends Canvas implements LoadCallback {
    /**
     * Direction flags set by keyPressed and cleared by keyReleased. In free motion tick clears
     * left and right after one turn, so each press turns the object exactly once.
     */
    private static boolean moveUp;
    private static boolean moveDown;
    private static boolean moveLeft;
    private static boolean moveRight;
    /**
     * Server-sent flag, set by packets 4 and 40. isFreeMove combines it with the cursor setting
     * and the placement states.
     */
    private static boolean freeMotion = false;
    int state = 0;                 // current UI state (0=game, 1=main menu, …)
    private int selectedIndex = -1;   // selected list item or user id, depending on the state
    // Mail: Object[4] = {from, int[]{time, kind, id}, subject, body}.
    private Vector messages = new Vector();
    // Inventory entries: Object[3] = {int[]{id, count}, label, extra-data}.
    Vector inventory = new Vector();
    static Object[] statA;             // parameter 8 entry: {int[]{value}, label, extra-data}
    static Object[] statB;             // parameter 9 entry: {int[]{value}, label, extra-data}
    private boolean alternateColor = false; // alternate console line colour
    // The full object list; re-sorted when objects are added, so iterating it
    // is the render order.
    private Vector objects = new Vector();
    // Viewport scroll position in world-pixel units.
    static int scrollX;
    static int scrollY;
    private static int velocityX;            // scroll velocity X (pixel units)
    private static int velocityY;            // scroll velocity Y (pixel units)
    static WorldObject player;       // the locally controlled object
    static int timerDeadline = 0;         // scene timer deadline in unix seconds; 0 = off
    static int cellX = -1;          // hovered world tile X; −1 = none
    static int cellY = -1;          // hovered world tile Y; −1 = none
    private static int targetX;             // hovered pixel-world X (16px tiles)
    private static int targetY;             // hovered pixel-world Y (16px tiles)
    private int clickFrame = -1;    // click-ring animation frame; −1 = hidden
    private int clickX;             // click-ring screen X
    private int clickY;             // click-ring screen Y
    private int idleCounter = -1;   // ticks the fire key has been held; −1 = inactive
    private CloudLayer cloudLayer;
    /**
     * Loaded once in the constructor, shown as the picker image in state 15 and set to null again
     * in dispose.
     */
    public static Image smilesImage;
    static int frameCount = 0;     // tick counter
    private Object target;            // menu-driven target (picked object / pair data)
    private Object ringtone;            // currently loaded sound; null = none
    private int actionMode = 0;       // fire-key behaviour — 0=normal, 1=direct action
    static boolean notificationsOn = true;    // toggled by the /n chat command
    static boolean needsSort = false;      // set when objects are added; forces a re-sort of the object list
    /**
     * Last position and facing reported with packet 18 in free motion. tick compares them with the
     * player each tick. lastSentDir is also the facing last sent with packet 27 in cursor mode, so
     * an unchanged direction is not sent twice.
     */
    private int lastSentX = 0;
    private int lastSentY = 0;      // last sent free-motion cell position
    private int lastSentDir = 0;    // last sent turn direction
    /**
     * In cursor mode the same counter counts ticks since the last scroll key, because every scroll
     * key press resets it to 0.
     */
    private int sendTicks = 0;      // throttle counter for free-motion net updates
    private static Vector contacts = new Vector(); // contacts: Object[2] = {int[]{contactId}, username}
    /**
     * Set from the first character of the last chat line when it is *, ! or #, otherwise emptied.
     * The right soft key passes it to startEditText, so the next chat line starts with the same
     * prefix.
     */
    private String chatPrefix = new String(); // chat command prefix

    /**
     * The contacts, statA, statB and timerDeadline fields are static, so they outlive a previous
     * canvas and are reset here before the object loader starts.
     */
    GameCanvas2() {
        contacts.removeAllElements();
        statB = null;
        statA = null;
        ObjectLoader.start();
        timerDeadline = 0;
        try {
            // If the image fails to load the error is only printed, and smilesImage stays as it
            // was. The constructor still finishes and shows the console.
            smilesImage = Image.createImage("/img/smiles.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // State 0 is the plain game view with the console, so a new canvas starts there.
        setState(0);
    }

    /**
     * Counterpart of the constructor: releases the sound player only if a sound was loaded, stops
     * the loader and drops the static image.
     */
    final void dispose() {
        if (ringtone != null) {
            GameCanvas.soundPlayer.release();
        }
        ObjectLoader.stop();
        smilesImage = null;
    }

    /**
     * Free motion needs the server flag set and cursorControl off. It is suspended in states 24 and
     * 27, where the cursor positions an item.
     */
    final boolean isFreeMove() {
        if (freeMotion && !GameCanvas.cursorControl && state != 24 && state != 27) {
            return true;
        }
        return false;
    }

    /**
     * One simulation step, run under the canvas lock. The order below matters: movement first,
     * then the hovered cell from the new scroll, then facing, hint, object updates and finally the
     * sort, so paint sees the state of the finished step.
     */
    final synchronized void tick() {
        frameCount++;
        // While UiScreen.active is set, held movement flags are dropped every tick, so keys
        // pressed on another screen do not move the world.
        if (UiScreen.active) {
            moveUp = false;
            moveDown = false;
            moveLeft = false;
            moveRight = false;
        }
        if (timerDeadline != 0) {
            System.out.println("Timer " + timerDeadline);
        }
        // When the deadline in whole seconds has passed, packet 13 is sent once with an empty body
        // and the timer is switched off. A send error is ignored and the timer is still cleared.
        if (timerDeadline != 0 && ((int) (System.currentTimeMillis() / 1000)) > timerDeadline) {
            try {
                GameCanvas.manager.send((byte) 13, new byte[0]);
            } catch (Exception e) { /* ignore send errors */ }
            timerDeadline = 0;
        }
        // Free motion steps the controlled object tile by tile. Otherwise the arrow keys scroll
        // the viewport with inertia.
        if (isFreeMove() && player != null) {
            if (moveLeft) {
                // Adding 3 modulo 4 is one step back through the four directions. For example dir
                // 0 becomes 3 and dir 2 becomes 1.
                player.dir = (player.dir + 3) % 4;
                moveLeft = false;
            }
            if (moveRight) {
                player.dir = (player.dir + 1) % 4;
                moveRight = false;
            }
            // The tile ahead comes from the Creature direction tables. If canWalk refuses it,
            // moveUp is cleared and the key must be pressed again. If it is allowed, moveUp stays
            // set, so holding the key keeps setting a new target each tick.
            if (moveUp) {
                int nextX = player.x + Creature.dirX[player.dir];
                int nextY = player.y + Creature.dirY[player.dir];
                if (!canWalk(player.x, player.y, nextX, nextY)) {
                    moveUp = false;
                } else {
                    // Tile coordinates are shifted left by 4 because a tile is 16 world pixels
                    // wide. The object then moves toward this pixel target in its own update.
                    player.targetX = nextX << 4;
                    player.targetY = nextY << 4;
                    player.nextDir = player.dir;
                }
            }
            // The counter only advances while the player's position or facing differs from what
            // was last sent. Packet 18 with x, y as shorts and dir as a byte goes out at 100. This
            // throttles network traffic while walking.
            if (lastSentX != player.x || lastSentY != player.y || lastSentDir != player.dir) {
                sendTicks++;
                if (sendTicks >= 100) {
                    System.out.println("Send move");
                    try {
                        ByteArrayOutputStream stream;
                        DataIo.writeShort(stream = new ByteArrayOutputStream(), player.x);
                        DataIo.writeShort(stream, player.y);
                        DataIo.writeByte(stream, player.dir);
                        GameCanvas.manager.send((byte) 18, stream.toByteArray());
                        stream.close();
                    } catch (Exception e2) { /* ignore send errors */ }
                    lastSentX = player.x;
                    lastSentY = player.y;
                    lastSentDir = player.dir;
                    // Reset to -1, so the next change waits 101 ticks before it is sent.
                    sendTicks = -1;
                }
            }
        } else {
            // Each held key changes the velocity by one per tick, up to 10 in either direction.
            // Left takes priority over right, and up over down.
            if (moveLeft) {
                if (velocityX > -10) {
                    velocityX--;
                }
                // Any scroll key resets sendTicks, which delays the automatic facing update
                // further down until the view has been still for 40 ticks.
                sendTicks = 0;
            } else if (moveRight) {
                if (velocityX < 10) {
                    velocityX++;
                }
                sendTicks = 0;
            } else {
                // With no key held the velocity decays to 8/10 per tick. Integer division
                // truncates toward zero, so 10 goes 8, 6, 4, 3, 2, 1, 0 and stops exactly.
                // Negative speeds decay the same way.
                velocityX = (velocityX << 3) / 10;
            }
            if (moveUp) {
                if (velocityY > -10) {
                    velocityY--;
                }
                sendTicks = 0;
            } else if (moveDown) {
                if (velocityY < 10) {
                    velocityY++;
                }
                sendTicks = 0;
            } else {
                velocityY = (velocityY << 3) / 10;
            }
            // Velocities are in world pixels per tick, added straight to the static scroll offsets
            // that paint and every object use.
            scrollX += velocityX;
            scrollY += velocityY;
        }
        // While the dialog layer is busy, the hovered cell and the placement preview are frozen
        // for this tick.
        if (!GameCanvas.dialogs.busy) {
            if (player != null && isFreeMove()) {
                // In free motion the hovered point is the centre pixel of the tile in front of the
                // player: tile times 16 plus 8.
                targetX = (((player.x + Creature.dirX[player.dir]) << 4) + 8);
                targetY = (((player.y + Creature.dirY[player.dir]) << 4) + 8);
            } else {
                // Inverts the projection used in paint (screen x = px - py - scrollX, screen y =
                // (px + py) / 2 - scrollY) at the screen centre. For example, a 240x320 screen
                // with zero scroll gives targetX (120 + 320) / 2 = 220 and targetY (320 - 120) / 2
                // = 100, that is tile 13, 6.
                int doubled = scrollY << 1;
                targetX = (GameCanvas.screenWidth / 2 + GameCanvas.screenHeight + scrollX + doubled) / 2;
                targetY = (GameCanvas.screenHeight - GameCanvas.screenWidth / 2 + doubled - scrollX) / 2;
            }
            // A negative pixel would fall outside the world, so in that case the previous hovered
            // cell is kept.
            if (targetX >= 0 && targetY >= 0) {
                cellX = targetX / 16;
                cellY = targetY / 16;
            }
            // While an item is being placed (state 24), the preview snaps to the hovered cell
            // every tick. State 27 moves the piece through TileObject.setPosition instead.
            if (state == 24) {
                // The placement preview is not in the object list, so both its tile position and
                // its pixel position are set here. nextDir -1 keeps it from animating toward
                // another target.
                WorldObject item = (WorldObject) this.target;
                int cx = cellX;
                int cy = cellY;
                item.x = cx;
                item.y = cy;
                item.posX = cx << 4;
                item.posY = cy << 4;
                item.nextDir = -1;
            } else if (state == 27) {
                ((TileObject) this.target).setPosition(cellX, cellY);
            }
        } else {
            System.out.println("Wait");
        }
        // In cursor mode the player turns to face the tile under the screen centre, but only once
        // scrolling has been still for 40 ticks.
        if (player != null && !isFreeMove()) {
            if (sendTicks >= 40) {
                int doubled = scrollY << 1;
                // Tile offset from the player to the centre tile, using the same inverse
                // projection as above, divided by 16.
                int diffX = (GameCanvas.screenWidth / 2 + GameCanvas.screenHeight + scrollX + doubled) / 2 / 16 - player.x;
                int diffY = (GameCanvas.screenHeight - GameCanvas.screenWidth / 2 + doubled - scrollX) / 2 / 16 - player.y;
                int newDir = -1;
                // The larger axis decides the facing: +x gives 0, +y gives 1, -x gives 2 and -y
                // gives 3. Equal offsets, including the player's own tile, give -1 and nothing is
                // sent. For example diffX 3 and diffY -1 gives 0.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (diffX > 0) {
                        newDir = 0;
                    } else {
                        newDir = 2;
                    }
                } else if (Math.abs(diffX) < Math.abs(diffY)) {
                    if (diffY > 0) {
                        newDir = 1;
                    } else {
                        newDir = 3;
                    }
                }
                if (newDir != -1 && newDir != lastSentDir) {
                    lastSentDir = newDir;
                    try {
                        ByteArrayOutputStream stream;
                        DataIo.writeByte(stream = new ByteArrayOutputStream(), newDir);
                        GameCanvas.manager.send((byte) 27, stream.toByteArray());
                        stream.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }
            // Counts up every cursor-mode tick and only scroll keys reset it, so after one idle
            // period it stays at 40 or above and a new facing is sent on the first tick it
            // changes.
            sendTicks++;
        }
        // The main menu shows the clock as the hint. Other states show the player's tile in free
        // motion, or the hovered tile, with a hint variant chosen by actionMode.
        if (state == 1) {
            Calendar instance = Calendar.getInstance();
            // Minutes below 10 get a leading zero, e.g. 9:05.
            GameCanvas.dialogs.setHint(-1, -1, instance.get(Calendar.HOUR_OF_DAY) + ":" + (instance.get(Calendar.MINUTE) < 10 ? "0" : "") + instance.get(Calendar.MINUTE));
        } else if (isFreeMove() && player != null) {
            GameCanvas.dialogs.setHint(-1, 32 + (actionMode == 0 ? 3 : 0), player.x + ":" + player.y);
        } else {
            GameCanvas.dialogs.setHint(-1, 32 + (actionMode == 0 ? 3 : 0), cellX + ":" + cellY);
        }
        // Every object in the list updates once per tick, in draw order.
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            ((WorldObject) enumeration.nextElement()).update();
        }
        // Counts ticks since the fire key went down without a release. At 15 ticks the long-press
        // action runs and the counter stops, so keyReleased no longer sees a pending press.
        if (idleCounter != -1) {
            idleCounter++;
            // A long press on the fire key opens the extra-actions menu.
            if (idleCounter >= 15) {
                pickAt(true, false);
                idleCounter = -1;
            }
        }
        // The placement preview is not in the list, so it is updated here after the others.
        if (state == 24 || state == 27) {
            ((WorldObject) this.target).update();
        }
        // No new objects since the last sort means the list is already in draw order, and the sort
        // is skipped.
        if (!needsSort) {
            return;
        }
        // Dirty-flag re-sort: only re-sort when objects have been added.
        long startMillis = System.currentTimeMillis();
        // The snapshot array mirrors the Vector during the sort, so the pairwise comparisons read
        // plain array slots. Both are swapped together to stay identical.
        WorldObject[] snapshot = new WorldObject[objects.size()];
        objects.copyInto(snapshot);
        for (int i = 0; i < objects.size(); i++) {
            WorldObject a;
            // Only objects not yet marked sorted are checked. Each one is compared with every
            // other object.
            if (!(a = snapshot[i]).sorted) {
                int swapped = 0;
                int j = 0;
                while (true) {
                    if (j < objects.size()) {
                        // An object is not compared with itself.
                        if (i == j) {
                            j++;
                            continue;
                        }
                        WorldObject other = snapshot[j];
                        WorldObject first;
                        WorldObject second;
                        // first is whichever of the pair sits earlier in the list, so the test
                        // below asks whether that earlier one must be drawn later.
                        if (i < j) {
                            first = a;
                            second = other;
                        } else {
                            first = other;
                            second = a;
                        }
                        int needSwap = 0;
                        // A swap is needed when the earlier object has a higher range, or the same
                        // range and either both are kind 8 with the earlier id larger, or the two
                        // boxes overlap in all three axes and the earlier box lies fully past the
                        // other along at least one axis. That last case means the earlier object
                        // stands in front and must be painted over the other.
                        if (first.getRange() > second.getRange() || (first.getRange() == second.getRange() && (first.kind == 8 && second.kind == 8 ? first.id > second.id : first.x + first.orientX > second.x && first.y + first.orientY > second.y && first.z + first.scale > second.z && (first.x >= second.x + second.orientX || first.y >= second.y + second.orientY || first.z >= second.z + second.scale)))) {
                            needSwap = 1;
                        }
                        if (needSwap == 0) {
                            j++;
                            continue;
                        }
                        // The two objects trade places in both the Vector and the snapshot. The
                        // displaced object is marked unsorted, because its new position has not
                        // been checked against the rest.
                        objects.setElementAt(a, j);
                        objects.setElementAt(other, i);
                        snapshot[j] = a;
                        snapshot[i] = other;
                        other.sorted = false;
                        swapped = 1;
                    }
                    // After a swap, i is decremented so the loop's i++ revisits the same slot,
                    // which now holds the other object, and checks it from scratch.
                    if (swapped != 0) {
                        i--;
                        break;
                    }
                    // The object passed against every other object without a swap, so it is marked
                    // sorted and skipped in later sorts until a swap unsettles it.
                    a.sorted = true;
                    break;
                }
            }
        }
        needsSort = false;
        System.out.println("Swap for " + (System.currentTimeMillis() - startMillis) + " " + objects.size());
    }

    /**
     * Draws the whole frame under the canvas lock, so it never sees a half-finished tick:
     * background, all objects in sorted order, then the overlays on top.
     */
    public final synchronized void paint(Graphics graphics) {
        graphics.setFont(GameCanvas.fonts[0]);
        // Clears the full screen to a solid colour first, because objects do not cover every
        // pixel.
        graphics.setColor(12632256);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            ((WorldObject) enumeration.nextElement()).paint(graphics);
        }
        // The hover diamond and the centre crosshair are drawn only in cursor mode. In free motion
        // the hovered tile follows the player's facing instead.
        if (!isFreeMove()) {
            // The hover diamond's top vertex is at (cellX - cellY) * 16 - scrollX, shifted 16 left
            // so the 32x16 sprite is centred on it. The clip and the offset cut one frame out of
            // UiScreen.uiImage.
            int x = (cellX - cellY << 4) - 16 - scrollX;
            int y = (cellX + cellY << 4) / 2 - scrollY;
            graphics.setClip(x, y, 32, 16);
            graphics.drawImage(UiScreen.uiImage, x - 64, y - 112, Graphics.TOP | Graphics.LEFT);
        }
        // The placement preview is drawn after the world and the hover diamond, so it is never
        // hidden by other objects.
        if (state == 24 || state == 27) {
            ((WorldObject) this.target).paint(graphics);
        }
        // The click ring runs for 40 paint calls after a fire press. clickX and clickY are
        // unscrolled screen coordinates, so subtracting the current scroll keeps the ring on the
        // same world spot while the view moves.
        if (clickFrame != -1) {
            int x = clickX - 8 - scrollX;
            int y = clickY - 8 - scrollY;
            graphics.setClip(x, y, 16, 16);
            // The frame alternates every 5 paints between the 16x16 cells at image x 0 and x 16,
            // row 16. Frames 0 to 4 use x 0, 5 to 9 use x 16, and so on.
            graphics.drawImage(UiScreen.uiImage, x - ((clickFrame / 5 % 2) << 4), y - 16, Graphics.TOP | Graphics.LEFT);
            clickFrame++;
            if (clickFrame >= 40) {
                clickFrame = -1;
            }
        }
        // An 8x8 crosshair cut from image position 40, 16 marks the screen centre, the point whose
        // tile becomes the hovered cell.
        if (!isFreeMove()) {
            int x = ((GameCanvas.screenWidth - 8) >> 1);
            int y = ((GameCanvas.screenHeight - 8) >> 1);
            graphics.setClip(x, y, 8, 8);
            graphics.drawImage(UiScreen.uiImage, x - 40, y - 16, Graphics.TOP | Graphics.LEFT);
        }
    }


    /**
     * Reads one message body of the given type from the stream and applies it. Every path,
     * including errors, returns -1. Any exception, such as a short stream, is printed and the rest
     * of the body is abandoned.
     */
    final int handlePacket(byte type, InputStream stream) {
        try {
            // Type -1 hands control back to the engine with state 2 and reads nothing.
            if (type == -1) {
                Main.gameEngine.requestState(2);
                return -1;
            }
            // Type 2 shows a text message and enters state 12, where any dialog result returns to
            // the game.
            if (type == 2) {
                String title = DataIo.readShortString(stream);
                String text = copyString(DataIo.readString(stream));
                // An empty title is replaced by a fixed default caption.
                GameCanvas.dialogs.showMessage(this, title.length() == 0 ? "Информация" : title, text);
                setState(12);
                return -1;
            }
            // Type 4 rebuilds the whole scene under the canvas lock, so tick and paint never see a
            // half-cleared list.
            if (type == 4) {
                synchronized (this) {
                    setState(0);
                    // The controlled object belongs to the old scene, so it is cleared. A later
                    // control packet will pick the new one.
                    player = null;
                    timerDeadline = 0;
                    clickFrame = -1;
                    // Each old object is released before the list is emptied.
                    for (int i = 0; i < objects.size(); i++) {
                        ((WorldObject) objects.elementAt(i)).release();
                    }
                    objects.removeAllElements();
                    // The body starts with the free-motion flag byte (1 turns it on) and then an
                    // object count, followed by that many serialized objects.
                    freeMotion = DataIo.readUnsignedByte(stream) == 1;
                    System.out.println("freeMotion " + freeMotion);
                    scrollX = Integer.MAX_VALUE;
                    cloudLayer = null;
                    int count = DataIo.readUnsignedByte(stream);
                    System.out.println("CODE_porting.Size.CELL n = " + count);
                    // readObject appends each object and raises needsSort, so the first tick after
                    // this orders the new scene.
                    for (int i = 0; i < count; i++) {
                        readObject(stream);
                    }
                    return -1;
                }
            }
            // Type 7 falls through this chain to the modification code at the end of the method.
            if (type == 7) {
                // Object modification, handled below.
            } else if (type == 8) {
                readObject(stream);
                return -1;
            } else if (type == 9) {
                // Type 9 gives control of one object and first takes it away from the current
                // player object. Type 23 adds control without that step, type 24 adds it for a
                // counted list of ids, and type 25 revokes it.
                setControl(stream, 1);
                return -1;
            } else if (type == 23) {
                setControl(stream, 0);
                return -1;
            } else if (type == 24) {
                int count = DataIo.readUnsignedByte(stream);
                for (int i = 0; i < count; i++) {
                    setControl(stream, 0);
                }
                return -1;
            } else if (type == 25) {
                setControl(stream, 2);
                return -1;
            } else if (type == 10) {
                // Type 10 prints a text line to the console in the colour chosen by the leading
                // code byte.
                int code = DataIo.readUnsignedByte(stream);
                String shown = copyString(DataIo.readShortString(stream));
                System.out.println("CODE_TEXT " + code + " " + shown);
                showToast(code, shown);
                return -1;
            } else if (type == 11) {
                // Type 11 centres the view on tile sx, sy using the same projection as paint. For
                // example tile 10, 4 on a 240x320 screen gives scrollX 96 - 120 = -24 and scrollY
                // 112 - 160 = -48.
                int sx = DataIo.readUnsignedByte(stream);
                int sy = DataIo.readUnsignedByte(stream);
                System.out.println("Scroll " + sx + " " + sy);
                scrollX = (sx - sy << 4) - (GameCanvas.screenWidth >> 1);
                scrollY = ((sx + sy << 4) / 2) - (GameCanvas.screenHeight >> 1);
                return -1;
            } else if (type == 12) {
                // Type 12 deletes one object by id and clears player if that object was the
                // controlled one.
                removeObject(DataIo.readUnsignedShort(stream), true);
                return -1;
            } else if (type == 13) {
                // Type 13 starts a countdown in whole seconds, and 0 switches it off. tick sends
                // packet 13 back once the deadline passes.
                int seconds;
                if ((seconds = DataIo.readUnsignedByte(stream)) == 0) {
                    timerDeadline = 0;
                } else {
                    timerDeadline = ((int) (System.currentTimeMillis() / 1000)) + seconds;
                }
                System.out.println("Timer " + timerDeadline);
                return -1;
            } else if (type == 14) {
                // Type 14 carries a counted list of id/value pairs. Type 15 carries a single pair.
                // Both go through setParam.
                int count = DataIo.readUnsignedByte(stream);
                for (int i = 0; i < count; i++) {
                    setParam(DataIo.readUnsignedShort(stream), DataIo.readUnsignedShort(stream));
                }
                return -1;
            } else {
                if (type == 15) {
                    setParam(DataIo.readUnsignedShort(stream), DataIo.readUnsignedShort(stream));
                    return -1;
                }
                // Type 22 opens a server menu. The menu type byte decides whether a text or an
                // image goes first and how the following labels are shown.
                if (type == 22) {
                    int menuType = DataIo.readUnsignedByte(stream);
                    System.out.println("Menu " + menuType);
                    String title = DataIo.readShortString(stream);
                    // Types 0 and 1 first put a message or an image in the dialog. Types 2 and 3
                    // show only the label list.
                    if (menuType == 0) {
                        String text = copyString(DataIo.readString(stream));
                        GameCanvas.dialogs.showMessage(this, title, text);
                    } else if (menuType == 1) {
                        int length = DataIo.readInt(stream);
                        byte[] bytes = DataIo.readBytes(stream, length);
                        GameCanvas.dialogs.showImage(this, Image.createImage(bytes, 0, length), -1, 4);
                    }
                    int itemCount;
                    // Every menu type reads a counted list of long strings next.
                    String[] labels = new String[itemCount = DataIo.readUnsignedByte(stream)];
                    for (int i = 0; i < itemCount; i++) {
                        labels[i] = copyString(DataIo.readString(stream));
                    }
                    // Type 2 shows the labels as a plain list and then reads a second counted list
                    // of short strings. That list becomes target, so state 2 handles a pick by
                    // opening it as a sub-menu.
                    if (menuType == 2) {
                        int[] colors = new int[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            colors[i] = 5;
                        }
                        GameCanvas.dialogs.setMenuItems(this, title, colors, labels, 6);
                        int subCount;
                        String[] subLabels = new String[subCount = DataIo.readUnsignedByte(stream)];
                        for (int i = 0; i < subCount; i++) {
                            subLabels[i] = DataIo.readShortString(stream);
                        }
                        this.target = subLabels;
                        setState(2);
                        return -1;
                    }
                    // Type 3 shows the labels through showOptions, which chooses state 2 or 3
                    // depending on whether the labels hold a newline.
                    if (menuType == 3) {
                        showOptions(title, labels);
                        return -1;
                    }
                    // For types 0 and 1 the labels themselves are stored as target, so a pick in
                    // state 2 opens them as an action sub-menu.
                    this.target = labels;
                    setState(2);
                    return -1;
                } else if (type == 30) {
                    // Type 30 passes a length-prefixed blob to the object loader.
                    ObjectLoader.onNetworkData(DataIo.readBytes(stream, DataIo.readInt(stream)));
                    return -1;
                } else if (type == 34) {
                    // Type 34 reads and discards a short string, then shows the length-prefixed
                    // image and enters state 12.
                    DataIo.readShortString(stream);
                    int length = DataIo.readInt(stream);
                    byte[] bytes = DataIo.readBytes(stream, length);
                    GameCanvas.dialogs.showImage(this, Image.createImage(bytes, 0, length), -1, 4);
                    setState(12);
                    return -1;
                } else if (type == 39) {
                    // Type 39 appends contacts to the static list without clearing it first.
                    int count = DataIo.readInt(stream);
                    Connection.log("Got contacts " + count);
                    for (int i = 0; i < count; i++) {
                        int id = DataIo.readUnsignedShort(stream);
                        String name = DataIo.readShortString(stream);
                        Connection.log("Got contact " + id + " " + name);
                        contacts.addElement(new Object[]{new int[]{id}, name});
                    }
                    return -1;
                } else if (type == 40) {
                    // Type 40 changes only the free-motion flag, without rebuilding the scene.
                    freeMotion = DataIo.readUnsignedByte(stream) == 1;
                    return -1;
                } else if (type == 41) {
                    // Type 41 builds a server form. Each option string starts with a kind letter
                    // that picks the widget, and the rest is its content.
                    String title = DataIo.readShortString(stream);
                    int optionCount;
                    Object[] options = new Object[optionCount = DataIo.readUnsignedByte(stream)];
                    int allText = 1;
                    for (int i = 0; i < optionCount; i++) {
                        String option;
                        char kind;
                        // A 'T' option is a plain text item. Any other kind clears allText, which
                        // changes the dialog flags below.
                        if ((kind = (option = DataIo.readString(stream)).charAt(0)) == 'T') {
                            options[i] = UiScreen.createTextItem("", option.substring(1), 0);
                        } else {
                            allText = 0;
                        }
                        // A 'C' option skips its first seven characters.
                        if (kind == 'C') {
                            options[i] = UiScreen.createTextItem("", option.substring(7), 0);
                        } else if (kind == 'B') {
                            // A 'B' option is split at its first newline into a title and a body.
                            // For example "BName\nText" gives "Name" and "Text".
                            int sep = option.indexOf(10);
                            System.out.println("CODE_MENU " + sep);
                            options[i] = UiScreen.createBlockItem(option.substring(1, sep), option.substring(sep + 1));
                        } else if (kind == 'E') {
                            options[i] = UiScreen.createTypedItem(7, "", option.substring(1));
                        } else if (kind == 'L') {
                            options[i] = UiScreen.createOptionItem("", option.substring(1), 0);
                        } else if (kind == 'I') {
                            options[i] = UiScreen.createImageItem("", Integer.parseInt(option.substring(1)));
                        } else if (kind == 'P') {
                            // A 'P' option turns the form into item placement: it builds a kind 16
                            // object whose state is the parsed number and enters state 24. Options
                            // after it are not read.
                            int parsed = Integer.parseInt(option.substring(1));
                            WorldObject created;
                            (created = WorldObject.createByType(16)).setState(parsed);
                            this.target = created;
                            setState(24);
                            // selectedIndex 1 marks this placement as server-requested, so
                            // keyPressed answers with packet 41 instead of the inventory command
                            // 17.
                            this.selectedIndex = 1;
                            return -1;
                        }
                    }
                    // A String target tells handleCommand's state 2 branch that the open screen is
                    // a form and its fields must be sent back with packet 41. The text itself is
                    // never read.
                    this.target = "ASD";
                    // Flag 4 is always set. Flag 2 is added when at least one option is not a 'T'
                    // text item.
                    GameCanvas.dialogs.open(this, title, options, 4 | (allText != 0 ? 0 : 2));
                    setState(2);
                    return -1;
                } else if (type == 64) {
                    // Type 64 stores an incoming mail entry. The sender gives its age in seconds,
                    // and subtracting it from the current unix seconds gives the local timestamp.
                    int id = DataIo.readUnsignedShort(stream);
                    int kind = DataIo.readUnsignedByte(stream);
                    String from = DataIo.readShortString(stream);
                    int time = ((int) (System.currentTimeMillis() / 1000)) - DataIo.readUnsignedShort(stream);
                    String subject = DataIo.readShortString(stream);
                    String body = DataIo.readString(stream);
                    messages.addElement(new Object[]{from, new int[]{time, kind, id}, subject, body});
                    // Kind 1 entries replace any loaded sound with the ring sound, play it once
                    // and print the sender and subject to the console.
                    if (kind == 1) {
                        if (ringtone != null) {
                            GameCanvas.soundPlayer.release();
                        }
                        ringtone = GameCanvas.soundPlayer.loadSound("ring");
                        SoundPlayer.play(ringtone, false);
                        showToast(2, from + ": " + subject);
                    }
                    return -1;
                } else if (type == 67) {
                    // Type 67 carries user search results. An empty list prints a notice and
                    // returns to the game.
                    int count;
                    if ((count = DataIo.readUnsignedByte(stream)) == 0) {
                        showToast(16, "Никого не найдено");
                        setState(0);
                        return -1;
                    }
                    int[] ids = new int[count];
                    String[] names = new String[count];
                    int[] colors = new int[count];
                    for (int i = 0; i < count; i++) {
                        ids[i] = DataIo.readUnsignedShort(stream);
                        names[i] = DataIo.readShortString(stream);
                        colors[i] = 5;
                        System.out.println("userList" + ids[i] + " " + names[i]);
                    }
                    // The parallel id and name arrays are kept as target, so state 6 can map the
                    // picked row back to a user id.
                    this.target = new Object[]{ids, names};
                    GameCanvas.dialogs.setMenuItems(this, "Поиск (" + count + ")", colors, names, 6);
                    setState(6);
                    return -1;
                } else if (type == 71) {
                    // Type 71 carries a sound: an int length followed by that many bytes, read in
                    // chunks of at most 1024. A negative length throws, and so does a stream that
                    // ends early. Both are caught at the end of this method.
                    int length = DataIo.readInt(stream);
                    System.out.println("Len " + length);
                    if (length < 0) {
                        throw new IOException("Len " + length);
                    }
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[1024];
                    for (int offset = 0; offset < length; ) {
                        System.out.println("Offset" + offset);
                        int read = stream.read(chunk, 0, Math.min(chunk.length, length - offset));
                        if (read == -1) {
                            throw new EOFException();
                        }
                        buffer.write(chunk, 0, read);
                        offset += read;
                    }
                    byte[] bytes = buffer.toByteArray();
                    buffer.close();
                    // Any previous sound is released before the new bytes are loaded and played
                    // once.
                    if (ringtone != null) {
                        GameCanvas.soundPlayer.release();
                    }
                    ringtone = GameCanvas.soundPlayer.loadMidi(bytes);
                    SoundPlayer.play(ringtone, false);
                }
                return -1;
            }
            // Modifications lock the canvas, so an object does not change in the middle of a tick
            // or paint. An unknown id is logged and the rest of the body is skipped.
            synchronized (this) {
                int id = DataIo.readUnsignedShort(stream);
                WorldObject found;
                if ((found = findObject(id)) == null) {
                    Connection.log("Not found modification " + id);
                    return -1;
                }
                found.applyModification(stream);
            }
            return -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Handles a dialog or menu command for the current UI state: sends the
     * matching request and advances to the next UI state.
     */
    final void handleCommand(int option, int result) {
        System.out.println("uiCommand " + state + " " + option + " " + result);
        // Dialog mode 4 is the chat line. Its text is either a local slash command or a message
        // sent with packet 10.
        if (GameCanvas.dialogs.mode == 4) {
            String text;
            // An empty line is ignored and the dialog is left as it is.
            if ((text = GameCanvas.dialogs.getInputValue(0)).length() == 0) {
                return;
            }
            // If first char is a valid prefix (* ! #), store it as chat prefix;
            // otherwise clear it.
            if (text.charAt(0) == '*' || text.charAt(0) == '!' || text.charAt(0) == '#') {
                chatPrefix = text.substring(0, 1);
            } else {
                chatPrefix = "";
            }
            // Slash commands never reach the server. /w centres the view on the player, but does
            // nothing when there is no player, and an unknown command only prints a notice.
            if (text.charAt(0) == '/') {
                if (text.equals("/w")) {
                    if (player != null) {
                        scrollToPlayer();
                        return;
                    }
                } else {
                    if (text.equals("/n")) {
                        notificationsOn = !notificationsOn;
                        return;
                    }
                    if (text.equals("/0")) {
                        // /0 and /# go through keyPressed, so they act exactly like the real keys
                        // in the current state.
                        keyPressed(Canvas.KEY_NUM0);
                        return;
                    }
                    if (text.equals("/#")) {
                        keyPressed(Canvas.KEY_POUND);
                        return;
                    }
                    showToast(16, "Unknown command");
                }
                return;
            }
            try {
                ByteArrayOutputStream stream;
                DataIo.writeShortString(stream = new ByteArrayOutputStream(), text);
                GameCanvas.manager.send((byte) 10, stream.toByteArray());
                stream.close();
                System.out.println("Send text");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Main menu results. Cancel and the options that only send a request (3, 8, 10) end up
            // in the game state. The others open their own screen and return.
            if (state == 1) {
                if (result == 0) {
                    if (option == 0) {
                        setState(14);
                        return;
                    } else if (option == 1) {
                        setState(30);
                        return;
                    } else if (option == 2) {
                        setState(16);
                        return;
                    } else if (option == 3) {
                        try {
                            GameCanvas.manager.send((byte) 28, new byte[0]);
                        } catch (Exception e) { /* ignore send errors */ }
                    } else if (option == 4) {
                        // UiScreen.active makes tick drop held movement flags while that screen is
                        // up.
                        setState(0);
                        UiScreen.active = true;
                        return;
                    } else if (option == 5) {
                        // Id -1 makes showContactMenu build the own-profile menu instead of
                        // another user's.
                        showContactMenu(-1, "Профиль", false);
                        return;
                    } else if (option == 6) {
                        // The search form opens with selectedIndex 0.
                        this.selectedIndex = 0;
                        setState(5);
                        return;
                    } else if (option == 7) {
                        Main.gameEngine.requestState(1);
                        return;
                    } else if (option == 8) {
                        try {
                            GameCanvas.manager.send((byte) 68, new byte[]{0});
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (option == 9) {
                        setState(29);
                        return;
                    } else if (option == 10) {
                        try {
                            GameCanvas.manager.send((byte) 29, new byte[0]);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (option == 11) {
                        setState(15);
                        return;
                    }
                }
                // Cancel, unknown options and the request-only options all land here.
                setState(0);
                return;
            } else if (state == 2) {
                System.out.println("Menu data " + this.target);
                // A form from packet 41. Cancel sends an empty packet 41. OK sends a count byte
                // followed by the input values and possibly the selected text row.
                if (this.target instanceof String) {
                    try {
                        if (result == -1) {
                            GameCanvas.manager.send((byte) 41, new byte[0]);
                        } else {
                            ByteArrayOutputStream stream;
                            // A placeholder count byte is written first and patched once the real
                            // count is known.
                            DataIo.writeByte(stream = new ByteArrayOutputStream(), 0);
                            int count = 0;
                            String selectedText = null;
                            int hasText = 0;
                            // Rows with display text are selectable choices. Rows without it are
                            // inputs, and each non-null input value is written in order.
                            for (int i = 0; i < GameCanvas.dialogs.items.length; i++) {
                                String itemText;
                                if (!(itemText = GameCanvas.dialogs.getItemText(i)).equals("")) {
                                    if (GameCanvas.dialogs.selectedIndex == i) {
                                        selectedText = itemText;
                                    }
                                    hasText = 1;
                                } else {
                                    String inputText;
                                    if ((inputText = GameCanvas.dialogs.getInputValue(i)) != null) {
                                        DataIo.writeString(stream, inputText);
                                        count++;
                                    }
                                }
                            }
                            // If the form has choice rows but none is selected, nothing is sent
                            // and the form stays open.
                            if (hasText != 0) {
                                if (selectedText == null) {
                                    return;
                                }
                                DataIo.writeString(stream, selectedText);
                                count++;
                            }
                            byte[] bytes;
                            // With no values the body is empty. Otherwise the first byte is
                            // overwritten with the count, so two inputs "a" and "b" give count 2
                            // followed by the two strings.
                            if (count == 0) {
                                bytes = new byte[0];
                            } else {
                                (bytes = stream.toByteArray())[0] = (byte) count;
                            }
                            GameCanvas.manager.send((byte) 41, bytes);
                            stream.close();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    setState(0);
                    return;
                } else if (this.target instanceof String[]) {
                    String[] labels = (String[]) this.target;
                    if (option >= 0) {
                        this.target = new int[]{option};
                    } else {
                        this.target = null;
                    }
                    showOptions("Действие", labels);
                    return;
                }
                try {
                    // The second level of a two-level menu sends 22 with marker 2, the first-level
                    // index and the action index. A one-level menu sends marker 0 and the index,
                    // or 255 on cancel.
                    if (result == 0 && this.target instanceof int[]) {
                        GameCanvas.manager.send((byte) 22, new byte[]{2, (byte) ((int[]) this.target)[0], (byte) option});
                    } else {
                        GameCanvas.manager.send((byte) 22, new byte[]{0, (byte) (result == -1 ? 255 : option)});
                    }
                } catch (Exception e4) { /* ignore send errors */ }
                setState(0);
                return;
            } else if (state == 3) {
                try {
                    ByteArrayOutputStream stream;
                    DataIo.writeByte(stream = new ByteArrayOutputStream(), 1);
                    if (result == -1) {
                        DataIo.writeByte(stream, 0);
                    } else {
                        // Half the row count is the number of header/value pairs. For example six
                        // rows give three values, from rows 1, 3 and 5.
                        int half = GameCanvas.dialogs.items.length / 2;
                        DataIo.writeByte(stream, half);
                        for (int i = 0; i < half; i++) {
                            DataIo.writeString(stream, GameCanvas.dialogs.getInputValue((i << 1) + 1));
                        }
                    }
                    GameCanvas.manager.send((byte) 22, stream.toByteArray());
                    stream.close();
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                setState(0);
                return;
            } else if (state == 5) {
                if (result == 0) {
                    try {
                        ByteArrayOutputStream stream;
                        DataIo.writeShortString(stream = new ByteArrayOutputStream(), GameCanvas.dialogs.getInputValue(1));
                        DataIo.writeByte(stream, Integer.parseInt(GameCanvas.dialogs.getInputValue(3)));
                        GameCanvas.manager.send((byte) 67, stream.toByteArray());
                        stream.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    setState(0);
                    return;
                } else if (result == -1) {
                    setState(0);
                    return;
                }
            } else if (state == 6) {
                if (result == 0) {
                    Object[] pair = (Object[]) this.target;
                    showContactMenu(((int[]) pair[0])[option], ((String[]) pair[1])[option], isContact(((int[]) pair[0])[option]));
                    return;
                } else if (result == -1) {
                    setState(0);
                    return;
                }
            } else if (state == 11) {
                if (result == 0) {
                    if (option == 0) {
                        // On the own profile option 0 starts the photo file browser, and target
                        // null makes it list the file-system roots. For another user it opens a
                        // message form addressed to them.
                        if (this.selectedIndex == -1) {
                            this.target = null;
                            setState(21);
                            return;
                        } else {
                            showComposeForm((String) ((Object[]) this.target)[1], "");
                            return;
                        }
                    } else if (option == 3 && this.selectedIndex != -1) {
                        setState(28);
                        return;
                    } else if (option == 4 && this.selectedIndex != -1) {
                        int kind = ((int[]) ((Object[]) this.target)[0])[0];
                        try {
                            ByteArrayOutputStream stream;
                            DataIo.writeInt(stream = new ByteArrayOutputStream(), this.selectedIndex);
                            GameCanvas.manager.send(kind == 0 ? (byte) 37 : (byte) 38, stream.toByteArray());
                            stream.close();
                            // Removal deletes the first entry with the matching id. Addition
                            // appends the id with the shown name.
                            if (kind != 0) {
                                int position = 0;
                                Enumeration enumeration = contacts.elements();
                                while (enumeration.hasMoreElements()) {
                                    Object[] entry;
                                    if (((int[]) (entry = (Object[]) enumeration.nextElement())[0])[0] == this.selectedIndex) {
                                        contacts.removeElementAt(position);
                                        break;
                                    }
                                    position++;
                                }
                            } else {
                                contacts.addElement(new Object[]{new int[]{this.selectedIndex}, ((Object[]) this.target)[1]});
                            }
                        } catch (Exception ex) {
                        }
                        setState(0);
                        return;
                    } else if (option == 5 && this.selectedIndex != -1) {
                        // The complaint form is shown here already, so the state field is set
                        // directly and setState does not rebuild the screen.
                        GameCanvas.dialogs.setMenuItems(this, "Жаловаться (" + ((Object[]) this.target)[1] + ")", new int[]{1}, new String[]{"Причина\n"}, 6);
                        state = 26;
                        return;
                    } else {
                        // The remaining choices send one request each: on the own profile, option
                        // 3 sends 69 and option 4 sends 72, both empty. Option 1 sends 32 and any
                        // other sends 33, both with the selected id.
                        try {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            Connection connection;
                            byte type;
                            if (option == 3) {
                                connection = GameCanvas.manager;
                                type = 69;
                            } else if (option == 4) {
                                connection = GameCanvas.manager;
                                type = 72;
                            } else {
                                DataIo.writeInt(stream, this.selectedIndex);
                                connection = GameCanvas.manager;
                                type = option == 1 ? (byte) 32 : (byte) 33;
                            }
                            connection.send(type, stream.toByteArray());
                            stream.close();
                        } catch (Exception e9) { /* ignore send errors */ }
                        setState(0);
                        return;
                    }
                } else if (result == -1) {
                    setState(0);
                    return;
                }
            } else {
                // The message screen returns to the game on any result.
                if (state == 12) {
                    setState(0);
                    return;
                } else if (state == 14) {
                    if (result == -1) {
                        setState(0);
                        return;
                    } else {
                        System.out.println("inventory " + (option & 15));
                        // Action 1 sends inventory command 3 with the equipment slot, which is the
                        // index plus 8.
                        if ((option & 15) == 1) {
                            try {
                                System.out.println("Send inventory command take off " + ((option >> 8) + 8));
                                ByteArrayOutputStream stream;
                                DataIo.writeByte(stream = new ByteArrayOutputStream(), 3);
                                DataIo.writeInt(stream, (option >> 8) + 8);
                                GameCanvas.manager.send((byte) 17, stream.toByteArray());
                                stream.close();
                            } catch (Exception e10) {
                                e10.printStackTrace();
                            }
                            return;
                        } else if ((option & 15) == 3) {
                            Object[] entry;
                            int[] ids = (int[]) (entry = (Object[]) inventory.elementAt(option >> 8))[0];
                            System.out.println("Inventory " + entry[0] + " " + entry[1]);
                            // In gift mode 0, ids in the two placeable ranges open a placement
                            // preview instead of sending a command. selectedIndex 0 marks it as an
                            // inventory placement for keyPressed.
                            if (GameCanvas.dialogs.gift == 0 && ((ids[0] >= 60160 && ids[0] < 60416) || (ids[0] >= 60672 && ids[0] < 61440))) {
                                openItem(ids[0]);
                                this.selectedIndex = 0;
                                return;
                            } else {
                                try {
                                    System.out.println("Send inventory command");
                                    ByteArrayOutputStream stream;
                                    // Every other case sends command 17 with the gift mode byte
                                    // and the item id, plus the amount as a string for modes 0 and
                                    // 2.
                                    DataIo.writeByte(stream = new ByteArrayOutputStream(), GameCanvas.dialogs.gift);
                                    DataIo.writeInt(stream, ids[0]);
                                    System.out.println("inventoryAction " + GameCanvas.dialogs.gift);
                                    if (GameCanvas.dialogs.gift == 0 || GameCanvas.dialogs.gift == 2) {
                                        DataIo.writeString(stream, String.valueOf(GameCanvas.dialogs.amount));
                                    }
                                    GameCanvas.manager.send((byte) 17, stream.toByteArray());
                                    stream.close();
                                } catch (Exception e11) {
                                    e11.printStackTrace();
                                }
                                // In gift mode 1 the inventory stays open after the send.
                                if (GameCanvas.dialogs.gift != 1) {
                                    setState(0);
                                }
                                return;
                            }
                        } else {
                            // Other action codes leave the screen as it is.
                            return;
                        }
                    }
                } else if (state == 15) {
                    if (result == 0) {
                        try {
                            GameCanvas.manager.send((byte) 16, new byte[]{(byte) option});
                        } catch (Exception e13) { /* ignore send errors */ }
                    }
                    setState(0);
                    return;
                } else if (state == 16) {
                    if (result == 0) {
                        if (option == 0) {
                            showComposeForm("", "");
                            return;
                        } else {
                            // Rows are reversed, so row k holds message size - k. For example with
                            // 3 messages row 1 is index 2, the newest.
                            showThread(messages.size() - option);
                            return;
                        }
                    } else {
                        setState(0);
                        return;
                    }
                } else if (state == 17) {
                    if (result == 0) {
                        if (GameCanvas.dialogs.getInputValue(1).length() == 0 || GameCanvas.dialogs.getInputValue(3).length() == 0 || GameCanvas.dialogs.getInputValue(5).length() == 0) {
                            return;
                        }
                        try {
                            ByteArrayOutputStream stream;
                            DataIo.writeShortString(stream = new ByteArrayOutputStream(), GameCanvas.dialogs.getInputValue(1));
                            DataIo.writeShortString(stream, GameCanvas.dialogs.getInputValue(3));
                            DataIo.writeString(stream, GameCanvas.dialogs.getInputValue(5));
                            GameCanvas.manager.send((byte) 64, stream.toByteArray());
                            stream.close();
                            // A local copy is kept with kind 2 and id -1, so it shows as outgoing
                            // in the mailbox and in threads.
                            messages.addElement(new Object[]{GameCanvas.dialogs.getInputValue(1), new int[]{(int) (System.currentTimeMillis() / 1000), 2, -1}, GameCanvas.dialogs.getInputValue(3), GameCanvas.dialogs.getInputValue(5)});
                        } catch (Exception e15) {
                            e15.printStackTrace();
                        }
                    }
                    setState(0);
                    return;
                } else if (state == 18) {
                    if (result == -1) {
                        setState(0);
                        return;
                    } else {
                        setState(19);
                        return;
                    }
                } else if (state == 19) {
                    if (result == -1) {
                        setState(0);
                        return;
                    } else if (option == 0) {
                        Object[] message = (Object[]) messages.elementAt(this.selectedIndex);
                        showComposeForm((String) message[0], (String) message[2]);
                        setState(17);
                        return;
                    } else if (option == 1) {
                        try {
                            Object[] message;
                            int[] info = (int[]) (message = (Object[]) messages.elementAt(this.selectedIndex))[1];
                            ByteArrayOutputStream stream;
                            DataIo.writeInt(stream = new ByteArrayOutputStream(), info[2]);
                            GameCanvas.manager.send((byte) 65, stream.toByteArray());
                            messages.removeElementAt(this.selectedIndex);
                            stream.close();
                        } catch (Exception e17) {
                            e17.printStackTrace();
                        }
                        setState(0);
                        return;
                    } else if (option == 2) {
                        // Older messages sit at lower indices, so this removes the selectedIndex
                        // entries before the opened one, always taking index 0 and sending 65 for
                        // each. For example selectedIndex 3 removes the three oldest.
                        try {
                            for (int count = this.selectedIndex; count > 0; count--) {
                                Object[] message;
                                int[] info = (int[]) (message = (Object[]) messages.elementAt(0))[1];
                                ByteArrayOutputStream stream;
                                DataIo.writeInt(stream = new ByteArrayOutputStream(), info[2]);
                                GameCanvas.manager.send((byte) 65, stream.toByteArray());
                                messages.removeElementAt(0);
                                stream.close();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        setState(0);
                        return;
                    }
                } else if (state == 21) {
                    if (result == -1) {
                        setState(0);
                        return;
                    } else {
                        Object[] pair;
                        Vector entries = (Vector) (pair = (Object[]) this.target)[0];
                        String directory;
                        // Root names are bare, so the URL scheme prefix is supplied when
                        // descending from the root list.
                        if ((directory = (String) pair[1]).length() == 0) {
                            directory = "file:///";
                        }
                        String entry;
                        String parent;
                        if ((entry = (String) entries.elementAt(option)).equals("..")) {
                            if ((parent = directory.substring(0, directory.lastIndexOf(47, directory.length() - 2) + 1)).equals("file:///")) {
                                this.target = null;
                            }
                        } else {
                            try {
                                // A name without a trailing slash is a file. It is read fully into
                                // memory, and the stream and connection are closed even if reading
                                // fails.
                                if (!entry.endsWith("/")) {
                                    FileConnection connection;
                                    InputStream stream = (connection = (FileConnection) Connector.open(directory + entry, Connector.READ)).openInputStream();
                                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                    byte[] chunk = new byte[1024];
                                    int read;
                                    try {
                                        while ((read = stream.read(chunk)) != -1) {
                                            buffer.write(chunk, 0, read);
                                        }
                                    } finally {
                                        stream.close();
                                        connection.close();
                                    }
                                    // Files of 61440 bytes or more are refused, and the listing
                                    // stays open.
                                    if (buffer.size() >= 61440) {
                                        showToast(16, "Размер слишком велик");
                                        return;
                                    }
                                    this.target = buffer.toByteArray();
                                    buffer.close();
                                    setState(22);
                                    return;
                                }
                            } catch (Exception e20) {
                                // The list stays as it was, as for a file too large.
                                showToast(16, e20.getMessage());
                                return;
                            }
                            // A name ending in a slash is a directory, so it is appended to the
                            // path.
                            parent = directory + entry;
                        }
                        // The new path is stored in the shared pair, and setState(21) lists it.
                        pair[1] = parent;
                        setState(21);
                        return;
                    }
                } else if (state == 22) {
                    if (result == 0) {
                        if (GameCanvas.dialogs.getInputValue(0).length() == 0) {
                            return;
                        }
                        try {
                            ByteArrayOutputStream stream;
                            DataIo.writeShortString(stream = new ByteArrayOutputStream(), GameCanvas.dialogs.getInputValue(0));
                            DataIo.writeShort(stream, ((byte[]) this.target).length);
                            stream.write((byte[]) this.target);
                            GameCanvas.manager.send((byte) 66, stream.toByteArray());
                            stream.close();
                        } catch (Exception e21) {
                            e21.printStackTrace();
                        }
                        this.target = null;
                    }
                    setState(0);
                    return;
                } else if (state == 23) {
                    if (this.target != null && result == 0) {
                        try {
                            GameCanvas.manager.send((byte) 68, new byte[]{(byte) ((int[]) this.target)[option]});
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                    }
                    setState(0);
                    return;
                } else if (state == 26) {
                    if (result == 0) {
                        String reason;
                        if ((reason = GameCanvas.dialogs.getInputValue(0)).length() < 3) {
                            return;
                        }
                        try {
                            ByteArrayOutputStream stream;
                            DataIo.writeInt(stream = new ByteArrayOutputStream(), this.selectedIndex);
                            DataIo.writeShortString(stream, GameCanvas.dialogs.getInputValue(0));
                            GameCanvas.manager.send((byte) 35, stream.toByteArray());
                            stream.close();
                        } catch (Exception e23) { /* ignore send errors */ }
                        setState(0);
                        return;
                    } else if (result == -1) {
                        setState(0);
                        return;
                    }
                } else if (state == 28) {
                    if (result == -1) {
                        setState(0);
                        return;
                    } else {
                        int index = option >> 8;
                        Object[] entry;
                        int[] ids = (int[]) (entry = (Object[]) inventory.elementAt(index))[0];
                        try {
                            System.out.println("Send inventory command present " + (index + 8));
                            ByteArrayOutputStream stream;
                            DataIo.writeByte(stream = new ByteArrayOutputStream(), 12);
                            DataIo.writeInt(stream, ids[0]);
                            DataIo.writeInt(stream, this.selectedIndex);
                            GameCanvas.manager.send((byte) 17, stream.toByteArray());
                            stream.close();
                        } catch (Exception ex3) {
                            ex3.printStackTrace();
                        }
                        setState(0);
                        return;
                    }
                } else {
                    if (state == 29) {
                        setState(0);
                        return;
                    } else if (state == 30) {
                        if (result == -1) {
                            setState(0);
                            return;
                        } else {
                            Object[] entry = (Object[]) contacts.elementAt(option);
                            showContactMenu(((int[]) entry[0])[0], (String) entry[1], true);
                            return;
                        }
                    } else if (state == 31) {
                        if (result == -1) {
                            setState(0);
                            return;
                        } else {
                            // The state returns to the game before the action runs, while target
                            // still holds the picked object.
                            setState(0);
                            if (option == 0) {
                                pickAt(false, false);
                                return;
                            } else {
                                try {
                                    ByteArrayOutputStream stream;
                                    DataIo.writeByte(stream = new ByteArrayOutputStream(), option == 0 ? 0 : option == 1 ? 2 : 3);
                                    DataIo.writeInt(stream, ((WorldObject) this.target).id);
                                    GameCanvas.manager.send((byte) 6, stream.toByteArray());
                                    stream.close();
                                } catch (Exception e25) {
                                    e25.printStackTrace();
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * In the game state keys 1, 3, 7 and # have their own actions first. Then soft keys are
     * handled, and finally the key's game action sets a movement flag, starts a fire press or, for
     * key 0, sends packet 20.
     */
    public final synchronized void keyPressed(int key) {
        System.out.println("keyPressed " + state + " " + key);
        // In the game state, keys 1, 3, 7 and # act directly. Key 7 opens the first kind 1
        // message, then continues to the game-action handling.
        if (state == 0) {
            if (key == Canvas.KEY_NUM1) {
                setState(15);
                return;
            } else if (key == Canvas.KEY_NUM3) {
                UiScreen.active = true;
                return;
            } else if (key == Canvas.KEY_NUM7) {
                int index = 0;
                for (Enumeration enumeration = messages.elements(); enumeration.hasMoreElements(); index++) {
                    Object[] message;
                    int[] info;
                    if ((info = (int[]) (message = (Object[]) enumeration.nextElement())[1])[1] == 1) {
                        showThread(index);
                        break;
                    }
                }
            } else if (key == Canvas.KEY_POUND) {
                actionMode = (actionMode + 1) % 2;
                return;
            }
        }

        // A failed mapping leaves -1, so only the soft-key and key-0 checks can still match.
        int gameAction = -1;
        try {
            gameAction = Main.gameEngine.getGameAction(key);
        } catch (Exception ex) {
            System.out.println("Cannot get gameAction.");
        }

        // The left soft key cancels a placement, sending an empty packet 41 first when the server
        // requested it, and releases the preview. In any other state it opens the main menu.
        if (key == GameCanvas.softKeyLeft) {
            if (state == 24 || state == 27) {
                if (selectedIndex != 0) {
                    GameCanvas.manager.send((byte) 41, new byte[0]);
                }
                setState(0);
                ((WorldObject) this.target).release();
                this.target = null;
            } else {
                setState(1);
            }
        } else if (key == GameCanvas.softKeyRight) {
            if (state == 24 || state == 27) {
                ((WorldObject) this.target).rotate();
            } else {
                GameCanvas.dialogs.startEditText(chatPrefix);
            }
        }
        // Direction keys only set flags. tick turns them into scrolling, turning or walking, and
        // keyReleased clears them.
        if (gameAction == Canvas.UP) {
            moveUp = true;
            return;
        } else if (gameAction == Canvas.DOWN) {
            moveDown = true;
            return;
        } else if (gameAction == Canvas.LEFT) {
            moveLeft = true;
            return;
        } else if (gameAction == Canvas.RIGHT) {
            moveRight = true;
            return;
        } else if (gameAction == Canvas.FIRE) {
            if (!isFreeMove()) {
                clickFrame = 0;
                // Projects the hovered world pixel to unscrolled screen coordinates, the same form
                // paint uses. paint subtracts the scroll.
                clickX = targetX - targetY;
                clickY = (targetX + targetY) / 2;
            }
            if (state != 24 && state != 27) {
                // In direct action mode (toggled by #) fire picks at once with the secondary flag.
                // Otherwise a counter starts, and keyReleased or tick decides between a short and
                // a long press.
                if (actionMode == 1) {
                    pickAt(false, true);
                    return;
                }
                idleCounter = 0;
                return;
            }
            WorldObject item = (WorldObject) this.target;
            // State 27, or state 24 with any object kind except 8, 9 and 16, commits the
            // placement. Those three kinds in state 24 first go to the second stage, state 27.
            if (state != 24 || (item.kind != 8 && item.kind != 9 && item.kind != 16)) {
                System.out.println("Inventory " + ((WorldObject) this.target).spriteId);
                try {
                    // selectedIndex 0 is an inventory placement. It sends inventory command 8 with
                    // the item code, the tile and one orientation byte.
                    if (selectedIndex == 0) {
                        int code;
                        if (state == 24) {
                            // The item code is spriteId plus a base chosen by state and kind, e.g.
                            // kind 14 with spriteId 5 in state 24 gives 61317.
                            code = item.spriteId + (item.kind == 14 ? 61312 : (item.kind == 11 ? 61184 : 60160));
                        } else {
                            // In state 27 kind 8 uses base 60672 and kind 9 uses base 60928, and
                            // any other kind uses 65536. For example spriteId 3 with kind 9 gives
                            // 60931.
                            code = item.spriteId + (item.kind == 8 ? 60672 : (item.kind == 9 ? 60928 : 65536));
                        }
                        ByteArrayOutputStream stream;
                        DataIo.writeByte(stream = new ByteArrayOutputStream(), 8);
                        DataIo.writeInt(stream, code);
                        DataIo.writeShort(stream, item.x);
                        DataIo.writeShort(stream, item.y);
                        // Creatures send their facing. Other objects send the low byte of their
                        // flags.
                        if (this.target instanceof Creature) {
                            DataIo.writeByte(stream, item.dir);
                        } else {
                            DataIo.writeByte(stream, item.flags & 0xff);
                        }
                        // Kind 8 in state 27 adds the flags' high byte as a second orientation
                        // byte.
                        if (state == 27 && item.kind == 8) {
                            DataIo.writeByte(stream, item.flags >> 8);
                        }
                        GameCanvas.manager.send((byte) 17, stream.toByteArray());
                        stream.close();
                    } else {
                        ByteArrayOutputStream stream;
                        DataIo.writeByte(stream = new ByteArrayOutputStream(), 6);
                        DataIo.writeString(stream, item.x + "");
                        DataIo.writeString(stream, item.y + "");
                        DataIo.writeString(stream, item.z + "");
                        DataIo.writeString(stream, item.orientX + "");
                        DataIo.writeString(stream, item.orientY + "");
                        DataIo.writeString(stream, item.scale + "");
                        GameCanvas.manager.send((byte) 41, stream.toByteArray());
                        stream.close();
                    }
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
                setState(0);
                ((WorldObject) this.target).release();
                this.target = null;
                return;
            }
            // The second stage takes over the same preview object, and tick moves it through
            // TileObject.setPosition from now on.
            clickFrame = -1;
            setState(27);
            return;
        } else if (key == Canvas.KEY_NUM0) {
            try {
                GameCanvas.manager.send((byte) 20, new byte[0]);
            } catch (Exception e4) { /* ignore send errors */ }
        }
    }

    /**
     * Clears the movement flags. A fire release while a press is being counted is a short press
     * and picks without the long-press menu.
     */
    public final void keyReleased(int key) {
        System.out.println("keyReleased " + state + " " + key);
        int gameAction = -1;
        try {
            gameAction = Main.gameEngine.getGameAction(key);
        } catch (Exception ex) {
            System.out.println("Cannot get gameAction.");
        }

        if (gameAction == Canvas.UP) {
            moveUp = false;
            return;
        } else if (gameAction == Canvas.DOWN) {
            moveDown = false;
            return;
        } else if (gameAction == Canvas.LEFT) {
            moveLeft = false;
            return;
        } else if (gameAction == Canvas.RIGHT) {
            moveRight = false;
            return;
        } else if (gameAction == Canvas.FIRE && idleCounter != -1) {
            pickAt(false, false);
        }
    }

    /**
     * Maps a tap to keys: left and right edge spots, the bottom strip for the two soft keys, then
     * the top and bottom quarters and the left and right quarters for keys 2, 8, 4 and 6. The
     * centre maps to key 5.
     */
    public final void pointerPressed(int mouseX, int mouseY) {
        System.out.println("y " + mouseY + " " + GameCanvas.screenHeight);
        // The small spot at the left edge, 16 to 31 pixels down, acts as #, which toggles
        // actionMode in the game state.
        if (mouseX < 16 && mouseY >= 16 && mouseY < 32) {
            keyPressed(Canvas.KEY_POUND);
        } else if (mouseX > GameCanvas.screenWidth - 32 && mouseY >= 16 && mouseY < 32) {
            keyPressed(Canvas.KEY_NUM0);
        } else if (mouseY > GameCanvas.screenHeight - 16) {
            if (mouseX < GameCanvas.screenWidth / 2) {
                keyPressed(GameCanvas.softKeyLeft);
            } else {
                keyPressed(GameCanvas.softKeyRight);
            }
        } else if (mouseY < GameCanvas.screenHeight / 4) {
            keyPressed(Canvas.KEY_NUM2);
        } else if (mouseY >= GameCanvas.screenHeight * 3 / 4) {
            keyPressed(Canvas.KEY_NUM8);
        } else if (mouseX < GameCanvas.screenWidth / 4) {
            keyPressed(Canvas.KEY_NUM4);
        } else if (mouseX >= GameCanvas.screenWidth * 3 / 4) {
            keyPressed(Canvas.KEY_NUM6);
        } else {
            keyPressed(Canvas.KEY_NUM5);
        }
    }

    /**
     * A lift releases all five tap keys, since the press position is not remembered. Releasing key
     * 5 ends a pending fire press as a short press.
     */
    public final void pointerReleased(int mouseX, int mouseY) {
        keyReleased(Canvas.KEY_NUM2);
        keyReleased(Canvas.KEY_NUM8);
        keyReleased(Canvas.KEY_NUM4);
        keyReleased(Canvas.KEY_NUM6);
        keyReleased(Canvas.KEY_NUM5);
    }

    public final void pointerDragged(int mouseX, int mouseY) {
    }

    /**
     * Switches the UI to the given state, building the screen shown for it.
     */
    private void setState(int newState) {
        // The loop lets a state without its prerequisites fall back to state 0 through continue.
        // The state field is written only after the screen is built.
        while (true) {
            // States 0 and 24 both show the console, so the chat log stays visible during
            // placement.
            if (newState == 0 || newState == 24) {
                GameCanvas.dialogs.showConsole(1);
                break;
            } else if (newState == 1) {
                Image image;
                try {
                    image = Image.createImage("/img/menu.png");
                } catch (IOException e) {
                    throw new RuntimeException(e.toString());
                }
                GameCanvas.dialogs.showImage(this, image, 16);
                GameCanvas.dialogs.selectItem(4);
                break;
            } else if (newState == 5) {
                // Row 1 takes the keyword and row 3 the choice list. handleCommand parses row 3 as
                // a number.
                GameCanvas.dialogs.setMenuItems(this, "Поиск", new int[]{0, 1, 0, 3}, new String[]{"Ключевые слова", "", "Онлайн", "1\nда\n0\nне важно"}, 6);
                break;
            } else if (newState == 14) {
                GameCanvas.dialogs.showGift(this, false);
                break;
            } else if (newState == 15) {
                GameCanvas.dialogs.showImage(this, smilesImage, 16);
                break;
            } else if (newState == 16) {
                this.selectedIndex = -1;
                this.target = null;
                int[] ids;
                String[] labels = new String[(ids = new int[messages.size() + 1]).length];
                ids[0] = 5;
                labels[0] = "Нов.сообщение";
                int size = messages.size();
                for (int i = 0; i < size; i++) {
                    Object[] message;
                    int[] info = (int[]) (message = (Object[]) messages.elementAt(size - i - 1))[1];
                    ids[i + 1] = 5;
                    // Each row is a marker by kind, then the sender and subject on two lines: "* "
                    // for kind 1, which showThread resets to 0, "< " for kind 2 (sent locally) and
                    // "> " for the rest.
                    labels[i + 1] = (info[1] == 1 ? "* " : info[1] == 2 ? "< " : "> ") + ((String) message[0]) + "\n" + ((String) message[2]);
                }
                GameCanvas.dialogs.setMenuItems(this, "Почта", ids, labels, 6);
                break;
            } else if (newState == 19) {
                GameCanvas.dialogs.setMenu(this, new int[]{5, 5, 5}, new String[]{"Ответить", "Удалить", "Удалить старые"}, 6);
                break;
            } else if (newState == 21) {
                // Without the optional file API property the browser cannot work, so the state
                // falls back to the game.
                if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                    newState = 0;
                    continue;
                } else {
                    Enumeration enumeration;
                    Vector entries = new Vector();
                    // A null target starts at the file-system roots with an empty path. Otherwise
                    // the stored path is listed with ".." first.
                    if (this.target == null) {
                        enumeration = FileSystemRegistry.listRoots();
                        this.target = new Object[]{entries, new String()};
                    } else {
                        showToast(16, (String) ((Object[]) this.target)[1]);
                        FileConnection connection;
                        try {
                            enumeration = (connection = (FileConnection) Connector.open((String) ((Object[]) this.target)[1], Connector.READ)).list();
                            connection.close();
                        } catch (IOException e) {
                            throw new RuntimeException(e.toString());
                        }
                        ((Object[]) this.target)[0] = entries;
                        // The path is also printed to the console so the user sees where they are.
                        entries.addElement("..");
                    }
                    while (enumeration.hasMoreElements()) {
                        entries.addElement((String) enumeration.nextElement());
                    }
                    int[] ids;
                    String[] labels = new String[(ids = new int[entries.size()]).length];
                    int size = entries.size();
                    for (int i = 0; i < size; i++) {
                        labels[i] = (String) entries.elementAt(i);
                        ids[i] = 5;
                    }
                    GameCanvas.dialogs.setMenuItems(this, "Добавить фото", ids, labels, 6);
                }
            } else if (newState == 22) {
                GameCanvas.dialogs.setMenuItems(this, "Добавить фото(" + (((byte[]) this.target).length / 1024) + "kb)", new int[]{1}, new String[]{"Название\n"}, 6);
            } else if (newState == 28) {
                GameCanvas.dialogs.showGift(this, true);
            } else if (newState == 29) {
                GameCanvas.dialogs.showMap();
            } else if (newState == 30) {
                String[] labels;
                // An empty contact list falls back to the game instead of showing an empty menu.
                if ((labels = new String[contacts.size()]).length == 0) {
                    newState = 0;
                    continue;
                } else {
                    int[] ids = new int[labels.length];
                    int i = 0;
                    Enumeration enumeration = contacts.elements();
                    while (enumeration.hasMoreElements()) {
                        labels[i] = (String) ((Object[]) enumeration.nextElement())[1];
                        ids[i] = 5;
                        i++;
                    }
                    GameCanvas.dialogs.setMenuItems(this, "Контакты", ids, labels, 6);
                }
            }
            break;
        }
        // Written last, after any fallback, so state always matches the screen that was built.
        state = newState;
    }

    /**
     * The object is parsed before the lock is taken, so only the append blocks tick and paint.
     * needsSort makes the next tick place it in draw order.
     */
    private void readObject(InputStream stream) throws IOException {
        WorldObject object = WorldObject.readFrom(stream);
        synchronized (this) {
            objects.addElement(object);
        }
        needsSort = true;
    }

    /**
     * Returns the first object in list order whose id matches, or a matching child of a Creature.
     * Top-level objects are checked before the children of the same entry. Returns null when
     * nothing matches.
     */
    final WorldObject findObject(int id) {
        for (int i = 0; i < objects.size(); i++) {
            WorldObject object;
            if ((object = (WorldObject) objects.elementAt(i)).id == id) {
                return object;
            }
            WorldObject child;
            if ((object instanceof Creature) && (child = ((Creature) object).findChild(id)) != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Mode 1 takes control from the current player object before granting it. Mode 0 grants
     * without that step, and mode 2 revokes. An unknown id is read and ignored.
     */
    private void setControl(InputStream stream, int mode) throws IOException {
        if (player != null && mode == 1) {
            player.controllable = false;
        }
        System.out.println("Available " + stream.available());
        int id = DataIo.readUnsignedShort(stream);
        System.out.println("setControl " + id + " " + mode);
        WorldObject object;
        if ((object = findObject(id)) == null) {
            return;
        }
        // Revoking clears player whichever object was the player, not only when it is the revoked
        // one.
        if (mode == 2) {
            object.controllable = false;
            if (player != null) {
                player = null;
            }
            return;
        }
        // The first controllable object while there is no player becomes the player, and the view
        // centres on it. Later grants only set the flag, and pickAt can switch to them.
        object.controllable = true;
        if (player == null) {
            player = object;
            scrollToPlayer();
        }
    }

    /**
     * Centres the view on the player's tile with the projection from paint. The +1 in the y sum
     * shifts the view half a tile further down. cellX -1 clears the hovered cell until the next
     * tick recomputes it.
     */
    private static void scrollToPlayer() {
        int[] position;
        scrollX = ((position = ((Creature) player).getPosition())[0] - position[1] << 4) - (GameCanvas.screenWidth >> 1);
        scrollY = (position[0] + position[1] + 1 << 4) / 2 - (GameCanvas.screenHeight >> 1);
        cellX = -1;
        System.out.println("scroll " + scrollX + " " + scrollY);
    }

    /**
     * Appends without taking the canvas lock and only flags the list for sorting. The object is
     * painted at the end of the list until the next tick sorts it.
     */
    final void addObject(WorldObject object) {
        objects.addElement(object);
        needsSort = true;
    }

    /**
     * Removes only the first object with the id, after releasing it.
     */
    final synchronized void removeObject(int id, boolean clearPlayer) {
        for (int i = 0; i < objects.size(); i++) {
            WorldObject object;
            if ((object = (WorldObject) objects.elementAt(i)).id == id) {
                object.release();
                objects.removeElementAt(i);
                if (clearPlayer && object.equals(player)) {
                    player = null;
                }
                return;
            }
        }
    }

    /**
     * Ids 8 and 9 replace the two stat entries, ids above 2 set inventory counts, and ids 0 to 2
     * drive the dialog progress display. Labels for new entries arrive later through
     * onObjectLoaded.
     */
    private void setParam(int param, int value) {
        System.out.println("setParam " + param + " " + value);
        // The stat entries are reset with a null label, and their load requests name the game
        // screen as the callback.
        if (param == 8) {
            statA = new Object[]{new int[]{value}, null, null};
            ObjectLoader.enqueueLoad(16, value, value, GameCanvas.gameScreen, GameCanvas.gameScreen);
            return;
        } else if (param == 9) {
            statB = new Object[]{new int[]{value}, null, null};
            ObjectLoader.enqueueLoad(16, value, value, GameCanvas.gameScreen, GameCanvas.gameScreen);
            return;
        } else if (param > 2) {
            Vector entries = this.inventory;
            int size = entries.size();
            for (int i = 0; i < size; i++) {
                Object[] entry;
                int[] ids;
                if ((ids = (int[]) (entry = (Object[]) entries.elementAt(i))[0])[0] == param) {
                    // The change is printed with its sign. For example a count going from 3 to 5
                    // prints +2, and one going from 3 to 0 prints -3 and removes the entry.
                    int delta = value - ids[1];
                    if (value == 0) {
                        delta = -ids[1];
                    }
                    ids[1] = value;
                    showToast(16, ((String) entry[1]) + " (" + (delta > 0 ? "+" : "") + delta + ")");
                    if (value == 0) {
                        entries.removeElementAt(i);
                    }
                    return;
                }
            }
            // An unknown id becomes a new entry with no label yet. Its load request names this
            // canvas, whose onObjectLoaded fills the label and prints the gain.
            entries.addElement(new Object[]{new int[]{param, value}, null, null});
            ObjectLoader.enqueueLoad(16, param, param, this, this);
            return;
        } else {
            GameCanvas.dialogs.setProgress(param, value);
            return;
        }
    }

    /**
     * Appends a console line whose colour depends on the type code. Unknown codes use colour 0.
     */
    private void showToast(int type, String text) {
        int color = 0;
        if (type == 0) {
            color = this.alternateColor ? 6316128 : 0;
        } else if (type == 1) {
            color = this.alternateColor ? 10485760 : 8388608;
        } else if (type == 2) {
            color = 160;
        } else if (type == 3) {
            color = 40960;
        } else if (type == 4) {
            color = 10518528;
        } else if (type == 16) {
            color = 10526880;
        }
        // The flag flips on every line, but only types 0 and 1 read it, so those lines alternate
        // between two shades.
        this.alternateColor = !this.alternateColor;
        GameCanvas.dialogs.appendConsole(text, color);
    }

    /**
     * Creatures and kind 10 are ignored. A kind 9 object blocks when its box overlaps the tile
     * rectangle spanned by start and destination. Any other object covering the destination blocks
     * unless it is kind 8 with a spriteId other than 9. The step is allowed only when at least one
     * such kind 8 object covers the destination.
     */
    private boolean canWalk(int fromX, int fromY, int toX, int toY) {
        System.out.println("canWalk " + toX + " " + toY);
        WorldObject found = null;
        // The bounding rectangle of the start and destination tiles is what the kind 9 test
        // checks, so a diagonal step cannot pass through the corner of a wall.
        int minX = Math.min(fromX, toX);
        int minY = Math.min(fromY, toY);
        int maxX = Math.max(fromX, toX);
        int maxY = Math.max(fromY, toY);
        Enumeration enumeration = objects.elements();
        while (enumeration.hasMoreElements()) {
            WorldObject other;
            if (!((other = (WorldObject) enumeration.nextElement()) instanceof Creature) && other.kind != 10) {
                if (other.kind == 9) {
                    // Strict comparisons mean a wall that only touches the rectangle's edge does
                    // not block.
                    if (maxX > other.x && maxY > other.y && minX < other.x + other.orientX && minY < other.y + other.orientY) {
                        System.out.println("Wall collision");
                        return false;
                    }
                } else if (other.x + other.orientX > toX && other.x <= toX && other.y + other.orientY > toY && other.y <= toY) {
                    if (other.kind != 8 || other.spriteId == 9) {
                        System.out.println("Found " + other.kind + " " + other.x + " " + other.y);
                        return false;
                    }
                    found = other;
                }
            }
        }
        // The destination must be covered by at least one walkable kind 8 object. A tile with no
        // such object is refused.
        if (found != null) {
            return true;
        }
        return false;
    }

    /**
     * Linear scan of the static contact list by id.
     */
    private static boolean isContact(int id) {
        Enumeration enumeration = contacts.elements();
        while (enumeration.hasMoreElements()) {
            Object[] entry;
            if (((int[]) (entry = (Object[]) enumeration.nextElement())[0])[0] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the id in selectedIndex and {isContact flag, name} in target, which is exactly what
     * state 11 reads back.
     */
    private void showContactMenu(int id, String name, boolean isContact) {
        this.selectedIndex = id;
        this.target = new Object[]{new int[]{isContact ? 1 : 0}, name};
        // Id -1 builds the five-row own-profile menu. Other users get six rows, where row 4 reads
        // add or remove depending on the contact flag.
        if (id == -1) {
            GameCanvas.dialogs.setMenuItems(this, name, new int[]{5, 5, 5, 5, 5}, new String[]{"Добавить фото", "Информация", "Фотографии", "Изменить данные", "Черный список"}, 6);
        } else {
            GameCanvas.dialogs.setMenuItems(this, name, new int[]{5, 5, 5, 5, 5, 5}, new String[]{"Нов.сообщение", "Информация", "Фотографии", "Сделать подарок", isContact ? "Удалить из контактов" : "Добавить в контакты", "Жаловаться"}, 6);
        }
        setState(11);
    }

    /**
     * Rows 0, 2 and 4 are captions, and rows 1, 3 and 5 are the inputs that state 17 reads for
     * recipient, subject and body.
     */
    private void showComposeForm(String to, String subject) {
        GameCanvas.dialogs.setMenu(this, new int[]{0, 1, 0, 1, 0, 7}, new String[]{"Кому", to, "Тема", subject, "Сообщение", ""}, 6);
        setState(17);
    }

    private static String copyString(String text) {
        String result = new String();
        int index = -1;
        while ((index = text.indexOf(91, index + 1)) != -1) {
        }
        String copied;
        return copied = result + text.substring(0);
    }

    /**
     * The first label decides the layout. When it holds a newline, every label must hold one, and
     * each is split into a header row and a value row for state 3. Otherwise each label is one row
     * for state 2.
     */
    private void showOptions(String title, String[] labels) {
        int count = labels.length;
        boolean split = labels[0].indexOf(10) != -1;
        int[] colors = new int[split ? (count << 1) : count];
        String[] texts = new String[colors.length];
        for (int i = 0; i < count; i++) {
            if (split) {
                colors[i << 1] = 0;
                colors[(i << 1) + 1] = 7;
                int newline = labels[i].indexOf(10);
                texts[i << 1] = labels[i].substring(0, newline);
                texts[(i << 1) + 1] = labels[i].substring(newline + 1);
            } else {
                colors[i] = 5;
                texts[i] = labels[i];
            }
        }
        GameCanvas.dialogs.setMenuItems(this, title, colors, texts, 6);
        setState(split ? 3 : 2);
    }

    /**
     * Shows every message with the same sender (case-insensitive) and the same subject as the
     * given one, newest first. selectedIndex keeps the index for the reply and delete menu.
     */
    private void showThread(int index) {
        Object[] message;
        String from = ((String) (message = (Object[]) messages.elementAt(index))[0]).toLowerCase();
        String subject = (String) message[2];
        this.selectedIndex = index;
        Object[] copies = new Object[messages.size()];
        messages.copyInto(copies);
        Vector thread = new Vector();
        // The copy is walked from the end, so the thread lists the newest entries first.
        for (int i = copies.length - 1; i >= 0; i--) {
            Object[] entry;
            String entryFrom = (String) (entry = (Object[]) copies[i])[0];
            String entrySubject = (String) entry[2];
            if (entryFrom.toLowerCase().equals(from) && entrySubject.equals(subject)) {
                int[] info;
                // Kind 1 entries are reported with packet 70 and their kind is set to 0, which
                // drops their "* " marker in the mailbox.
                if ((info = (int[]) entry[1])[1] == 1) {
                    try {
                        ByteArrayOutputStream stream;
                        DataIo.writeInt(stream = new ByteArrayOutputStream(), info[2]);
                        GameCanvas.manager.send((byte) 70, stream.toByteArray());
                        stream.close();
                    } catch (Exception e5) {
                        e5.printStackTrace();
                    }
                    info[1] = 0;
                }
                String time = DataIo.formatTimestamp(info[0]);
                // Kind 2 entries (written locally) show the player's label instead of the
                // recipient when a player exists.
                thread.addElement(new String[]{info[1] == 2 && player != null ? ((Creature) player).label : (String) entry[0], time, (String) entry[3]});
            }
        }
        int[] colors;
        // Each message takes three rows: name, time and body. The second colour array is left at 0
        // except on the time rows.
        int[] colorsAll = new int[(colors = new int[thread.size() * 3]).length];
        String[] texts = new String[colors.length];
        int index2 = 0;
        Enumeration enumeration = thread.elements();
        while (enumeration.hasMoreElements()) {
            String[] parts = (String[]) enumeration.nextElement();
            colors[index2] = 0;
            texts[index2] = parts[0];
            colors[index2 + 1] = 0;
            colorsAll[index2 + 1] = 16744448;
            texts[index2 + 1] = parts[1];
            colors[index2 + 2] = 0;
            // The body gets a trailing line break and space, which leaves an empty line between
            // messages.
            texts[index2 + 2] = parts[2] + "\n ";
            index2 += 3;
        }
        GameCanvas.dialogs.setOptions(this, subject, colors, colorsAll, texts, 6);
        setState(18);
    }

    /**
     * Creates a TileObject for ids 60672-61439 and 65536-131071, and Creature for 60160-60415; other
     * ids change nothing.
     */
    private void openItem(int id) {
        if ((id >= 60672 && id < 60928) || (id >= 60928 && id < 61184) || ((id >= 61184 && id < 61440) || (id >= 65536 && id < 131072))) {
            this.target = new TileObject(id);
            setState(24);
            return;
        }
        if (id >= 60160 && id < 60416) {
            this.target = new Creature(id);
            setState(24);
        }
    }

    /**
     * The first inventory entry with this id and no label yet receives the loaded label and extra
     * data, and its current count is printed. Otherwise the two stat entries are tried in order.
     */
    public final void onObjectLoaded(int id, int slot, Object value) {
        Vector entries = this.inventory;
        Object[] data = (Object[]) value;
        int size = entries.size();
        for (int i = 0; i < size; i++) {
            Object[] entry;
            int[] ids;
            if ((ids = (int[]) (entry = (Object[]) entries.elementAt(i))[0])[0] == slot && entry[1] == null) {
                entry[1] = data[0];
                entry[2] = data[1];
                showToast(16, data[0] + " (+" + ids[1] + ")");
                return;
            }
        }
        int[] ids;
        // Only an entry with no label yet is filled, so a repeated load for the same id changes
        // nothing.
        if ((ids = (int[]) statA[0])[0] == slot && statA[1] == null) {
            statA[1] = data[0];
            statA[2] = data[1];
        } else {
            int[] ids2;
            if ((ids2 = (int[]) statB[0])[0] == slot && statB[1] == null) {
                statB[1] = data[0];
                statB[2] = data[1];
            }
        }
    }

    /**
     * Finds the object for a fire press: the hovered pixel in cursor mode, or the nearest object
     * in front of the player in free motion. A controllable object becomes the player. A long
     * press (primary) opens the extra menu. A named kind 128 creature opens the contact menu
     * unless secondary is set. A kind 8 object whose spriteId is not 255 sends packet 5 with the
     * hovered cell. Anything else sends 6 {secondary ? 1 : 0, id}.
     */
    private void pickAt(boolean primary, boolean secondary) {
        // The pending press ends here, whether this call came from a release, a long press or a
        // menu.
        this.idleCounter = -1;
        GameCanvas2 self = this;
        if (player != null) {
            System.out.println("Pick " + player.x + " " + player.y + " " + cellX + " " + cellY);
        }
        WorldObject picked;
      l1:
        {
            // Without a hovered cell nothing is picked.
            if (cellX >= 0 && cellY >= 0) {
                // Cursor mode hit-tests the hovered pixel from the end of the list down, so the
                // object drawn last, the one on top, wins.
                if (!self.isFreeMove() || player == null) {
                    for (int i = self.objects.size() - 1; i >= 0; i--) {
                        WorldObject candidate;
                        int margin;
                        // Kind 9 boxes grow by one pixel on each side and kind 8 boxes are used as
                        // they are. Every other kind shrinks by one pixel.
                        if ((candidate = (WorldObject) self.objects.elementAt(i)).kind == 9) {
                            margin = 1;
                        } else if (candidate.kind == 8) {
                            margin = 0;
                        } else {
                            margin = -1;
                        }
                        if (targetX >= (candidate.x << 4) - margin && targetY >= (candidate.y << 4) - margin && targetX < ((candidate.x + candidate.orientX) << 4) + margin && targetY < ((candidate.y + candidate.orientY) << 4) + margin) {
                            picked = candidate;
                            break l1;
                        }
                    }
                    picked = null;
                } else {
                    // Free motion picks the nearest object in front of the player. bestDepth
                    // starts at 2, so only an object whose near edge is within one tile ahead
                    // qualifies.
                    WorldObject best = null;
                    int bestDepth = 2;
                    Enumeration enumeration = self.objects.elements();
                    while (enumeration.hasMoreElements()) {
                        WorldObject candidate;
                        // In free motion, kind 8 objects are skipped unless their spriteId is 255,
                        // and the player itself is skipped.
                        if ((candidate = (WorldObject) enumeration.nextElement()).kind == 8 && candidate.spriteId != 255) {
                            continue;
                        }
                        if (candidate == player) {
                            continue;
                        }
                        // Offsets are doubled and shifted by -1, in half-tile units centred on the
                        // player's tile, so tile edges get odd values and never tie with the
                        // centre line.
                        int x1 = (candidate.x - player.x << 1) - 1;
                        int y1 = (candidate.y - player.y << 1) - 1;
                        int x2 = (candidate.x + candidate.orientX - player.x << 1) - 1;
                        int y2 = (candidate.y + candidate.orientY - player.y << 1) - 1;
                        // Depth is the dot product with the facing vector, and side is the
                        // perpendicular component. For a facing vector (1, 0), a 1x1 object one
                        // tile ahead gives depths 1 and 3 and sides 1 and -1, so it straddles the
                        // line and is picked with depth 1.
                        int depth1 = Creature.dirX[player.dir] * x1 + Creature.dirY[player.dir] * y1;
                        int depth2 = Creature.dirX[player.dir] * x2 + Creature.dirY[player.dir] * y2;
                        int minDepth = Math.min(depth1, depth2);
                        // The box must reach the player's tile or further ahead and start nearer
                        // than the best so far, and its side range must contain 0 so that it lies
                        // on the facing line.
                        if (Math.max(depth1, depth2) >= 0 && minDepth < bestDepth) {
                            int side1 = Creature.dirY[player.dir] * x1 - Creature.dirX[player.dir] * y1;
                            int side2 = Creature.dirY[player.dir] * x2 - Creature.dirX[player.dir] * y2;
                            if (Math.min(side1, side2) <= 0 && Math.max(side1, side2) >= 0) {
                                System.out.println("Found " + side1 + " " + side2 + ", " + candidate.x + " " + candidate.y);
                                best = candidate;
                                bestDepth = minDepth;
                            }
                        }
                    }
                    picked = best;
                }
            } else {
                picked = null;
            }
        }
        WorldObject c2 = picked;
        if (picked == null) {
            return;
        }
        System.out.println("pick " + c2.kind + ", action " + self.actionMode + ", selected " + c2.controllable);
        // Picking a controllable object switches control to it, with no request sent.
        if (c2.controllable) {
            player = c2;
            return;
        }
        if (c2 == player) {
            return;
        }
        // A long press opens the extra-actions menu for the object, and state 31 handles the
        // choice.
        if (primary && !secondary) {
            self.target = c2;
            GameCanvas.dialogs.setMenuItems(self, "Дополнительно", new int[]{5, 5, 5}, new String[]{"Действие", "Редактировать", "Удалить"}, 6);
            self.setState(31);
            return;
        }
        // A kind 128 creature whose label is non-empty and does not start with # is treated as a
        // user and opens their contact menu, except in direct action mode.
        if (c2.kind == 128 && ((Creature) c2).label.length() != 0 && ((Creature) c2).label.charAt(0) != '#' && !secondary) {
            System.out.println("userMenu");
            self.showContactMenu(((Creature) c2).id, ((Creature) c2).label, isContact(((Creature) c2).id));
            return;
        }
        System.out.println("Send");
        try {
            // A kind 8 object with a spriteId other than 255 sends packet 5 with the hovered tile.
            // In free motion such objects are skipped above, so this only happens in cursor mode.
            if (c2.kind == 8 && ((TileObject) c2).spriteId != 255) {
                try {
                    ByteArrayOutputStream stream;
                    DataIo.writeShort(stream = new ByteArrayOutputStream(), cellX);
                    DataIo.writeShort(stream, cellY);
                    GameCanvas.manager.send((byte) 5, stream.toByteArray());
                    stream.close();
                    return;
                } catch (Exception e4) { /* ignore send errors */ }
            } else {
                // Everything else sends packet 6 with a mode byte (1 in direct action mode,
                // otherwise 0) and the object id.
                ByteArrayOutputStream stream;
                DataIo.writeByte(stream = new ByteArrayOutputStream(), secondary ? 1 : 0);
                DataIo.writeInt(stream, c2.id);
                GameCanvas.manager.send((byte) 6, stream.toByteArray());
                stream.close();
                return;
            }
        } catch (Exception e3) {
            e3.printStackTrace();
            return;
        }
    }

}
