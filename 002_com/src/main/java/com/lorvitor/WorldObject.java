/*
 * Defines the shared base for placeable world objects. Objects are built from a one-byte type id
 * (some ids become Creature, most become GameObject) and then read their own fields from a stream.
 * Movement works in two steps: moveTo records start, target and duration, and advance is then
 * called with time steps to move the position between them. Display frames come from the sprite
 * sheet's userData bytes, recomputed by updateFrames and rotate and picked per tick by
 * lookupFrame.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class WorldObject {

    boolean settled = true;
    boolean locked = false;

    int typeId         = -1;
    int id             = -1;
    int primaryFrame   = 1;
    int secondaryFrame = 1;
    int cycleFrame     = 1;
    int posX;
    int posY;
    int posZ;
    int rotation;
    int pose;
    int auxValue;
    int tempValue;

    int startX;
    int startY;
    private int startZ;
    int targetX;
    int targetY;
    private int targetZ;
    int moveProgress;
    int moveDuration = -1;
    /** Movement speed; moveTo derives a move's duration from it */
    int speed = 4;

    SpriteSheet typeInfo;


    /**
     * Ids 128, 129, 32, 33 and 34 give a Creature; 0xff gives null; any other id gives a
     * GameObject.
     */
    static WorldObject createObject(int id) {
        WorldObject object;
        if (id == 128 || id == 129 || id == 32 || id == 34 || id == 33)
            object = new Creature();
        else if (id != 0xff)
            object = new GameObject();
        else
            return null;

        object.typeId = id;
        return object;
    }


    static WorldObject readObject(InputStream stream) throws IOException {
        int typeId = DataIO.readUnsignedByte(stream);
        System.out.println("Game.addObject " + typeId);
        WorldObject object;
        // A null result (id 0xff) reads no further bytes from the stream.
        if ((object = createObject(typeId)) != null)
            object.readFields(stream);
        return object;
    }


    public void readFields(InputStream stream) throws IOException {
    }

    public void load() {
        System.out.println("WorldObject.load cannot be called!!!");
    }


    public void unload() {
        System.out.println("WorldObject.unload cannot be called!!!");
    }

    public void advance(int timeStep) {
        // A duration of -1 means no move is in progress.
        if (moveDuration == -1) return;

        moveProgress += timeStep;
        // Once finished, both fields become -1, so remaining is 0 and the formula below yields
        // exactly the target, e.g. (startX*0 + targetX*-1) / -1 = targetX.
        if (moveProgress >= moveDuration)
            moveDuration = moveProgress = -1;

        int remaining = moveDuration - moveProgress;
        // Linear blend, e.g. start 0, target 64, duration 100, progress 25 gives (0*75 +
        // 64*25)/100 = 16.
        posX = ((startX * remaining) + (targetX * moveProgress)) / moveDuration;
        posY = ((startY * remaining) + (targetY * moveProgress)) / moveDuration;
        posZ = ((startZ * remaining) + (targetZ * moveProgress)) / moveDuration;
        settled = false;
        // Every step flags the canvas to re-sort, since depth order depends on position.
        MapCanvas.needsSort = true;
    }


    public void paint(Graphics g) {
        System.out.println("WorldObject.paint cannot be called!!!");
    }


    public void modify(InputStream stream) throws IOException {
        System.out.println("WorldObject.modify cannot be called!!!");
    }


    public int getFootprint() {
        return 128;
    }

    protected final void updateFrames() {
        System.out.println("User data " + typeInfo.userData);
        // Type 16 copies userData only while primaryFrame is 0 and returns before the rotation
        // swap below.
        if (typeId == 16) {
            if (primaryFrame == 0) {
                primaryFrame = typeInfo.userData[0];
                secondaryFrame = typeInfo.userData[1];
                cycleFrame = typeInfo.userData[2];
            }
            return;

        } else if (typeInfo.userData != null && typeId != 128) {
            // A first byte of 16 or more shifts the two frame values one entry later.
            if (typeInfo.userData[0] < 16) {
                primaryFrame = typeInfo.userData[0];
                secondaryFrame = typeInfo.userData[1];

            } else {
                primaryFrame = typeInfo.userData[1];
                secondaryFrame = typeInfo.userData[2];
            }

        } else {
            primaryFrame = 1;
            secondaryFrame = 1;
        }
        int rot;
        // Odd rotations (1 and 3) swap the two frame values.
        if ((rot = rotation) == 1 || rot == 3) {
            int temp = primaryFrame;
            primaryFrame = secondaryFrame;
            secondaryFrame = temp;
        }
    }

    public final void rotate() {
        // Only type 16 objects may rotate, unless the canvas screen is 24.
        if (typeId != 16 && Game.mapCanvas.screen != 24) return;

        if (typeId == 9) {
            rotation = (rotation + 1) % 4; /* rotate object */
            int temp = primaryFrame;      /* swap frames */
            primaryFrame = secondaryFrame;
            secondaryFrame = temp;

        } else if (typeId == 11 || typeId == 128) {
            rotation = (rotation + 1) % 4; /* rotate object */
            updateFrames();             /* recompute frames */

        } else if (typeId == 34) {
            rotation = (rotation + 1) % 4; /* rotate object */
            updateFrames();             /* recompute frames */

        } else if (typeId == 16) {
            if (typeInfo != null) {
                if (Game.mapCanvas.screen == 24) posZ = (posZ + 1) % 8;
                else {
                    cycleFrame += typeInfo.userData[2];
                    // Steps by userData[2] and wraps past 8, e.g. step 3 gives 3, 6, 9, then back
                    // to 3.
                    if (cycleFrame > 8) cycleFrame = typeInfo.userData[2];
                }
            }
        }
        System.out.println("Rotate " + rotation);
    }


    protected final int lookupFrame(int direction, int index, int tick) {
        // Only marker values 16, 17 and 18 carry frame sequences; otherwise a GameObject uses
        // index directly and others get -1.
        if (typeInfo.userData[0] != 16 && typeInfo.userData[0] != 17 && typeInfo.userData[0] != 18) {
            if (this instanceof GameObject) return index;
            return -1;

        }
        else {

            int offset = (typeId == 128) ? 1 : 3;
            if (this instanceof Creature && (typeInfo.userData[0] == 16 || typeInfo.userData[0] == 17)) {
                // For creatures with marker 16 or 17, indexes 0 to 2 have no sequence.
                if (index < 3) return -1;
                else index -= 3;
            }

            /* skip to the index-th length-prefixed frame sequence */
            int count = 0, frame;
            // Each sequence is a length (low 7 bits) followed by that many frames, e.g. from
            // offset 3, [2,a,b,3,c,d,e] with index 1 stops at offset 6 with length 3.
            while (true) {
                frame = typeInfo.userData[offset] & 0x7f;
                if (count++ == index) break;
                offset += frame + 1;
            }

            // A negative length entry holds the last frame once tick reaches the length; otherwise
            // frames loop by tick modulo length.
            if (typeInfo.userData[offset] < 0 && tick >= frame) frame = typeInfo.userData[offset + frame];
            else frame = typeInfo.userData[(tick % frame) + offset + 1];
            // Directions 2 and above use the second half of the sheet.
            if ((typeInfo.userData[0] == 16 || typeInfo.userData[0] == 18) && direction >= 2)
                frame += typeInfo.getFrameCount() / 2;

            return frame;
        }
    }


    final void setPosition(int x, int y, int z) {
        // Tile coordinates are scaled by 32; z is ignored and height reset to 0.
        final int px = x << 5;
        final int py = y << 5;
        posX = px;
        posY = py;
        startX = px;
        startY = py;
        posZ = startZ = 0;
        moveDuration = -1;
    }

    final void moveTo(int x, int y, int z, int duration) {
        final int px = x << 5;
        final int py = y << 5;
        // Default duration comes from distance and speed, e.g. moving 2 tiles (64 units) at speed
        // 4 gives 64*50/4 = 800.
        if (duration == -1) duration = (Math.abs(posX - px) + Math.abs(posY - py) + Math.abs(posZ)) * 50 / speed;
        startX = posX;
        startY = posY;
        startZ = posZ;
        targetX = px;
        targetY = py;
        targetZ = 0;
        moveProgress = 0;
        this.moveDuration = duration;
    }

}
