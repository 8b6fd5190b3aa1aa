package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class WorldObject
{
    boolean sorted = true;
    boolean controllable = false;
    int kind = -1;
    int id = -1;

    int x;
    int y;
    int z;
    int orientX;
    int orientY;
    int scale = 1;
    int posX;
    int posY;
    int targetX;
    int targetY;
    int nextDir;
    int dir;
    int spriteId;
    int flags;

    Sprite sprite;

    /**
     * Types 32, 33, 34, 128 and 129 become Creature, 255 gives null, and any other type gives a
     * TileObject.
     */
    static WorldObject createByType(int typeIndex)
    {
        WorldObject obj;

        switch (typeIndex)
        {
        case 128:
        case 129:
        case 32:
        case 34:
        case 33:
            obj = new Creature();
            break;

        case 255:
            return null;

        default:
            obj = new TileObject();
        }

        obj.kind = typeIndex;

        return obj;
    }

    /**
     * Reads one type byte, then the new object reads its own fields; for 255 only that byte is
     * consumed.
     */
    static WorldObject readFrom(InputStream is) throws IOException
    {
        int objectType = DataIo.readUnsignedByte(is);

        System.out.println("Game.addObject " + objectType);

        WorldObject obj = WorldObject.createByType(objectType);

        if (obj != null)
            obj.load(is);

        return obj;
    }

    public void load(InputStream is) throws IOException {}

    public void setState(int i) {}

    public void release()
    {
        System.out.println("WorldObject.unload cannot be called!!!");
    }

    public void update() {}

    public void paint(Graphics g)
    {
        System.out.println("WorldObject.paint cannot be called!!!");
    }

    public void applyModification(InputStream is) throws IOException
    {
        System.out.println("WorldObject.modify cannot be called!!!");
    }

    public int getRange()
    {
        return 128;
    }

    /**
     * Type 16 copies userData[0..2] only while orientX is still 0. Other types take the pair at
     * offset 0 when userData[0] is below 16, else at offset 1, and swap X and Y on turns 1 and 3.
     */
    protected final void updateOrientation()
    {
        System.out.println("User data " + sprite.userData);

        if (kind == 16)
        {
            if (orientX == 0)
            {
                orientX = sprite.userData[0];
                orientY = sprite.userData[1];
                scale = sprite.userData[2];
            }
        }
        else
        {
            if (sprite.userData == null || kind == 128)
            {
                if (this instanceof Creature)
                {
                    orientX = 1;
                    orientY = 1;
                }
                else
                {
                    // Bits 8 to 15 of flags index the orientation tables.
                    orientX = TileObject.orientTableX[flags >> 8 & 255];
                    orientY = TileObject.orientTableY[flags >> 8 & 255];
                }
            }
            else if (sprite.userData[0] < 16)
            {
                orientX = sprite.userData[0];
                orientY = sprite.userData[1];
            }
            else
            {
                orientX = sprite.userData[1];
                orientY = sprite.userData[2];
            }

            // A Creature keeps its quarter turn in dir, a tile keeps it in the low byte of
            // flags.
            int i = this instanceof Creature ? dir : flags & 255;

            if (i == 1 || i == 3)
            {
                int j = orientX;
                orientX = orientY;
                orientY = j;
            }
        }
    }

    public final void rotate()
    {
        // Only type 16, or any type while the screen is in mode 24, can rotate.
        if (kind == 16 || GameCanvas.gameScreen.state == 24)
        {
            switch (kind)
            {
            case 9:
                // Type 9 keeps a turn in bits 6 and 7 and a length in bits 0 to 5. 65343 clears
                // bits 6 and 7. For example, flags 0x45 (turn 1, length 5) becomes 0x85, so
                // orientX is 5 and orientY is 0.
                int rotBits = flags >> 6 & 3;

                rotBits = (rotBits + 1) % 4;

                flags = flags & 65343 | rotBits << 6;

                if (rotBits == 0 || rotBits == 2)
                {
                    orientX = flags & 63;
                    orientY = 0;
                }
                else
                {
                    orientX = 0;
                    orientY = flags & 63;
                }
                break;

            case 11:
            case 14:
                // The low byte holds the turn, 0 to 3. 65280 keeps bits 8 to 15.
                rotBits = (flags & 255) + 1;

                rotBits %= 4;

                flags = flags & 65280 | rotBits;
                updateOrientation();
                break;

            case 34:
                dir = (dir + 1) % 4;
                updateOrientation();
                break;

            case 16:
                if (sprite != null)
                {
                    if (GameCanvas.gameScreen.state == 24)
                    {
                        z = (z + 1) % 8;
                    }
                    else
                    {
                        // Scale steps by userData[2] and wraps once it passes 8. With a step of 3
                        // it goes 3, 6, then back to 3.
                        scale += sprite.userData[2];

                        if (scale > 8)
                        scale = sprite.userData[2];
                    }
                }

                break;
            }

            System.out.println("Rotate " + dir);
        }
    }

    /**
     * userData kinds 16 to 18 hold frame lists starting at index 1 for type 128, else at index 3.
     * Each list is a length followed by that many frames. Other tiles return spriteStart, and
     * anything else returns -1.
     */
    protected final int lookupFrame(int partIndex, int spriteStart, int cycleSpeed)
    {
        int result = -1;

        if (sprite.userData[0] == 16 || sprite.userData[0] == 17 || sprite.userData[0] == 18)
        {
            int arrOffset = kind == 128 ? 1 : 3;

            // For a Creature of kind 16 or 17, the lists begin at spriteStart 3, and lower
            // values have none.
            if (this instanceof Creature)
                if (sprite.userData[0] == 16 || sprite.userData[0] == 17)
            {
                if (spriteStart < 3)
                    return -1;

                spriteStart -= 3;
            }

            // Skips one list per step. A list at 3 with length 2 puts the next list at 6.
            for (int n = 0; n != spriteStart; ++n)
            arrOffset += sprite.userData[arrOffset] + 1;

            // Takes the frame at cycleSpeed / 3 modulo the list length. With a list of 4 frames
            // and cycleSpeed 7, this is entry 2.
            result = sprite.userData[arrOffset + 1 + (cycleSpeed / 3 % sprite.userData[arrOffset])];

            // For kinds 16 and 18, parts 2 and above use the second half of the frames.
            if ((sprite.userData[0] == 16 || sprite.userData[0] == 18) && partIndex >= 2)
                result += sprite.getFrameCount() / 2;
        }
        else if (this instanceof TileObject)
        {
            result = spriteStart;
        }

        return result;
    }
}
