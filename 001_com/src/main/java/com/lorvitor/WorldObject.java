/*
 * Base class for objects on an isometric map grid that move, turn, animate and show a fading
 * number. createObject and readObject build a Creature or MapSprite from a type byte, and
 * subclasses supply readFields, load, unload and paint. Property records from a stream go to
 * handleProperty, which can set rotation or frame, start a timed move, or start a two-second
 * floating number. update must run each tick with the elapsed milliseconds to advance the flash
 * timer and move posX/Y/Z between the points startMove stored. Positions are grid cells times
 * GameCanvas2.gridWidth and are projected to the screen by screenX and screenY.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class WorldObject {
    public int posX;
    public int posY;
    public int posZ;
    public int frame;
    public int currentFrame;
    public int animTime;
    public int layer;
    /**
     * Height in cells; screenY lifts the object by this much when asked to, and applyUserData sets
     * it for types 0xf and 0x10.
     */
    public int height = 1;
    /**
     * Footprint size in cells along the two diagonal axes; paintOutline draws with them, and they
     * are swapped on rotations 1 and 3.
     */
    public int rotA = 1, rotB = 1;
    /**
     * Stays -1 until createObject stores the type byte.
     */
    public int type = -1;
    public int objectId = -1;

    int startX;
    int startY;
    private int startZ;
    int endX;
    int endY;
    private int endZ;
    int moveElapsed;
    /**
     * -1 means no move is running, so update skips the position step.
     */
    int moveDuration = -1;

    private int flashValue;
    /**
     * -1 means no floating number is shown; otherwise it counts milliseconds up to 2000.
     */
    private int flashTimer = -1;

    public int rotation;
    /**
     * Set to false whenever this class changes the position.
     */
    boolean settled = true;
    Sprite sprite;
    boolean selected;
    WorldObject next;

    /**
     * Types 32 to 35, 128 and 129 become a Creature, 255 gives null, and any other type becomes a
     * MapSprite.
     */
    static WorldObject createObject(int type) {
        WorldObject worldObject;
        if (type == 128 || type == 129 || type == 32 || type == 34 || type == 35 || type == 33) {
            worldObject = new Creature();
        } else if (type == 255) {
            return null;
        } else {
            worldObject = new MapSprite();
        }
        worldObject.type = type;
        return worldObject;
    }

    /**
     * Only the type byte is read here; readFields in the subclass reads the rest, and nothing more
     * is read for type 255.
     */
    static WorldObject readObject(InputStream in) throws IOException {
        WorldObject worldObject = null;
        int type = StreamUtil.readUnsignedByte(in);
        System.out.println("Game.addObject " + type);
        if ((worldObject = createObject(type)) != null) {
            worldObject.readFields(in);
        }
        return worldObject;
    }

    public void readFields(InputStream in) throws IOException {
    }

    public void setLayer(int layer) {
        // The layer is stored before load() so the subclass loads with the new value.
        this.layer = layer;
        load();
    }

    public void load() {
        // The base load, unload and paint only log; subclasses must override them.
        System.out.println("WorldObject.load cannot be called!!!");
    }

    public void unload() {
        System.out.println("WorldObject.unload cannot be called!!!");
    }

    public void update(int timeDelta) {
        if (flashTimer != -1) {
            flashTimer += timeDelta;
            if (flashTimer >= 2000) {
                flashTimer = -1;
            }
        }
        if (moveDuration == -1) {
            return;
        }
        // At the last step both fields become -1, so timeLeft is 0 and posX = (endX * -1) / -1 =
        // endX, which lands the object exactly on the target.
        moveElapsed += timeDelta;
        if (moveElapsed >= moveDuration) {
            moveDuration = -1;
            moveElapsed = -1;
        }
        // linear interpolation between the start and end positions
        int timeLeft = moveDuration - moveElapsed;
        // Example: startX 0, endX 100, duration 400, elapsed 100 gives (0*300 + 100*100)/400 = 25.
        posX = (startX * timeLeft + endX * moveElapsed) / moveDuration;
        posY = (startY * timeLeft + endY * moveElapsed) / moveDuration;
        posZ = (startZ * timeLeft + endZ * moveElapsed) / moveDuration;
        settled = false;
    }

    public void paint(Graphics g) {
        System.out.println("WorldObject.paint cannot be called!!!");
    }

    /**
     * Returns true while the number is showing. The alpha falls from 255 to 0 over 2000 ms, so at
     * 1000 ms it is 255-127 = 128. A positive value puts that alpha in the green byte
     * (0xff008000), and zero or negative puts it in the red byte. The clip is reset to the whole
     * screen so an earlier clip cannot cut the text. The text rises in step with the elapsed time.
     */
    protected final boolean drawFloatingText(Graphics g, int px, int py) {
        if (flashTimer != -1) {
            g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
            int alpha = 255 - flashTimer * 255 / 2000;
            g.setColor((alpha << (flashValue >0 ? 8 : 16)) | 0xff000000);
            // Only positive values get a "+", since a negative number already prints its own minus
            // sign.
            g.drawString((flashValue >0 ? "+": "")+flashValue, px, py - GameCanvas2.fontHeights[0] -
                    flashTimer * GameCanvas2.gridScale / 30, Graphics.HCENTER | Graphics.TOP);
            return true;
        }
        return false;
    }

    /**
     * Codes: 0 sets rotation, 6 sets frame, 7 moves to x,y at z 0 with a speed-based duration, 0xa
     * and 0xb run a timed move (0xb also reads z), and 0x10 starts the floating number. Any other
     * code is ignored and reads nothing.
     */
    public void handleProperty(int type, InputStream in) throws IOException {
        if (type == 0) {
            setRotation(StreamUtil.readUnsignedByte(in));
            return;
        }
        if (type == 0x6) {
            frame = StreamUtil.readUnsignedByte(in);
            return;
        }
        if (type == 0x7) {
            // Java evaluates the arguments left to right, so x is read before y.
            startMove(StreamUtil.readUnsignedShort(in), StreamUtil.readUnsignedShort(in), 0, -1);
            return;
        }
        if (type == 0xa || type == 0xb) {
            int x = StreamUtil.readUnsignedShort(in);
            int y = StreamUtil.readUnsignedShort(in);
            int z = 0;
            if (type == 0xb) {
                z = StreamUtil.readUnsignedByte(in);
            }
            int duration = StreamUtil.readUnsignedShort(in);

            // An optional trailing byte picks the frame for the move; without it the current frame
            // is kept.
            if (in.available() != 0) {
                currentFrame = StreamUtil.readUnsignedByte(in);
            } else {
                currentFrame = frame;
            }
            startMove(x, y, z, duration);
            return;
        }
        if (type == 0x10) {
            // The value is read as a signed byte, so it ranges from -128 to 127.
            flashValue = StreamUtil.readSignedByte(in);
            flashTimer = 0;
        }
    }

    public int getDefaultType() {
        return 128;
    }

    /**
     * Sets the footprint from sprite.extraData. Types 0xf and 0x10 read bytes 1 to 3, including
     * height. For other types, data that is missing, or type 128 with empty data or a first byte
     * below 0x13, gives 1x1. A first byte below 0x10 puts the sizes at bytes 0 and 1, and any
     * other first byte puts them at bytes 1 and 2. Example: {0x13, 2, 3} gives rotA 2 and rotB 3,
     * which become 3 and 2 at rotation 1.
     */
    protected final void applyUserData() {
        System.out.println("User data " + sprite.extraData);
        if (type == 0xf || type == 0x10) {
            rotA = sprite.extraData[1];
            rotB = sprite.extraData[2];
            height = sprite.extraData[3];
        } else {
            if (sprite.extraData == null || (type == 128 && (sprite.extraData.length == 0 || sprite.extraData[0] < 0x13))) {
                rotA = 1;
                rotB = 1;
            } else if (sprite.extraData[0] < 0x10) {
                rotA = sprite.extraData[0];
                rotB = sprite.extraData[1];
            } else {
                rotA = sprite.extraData[1];
                rotB = sprite.extraData[2];
            }
        }
        int l = rotation;
        if (l == 1 || l == 3) {
            l = rotA;
            rotA = rotB;
            rotB = l;
        }
    }

    /**
     * Sets the position directly but leaves any running move alone, so the next update overwrites
     * it; placeAt also cancels the move.
     */
    public final void moveTo(int x, int y, int z) {
        posX = x * GameCanvas2.gridWidth;
        posY = y * GameCanvas2.gridWidth;
        posZ = z * GameCanvas2.gridWidth;
        settled = false;
        System.out.println("move " + x + " " + y + " " + z);
    }

    /**
     * Type 9 swaps the two sizes on every turn. Types 0xf, 0x10, 0xb, 0x80 and 0x22 rebuild them
     * through applyUserData. Any other type keeps its rotation and only logs.
     */
    public final void rotate() {
        if (type == 9) {
            setRotation((rotation + 1) % 4);
            int t = rotA;
            rotA = rotB;
            rotB = t;

        } else if (type == 0xf || type == 0x10 || type == 0xb || type == 0x80) {
            setRotation((rotation + 1) % 4);
            applyUserData();
        } else if (type == 0x22) {
            setRotation((rotation + 1) % 4);
            applyUserData();
        }
        System.out.println("Rotate " + rotation);
    }

    /**
     * extraData[0] is a format code. Codes outside 0x10..0x16 give the direction itself for a
     * MapSprite and 0 for anything else. Otherwise cycles start at index 1 (type 128 with code
     * below 0x13), 4 (types 0xf and 0x10) or 3. Each cycle holds a length byte, then a time byte
     * for codes 0x13 and up, then the frame indices. The method returns -1 when there is no cycle
     * for the direction.
     */
    protected final int getFrameIndex(int animationType, int direction, int elapsedTime) {
        if (sprite.extraData[0] < 0x10 || sprite.extraData[0] > 0x16) {
            if (this instanceof MapSprite) return direction;
            return 0;
        }
        int i = type == 128 && sprite.extraData[0] < 0x13 ? 1 : type == 0xf || type == 0x10 ? 4 : 3;
        // For creatures with codes 0x10 and 0x11, directions 0 to 2 show frame 0 and the rest
        // count from 3.
        if (this instanceof Creature && (sprite.extraData[0] == 0x10 || sprite.extraData[0] == 0x11)) {
            if (direction < 3) return 0;
            direction -= 3;
        }
        int count = 0;
        int istep = sprite.extraData[0] >= 0x13 ? 2 : 1;

        // skip the cycles of the preceding directions
        int cycleLength;
        while (true) {
            if (i >= sprite.extraData.length) return -1;

            cycleLength = sprite.extraData[i] & 0x7f;
            if (count == direction) break;
            // Skips the length byte, the optional time byte and the frames; for example, with
            // istep 2 a cycle of 4 at index 3 puts the next cycle at 9.
            i += cycleLength + istep;
            count++;
        }
        int time;
        if (sprite.extraData[0] >= 0x13) {
            // The time byte is in units of 10 ms, so 15 means 150 ms per frame, and 700 ms elapsed
            // is step 4.
            time = (elapsedTime) / ((sprite.extraData[i + 1] & 0xff) * 10);
        } else {
            // Older formats step at a fixed 200 ms per frame.
            time = (elapsedTime) / 200;
        }
        // a negative cycle length byte marks a non-looping cycle that stops on its last frame
        if (sprite.extraData[i] >= 0 || time < cycleLength) {
            // A looping cycle wraps with the modulo: with a length of 4, step 5 shows the frame at
            // offset 1.
            time = sprite.extraData[time % cycleLength + i + istep];
        } else time = sprite.extraData[cycleLength - 1 + i + istep];
        // Codes 0x10, 0x12, 0x14 and 0x16 keep a second set of frames in the upper half, used when
        // animationType is 2 or more.
        if ((sprite.extraData[0] == 0x10 || sprite.extraData[0] == 0x12
                || sprite.extraData[0] == 0x14 || sprite.extraData[0] == 0x16) && animationType >= 2) {
            time += sprite.getFrameCount() / 2;
        }
        return time;
    }

    /**
     * Unlike moveTo, this also resets the start point and cancels any running move.
     */
    final void placeAt(int x, int y, int z) {
        int nx = x * GameCanvas2.gridWidth;
        int ny = y * GameCanvas2.gridWidth;
        int nz = z * GameCanvas2.gridWidth;
        startX = posX = nx;
        startY = posY = ny;
        startZ = posZ = nz;
        moveDuration = -1;
    }

    /**
     * Without a duration, the time comes from the Manhattan distance in position units times 50 /
     * (2*gridScale); for example, a distance of 64 with gridScale 16 takes 100 ms. The move starts
     * from the current position, so a new move continues from wherever a running one has got to.
     */
    private void startMove(int x, int y, int z, int duration) {
        int nx = x * GameCanvas2.gridWidth;
        int ny = y * GameCanvas2.gridWidth;
        int nz = z * GameCanvas2.gridWidth;
        if (duration == -1) {
            duration = (Math.abs(posX - nx) + Math.abs(posY - ny) + Math.abs(posZ - nz)) * 50 / (GameCanvas2.gridScale << 1);
        }
        startX = posX;
        startY = posY;
        startZ = posZ;
        endX = nx;
        endY = ny;
        endZ = nz;
        moveElapsed = 0;
        moveDuration = duration;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public final int screenX() {
        // Isometric projection: x minus y gives the horizontal position; for example, posX 40 and
        // posY 20 give 20 - scrollX.
        return posX - posY - GameCanvas.scrollX;
    }

    public final int screenY(boolean isRaising) {
        // The vertical position is (x+y)/2, raised by z (plus height cells if isRaising) scaled by
        // 11/17; for example, posX 40, posY 20, posZ 0 give 30 - scrollY.
        return (posX + posY) / 2 - (posZ + (isRaising ? height * GameCanvas2.gridWidth : 0)) * 11 / 17 - GameCanvas.scrollY;
    }

    /**
     * Marks the position point x,y with one pixel in the current colour.
     */
    protected final void paintMarker(Graphics g, int x, int y) {
        g.drawLine(x, y, x, y);
    }

    /**
     * Draws the footprint diamond: the top corner is at the projected point, the right corner rotA
     * cells along one axis, the left corner rotB cells along the other, and the bottom corner is
     * both added together. Types 8 and 15 are drawn at their raised height.
     */
    public final void paintOutline(Graphics g, boolean blink) {
        int x = screenX();
        int y = screenY(type == 8 || type == 15);

        g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
        int a = x + GameCanvas2.gridWidth * rotA;
        int b = y + GameCanvas2.gridWidth * rotA / 2;
        int c = x - GameCanvas2.gridWidth * rotB;
        int d = y + GameCanvas2.gridWidth * rotB / 2;
        g.drawLine(x, y, a, b);
        g.drawLine(a, b, x + GameCanvas2.gridWidth * (rotA - rotB), y + GameCanvas2.gridWidth * (rotA + rotB) / 2);
        g.drawLine(x + GameCanvas2.gridWidth * (rotA - rotB), y + GameCanvas2.gridWidth * (rotA + rotB) / 2, c, d);
        g.drawLine(c, d, x, y);
    }
}
