/*
 * Shows a modal list dialog on the game canvas, along with a scrolling console strip at the
 * bottom, a splash mode and a native text editor. open lays the items out vertically, picks the
 * first focusable item and centers the list. paint draws the console, the menu frame and the list.
 * handleKey and the pointer methods move the selection, scroll, or pass keys to the selected item
 * or to menuListener. The static active and redraw flags are set by open and cleared by reset.
 * openEditor shows a TextBox, and commandAction stores the result and puts the game canvas back.
 */
package com.lorvitor;

import unnamed.TextFieldItem;

public final class DialogScreen implements javax.microedition.lcdui.CommandListener {

    private javax.microedition.lcdui.Command okCommand = new javax.microedition.lcdui.Command("OK", javax.microedition.lcdui.Command.OK, 1);
    private javax.microedition.lcdui.Command cancelCommand = new javax.microedition.lcdui.Command("Отмена", javax.microedition.lcdui.Command.SCREEN, 2);

    private javax.microedition.lcdui.TextBox editBox;

    /**
     * Shared by all instances and loaded only while still null; a failed load is swallowed, so it
     * can stay null.
     */
    public static javax.microedition.lcdui.Image uiImage = null;

    public unnamed.MenuListener menuListener;

    /**
     * Static, so every instance shares these flags; open sets both and reset clears both.
     */
    static boolean active = false, redraw = false;
    static final int DIALOG_MENU = 0;
    private static final int DIALOG_SPLASH = 4;
    private int mode;
    private String m_caption = null;

    boolean backEnabled;
    private String currentInput = new String();
    public unnamed.ScrollList list = new unnamed.ScrollList();
    private unnamed.ScrollList console = new unnamed.ScrollList();
    private int lastX;
    private int lastY;
    /**
     * -1 means no press is being tracked; pointerPressed sets 0, and pointerDragged adds the
     * distance moved.
     */
    private int dragAmount = -1;

    DialogScreen() {
        try {
            if (uiImage == null) {
                uiImage = javax.microedition.lcdui.Image.createImage("/data/ui.png");
            }
        } catch (Exception ex) {

        }
        // Starts empty rather than null, because appendLine reads items.length on its first call.
        this.console.items = new unnamed.Item[0];

    }

    /**
     * Width is capped at 640, reduced to three quarters, then rounded down to a multiple of 16,
     * e.g. canvas 240 gives 180, then 176.
     */
    final void layoutMenu(int height) {
        int width = (GameCanvas.canvasWidth > 640) ? 640 : GameCanvas.canvasWidth;
        this.list.width = width * 3 / 4;
        this.list.width -= this.list.width % 16;
    }

    final void open(unnamed.MenuListener listener, String header, unnamed.Item[] dItems) {
        // Clears the previous items and flags first; reset also sends cancelCommand, which puts
        // the game canvas back on the display.
        this.reset();
        this.menuListener = listener;

        this.mode = DIALOG_MENU;
        this.m_caption = header;
        this.list.items = dItems;
        int nextY = 0;
        this.list.height = 0;
        this.list.selected = -1;
        int selectedPosition = 0;
        int size = dItems.length;
        for (int i = 0; i < size; i++) {
            int type = dItems[i].getKind();
            // Items are stacked with a 4 px gap before every item except the first.
            dItems[i].yOffset = nextY + ((i == 0) ? 0 : 4);
            // After the loop, list.height holds the bottom of the last item, i.e. the full content
            // height.
            nextY = (this.list.height = dItems[i].yOffset + dItems[i].getHeight());
            // Items of kind 8 are never chosen as the initial selection, even if focusable.
            if (type != 8) {
                if (this.list.selected == -1 && dItems[i].isFocusable()) {
                    this.list.selected = i;
                    // Records the bottom edge of the first focusable item, used below to test
                    // whether it is visible.
                    selectedPosition = nextY;
                }
            }
        }
        // Caps the viewport; e.g. on a 320 px canvas the list is at most 224 px high and longer
        // content scrolls.
        if (this.list.height >= GameCanvas.canvasHeight - 96) {
            this.list.height = GameCanvas.canvasHeight - 96;
        }
        // If the first focusable item ends below the capped viewport, nothing starts selected,
        // e.g. an item ending at 300 with a 224 px viewport.
        if (selectedPosition > this.list.height) {
            this.list.selected = -1;
        }
        this.list.top = (GameCanvas.canvasHeight - this.list.height) / 2;
        this.list.left = (GameCanvas.canvasWidth - this.list.width) / 2;
        active = true;
        redraw = true;
        this.backEnabled = true;
    }

