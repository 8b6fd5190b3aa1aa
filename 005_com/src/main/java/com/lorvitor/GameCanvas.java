/*
 * Runs the app as a full-screen canvas that is both a state machine and a frame loop. The
 * constructor loads settings from the "PlanetA" record store, finds a device id, picks soft key
 * codes and then starts a thread on run(). That loop ticks the current screen at about 50 ms a
 * frame and applies changes queued by requestState only after painting. States are 0 splash, 1
 * menu, 3 game, 4 voxel editor and 99 exit, and a request for 2 becomes the menu plus a message
 * dialog. paint and the input handlers dispatch on state, with UiScreen dialogs drawn over every
 * screen and given keys first when active.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
    implements Runnable
{

    GameCanvas()
    {
        // A state of -1 means no screen exists yet, so paint draws at most the dialogs until run
        // calls setState(0). A pendingState of -1 means no change is queued.
        state = -1;
        pendingState = -1;
        detectSoftKeys();
        setFullScreenMode(true);
        // Each line height is the font height plus one pixel of spacing. The indexes match fonts:
        // 0 is small plain and 1 is medium bold.
        lineHeights = (new int[] {
            fonts[0].getHeight() + 1, fonts[1].getHeight() + 1
        });
        soundPlayer = new SoundPlayer();
        manager = new Connection();
        dialogs = new UiScreen();
        RecordStore recordstore = null;
        try
        {
            RecordEnumeration recordenumeration;
            // Settings layout, which must match saveGame: three short strings (device id, user
            // name, password), one flag byte, one console-lines byte, then the login time as an int. If
            // the store cannot be opened, the defaults from the static block stay.
            if((recordenumeration = (recordstore = RecordStore.openRecordStore("PlanetA", false)).enumerateRecords(null, null, false)).hasNextElement())
            {
                byte abyte0[] = recordenumeration.nextRecord();
                ByteArrayInputStream bytearrayinputstream;
                deviceId = DataIo.readShortString(bytearrayinputstream = new ByteArrayInputStream(abyte0));
                userName = DataIo.readShortString(bytearrayinputstream);
                userPassword = DataIo.readShortString(bytearrayinputstream);
                int i;
                // Flag bits: 1 means T9 on, 2 means soundPlayer.enabled is false (inverted), 4
                // means cursor control on. For example, a byte of 5 gives T9 on, sound on and
                // cursor control on.
                UiScreen.useNativeEditor = ((i = DataIo.readUnsignedByte(bytearrayinputstream)) & 1) != 0;
                soundPlayer.enabled = (i & 2) == 0;
                cursorControl = (i & 4) != 0;
                consoleLines = DataIo.readUnsignedByte(bytearrayinputstream);
                loginTime = DataIo.readInt(bytearrayinputstream);
                bytearrayinputstream.close();
            }
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        // This close sits outside the read block, so it is attempted whether or not reading
        // succeeded. Its own errors are only printed.
        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        // no stored signature: fall back to the vendor-specific IMEI properties
        if(deviceId.length() == 0)
        {
            try
            {
                deviceId = System.getProperty("phone.imei");
            }
            catch(Exception _ex) { }
            try
            {
                if(deviceId == null || deviceId.length() == 0)
                    deviceId = System.getProperty("com.nokia.IMEI");
            }
            catch(Exception _ex) { }
            try
            {
                if(deviceId == null || deviceId.length() == 0)
                    deviceId = System.getProperty("com.sonyericsson.imei");
            }
            catch(Exception _ex) { }
            try
            {
                if(deviceId == null || deviceId.length() == 0)
                    deviceId = System.getProperty("com.sonyericsson.imei");
            }
            catch(Exception _ex) { }
            try
            {
                if(deviceId == null || deviceId.length() == 0)
                    deviceId = System.getProperty("IMEI");
            }
            catch(Exception _ex) { }
            try
            {
                if(deviceId == null || deviceId.length() == 0)
                    deviceId = System.getProperty("com.motorola.IMEI");
            }
            catch(Exception _ex) { }
            try
            {
                if(deviceId == null || deviceId.length() == 0)
                    deviceId = System.getProperty("com.samsung.imei");
            }
            catch(Exception _ex) { }
            try
            {
                if(deviceId == null || deviceId.length() == 0)
                    deviceId = System.getProperty("com.siemens.imei");
            }
            catch(Exception _ex) { }
            // If every property lookup returned null, deviceId falls back to an empty string, so
            // it is never left null for saveGame or later length checks.
            if(deviceId == null)
                deviceId = new String();
        }
        System.out.println((new StringBuffer("Signature is ")).append(deviceId).toString());
        (new Thread(this)).start();
    }

    /**
     * Builds the screen for the new state and drops the old one. Entering state 1 depends on where
     * it comes from: from the splash it frees the logo and builds MenuCanvas(true); from the game
     * it disposes the game and closes the connection; from anywhere else it drops the editor. A
     * value other than 0, 1, 3, 4 or 99 is still stored in state but builds nothing, so paint
     * shows only dialogs.
     */
    final void setState(int i)
    {
        if(i == 0)
            splashScreen = new SplashCanvas();
        else
        if(i == 1)
        {
            if(state == 0)
            {
                splashScreen.logoImage = null;
                splashScreen = null;
                menuScreen = new MenuCanvas(true);
            } else
            if(state == 3)
            {
                gameScreen.dispose();
                manager.close();
                gameScreen = null;
                System.out.println("Game unloaded");
                menuScreen = new MenuCanvas(false);
            } else
            {
                editor = null;
                menuScreen = new MenuCanvas(false);
            }
        } else
        if(i == 3)
        {
            // States 3 and 4 are entered only from the menu, so menuScreen must be set here.
            menuScreen.release();
            menuScreen = null;
            gameScreen = new GameCanvas2();
        } else
        if(i == 4)
        {
            menuScreen.release();
            menuScreen = null;
            editor = new VoxelEditor();
        } else
        if(i == 99)
        {
            // Exit stops every sound before handing control to Main.instance.exit().
            SoundPlayer.stopAll();
            Main.instance.exit();
        }
        state = i;
        // The flag is cleared last, so it stays raised from requestState until the new screen
        // exists.
        manager.stateChanged = false;
    }

    /**
     * Queues a state change for the run loop, which applies it after the current frame. The
     * manager.stateChanged goes up at once. A second request before the loop runs replaces the first.
     */
    final synchronized void requestState(int i)
    {
        manager.stateChanged = true;
        pendingState = i;
    }

    /**
     * Replaces the settings by deleting the whole store and adding one record. The constructor
     * reads only the first record, so it always sees this one. The field order must stay in step
     * with the constructor's reads.
     */
    public static void saveGame()
    {
        RecordStore recordstore = null;
        try
        {
            RecordStore.deleteRecordStore("PlanetA");
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        try
        {
            recordstore = RecordStore.openRecordStore("PlanetA", true);
            ByteArrayOutputStream bytearrayoutputstream;
            DataIo.writeShortString(bytearrayoutputstream = new ByteArrayOutputStream(), deviceId);
            DataIo.writeShortString(bytearrayoutputstream, userName);
            DataIo.writeShortString(bytearrayoutputstream, userPassword);
            // Bit 2 is set when sound is off, the opposite sense of bits 1 and 4.
            DataIo.writeByte(bytearrayoutputstream, (UiScreen.useNativeEditor ? 1 : 0) | (soundPlayer.enabled ? 0 : 2) | (cursorControl ? 4 : 0));
            DataIo.writeByte(bytearrayoutputstream, consoleLines);
            DataIo.writeInt(bytearrayoutputstream, loginTime);
            recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.toByteArray().length);
            bytearrayoutputstream.close();
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        // The close has its own try, so it is attempted even if writing failed part way.
        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * For the first 100 passes, each 10 ms apart, the loop re-reads the canvas size and lays out
     * dialogs again. This lets screenWidth and screenHeight follow the canvas after full-screen
     * mode applies and before any screen is built.
     */
    public final void run()
    {
        for(int i = 100; i > 0; i--)
        {
            screenWidth = getWidth();
            screenHeight = getHeight();
            dialogs.layoutWidth(-1);
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(10L);
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        }

        // The splash is built directly on this thread rather than queued, because nothing is shown
        // yet.
        setState(0);
        while(true)
            try
            {
                long l = System.currentTimeMillis();
                if(state == 0)
                {
                    // phase rises once per frame, so the menu is requested after 101 frames, about
                    // five seconds at 50 ms each.
                    splashScreen.phase++;
                    if(splashScreen.phase > 100)
                        Main.gameEngine.requestState(1);
                } else
                if(state != 1 && state == 3)
                    gameScreen.tick();
                repaint();
                serviceRepaints();
                // keep a frame at about 50 ms
                long l1;
                // l1 is what remains of the 50 ms frame. If a frame took 30 ms, it sleeps 20 ms;
                // if it took 70 ms, l1 is -20 and there is no sleep. A value of 50 or more only
                // comes from a zero or backward clock step, so it is capped at 50 and logged when
                // huge.
                if((l1 = 50L - (System.currentTimeMillis() - l)) >= 50L)
                {
                    if(l1 >= 10000L)
                    {
                        StringBuffer stringbuffer;
                        (stringbuffer = new StringBuffer("VERY BIG WAIT++++++++++++++++++++++++ ")).append(l1);
                        stringbuffer.append(" ");
                        stringbuffer.append(System.currentTimeMillis());
                        stringbuffer.append(" ");
                        stringbuffer.append(l);
                        System.out.println(stringbuffer.toString());
                    }
                    l1 = 50L;
                }
                if(l1 > 0L)
                    Thread.sleep(l1);
                // State changes happen only here, after paint, so a screen is never swapped out
                // during its own tick. It is taken under the lock requestState holds, so a
                // request made meanwhile is not lost.
                if(pendingState != -1) synchronized(this)
                {
                    System.out.println((new StringBuffer("stateQueue ")).append(pendingState).toString());
                    // A request for 2 goes through setState(1), so the game is unloaded and a menu
                    // built. The dialog is then shown over that new menuScreen. pendingState
                    // cannot change meanwhile because the lock is held.
                    setState(pendingState == 2 ? 1 : pendingState);
                    if(pendingState == 2)
                    {
                        dialogs.showMessage(menuScreen, "Ошибка", "Невозможно соединиться с сервером");
                        errorMessage = null;
                    }
                    pendingState = -1;
                }
            }
            catch(Throwable throwable)
            {
                System.gc();
                throwable.printStackTrace();
                dialogs.appendConsole(throwable.getMessage(), 0);
            }
    }

    /**
     * The editor is drawn here rather than by VoxelEditor. i is the tile unit, the sheet width
     * divided by 16, and each tile fills a 2i square. For example, a 256 px wide sheet gives i =
     * 16 and 32 × 32 tiles.
     */
    public final void paint(Graphics g)
    {
        if(state == 0)
        {
            splashScreen.paint(g);
        } else
        if(state == 1)
        {
            menuScreen.paint(g);
        } else
        if(state == 3)
        {
            gameScreen.paint(g);
        } else
        if(state == 4)
        {
            VoxelEditor voxeleditor = editor;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int i = voxeleditor.tileSheet.getWidth() / 16;
            int j = GameCanvas.screenWidth / 2 - voxeleditor.offsetX;
            int k = GameCanvas.screenHeight / 2 - voxeleditor.offsetY;
            // isometric axes through the grid origin
            g.setColor(64, 64, 64);
            g.drawLine(j, k, j + (i << 5), k + (i << 4));
            g.drawLine(j, k, j - (i << 5), k + (i << 4));
            g.drawLine(j, k, j, k - (i << 4));
            g.setFont(GameCanvas.fonts[0]);
            g.setColor(255, 255, 255);
            StringBuffer stringbuffer;
            (stringbuffer = new StringBuffer()).append(VoxelEditor.exportWidth);
            stringbuffer.append("x");
            stringbuffer.append(VoxelEditor.exportHeight);
            stringbuffer.append("x");
            stringbuffer.append(VoxelEditor.exportDepth);
            g.drawString(stringbuffer.toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
            j = GameCanvas.screenWidth / 2 - i - voxeleditor.offsetX;
            k = GameCanvas.screenHeight / 2 - i - voxeleditor.offsetY;
            // With showGuides on, only the cursor's layer is drawn; otherwise layers 0 through
            // cursorZ are drawn. Layers above the cursor are never shown. Drawing runs z, then y,
            // then x, so later and nearer cells overdraw earlier ones.
            for(int layer = voxeleditor.showGuides ? voxeleditor.cursorZ : 0; layer <= voxeleditor.cursorZ; layer++)
            {
                for(int row = 0; row < VoxelEditor.sizeY; row++)
                {
                    for(int col = 0; col < VoxelEditor.sizeX; col++)
                    {
                        byte tile;
                        if((tile = VoxelEditor.voxels[col + VoxelEditor.sizeX * (row + VoxelEditor.sizeY * layer)]) == -1)
                            continue;
                        // Isometric projection: x moves right and down, y moves left and down, and
                        // each layer lifts by i. With i = 16, cell (2,0,1) lands at px = j + 32
                        // and py = k + (2 - 2) * 8 = k.
                        int px = j + (col - row) * i;
                        int py = k + (col + row - (layer << 1)) * i / 2;
                        // The clip keeps a single 2i cell, and the sheet is shifted so that tile's
                        // cell lands at (px,py). For tile 10 with i = 16, the shift is 2 * 16 * 2
                        // = 64 px left and 1 * 16 * 2 = 32 px up.
                        g.setClip(px, py, i << 1, i << 1);
                        // tile sheet holds 8 tiles per row
                        g.drawImage(voxeleditor.tileSheet, px - (tile % 8 * i << 1), py - (tile / 8 * i << 1), Graphics.TOP | Graphics.LEFT);
                    }

                }

            }

            // The view pans one pixel per paint, along only one edge at a time, for as long as the
            // cursor stays within 16 px of that edge.
            int cursorScreenX = j + (voxeleditor.cursorX - voxeleditor.cursorY) * i;
            int cursorScreenY = k + (voxeleditor.cursorX + voxeleditor.cursorY - (voxeleditor.cursorZ << 1)) * i / 2;
            // scroll the view when the cursor nears a screen edge
            if(cursorScreenX < 16)
                voxeleditor.offsetX--;
            else
            if(cursorScreenX >= GameCanvas.screenWidth - 16)
                voxeleditor.offsetX++;
            else
            if(cursorScreenY < 16)
                voxeleditor.offsetY--;
            else
            if(cursorScreenY >= GameCanvas.screenHeight - 16)
                voxeleditor.offsetY++;
        }
        // Dialogs are painted after every screen so they lie on top. They are drawn only while
        // UiScreen.dirty is set.
        if(UiScreen.dirty)
            dialogs.paint(g);
    }

    /**
     * Any key on the splash skips to the menu. An active dialog takes keys before the game or
     * editor. In state 1, a key with no active dialog reaches nothing.
     */
    public final void keyPressed(int i)
    {
        if(state == 0)
        {
            Main.gameEngine.requestState(1);
            return;
        }
        if(UiScreen.active)
        {
            dialogs.handleKey(i, false);
            return;
        }
        if(state == 3)
        {
            gameScreen.keyPressed(i);
            return;
        }
        if(state == 4)
            editor.handleKey(i);
    }

    /**
     * Only dialogs receive repeats, and they are passed with the repeat flag set to true.
     */
    public final void keyRepeated(int i)
    {
        System.out.println((new StringBuffer("keyRepeated ")).append(i).toString());
        if(UiScreen.active)
            dialogs.handleKey(i, true);
    }

    /**
     * Releases go to the game only when no dialog is active. Errors thrown by the game's handler
     * are caught and printed.
     */
    public final void keyReleased(int i)
    {
        try
        {
            if(!UiScreen.active && state == 3)
                gameScreen.keyReleased(i);
            return;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * A touch on the splash skips to the menu just as a key does, and an active dialog takes
     * touches before the game.
     */
    public final void pointerPressed(int i, int j)
    {
        System.out.println((new StringBuffer("pointerPressed ")).append(i).append(" ").append(j).toString());
        if(state == 0)
        {
            Main.gameEngine.requestState(1);
            return;
        }
        if(UiScreen.active)
        {
            dialogs.handlePointer(i, j);
            return;
        }
        if(state == 3)
            gameScreen.pointerPressed(i, j);
    }

    public final void pointerReleased(int i, int j)
    {
        System.out.println((new StringBuffer("pointerReleased ")).append(i).append(" ").append(j).toString());
        if(state == 3)
            gameScreen.pointerReleased(i, j);
    }

    public final void pointerDragged(int i, int j)
    {
        System.out.println((new StringBuffer("pointerDragged ")).append(i).append(" ").append(j).toString());
        if(state == 3)
            gameScreen.pointerDragged(i, j);
    }

    /**
     * The defaults are -6 and -7. If the Siemens image class exists, the codes are -1 and -4.
     * Otherwise, a Sony Ericsson IMEI property keeps the defaults and returns early. Failing that,
     * codes -22, -21, 21 and 22 are probed by key name: a name starting with SOFT1 sets the left
     * key and SOFT2 the right. Codes that match nothing, or whose lookup throws, leave the
     * defaults.
     */
    private void detectSoftKeys()
    {
        softKeyLeft = -6;
        softKeyRight = -7;
        try
        {
            Class.forName("com.siemens.mp.lcdui.Image");
            softKeyLeft = -1;
            softKeyRight = -4;
        }
        catch(ClassNotFoundException _ex)
        {
            try
            {
                if(System.getProperty("com.sonyericsson.imei") != null)
                {
                    softKeyLeft = -6;
                    softKeyRight = -7;
                    System.out.println((new StringBuffer("SOFTKEYS ")).append(softKeyLeft).append(" ").append(softKeyRight).toString());
                    return;
                }
            }
            catch(Exception _ex2) { }
            int ai[] = {
                -22, -21, 21, 22
            };
            for(int i = 0; i < ai.length; i++)
                try
                {
                    String s;
                    if((s = getKeyName(ai[i])).toUpperCase().startsWith("SOFT1"))
                        softKeyLeft = ai[i];
                    else
                    if(s.toUpperCase().startsWith("SOFT2"))
                        softKeyRight = ai[i];
                }
                catch(Exception _ex3) { }

        }
        System.out.println((new StringBuffer("SOFTKEYS ")).append(softKeyLeft).append(" ").append(softKeyRight).toString());
    }

    /**
     * Opens the store named "i-j", so (3, 5) opens "3-5", and returns its first record as a
     * stream. It returns null if the store is missing or empty or reading fails. The stream reads
     * from the byte array already fetched, so it stays usable after finally closes the store.
     */
    static InputStream loadRecord(int i, int j)
    {
        System.out.println((new StringBuffer("Load ")).append(i).append(" ").append(j).toString());
        RecordStore recordstore = null;
        try
        {
            RecordEnumeration recordenumeration;
            if((recordenumeration = (recordstore = RecordStore.openRecordStore((new StringBuffer()).append(i).append("-").append(j).toString(), false)).enumerateRecords(null, null, false)).hasNextElement())
            {
                byte abyte0[] = recordenumeration.nextRecord();
                return new ByteArrayInputStream(abyte0);
            }
            return null;
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        finally
        {
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception _ex)
            {
                _ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes the store named "i-j" and recreates it with this single record, so loadRecord's
     * first-record read finds it. A missing store makes the delete throw; that is printed and
     * ignored.
     */
    static void saveRecord(int i, int j, byte abyte0[])
    {
        System.out.println((new StringBuffer("Save ")).append(i).append(" ").append(j).append(" ").append(abyte0.length).toString());
        RecordStore recordstore = null;
        try
        {
            RecordStore.deleteRecordStore((new StringBuffer()).append(i).append("-").append(j).toString());
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        // A failed write is sent to the server through Connection.log as well as printed.
        try
        {
            (recordstore = RecordStore.openRecordStore((new StringBuffer()).append(i).append("-").append(j).toString(), true)).addRecord(abyte0, 0, abyte0.length);
        }
        catch(Exception exception)
        {
            Connection.log(exception.getMessage());
            exception.printStackTrace();
        }
        try
        {
            recordstore.closeRecordStore();
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
    }

    /**
     * Shared by every screen. lineHeights is filled in by the constructor from these fonts.
     */
    public static Font fonts[] = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
    };
    public static int lineHeights[] = null;
    private SplashCanvas splashScreen;
    static MenuCanvas menuScreen;
    static GameCanvas2 gameScreen;
    private VoxelEditor editor;
    private static boolean soundPlaying;
    static String userName;
    static String userPassword;
    static String userNick;
    static String deviceId;
    private static String errorMessage;
    static SoundPlayer soundPlayer;
    static int screenWidth;
    static int screenHeight;
    static UiScreen dialogs;
    static int softKeyLeft;
    static int softKeyRight;
    static int consoleLines;
    static int loginTime;
    static boolean cursorControl;
    static Connection manager;
    /**
     * Written by the run thread in setState and read by paint and the input handlers.
     */
    int state;
    /**
     * Set under the object's lock in requestState and consumed under the same lock in run.
     */
    private int pendingState;

    /**
     * These defaults, such as 3 console lines and cursor control on, stay in effect when no saved
     * settings exist or reading them fails.
     */
    static
    {
        soundPlaying = false;
        userName = new String();
        userPassword = new String();
        userNick = new String();
        deviceId = new String();
        errorMessage = null;
        softKeyLeft = 0;
        softKeyRight = 0;
        consoleLines = 3;
        loginTime = 0;
        cursorControl = true;
    }
}
