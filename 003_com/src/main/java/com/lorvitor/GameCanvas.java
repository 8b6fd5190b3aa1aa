/*
 * Runs the application shell. The constructor loads saved settings from a one-record store and
 * starts a maximum-priority loop thread. Each pass of that loop advances the console scroll timer,
 * updates the game view while in state 3, repaints, and then applies any state queued by
 * requestState. setState, paint, the input callbacks and the loop's update block are all
 * synchronized on the canvas. ServerConnection reads the state field through Main.gameScreen to
 * decide whether incoming packets go to the loading screen or to the game view. Server menus
 * arrive as code 4 packets, are built by handleMessage and are answered by handleCommand.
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

import unnamed.BoxItem;
import unnamed.MaskedTextItem;
import unnamed.OptionPicker;
import unnamed.TextItem;

/**
 * Main game canvas that manages application lifecycle and coordinates all game components.
 * Handles state transitions, input routing, and screen management.
 * Runs the main game loop in a dedicated thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /** 1 = loading screen, 3 = game, 99 = exit; a queued 2 becomes 1 with a disconnect message. */
    int state = -1;
    /**
     * State queued by requestState for the loop to apply between frames; -1 means nothing is
     * queued. It is written without locking and checked once per pass, after the sleep.
     */
    private int pendingState = -1;
    public static SoundPlayer soundPlayer;
    public static ConsoleInputScreen uiManager;
    public static ServerConnection serverLink;
    public static int screenWidth;
    public static int screenHeight;
    public static Font[] fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
    };
    /**
     * Each font's height plus one pixel, in the same order as fonts; stays null until the
     * constructor runs.
     */
    public static int[] fontHeights = null;

    public static Screen loadingScreen;
    public static GameView gameScreen;

    /**
     * savedName and savedKey are the two strings of the settings record, read in the constructor
     * and written by saveRecords; savedNick and savedFriendNick are not part of that record.
     */
    static String savedName = new String();
    static String savedKey = new String();
    static String savedNick = new String();
    static String savedFriendNick = new String();
    private static String pendingMessage = null;
    /**
     * Key codes of the left and right soft keys, chosen by initSoftKeys at the very start of the
     * constructor.
     */
    static int softKeyLeft = 0;
    static int softKeyRight = 0;
    /**
     * Last byte of the settings record; keeps 3 when no record has been loaded.
     */
    static int savedOption = 3;
    private static boolean showDebug = false;
    /**
     * Millisecond figures shown by paint when showDebug is on: update work, paint work, and the
     * gap between loop passes.
     */
    private static long updateTime = 0;
    private static long paintTime = 0;
    private static long frameTime = 0;

    /**
     * Initializes game canvas and starts main game thread.
     * Loads saved settings and creates all game components.
     */
    GameCanvas() {
        // Runs first, so the soft key codes are set before any component that may read them is
        // created.
        initSoftKeys();
        setFullScreenMode(true);
        fontHeights = new int[] {fonts[0].getHeight() + 1, fonts[1].getHeight() + 1};

        soundPlayer = new SoundPlayer();
        serverLink = new ServerConnection();
        uiManager = new ConsoleInputScreen();
        RecordStore db = null;
        try {
            // Opened without creating it, so on a first run this throws; the catch only logs it
            // and the default field values stay.
            db = RecordStore.openRecordStore("Strategy", false);
            // Only the first record is read, which matches saveRecords, since it recreates the
            // store with a single record.
            RecordEnumeration re = db.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                byte[] b = re.nextRecord();
                ByteArrayInputStream stream = new ByteArrayInputStream(b);
                savedName = DataIO.readString(stream);
                savedKey = DataIO.readString(stream);
                // Bit 0 set turns native input on and bit 1 set turns sound off; for example,
                // flags 3 gives native input with sound disabled.
                int flags = DataIO.readUnsignedByte(stream);
                ConsoleInputScreen.nativeInput = (flags & 1) != 0;
                soundPlayer.soundEnabled = (flags & 2) == 0;
                savedOption = DataIO.readUnsignedByte(stream);
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing sits in its own try, so a failure while reading the record does not skip closing
        // the store.
        try {
            db.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The loop thread starts last because run uses uiManager and serverLink at once.
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Main game thread - controls update and paint cycle.
     * Runs continuously until application exits.
     */
    public final void run() {
        // Warm-up of 100 passes, about one second plus paint time. Each pass refreshes the screen
        // size and console width while state is still -1, so paint draws no screen, only the
        // console when it needs a redraw.
        for (int i = 100; i > 0; i--) {
            screenWidth = getWidth();
            screenHeight = getHeight();
            uiManager.updateContentWidth(-1);
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called while state is -1, so the loading screen is constructed with true.
        setState(1);
        long lastTime = System.currentTimeMillis();
        while (true) {
            try {
                long t = System.currentTimeMillis();
                // Both values measure from the previous pass; on the first pass lastTime was set
                // just before the loop, so dt is close to 0.
                frameTime = t - lastTime;
                int dt = (int) (t - lastTime);
                uiManager.advanceScrollTimer(dt);
                // Locks the canvas, so the update never runs at the same time as paint, the key
                // handlers or setState.
                synchronized (this) {
                    if (state != 1) {
                        if (state == 3) {
                            gameScreen.update(dt);
                        }
                    }
                }
                updateTime = System.currentTimeMillis() - t;
                repaint();
                serviceRepaints();
                Thread.sleep(5);
                // Queued changes are applied here on the loop thread, after the frame has been
                // drawn. A queued 2 becomes state 1 and then opens an error message over the new
                // loading screen. pendingState is read again after setState, so that check still
                // sees the queued 2.
                if (pendingState != -1) {
                    System.out.println("stateQueue " + pendingState);
                    setState(pendingState == 2 ? 1 : pendingState);
                    if (pendingState == 2) {
                        uiManager.openMessage(loadingScreen, "Ошибка", "Сервер разорвал соединение");
                        pendingMessage = null;
                    }
                    // Cleared only after setState has already unpaused the server link.
                    pendingState = -1;
                }
                lastTime = t;
            } catch (Exception e) {
                uiManager.appendConsole("Run error: " + e, 0);
                e.printStackTrace();
            } catch (Throwable e) {
                uiManager.appendConsole("Run throw: " + e, 0);
                e.printStackTrace();
            }
        }
    }

    /** Changes application state and loads appropriate screens. */
    private synchronized void setState(int newState) {
        System.out.println("setState " + newState);
        // Entering 1 closes an open connection and drops the game view when leaving 3. A loading
        // screen is built only if none exists, so its constructor gets true only on the first call
        // from run.
        if (newState == 1) {
            if (!serverLink.closed) {
                serverLink.closeConnection();
            }
            if (state == 3) {
                gameScreen = null;
                System.out.println("Game unloaded");
            }
            if (loadingScreen == null) {
                loadingScreen = new Screen(state == -1);
            }
        } else if (newState == 3) {
            // Releases the loading screen's theme player before discarding the screen, then clears
            // the console UI and builds a fresh game view.
            soundPlayer.releasePlayer(loadingScreen.theme);
            uiManager.reset();
            loadingScreen = null;
            gameScreen = new GameView();
        } else if (newState == 99) {
            Main.instance.exit();
        }
        state = newState;
        // Ends the pause that requestState started, so the reader resumes only once the new state
        // is in place.
        serverLink.paused = false;
    }

    /**
     * Pauses the link first, so the reader thread sleeps after its current packet and dispatches
     * nothing more until the loop has called setState.
     */
    final void requestState(int s) {
        serverLink.paused = true;
        pendingState = s;
    }

    /** Saves user settings to persistent storage. */
    public static void saveRecords() {
        RecordStore db = null;
        try {
            // Deleted first so the new record is the only one in the store; on a first save the
            // delete throws and is just logged.
            RecordStore.deleteRecordStore("Strategy");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db = RecordStore.openRecordStore("Strategy", true);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            DataIO.writeString(data, savedName);
            DataIO.writeString(data, savedKey);
            // Same layout the constructor reads: bit 0 set for native input, bit 1 set when sound
            // is off.
            DataIO.writeUnsignedByte(data, (ConsoleInputScreen.nativeInput ? 1 : 0) | (soundPlayer.soundEnabled ? 0 : 2));
            DataIO.writeUnsignedByte(data, savedOption);
            db.addRecord(data.toByteArray(), 0, data.toByteArray().length);
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            db.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Renders current screen to graphics context. */
    public final synchronized void paint(Graphics g) {
        long t = System.currentTimeMillis();
        try {
            // State 1 draws the loading logo centred on grey; any other state except 3, such as -1
            // during warm-up, draws no screen.
            if (state == 1) {
                g.setColor(0x808080);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(loadingScreen.logo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            } else if (state == 3) {
                gameScreen.paint(g);
            }
            System.currentTimeMillis();
            // The console is drawn after the screen, so it appears on top.
            if (ConsoleInputScreen.needsRedraw) {
                uiManager.paint(g);
            }
            if (showDebug) {
                // Resets the clip so a clip left by a screen does not cut off the debug line.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffff0000);
                g.drawString("" + updateTime + " " + paintTime + " " + frameTime + " " + (Runtime.getRuntime().freeMemory() / 1024) + "kb", 0, 60, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            uiManager.appendConsole("Paint error: " + e, 0);
            e.printStackTrace();
        }
        paintTime = System.currentTimeMillis() - t;
    }

    /** Routes key press to appropriate handler based on current state. */
    public final synchronized void keyPressed(int keyCode) {
        // An active console takes every key. On the loading screen any key opens its menu, and key
        // 9 also toggles the debug line first.
        if (ConsoleInputScreen.active) {
            uiManager.handleKey(keyCode);
        } else if (state == 1) {
            if (keyCode == Canvas.KEY_NUM9) {
                showDebug = !showDebug;
            }
            loadingScreen.showMenu();
        } else if (state == 3) {
            gameScreen.keyPressed(keyCode);
        }
    }

    /** Routes key release to game view. */
    public final synchronized void keyReleased(int key) {
        try {
            // Exceptions from the game view are swallowed here, so a release can never reach the
            // platform's event thread.
            if (!ConsoleInputScreen.active) {
                if (state == 3) {
                    gameScreen.keyReleased(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Routes pointer touch to appropriate handler based on current state. */
    public final synchronized void pointerPressed(int x, int y) {
        if (ConsoleInputScreen.active) {
            uiManager.handlePointer(x, y);
        } else if (state == 1) {
            loadingScreen.showMenu();
        } else if (state == 3) {
            gameScreen.pointerPressed(x, y);
        }
    }

    /** Routes pointer release to game view. */
    public final synchronized void pointerReleased(int x, int y) {
        System.out.println("pointerReleased " + x + " " + y);
        // Unlike pointerPressed, releases and drags skip the console check and go to the game view
        // whenever state is 3.
        if (state == 3) {
            gameScreen.pointerReleased(x, y);
        }
    }

    /** Routes pointer drag to game view. */
    public final synchronized void pointerDragged(int x, int y) {
        if (state == 3) {
            gameScreen.pointerDragged(x, y);
        }
    }

    /** Detects left and right soft key codes based on device type. */
    private void initSoftKeys() {
        // Defaults to -6 and -7. A vendor class on the classpath switches them to -1 and -4. If
        // the IMEI property exists, the defaults are kept and the method returns early; otherwise
        // four candidate codes are probed by name.
        softKeyLeft = -6;
        softKeyRight = -7;
        try {
            Class.forName("com.siemens.mp.lcdui.Image");
            // Siemens soft keys: -1 = soft1, -4 = soft2
            softKeyLeft = -1;
            softKeyRight = -4;
        } catch (ClassNotFoundException e) {
            try {
                String imei = System.getProperty("com.sonyericsson.imei");
                if (imei != null) {
                    softKeyLeft = -6;
                    softKeyRight = -7;
                    System.out.println("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
                    return;
                }
            } catch (Exception e2) {}
            // For example, if getKeyName(-21) is "Soft1", the left key becomes -21. Codes whose
            // names match neither prefix, or that make getKeyName throw, leave the current values
            // as they are.
            int[] keyCodes = new int[]{-22, -21, 21, 22};
            for (int i = 0; i < keyCodes.length; i++) {
                try {
                    String keyName = getKeyName(keyCodes[i]);
                    if (keyName.toUpperCase().startsWith("SOFT1")) {
                        softKeyLeft = keyCodes[i];
                    } else if (keyName.toUpperCase().startsWith("SOFT2")) {
                        softKeyRight = keyCodes[i];
                    }
                } catch (Exception e2) {}
            }
        }
        System.out.println("SOFTKEYS " + softKeyLeft + " " + softKeyRight);
    }

    /** Builds a menu from a server packet with code 4 and opens it. */
    final void handleMessage(byte code, InputStream stream) {
        // Only code 4 is handled. The packet holds a title, an item count byte, and one short
        // string per item, whose first character selects the item type.
        if (code == 4) {
            String title = DataIO.readString(stream);
            int numItems = DataIO.readUnsignedByte(stream);
            Object[] items = new Object[numItems];
            boolean showBack = true;
            for (int i = 0; i < numItems; i++) {
                String itemStr = DataIO.readShortString(stream);
                System.out.println("Menu item " + itemStr);
                char marker = itemStr.charAt(0);
                if (marker == 'T') {
                    items[i] = new TextItem(itemStr.substring(1), 0);
                } else if (marker == 'C') {
                    // C: six hex digits of colour follow the marker and the text starts at index
                    // 7; for example, "CFF0000Hi" gives text "Hi" in colour 0xFF0000.
                    int color = Integer.parseInt(itemStr.substring(1, 7), 16);
                    items[i] = new TextItem(itemStr.substring(7), color);
                } else if (marker == 'D') {
                    int color = Integer.parseInt(itemStr.substring(1, 7), 16);
                    int newlinePos = itemStr.indexOf('\n');
                    // D: colour, then a number up to the first newline, then the text; for
                    // example, "D00FF0012\nAbc" gives colour 0x00FF00, number 12 and text "Abc".
                    items[i] = new TextItem(itemStr.substring(newlinePos + 1), color, Integer.parseInt(itemStr.substring(7, newlinePos)));
                } else {
                    // Any marker other than T, C or D clears showBack, so bit 0 of the open flags
                    // is set unless every item is a text item.
                    showBack = false;
                }
                // A separate chain, so T, C and D items fall through it without a match; unknown
                // markers leave their slot null.
                if (marker == 'B') {
                    int newlinePos = itemStr.indexOf('\n');
                    // B: a label before the first newline and a second string after it.
                    items[i] = new BoxItem(itemStr.substring(1, newlinePos), itemStr.substring(newlinePos + 1));
                } else if (marker == 'P') {
                    int newlinePos = itemStr.indexOf('\n');
                    int newlinePos2 = itemStr.indexOf('\n', newlinePos + 1);
                    // P: a label, then a number between the first and second newlines, then the
                    // remaining string; for example, "PName\n5\nx" gives "Name", 5 and "x".
                    items[i] = new BoxItem(itemStr.substring(1, newlinePos), itemStr.substring(newlinePos2 + 1), Integer.parseInt(itemStr.substring(newlinePos + 1, newlinePos2)));
                } else if (marker == 'E') {
                    items[i] = new MaskedTextItem(itemStr.substring(1), 2048, false);
                } else if (marker == 'L') {
                    items[i] = new OptionPicker(itemStr.substring(1), 0);
                } else if (marker == 'I') {
                    // I: the rest of the string is parsed as a decimal number for the image item.
                    items[i] = ConsoleInputScreen.createImageItem("", Integer.parseInt(itemStr.substring(1)));
                }
            }
            // 0x10 is always set; bit 0 is set whenever a non-text item was seen.
            uiManager.open(this, title, items, (showBack ? 0 : 1) | 0x10);
        }
    }

    /** Sends a menu reply to the server: -1 sends an empty packet, 0 sends the entered values. */
    final void handleCommand(int command) {
        try {
            // -1 replies with an empty code 4 packet. Afterwards the UI is marked busy on the
            // loading screen, or the console is shown in other states.
            if (command == -1) {
                serverLink.sendPacket((byte) 4, new byte[0]);
                if (state == 1) {
                    uiManager.busy = true;
                } else {
                    uiManager.showConsole(0);
                }
            } else if (command == 0) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // Placeholder for the result count, overwritten at data[0] once the count is
                // known.
                DataIO.writeUnsignedByte(result, 0);
                int numResults = 0;
                boolean hasButtons = false;
                String selectedButton = null;
                for (int i = 0; i < uiManager.items.length; i++) {
                    String id = uiManager.getItemLabel(i);
                    System.out.println("ID" + id);
                    // Items with an empty label are value fields and each non-null value is sent.
                    // Labelled items are buttons, and only the label under the cursor is sent.
                    if (id.equals("")) {
                        String value = uiManager.getItemValue(i);
                        if (value != null) {
                            DataIO.writeShortString(result, value);
                            numResults++;
                        }
                    } else {
                        if (uiManager.cursor == i) {
                            selectedButton = id;
                        }
                        hasButtons = true;
                    }
                }
                System.out.println("Has buttons " + hasButtons + " " + selectedButton + " " + numResults);
                // If there are buttons but the cursor is on none of them, the method returns
                // without sending anything.
                if (hasButtons) {
                    if (selectedButton != null) {
                        DataIO.writeShortString(result, selectedButton);
                        numResults++;
                    } else {
                        return;
                    }
                }
                byte[] data;
                // For example, two values plus a selected button give count byte 3 followed by
                // three short strings. With no results the body is empty, the same as command -1.
                if (numResults == 0) {
                    data = new byte[0];
                } else {
                    data = result.toByteArray();
                    data[0] = (byte) numResults;
                }
                serverLink.sendPacket((byte) 4, data);
                result.close();
                if (state == 1) {
                    uiManager.busy = true;
                } else {
                    uiManager.showConsole(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