    final void showError(unnamed.MenuListener listener, String message) {
        this.showMessage(listener, "Ошибка", message);
    }

    final void showMessage(unnamed.MenuListener listener, String caption, String message) {
        this.open(listener, caption,
                new unnamed.Item[]{
                    new unnamed.TextItem(message),
                    new unnamed.ButtonItem("OK")});

        // Set after open, because open always turns back navigation on.
        this.backEnabled = false;
    }

    final void showSplash() {
        // reset clears items and the active flag, so in splash mode paint only draws the console
        // and the two corner images.
        this.reset();
        redraw = true;
        this.mode = DIALOG_SPLASH;
    }

    /**
     * With no dialog items, returns the last editor result, which is null after openEditor until
     * OK is pressed; index is not range-checked.
     */
    final String getItemLabel(int index) {
        if (this.list.items == null) {
            return this.currentInput;
        }
        return this.list.items[index].label;
    }

    /**
     * Same null rule as getItemLabel, but this returns the item's getText().
     */
    final String getItemText(int index) {
        if (this.list.items == null) {
            return this.currentInput;
        }
        return this.list.items[index].getText();
    }

    final void setSelected(int sel) {
        this.list.selected = sel;
    }

    public final void openEditor(String string, int size) {
        openEditor(string, size, false);
    }

    /**
     * The result arrives later in commandAction, not as a return value.
     */
    public final void openEditor(String string, int size, boolean password) {
        System.out.println("Size " + string.length());
        currentInput = null;
        editBox = null;
        System.out.println("input " + password + " " + string.length());
        // MIDP TextBox rejects initial text longer than its maximum size, so the text is cut to
        // size first.
        if (string.length() > size) {
            string = string.substring(0, size);
        }
        editBox = new javax.microedition.lcdui.TextBox("Редактирование", string, size, password ? (javax.microedition.lcdui.TextField.PASSWORD) : 0);

        editBox.addCommand(okCommand);
        editBox.addCommand(cancelCommand);
        editBox.setCommandListener(this);

        // Replaces the game canvas on screen until OK or cancel reaches commandAction.
        Main.display.setCurrent(editBox);

    }

    public final void appendLine(String text, int color) {
        console.left = 0;
        console.width = GameCanvas.canvasWidth;
        // keep at most 50 lines, dropping the oldest one
        unnamed.Item[] build = new unnamed.Item[Math.min(50, console.items.length + 1)];
        System.out.println("Console " + console.items.length + " " + build.length);
        // When the old array already holds 50 lines, reading from j + 1 drops the oldest; e.g. old
        // items 1..49 fill slots 0..48 and the new line goes in slot 49.
        for (int j = 0; j < (build.length - 1); j++) {
            build[j] = console.items[console.items.length == 50 ? (j + 1) : j];
        }
        unnamed.Item n = new unnamed.TextItem(text, color, console.width);
        build[build.length - 1] = n;

        // A new line sits directly below the previous one; the very first line keeps whatever
        // yOffset TextItem gave it.
        if (build.length >= 2) {
            unnamed.Item t = build[build.length - 2];
            n.yOffset = t.yOffset + t.getHeight();
        }
        console.items = null;
        console.items = build;

        // The console grows by each line's height but never beyond fontLineHeights[0] *
        // consoleLines.
        console.height = Math.min(GameCanvas.fontLineHeights[0] * GameCanvas.consoleLines, console.height + n.getHeight());

        // Keeps the console's bottom edge 32 px above the bottom of the canvas.
        console.top = GameCanvas.canvasHeight - 32 - console.height;
        // Scrolls by a large fixed amount toward the newest line.
        console.scrollBy(4096);
    }

