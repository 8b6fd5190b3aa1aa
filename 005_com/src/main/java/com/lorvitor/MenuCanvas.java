/*
 * Drives the pre-game menu as a small state machine. The screen field records which of six screens
 * is open (main, login, register, settings, help, rules), and showScreen fills the shared
 * GameCanvas.dialogs UI with that screen's items. User actions arrive in handleCommand, which
 * branches on the current screen and on the command and element ids. It then edits shared
 * GameCanvas settings, switches screens, or builds a login or registration packet and sends it
 * through GameCanvas.manager. Server replies come back through handleNetworkCommand, which shows
 * errors or messages and, after a successful login, saves and requests engine state 3.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * The screen with menu.
 */
public final class MenuCanvas extends Canvas {

    /**
     * Current screen id, 0 to 5 as handled by showScreen. The value -1 means nothing has been
     * shown yet, and showScreen uses that to start the menu music only on the first entry to the
     * main screen.
     */
    private int screen = -1;
    private Image backgroundImage;

    /**
     * Registration choices, 0 or 1, set by option events on the register screen and written as
     * single bytes into the registration packet.
     */
    private int gender = 0;
    private int world = 0;
    /**
     * Handle returned by loadSound, which is null when sound is disabled.
     */
    private Object menuSound;

    MenuCanvas(boolean demo) {
        try {
            backgroundImage = Image.createImage("/img/back.png");
            // A demo start opens the main menu, otherwise the login form. Image or sound failures
            // are only printed, so construction still completes and the dialog progress is reset.
            showScreen(demo ? 0 : 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameCanvas.dialogs.resetProgress();
    }

    /**
     * Release this canvas.
     */
    final void release() {
        // Closes the shared player and clears the dialogs; with the image dropped, paint draws
        // only the white fill.
        GameCanvas.soundPlayer.release();
        GameCanvas.dialogs.reset();
        backgroundImage = null;
    }

    /**
     * Show this screen.
     *
     * @param screen to show
     */
    private void showScreen(int screen) throws IOException, MediaException {
        if (screen == 0) { // Main
            // Music is loaded only when no screen was shown before, so returning to the main menu
            // from a sub-screen keeps the already looping player.
            if (this.screen == -1) {
                menuSound = GameCanvas.soundPlayer.
                        loadSound("menu");
                SoundPlayer.play(menuSound, true);
            }
            // Item order fixes the commandIds handleCommand expects on screen 0: 0 login, 1
            // register (reached through the rules screen), 2 settings, 3 help, 4 editor, 5 exit.
            GameCanvas.dialogs.setMenuItems(this, "Virtles 2D",
                    new int[] {5,5,5,5,5,5},
                    new String[] {"Вход","Регистрация","Настройки", "Помощь", "Редактор", "Выход"}, 4);
        } else if (screen == 1) { // Enter
            System.out.println("Switch to enter, so close");
            // Both forms close the existing connection; handleCommand starts a new connection
            // thread when a form is submitted.
            GameCanvas.manager.close();
            // Labels sit at even indices, and the username and password fields at 1 and 3, which
            // handleCommand reads back with getInputValue.
            GameCanvas.dialogs.setMenuItems(this, "Вход",
                    new int[] {0,1,0,2},
                    new String[] {"Логин", GameCanvas.userName, "Пароль", GameCanvas.userPassword}, 5);
        } else if (screen == 2) { // Register
            System.out.println("Switch to register, so close");
            GameCanvas.manager.close();
            // handleCommand relies on this index layout: 1 login, 3 password, 5 nick (stored in
            // userNick), 7 gender choice, 9 world choice, 11 inviter nick.
            GameCanvas.dialogs.open(this, "Регистрация",
                    new Object[]{
                    UiScreen.createTextItem("", "Логин", 0),
                    UiScreen.createTypedItem(1, "", GameCanvas.userName),
                    UiScreen.createTextItem("", "Пароль", 0),
                    UiScreen.createTypedItem(2, "", GameCanvas.userPassword),
                    UiScreen.createTextItem("", "Ник", 0),
                    UiScreen.createTypedItem(1, "", GameCanvas.userNick),
                    UiScreen.createTextItem("", "Пол", 0),
                    UiScreen.createOptionItem("", "0\nм\n1\nж", gender),
                    UiScreen.createTextItem("", "Мир", 0),
                    UiScreen.createOptionItem("", "0\nДревний\n1\nСовременный", world),
                    UiScreen.createTextItem("", "Ник пригласившего:\n", 0),
                    UiScreen.createTypedItem(1, "", "")
                    }, 5);
        } else if (screen == 3) {
            // Choices sit at indices 1, 3, 5 and 7, matching the commandId branches for screen 3.
            // Rows are preselected at consoleLines-1, so consoleLines must be 1 to 6; a count of 3
            // selects index 2.
            GameCanvas.dialogs.open(this, "Настройки",
                    new Object[]{UiScreen.createTextItem("", "T9", 0),
                    UiScreen.createOptionItem("", "0\nвыкл.\n1\nвкл.", UiScreen.useNativeEditor ? 1 : 0),
                    UiScreen.createTextItem("", "Звук", 0),
                    UiScreen.createOptionItem("", "0\nвыкл.\n1\nвкл.", GameCanvas.soundPlayer.enabled ? 1 : 0),
                    UiScreen.createTextItem("", "Кол-во строк", 0),
                    UiScreen.createOptionItem("", "1\n1\n2\n2\n3\n3\n4\n4\n5\n5\n6\n6", GameCanvas.consoleLines-1),
                    UiScreen.createTextItem("", "Управление курсором", 0),
                    UiScreen.createOptionItem("", "0\nвыкл.\n1\nвкл.", GameCanvas.cursorControl?1:0)
                    }, 4);
        } else if (screen == 4) {
            // Any command on this screen returns to the main menu.
            GameCanvas.dialogs.showMessage(this, "Помощь", "Добро пожаловать в Virtles!\n" +
                    "Это 2D версия игры Virtles.\nДля начала необходимо зарегистрироваться, и только потом вы сможете играть.\n" +
                    "(C) GAMESTUDIO.EXAMPLE");
        } else if (screen == 5) {
            // Rules come before registration: any command on screen 5 opens the register form.
            GameCanvas.dialogs.showMessage(this, "Правила", "1. Мат и оскорбления в игре запрещены (общий чат, профиль и ники).\n" +
                        "2. Запрещена покупка/продажа персонажей.\n" +
                        "3. Запрещена самовольная реклама сторонних ресурсов.\n" +
                        "4. Запрещены нецензурные фотографии.\n" +
                        "За нарушение одного из правил - бан.");
        }
        // Set last, so the checks above still see the previous screen, for example -1 on the first
        // call.
        this.screen = screen;
    }

    /**
     * Draw background.
     *
     * @param g graphics to draw
     */
    public final void paint(Graphics g) {
        // The full screen is cleared first, so the fill still shows after release has dropped the
        // image.
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (backgroundImage == null) {
            return;
        }
        // Tiles the image along the bottom edge; each copy starts at x, which advances by the
        // image width.
        for (int x = 0; x < GameCanvas.screenWidth; x += backgroundImage.getWidth()) {
            // The bottom-left anchor at y = screenHeight aligns the image bottom with the screen
            // bottom. For example, with a width of 240 and a 100-pixel image, copies start at x =
            // 0, 100 and 200, and the last copy is clipped.
            g.drawImage(backgroundImage, x, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * On server received command.
     *
     * @param commandId command ID
     * @param data data
     */
    final void handleNetworkCommand(final byte commandId, final InputStream data) {
        System.out.println("NETWORK COMMAND " + commandId);
        // The value -1 reports a failed connection. The exception thrown and caught inside only
        // prints a stack trace showing how this point was reached.
        if (commandId == -1) { // connection failed
            try {
                GameCanvas.dialogs.showMessage(this, "Ошибка",
                        "Невозможно соединиться с сервером");
                try {
                    throw new Exception("networkCommand trace");
                } catch (Exception es) {
                    es.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (commandId == 3) { // logged in
            // Whole seconds since the epoch, truncated to int.
            GameCanvas.loginTime = (int) (System.currentTimeMillis() / 1000);
            try {
                // The reply carries a short string stored as deviceId, which later login and
                // register packets send back. If the read fails, the old value is kept and login
                // still proceeds.
                GameCanvas.deviceId = DataIo.readShortString(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameCanvas.saveGame();
            Main.gameEngine.requestState(3);
        } else if (commandId == 2) { // message from server
            try {
                // A server message is a short-string title followed by a string body, shown as a
                // dialog. Command ids other than -1, 2 and 3 are ignored.
                String name = DataIo.readShortString(data);
                String text = DataIo.readString(data);
                GameCanvas.dialogs.showMessage(this, name, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On command received.
     * @param commandId command ID
     * @param id element ID.
     */
    final void handleCommand(final int commandId, final int id) {
        System.out.println("COMMAND " + screen + " " + commandId + " " + id);
        try {
            if (screen == 0) {
                if (commandId == 0) {
                    showScreen(1);
                } else if (commandId == 1) {
                    showScreen(5);
                } else if (commandId == 2) {
                    showScreen(3);
                } else if (commandId == 3) {
                    showScreen(4);
                } else if (commandId == 4) {
                    // The editor and exit items hand control to the engine as states 4 and 99.
                    Main.gameEngine.requestState(4);
                } else if (commandId == 5) {
                    Main.gameEngine.requestState(99);
                }
            } else if (screen == 1 || screen == 2) {
                // With fewer than four items, indices 1 and 3 cannot be read, so the current form
                // is rebuilt and the command is dropped.
                if (GameCanvas.dialogs.items.length < 4) {
                    if (screen == 1) {
                        showScreen(1);
                    } else {
                        showScreen(2);
                    }
                    return;
                }
                // Fields are copied into GameCanvas on every command, so typed values survive a
                // rebuild of the form.
                GameCanvas.userName = GameCanvas.dialogs.getInputValue(1);
                GameCanvas.userPassword = GameCanvas.dialogs.getInputValue(3);
                if (screen == 2) {
                    GameCanvas.userNick = GameCanvas.dialogs.getInputValue(5);
                }
                // On option rows, commandId is the row index (7 gender, 9 world); id -3 picks the
                // first option and -2 the second.
                if (commandId == 7) { // gender
                    if (id == -3) {
                        gender = 0;
                    } else if (id == -2) {
                        gender = 1;
                    }
                } else if (commandId == 9) { // world
                    if (id == -3) {
                        world = 0;
                    } else if (id == -2) {
                        world = 1;
                    }
                }
                // An id of 0 submits the form and -1 goes back to the main menu.
                if (id == 0) {
                    GameCanvas.dialogs.busy = true;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The packet starts with version byte 88 and the device id, login and password
                    // as short strings. Registration adds the nick, gender byte, world byte and
                    // inviter nick. Login adds the voxel export, or three zero bytes when there
                    // are no voxels.
                    DataIo.writeByte(bos, 88);
                    System.out.println("Version 88");
                    DataIo.writeShortString(bos, GameCanvas.deviceId);
                    DataIo.writeShortString(bos, GameCanvas.userName);
                    DataIo.writeShortString(bos, GameCanvas.userPassword);
                    if (screen == 2) {
                        DataIo.writeShortString(bos, GameCanvas.userNick);
                        DataIo.writeByte(bos, gender);
                        DataIo.writeByte(bos, world);
                        DataIo.writeShortString(bos, GameCanvas.dialogs.getInputValue(11));
                    } else {
                        if (VoxelEditor.voxels == null) {
                            DataIo.writeByte(bos, 0);
                            DataIo.writeByte(bos, 0);
                            DataIo.writeByte(bos, 0);
                        } else {
                            VoxelEditor.exportVoxels(bos);
                        }
                    }
                    // restart the connection thread with an empty queue
                    Connection client = GameCanvas.manager;
                    // The same Connection gets a cleared queue and a fresh thread before send,
                    // since opening either form closed it.
                    client.queue.removeAllElements();
                    client.thread = new Thread(client);
                    client.thread.start();
                    // The packet type is 1 for login and 0 for registration.
                    GameCanvas.manager.send(screen==1?(byte) 1:(byte) 0, bos.toByteArray());
                    bos.close();
                } else if (id == -1) {
                    // Captured before showScreen(0) overwrites screen; coming back from
                    // registration reselects the register item at index 1.
                    boolean fromRegister = screen == 2;
                    showScreen(0);
                    if (fromRegister) {
                        GameCanvas.dialogs.selectItem(1);
                    }
                }
            } else if (screen == 3) {
                System.out.println("Is applet false " + UiScreen.useNativeEditor);
                if (id == 0) {
                    // Leaving settings returns to the main menu with the settings item at index 2
                    // selected, then saves.
                    showScreen(0);
                    GameCanvas.dialogs.selectItem(2);
                    GameCanvas.saveGame();
                } else if (commandId == 1) {
                    if (id == -3) {
                        UiScreen.useNativeEditor = false;
                    } else if (id == -2) {
                        UiScreen.useNativeEditor = true;
                    }
                } else if (commandId == 3) {
                    if (id == -3) {
                        // Switching sound off when it is already off does nothing; otherwise the
                        // player is released.
                        if (!GameCanvas.soundPlayer.enabled) {
                            return;
                        }
                        GameCanvas.soundPlayer.enabled = false;
                        GameCanvas.soundPlayer.release();
                    } else if (id == -2) {
                        // Music is reloaded and looped only if sound was off, so repeated "on"
                        // events do not restart it.
                        if (!GameCanvas.soundPlayer.enabled) {
                            GameCanvas.soundPlayer.enabled = true;
                            menuSound = GameCanvas.soundPlayer.loadSound("menu");
                            SoundPlayer.play(menuSound, true);
                        }
                    }
                } else if (commandId == 5) {
                    if (id != -3 && id != -2) {
                        return;
                    }
                    // The chosen row's value is a string from 1 to 6 and becomes consoleLines
                    // directly. For example, picking "3" sets 3, and showScreen(3) then preselects
                    // row 2.
                    GameCanvas.consoleLines = Integer.parseInt(GameCanvas.dialogs.getInputValue(5));
                } else if (commandId == 7) {
                    if (id == -3) {
                        GameCanvas.cursorControl = false;
                    } else if (id == -2) {
                        GameCanvas.cursorControl = true;
                    }
                }
            } else if (screen == 4) {
                showScreen(0);
                // Returns to the main menu with the help item at index 3 selected.
                GameCanvas.dialogs.selectItem(3);
            } else if (screen == 5) {
                showScreen(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
