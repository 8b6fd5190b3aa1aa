/*
 * Edits a voxel grid held in static fields, indexed x + sizeX * (y + sizeY * z). A value of -1
 * means empty; other values pick a tile from the editor sheet. The cursor lives inside the grid:
 * moveCursor writes brushType into the cell and keeps the overwritten value in coveredType,
 * restoring it before the next move. Because of this, moveCursor(-1, ...) must run before the grid
 * is dumped or left. Every move also recomputes exportWidth, exportHeight and exportDepth, which
 * exportVoxels and GameCanvas.paint use, while paint also pans offsetX and offsetY. The grid is
 * static, so it survives leaving and re-entering the editor.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class VoxelEditor
{

    /**
     * cursorX starts at -1 so the first moveCursor does not write coveredType into a cell left
     * from an earlier session. The grid is allocated at 16 × 16 × 16 only on first use.
     */
    VoxelEditor()
    {
        showGuides = false;
        cursorX = -1;
        brushType = 0;
        coveredType = -1;
        fileIndex = -1;
        try
        {
            tileSheet = Image.createImage("/img/editor.png");
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        if(voxels == null)
            allocateGrid(16, 16, 16);
        moveCursor(0, 0, 0);
    }

    /**
     * Movement uses game actions, bounded by the grid, and keys 3 and 7 raise and lower the layer.
     * FIRE sets coveredType to the brush, so the brush value stays in the cell once the cursor
     * moves on. Key 0 changes the brush and rewrites it at the cursor. Key 1 loads the next
     * bundled grid, and * toggles single-layer view.
     */
    public final void handleKey(int i)
    {
        int j = -1;
        try
        {
            j = Main.gameEngine.getGameAction(i);
        }
        catch(Exception _ex)
        {
            System.out.println("Cannot get gameAction.");
        }
        System.out.println(j);
        if(i == GameCanvas.softKeyLeft)
        {
            // lift the cursor, dump the grid and leave the editor
            moveCursor(-1, 0, 0);
            System.out.println((new StringBuffer()).append(sizeX).append(", ").append(sizeY).append(", ").append(sizeZ).toString());
            for(int k = 0; k < voxels.length; k++)
                System.out.print((new StringBuffer()).append(voxels[k]).append(", ").toString());

            System.out.println();
            Main.gameEngine.requestState(1);
            return;
        } else
        {
            if(j == Canvas.LEFT)
            {
                if(cursorX > 0)
                    moveCursor(cursorX - 1, cursorY, cursorZ);
                return;
            }
            if(j == Canvas.RIGHT)
            {
                if(cursorX < sizeX - 1)
                    moveCursor(cursorX + 1, cursorY, cursorZ);
                return;
            }
            if(j == Canvas.UP)
            {
                if(cursorY > 0)
                    moveCursor(cursorX, cursorY - 1, cursorZ);
                return;
            }
            if(j == Canvas.DOWN)
            {
                if(cursorY < sizeY - 1)
                    moveCursor(cursorX, cursorY + 1, cursorZ);
                return;
            }
            if(i == Canvas.KEY_NUM3)
            {
                if(cursorZ < sizeZ - 1)
                    moveCursor(cursorX, cursorY, cursorZ + 1);
                return;
            }
            if(i == Canvas.KEY_NUM7)
            {
                if(cursorZ > 0)
                    moveCursor(cursorX, cursorY, cursorZ - 1);
                return;
            }
            if(j == Canvas.FIRE)
            {
                coveredType = brushType;
                moveCursor(cursorX, cursorY, cursorZ);
                return;
            }
            if(i == Canvas.KEY_NUM0)
            {
                // cycle the brush through -1 (empty) .. 11
                brushType = (byte)((brushType + 2) % 13 - 1);
                moveCursor(cursorX, cursorY, cursorZ);
                return;
            }
            if(i == Canvas.KEY_NUM1)
            {
                fileIndex++;
                try
                {
                    String s = (new StringBuffer("/img/editor")).append(fileIndex).append(".vox").toString();
                    InputStream inputstream;
                    // The resource holds three unsigned bytes for width, height and depth,
                    // followed by the voxel bytes in grid order. This is the same layout
                    // exportVoxels writes.
                    int width = DataIo.readUnsignedByte(inputstream = Main.gameEngine.getClass().getResourceAsStream(s));
                    int height = DataIo.readUnsignedByte(inputstream);
                    int depth = DataIo.readUnsignedByte(inputstream);
                    allocateGrid(width, height, depth);
                    inputstream.read(voxels);
                    // The old cursor cell belongs to the replaced grid, so nothing is restored.
                    // The cursor starts at the top layer.
                    cursorX = -1;
                    moveCursor(0, 0, depth - 1);
                    inputstream.close();
                    return;
                }
                catch(Exception exception)
                {
                    // past the last file: wrap around to the first one
                    if(fileIndex != 0)
                    {
                        fileIndex = -1;
                        handleKey(Canvas.KEY_NUM1);
                    }
                    exception.printStackTrace();
                }
                return;
            }
            if(i == Canvas.KEY_STAR)
            {
                showGuides = !showGuides;
                return;
            }
        }
    }

    /**
     * Sets the sizes and fills the new grid with -1. Callers must reset cursorX, since the old
     * cursor cell no longer exists.
     */
    private static void allocateGrid(int i, int j, int k)
    {
        sizeX = i;
        sizeY = j;
        sizeZ = k;
        voxels = new byte[i * j * k];
        for(int l = 0; l < voxels.length; l++)
            voxels[l] = -1;

    }

    static void exportVoxels(OutputStream outputstream)
        throws IOException
    {
        // Export copies the box from the origin in blocks of 8 × 8 × 4. Sizes 2, 1, 3 give 16 × 8
        // × 12 bytes; cells past the grid are empty (-1). Each dimension is written as a single byte.
        int i = exportWidth << 3;
        int j = exportHeight << 3;
        int k = exportDepth << 2;
        byte abyte0[] = new byte[i * j * k];
        for(int l = 0; l < k; l++)
        {
            for(int i1 = 0; i1 < j; i1++)
                for(int j1 = 0; j1 < i; j1++)
                    abyte0[j1 + i * (i1 + j * l)] = j1 < sizeX && i1 < sizeY && l < sizeZ ? voxels[j1 + sizeX * (i1 + sizeY * l)] : -1;

        }

        DataIo.writeByte(outputstream, i);
        DataIo.writeByte(outputstream, j);
        DataIo.writeByte(outputstream, k);
        outputstream.write(abyte0);
    }

    /**
     * Restores the old cell, stamps the brush at the new one and rescans every cell. An export
     * size is the largest filled index divided by the block size, plus one, with a minimum of 1. A
     * filled cell at (9, 3, 5) gives width 2, height 1 and depth 2. The stamped brush counts as
     * filled unless it is -1.
     */
    private void moveCursor(int i, int j, int k)
    {
        if(cursorX != -1)
            voxels[cursorX + sizeX * (cursorY + sizeY * cursorZ)] = coveredType;
        if(i != -1)
        {
            coveredType = voxels[i + sizeX * (j + sizeY * k)];
            cursorX = i;
            cursorY = j;
            cursorZ = k;
            voxels[i + sizeX * (j + sizeY * k)] = brushType;
        }
        // export size in blocks of 8x8x4 that cover every filled voxel
        exportWidth = 1;
        exportHeight = 1;
        exportDepth = 1;
        for(int l = 0; l < sizeZ; l++)
        {
            for(int i1 = 0; i1 < sizeY; i1++)
            {
                for(int j1 = 0; j1 < sizeX; j1++)
                {
                    if(voxels[j1 + sizeX * (i1 + sizeY * l)] == -1)
                        continue;
                    if(exportWidth <= j1 / 8)
                        exportWidth = j1 / 8 + 1;
                    if(exportHeight <= i1 / 8)
                        exportHeight = i1 / 8 + 1;
                    if(exportDepth <= l / 4)
                        exportDepth = l / 4 + 1;
                }

            }

        }

    }

    static int sizeX;
    static int sizeY;
    private static int sizeZ;
    /**
     * Holds sizeX * sizeY * sizeZ bytes, with the cell at the cursor holding brushType rather than
     * its own value.
     */
    static byte voxels[];
    static int exportWidth;
    static int exportHeight;
    static int exportDepth;
    boolean showGuides;
    int offsetX;
    int offsetY;
    int cursorX;
    int cursorY;
    int cursorZ;
    private byte brushType;
    /**
     * The value the cursor cell held before the brush was stamped on it. moveCursor writes it back
     * when the cursor leaves.
     */
    private byte coveredType;
    Image tileSheet;
    private int fileIndex;
}