    public final void showWaiting() {
        this.open(null, "Подождите",
                new unnamed.Item[]{
                    new unnamed.TextItem("Идет соединение с сервером...", 0xeae2d4)
                });
        this.backEnabled = false;
    }

    final void reset() {
        // Exceptions are printed and not rethrown, so callers like open always continue.
        try {
            this.list.scroll = 0;
            this.list.selected = 0;
            if (this.list.items != null) {
                int size = this.list.items.length;
                for (int i = 0; i < size; i++) {
                    this.list.items[i] = null;
                }
                this.list.items = null;
            }
            this.m_caption = null;
            active = false;
            redraw = false;
            // Runs the cancel path even when no editor is open, which always puts the game canvas
            // back in full screen mode.
            commandAction(cancelCommand, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private int elapsed;

    /**
     * Each full 1000 of accumulated duration shrinks the console by 2 px, and the remainder
     * carries over; e.g. 600 then 600 shrinks once and leaves 200.
     */
    final void scrollConsole(int duration) {
        elapsed += duration;
        if (elapsed >= 1000) {
            elapsed -= 1000;
            console.height = Math.max(0, console.height - 2);
            console.top = GameCanvas.canvasHeight - 32 - console.height;
            console.scrollBy(4096);
        }
    }

    public final synchronized void paint(javax.microedition.lcdui.Graphics g) {

        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        g.setFont(GameCanvas.fonts[0]);
        // The white backing is drawn only while the console has height, so a console that
        // scrollConsole has shrunk to 0 disappears.
        if (console.height != 0) {
            g.setColor(0xffffff);
            g.fillRect(console.left, console.top, console.width, GameCanvas.canvasHeight - console.top);
            console.paint(g);

        }
        if (mode == DIALOG_MENU) {
            this.paintMenu(g, this);

        } else if (mode == DIALOG_SPLASH) {
            g.setColor(0);
        }
        // Draws two 64x32 cut-outs of uiImage in the bottom corners by clipping and offsetting the
        // whole image.
        if (mode == DIALOG_SPLASH) {
            g.setClip(0, GameCanvas.canvasHeight - 32, 64, 32);
            // With the image at x -128 and y canvasHeight-160, the clip shows the image region x
            // 128..192, y 128..160.
            g.drawImage(uiImage, -128, GameCanvas.canvasHeight - 32 * 5, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
            g.setClip(GameCanvas.canvasWidth - 64, GameCanvas.canvasHeight - 32, 64, 32);
            // Here the clip shows the image region x 64..128, y 160..192 in the bottom-right
            // corner.
            g.drawImage(uiImage, GameCanvas.canvasWidth - 64 - 64, GameCanvas.canvasHeight - 32 * 6, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
        }
    }

    /**
     * Synchronized with paint, so selection and scroll do not change mid-frame.
     */
    public final synchronized void handleKey(int key) {
        int gameAction = -1;
        try {
            gameAction = Main.gameCanvas.getGameAction(key);
        } catch (Exception ex) {
            System.out.println("Cannot get gameAction.");
        }
        if (gameAction == javax.microedition.lcdui.Canvas.UP) {
            unnamed.ScrollList m = this.list;
            int el = m.selected - 1;
            while (el >= 0) {
                if (m.items[el].isFocusable()) {
                    break;
                }
                el--;
            }
            final int NO_SELECTION = -1;
            int selection = (el >= 0) ? el : NO_SELECTION;
            // Moves up only if the candidate's bottom is at or below the viewport top, then
            // scrolls just enough to show its top; e.g. scroll 50, yOffset 40, height 20 gives 10
            // ≥ 0 and scrollBy(-10). Otherwise it scrolls one font line up.
            if (selection != NO_SELECTION && (this.list.items[selection].yOffset - this.list.scroll + this.list.items[selection].getHeight()) >= 0) {
                this.list.scrollBy(Math.min(0, this.list.items[selection].yOffset - this.list.scroll));
                this.list.selected = selection;
                return;
            } else {
                this.list.scrollBy(-GameCanvas.fontLineHeights[0]);
                return;
            }

        } else if (gameAction == javax.microedition.lcdui.Canvas.DOWN) {
            unnamed.ScrollList m = this.list;
            int el = m.selected + 1;

            while (el < m.items.length) {
                if (m.items[el].isFocusable()) {
                    break;
                }
                el++;
            }
            final int NO_SELECTION = -1;
            int selection = (el >= m.items.length) ? NO_SELECTION : el;

            // Moves down only if the candidate's top is within the viewport, scrolling by however
            // far its bottom overshoots; otherwise it scrolls one font line down.
            if (selection != NO_SELECTION && (this.list.items[selection].yOffset - this.list.scroll) <= this.list.height) {
                this.list.scrollBy(Math.max(0, this.list.items[selection].yOffset - this.list.scroll + this.list.items[selection].getHeight() - this.list.height));
                this.list.selected = selection;
                return;
            } else {
                this.list.scrollBy(GameCanvas.fontLineHeights[0]);
                return;
            }
        } else if (key == GameCanvas.softKeyLeft && this.backEnabled && this.menuListener != null) {
            // Back is reported as action -1 together with the current selection.
            this.menuListener.onMenuAction(this.list.selected, -1);
            return;
        }
        // Any other key goes to the selected item, or nowhere when nothing is selected.
        if (this.list.selected == -1) return;
        System.out.println(this.list.items[this.list.selected] + " " + key);
        this.list.items[this.list.selected].onKey(key);
    }

    public final void pointerPressed(int x, int y) {
        lastX = x;
        lastY = y;
        dragAmount = 0;
    }

    public final void pointerReleased(int x, int y) {
        // a short drag still counts as a tap
        if ((dragAmount < 10) && dragAmount != -1) {
            dragAmount = -1;


            int listLeft = this.list.left;
            int listWidth = this.list.width;
            int listTop = this.list.top;
            int listHeight = this.list.height;
            System.out.println("y " + y + " " + GameCanvas.canvasHeight);
            // A tap left of or above the list acts as the left soft key, i.e. back.
            if (x < this.list.left || y < this.list.top) {
                this.handleKey(GameCanvas.softKeyLeft);
            } else if (y < listTop) {
                this.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM2);
            } else if (y >= listTop + listHeight) {
                this.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM8);
            } else if (x < listLeft) {
                this.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM4);
            } else if (x >= listLeft + listWidth) {
                this.handleKey(javax.microedition.lcdui.Canvas.KEY_NUM6);
            } else if (this.mode == DIALOG_MENU) {
                // Taps inside the list are passed to the list only in menu mode.
                this.list.pointerPressed(x, y);
            }
        } else {
            dragAmount = -1;
        }
    }

    public final void pointerDragged(int x, int y) {
        if (dragAmount == -1) {
            return;
        }
        dragAmount += Math.abs(x - lastX) + Math.abs(y - lastY);
        // Scrolls opposite to the vertical finger movement, so the content follows the pointer.
        this.list.scrollBy(lastY - y);
        lastX = x;
        lastY = y;
    }

    public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
        // Cancel only falls through to restore the canvas; commands other than OK and cancel
        // return without doing anything.
        if (c == cancelCommand) {
        } else if (c == okCommand) {
            currentInput = editBox.getString();

            if (this.list.items != null) {

                ((TextFieldItem) this.list.items[this.list.selected]).text = currentInput;
            } else {
                // Without dialog items, the result is reported to gameScreen as (0, 0), and it can
                // be read with getItemLabel.
                GameCanvas.gameScreen.onMenuAction(0, 0);
            }

        } else {
            return;
        }
        Main.display.setCurrent(Main.gameCanvas);
        Main.gameCanvas.setFullScreenMode(true);
    }

    private void paintMenu(javax.microedition.lcdui.Graphics g, DialogScreen d) {
        int PADDING = 4;

        g.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);

        int CAPTION_HEIGHT = GameCanvas.fontLineHeights[1] + PADDING;

        // ex is the top of the caption area and ey the combined height of caption and list.
        int ex = d.list.top - CAPTION_HEIGHT;
        int ey = d.list.height + CAPTION_HEIGHT;

        g.setColor(0xac8f57);
        // The outer frame extends 6 px around the caption and list; the gradient inside it is
        // inset to 4 px.
        g.fillRect(d.list.left - 6, ex - 6, d.list.width + 12, ey + 12);

        int x1 = d.list.left - PADDING;
        int y1 = ex - PADDING;
        int x2 = d.list.left + d.list.width + PADDING;
        int y2 = ex + ey + PADDING;

        // vertical gray gradient in eight bands
        int h = y2 - y1;
        int hs = h / 8;
        for (int y = y1; y < y2; y += hs) {
            // Color goes linearly from gray 0x44 at the top to 0x33 at the bottom, one color per
            // band.
            g.setColor((0x44 * (y2 - y) + 0x33 * (y - y1)) / h,
                    (0x44 * (y2 - y) + 0x33 * (y - y1)) / h,
                    (0x44 * (y2 - y) + 0x33 * (y - y1)) / h);
            g.fillRect(x1, y, x2 - x1, Math.min(hs, y2 - y));
        }

        // Content height is taken from the last item, so the list must have at least one item
        // here.
        unnamed.Item drawable = d.list.items[d.list.items.length - 1];
        int contentHeight = drawable.yOffset + drawable.getHeight();
        if (d.list.height < contentHeight) {
            // Thumb size and offset scale by viewport over content; e.g. viewport 200, content 400
            // and scroll 100 give a 100 px thumb drawn 50 px down.
            int thumbHeight = d.list.height * d.list.height / contentHeight;
            g.setColor(0xccaf77);
            g.fillRect(d.list.left + d.list.width + 2, d.list.top + d.list.scroll * d.list.height / contentHeight, 6, thumbHeight);
        }
        int y = ex + 2;
        g.setFont(GameCanvas.fonts[1]);
        g.setColor(0xffffff);
        g.drawString(d.m_caption, d.list.left + d.list.width / 2, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.HCENTER);

        if (d.backEnabled) {
            g.drawString("<<", d.list.left, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);

        }
        g.setFont(GameCanvas.fonts[0]);
        d.list.paint(g);
    }

    /**
     * Splits on newlines and drops carriage returns. When a line gets too wide, it breaks after
     * the last space, so the space stays on the first part. With no space, it breaks before the
     * character that overflowed. E.g. if "ab cd" is too wide, it yields "ab " and leaves "cd".
     * Empty text gives one empty string.
     */
    public static String[] wrapText(int font, String text, int maxWidth) {
        java.util.Vector strings = new java.util.Vector();
        int strLen = text.length();
        char[] characters = text.toCharArray();
        StringBuffer appender = new StringBuffer();
        int lastSpace = 0;
        for (int i = 0; i < characters.length; i++) {
            if (characters[i] == '\n') {
                strings.addElement(appender.toString());
                appender = new StringBuffer();
                lastSpace = 0;
            } else {
                if (characters[i] != '\r') {
                    appender.append(characters[i]);
                }
                if (characters[i] == ' ') {
                    lastSpace = appender.length();
                }

                if (GameCanvas.fonts[font].stringWidth(appender.toString()) > maxWidth) {
                    if (lastSpace == 0) {
                        lastSpace = appender.length() - 1;
                    }
                    strings.addElement(appender.toString().substring(0, lastSpace));

                    appender = new StringBuffer(appender.toString().substring(lastSpace));
                    lastSpace = 0;


                }
            }
        }

        if (appender.length() > 0 || strings.size() == 0) {
            strings.addElement(appender.toString());
        }
        String sText[] = new String[strings.size()];
        for (int i = 0, n = strings.size(); i < n; i++) {
            sText[i] = (String) strings.elementAt(i);
        }
        return sText;
    }

    public final void sendResult(boolean right) {
        if (menuListener instanceof GameCanvas) {
            // -2 reports a step right and -3 a step left. Listeners of any other type get nothing.
            Main.gameCanvas.onMenuAction(this.list.selected, right ? -2 : -3);
        } else if (menuListener instanceof ListScreen) {
            // A ListScreen listener is not called directly; the result goes to
            // GameCanvas.menuScreen instead.
            GameCanvas.menuScreen.onMenuAction(this.list.selected, right ? -2 : -3);
        }
    }
}
