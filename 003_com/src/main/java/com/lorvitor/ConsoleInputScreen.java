/*
 * Runs a modal overlay on top of the game canvas with three paths: a scrollable form of items
 * (mode 0), a console log of coloured wrapped lines (mode 4), and text entry. Text entry either
 * hands off to a platform TextBox or edits in place with multi-tap keypad tables. Callers open a
 * form with open or openMessage, feed log text through appendConsole, and forward frames, key
 * presses and taps to paint, handleKey and handlePointer. handlePointer turns taps into key codes,
 * so both input kinds share handleKey's logic. Form items may be Item subclasses or legacy Object
 * arrays whose slot 0 is an int array holding the kind, so every helper checks both shapes. The
 * static contentX, contentY, contentWidth and contentHeight hold the form box geometry shared by
 * open, painting, scrolling and hit testing, and reset clears the per-form state before a new form
 * or console view.
 */
package com.lorvitor;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import unnamed.BoxItem;
import unnamed.Item;
import unnamed.MaskedTextItem;
import unnamed.TextItem;

public final class ConsoleInputScreen  implements CommandListener {
	/**
	 * When true, editing goes through a platform TextBox and finishes in commandAction; when
	 * false, beginInput turns on the in-canvas multi-tap editor that paint draws and handleKey
	 * feeds.
	 */
	public static boolean nativeInput = true;

	private TextBox textBox;
	private Command okCommand, cancelCommand;
  /**
   * Log history as Object pairs of an Integer colour and one already wrapped line; appendConsole
   * trims it to the newest 50 entries.
   */
  private Vector consoleLines;
    /**
     * Shared sprite sheet for frame tiles, scroll arrows, caret and soft key images; every drawing
     * helper cuts cells out of it by clipping and offsetting.
     */
    public static Image uiImage;
    /**
     * While true, handleKey drops every key, paint hides the soft key images and draws the wait
     * box on top of everything.
     */
    public boolean busy;
    /**
     * Receiver of soft key and handleAction results, chosen by its runtime type.
     */
    private Object owner;
    /**
     * Set while a form or the inline editor is open; in mode 4 it also marks the console as
     * focused, which greys its background and makes paint expand it to the full line count.
     */
    static boolean active;
    static boolean needsRedraw;
    /**
     * 0 shows the item form and 4 the console; paint and handleKey branch on it.
     */
    private int mode;
    private String title;
    /**
     * Selected cell inside a kind 9 item; static, so all instances share it, and reset puts it
     * back to 0.
     */
    private static int subIndex;
    /**
     * Multi-tap character being composed but not yet appended to inputText; paint draws it after
     * the text in its own colour.
     */
    private String pendingChar;
    private String inputText;
    private boolean inputMode;
    /**
     * Index into items of the selected item, or -1 when nothing is selected.
     */
    public int cursor;
    /**
     * Frame counter for the inline editor: drives the caret blink and commits the pending
     * character when it reaches 30.
     */
    private int blinkTick;
    /**
     * Count of leading characters of inputText hidden so the caret stays on screen; paint adjusts
     * it one step per frame.
     */
    private int textScroll;
    private int keyTableIndex;
    /**
     * Digit key whose table entry is being cycled, or -1 once its character has been committed.
     */
    private int pendingDigit;
    /**
     * Position of the pending character within that digit's table entry.
     */
    private int charIndex;
    /**
     * Four multi-tap tables indexed by key digit, cycled with '#'. Each entry ends with its own
     * digit; entry 10 is the table's name, shown in the '#' banner.
     */
    private String[][] keyTables = {
	    {"0#", " 1.,!?/#:;)(", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "abc"},
	    {"0#", " 1.,!?/#:;)(", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "ABC"},
	    {"0#", " 1.,!?/#:;)(", "\u0430\u0431\u0432\u04332", "\u0434\u0435\u0436\u04373", "\u0438\u0439\u043a\u043b4", "\u043c\u043d\u043e\u043f5", "\u0440\u0441\u0442\u04436",
		"\u0444\u0445\u0446\u04477", "\u0448\u0449\u044a\u044b8", "\u044c\u044d\u044e\u044f9", "\u0430\u0431\u0432"},   
	    {"0#", " 1.,!?/#:;)(", "\u0410\u0411\u0412\u04132", "\u0414\u0415\u0416\u04173", "\u0418\u0419\u041a\u041b4", "\u041c\u041d\u041e\u041f5", "\u0420\u0421\u0422\u04236",
		"\u0424\u0425\u0426\u04277", "\u0428\u0429\u042a\u042b8", "\u042c\u042d\u042e\u042f9", "\u0410\u0411\u0412"}   
    };
    /**
     * The low nibble picks the left soft key image and the bits from 0x10 up the right one;
     * handleKey enables the left key (reporting -1) when bit 1 or 2 is set and the right key
     * (reporting 0) when bit 0x10 is set.
     */
    int softKeyFlags;
    /**
     * Source of asterisks for kind 2 fields; paint cuts it to the value's length, so values of 12
     * or more characters all show 12.
     */
    private String passwordMask;
    Object[] items;
    /**
     * consoleText and consoleColors are parallel arrays holding the visible console window,
     * rebuilt by rebuildConsoleView from consoleLines starting at consoleTop.
     */
    private String[] consoleText = null;
    private int[] consoleColors = null;
    /**
     * Console window height in lines: grows with each appended message up to
     * GameCanvas.savedOption and loses one line each time scrollTimer reaches 20000 while the
     * console isn't focused.
     */
    private int visibleLines;
    private int scrollTimer;
    /**
     * firstItem is the first form item drawn and itemOffset the pixel distance scrolled into it.
     */
    private int firstItem;
    private int itemOffset;
    /**
     * Index in consoleLines of the first visible console line.
     */
    private int consoleTop;
    /**
     * Frames left to show the current key table's name in the top right corner.
     */
    private int bannerTicks;
    /**
     * Form box geometry; static, so every instance and drawTiledBorder read the values the last
     * open computed.
     */
    private static int contentX;
    public static int contentY;
    public static int contentHeight;
    public static int contentWidth;

    ConsoleInputScreen() {
    	
    	consoleLines = new Vector();
        this.okCommand = new Command("OK", Command.OK, 1);
        this.cancelCommand = new Command("Отмена", Command.SCREEN, 2);
        this.busy = false;
        this.pendingChar = new String();
        this.inputText = new String();
        this.inputMode = false;
        this.passwordMask = "************";

        this.items = null;
        this.visibleLines = 0;
        this.scrollTimer = 0;
        this.firstItem = 0;
        this.itemOffset = 0;
        this.bannerTicks = 0;
    	
    	// Loaded once into the static field for all instances; a missing or unreadable file is
    	// swallowed and leaves uiImage null.
    	if (uiImage == null) {
            try {
            	uiImage = Image.createImage("/data/ui.png");
            }
            catch (Exception e) {
            }
    	}
    }

    /**
     * Sets the box width to four fifths of the screen width, with the screen first capped at 500,
     * so the box never exceeds 400; e.g. a 240-pixel screen gives 192.
     */
    final void updateContentWidth(int unused) {
        int scrW = GameCanvas.screenWidth;
        if (scrW > 500) scrW = 500;
        contentWidth = scrW * 4 / 5;
    }

    // ---------------------------------------------------------------
    // Item helpers (supports both Item subclasses and legacy Object[])
    // ---------------------------------------------------------------

    /** Creates a legacy item array of kind 8 with the given text as label and no image. */
    static Object createImageItem(String text, int font) {
        // Legacy layout: slot 0 holds {kind, font}, slot 1 the label and slot 2 the image; while
        // slot 2 stays null, itemHeight counts one font line and paint draws a placeholder.
        return new Object[]{
                new int[]{8, font},
                text,
                null
        };
    }

    /**
     * Returns pixel height of an item regardless of whether it's an Item subclass or legacy Object[].
     */
    private static int itemHeight(Object obj) {
        if (obj instanceof Item) {
            return ((Item) obj).getHeight();
        }
        // Anything that isn't an Item must be an Object[] whose slot 0 is an int array, or these
        // casts throw ClassCastException.
        Object[] arr = (Object[]) obj;
        int[] data = (int[]) arr[0];
        if (data[0] == 0 || data[0] == 5) {
            String[] lines = (String[]) arr[2];
            // Kinds 0 and 5 take one font line per text line, kind 8 with an image its height and
            // kind 9 its stored height. All other kinds take one line.
            return lines.length * GameCanvas.fontHeights[0];
        }
        if (data[0] == 8 && arr[2] != null) {
            return ((Image) arr[2]).getHeight();
        }
        if (data[0] == 9) {
            return data[1];
        }
        return GameCanvas.fontHeights[0];
    }

    /**
     * Shows the item list screen.
     *
     * @param owner
     *            Object that receives the result
     * @param title
     *            Screen title
     * @param items
     *            Item array
     * @param softKeyFlags
     *            Soft key flags
     */
    final void open(Object owner, String title, Object[] items, int softKeyFlags) {
        // Clearing first drops the previous form's items; reset sets contentHeight to 10000, which
        // the loop below rebuilds from zero.
        reset();
        this.owner = owner;
        this.mode = 0;
        this.title = title;
        this.softKeyFlags = softKeyFlags;
        this.items = items;
        this.firstItem = 0;
        this.itemOffset = 0;
        contentHeight = 0;
        // Stays -1 until the loop finds the first item that is neither kind 0 nor kind 8, the two
        // kinds the cursor skips.
        this.cursor = -1;

        // Running height at the bottom of the first selectable item, used after the cap to tell
        // whether that item fits in the box.
        int cursorPos = 0;
        int count = items.length;
        for (int i = 0; i < count; ++i) {
            // Get item kind without casting
            int kind;
            if (items[i] instanceof Item) {
                kind = ((Item) items[i]).getKind();
            } else {
                Object[] arr = (Object[]) items[i];
                kind = ((int[]) arr[0])[0];
            }
            // contentHeight first sums the heights of all items and is capped afterwards.
            contentHeight += itemHeight(items[i]);
            if (kind != 8 &&
                    this.cursor == -1 &&
                    kind != 0) {
                this.cursor = i;
                cursorPos = contentHeight;
            }
        }
        // The box is limited to the screen height less 96 pixels; e.g. a 320-pixel screen caps it
        // at 224, and longer forms scroll.
        if (contentHeight >= GameCanvas.screenHeight - 96) {
            contentHeight = GameCanvas.screenHeight - 96;
        }
        // If the first selectable item ends below the capped box, nothing starts selected and the
        // user scrolls down to reach it.
        if (cursorPos > contentHeight) this.cursor = -1;
        // Centres the box; e.g. screen height 320 and box height 224 give contentY 48. contentX
        // depends on contentWidth, so updateContentWidth must have run before the first open.
        this.contentY = (GameCanvas.screenHeight - contentHeight) / 2;
        this.contentX = (GameCanvas.screenWidth - this.contentWidth) / 2;
        this.active = true;
        this.needsRedraw = true;
    }

    /** Opens a message with no title. */
    final void openMessage(Object owner, String text) {
        openMessage(owner, null, text);
    }

    /**
     * Opens a form with a single text item.
     *
     * @param owner      the object receiving the result
     * @param title      form title (may be null)
     * @param text       the text shown
     */
    final void openMessage(Object owner, String title, String text) {
        // regions is all zeros, so the single TextItem gets 0 as its second argument.
        int[] buttons = new int[1];
        int[] regions = new int[1];
        String[] contents = new String[]{text};

        Object[] items = new Object[buttons.length];
        for (int i = 0; i < buttons.length; ++i) {
            items[i] = new TextItem(contents[i], regions[i]);
        }
        // 16 is 0x10: no left image and right image 1, with only the right soft key enabled.
        open(owner, title, items, 16);
    }

    /** Shows the console screen. */
    final void showConsole(int flags) {
        // reset empties the form, so items becomes null and getItemLabel and getItemValue fall
        // back to inputText.
        reset();
        this.consoleTop = consoleLines.size() - this.visibleLines;
        if (this.consoleTop < 0) this.consoleTop = 0;
        // 35 is 0x23: left image 3 and right image 2. In mode 4 both soft keys are taken by the
        // console branch of handleKey before the flag checks apply.
        this.softKeyFlags = 35;
        this.needsRedraw = true;
        this.mode = 4;
    }

    /**
     * With no form open this returns the edited text; otherwise an Item's text field, the name of
     * the selected cell (from slot 3) for kind 9, or slot 1 for other legacy kinds.
     */
    final String getItemLabel(int itemId) {
        if (items == null) return this.inputText;
        if (items[itemId] instanceof Item) {
            return ((Item) items[itemId]).text;
        }
        Object[] item = (Object[]) items[itemId];
        int[] d = (int[]) item[0];
        if (d[0] == 9) {
            String[] opts = (String[]) item[3];
            return opts[ConsoleInputScreen.subIndex];
        }
        return item[1] == null ? null : (String) item[1];
    }

    /**
     * Kind 3 keeps value and label pairs in slot 2, value at the even index, with d[1] choosing
     * the pair; e.g. d[1] = 2 returns entry 4 while paint shows entry 5. Kind 0 returns null and
     * the other legacy kinds return slot 2.
     */
    final String getItemValue(int itemId) {
        if (items == null) return this.inputText;
        if (items[itemId] instanceof Item) {
            return ((Item) items[itemId]).getText();
        }
        Object[] item = (Object[]) items[itemId];
        int[] d = (int[]) item[0];
        if (d[0] == 3) {
            String[] opts = (String[]) item[2];
            System.out.println("UI.getInput " + opts[d[1] * 2]);
            return opts[d[1] * 2];
        } else if (d[0] != 0) {
            System.out.println("UI.getInput " + item[2]);
            return (String) item[2];
        }
        return null;
    }

    final void setCursor(int id) {
        this.cursor = id;
    }

    /**
     * Field type 1 gives the 80-character limit.
     */
    final void startEmptyInput() {
        startInput(new String(), 1);
    }

    /**
     * Starts text input with a length limit chosen by the field type.
     *
     * @param initial    text to edit
     * @param fieldType  field type
     */
    private void startInput(String initial, int fieldType) {
        // Type 2 falls through to the default 80 and is the only type that masks input; e.g. type
        // 7 allows 2048 characters.
        int maxChars;
        switch (fieldType) {
            case 1:  maxChars = 80; break;
            case 6:  maxChars = 200; break;
            case 7:  maxChars = 2048; break;
            default: maxChars = 80; break;
        }
        beginInput(initial, maxChars, fieldType == 2);
    }

    /**
     * The native path builds a fresh TextBox and waits for commandAction, leaving inputText null
     * until OK is pressed. The inline path keeps the canvas showing and lets paint and handleKey
     * edit inputText directly.
     */
    private void beginInput(String initial, int maxChars, boolean password) {
        System.out.println("Size " + initial.length());
        inputText = null;
        if (nativeInput) {
            textBox = null;
            System.out.println("input " + mode + " " + initial.length());
            // TextBox throws IllegalArgumentException when the initial text exceeds its maximum
            // size, so longer text is cut first; e.g. 100 characters with an 80 limit keep the
            // first 80.
            if (initial.length() > maxChars)
                initial = initial.substring(0, maxChars);
            textBox = new TextBox("Редактирование", initial, maxChars,
                    password ? TextField.PASSWORD : 0);
            textBox.addCommand(okCommand);
            textBox.addCommand(cancelCommand);
            textBox.setCommandListener(this);
            // Replaces the canvas on screen; commandAction switches back to Main.gameScreen.
            Main.display.setCurrent(textBox);
        } else {
            // Marks the overlay active so the edit line is handled like an open form.
            ConsoleInputScreen.active = true;
            inputText = initial;
            inputMode = true;
            blinkTick = 0;
            textScroll = 0;
        }
    }

    public final void appendConsole(String text, int color) {
        // Wraps to the screen width less 2 pixels, matching the 1-pixel left margin paint uses.
        String[] wrapped = wrapText(text, GameCanvas.screenWidth - 2);
        // The visible window grows with each message, up to GameCanvas.savedOption lines.
        this.visibleLines += wrapped.length;
        if (this.visibleLines > GameCanvas.savedOption)
            this.visibleLines = GameCanvas.savedOption;
        // Computed after the window grows, so a reader already viewing the newest lines keeps
        // following new output, while one scrolled up keeps their place.
        boolean atBottom = this.consoleTop >= this.consoleLines.size() - this.visibleLines;
        for (int i = 0; i < wrapped.length; ++i) {
            this.consoleLines.addElement(new Object[]{new Integer(color), wrapped[i]});
        }
        // Keeps at most 50 lines. Each dropped line shifts every index down by one, so a reader
        // who is scrolled up has consoleTop decremented to stay on the same text.
        while (this.consoleLines.size() > 50) {
            this.consoleLines.removeElementAt(0);
            if (!atBottom && this.consoleTop > 0) --this.consoleTop;
        }
        if (atBottom) {
            this.consoleTop = this.consoleLines.size() - this.visibleLines;
            if (this.consoleTop < 0) this.consoleTop = 0;
        }
        // Restarts the shrink timer so the new message stays fully visible for another 20000
        // units.
        this.scrollTimer = 0;
        rebuildConsoleView();
    }

    /**
     * Copies up to visibleLines entries from consoleTop into the arrays paint reads; e.g. 50
     * stored lines, consoleTop 45 and visibleLines 8 copy only 5 lines.
     */
    private void rebuildConsoleView() {
        int lines = this.consoleLines.size() - this.consoleTop;
        if (lines > this.visibleLines) lines = this.visibleLines;
        this.consoleText = null;
        this.consoleText = new String[lines];
        this.consoleColors = null;
        this.consoleColors = new int[lines];
        for (int i = 0; i < lines; ++i) {
            Object[] consoleItem = (Object[]) this.consoleLines.elementAt(i + this.consoleTop);
            this.consoleColors[i] = ((Integer) consoleItem[0]).intValue();
            this.consoleText[i] = (String) consoleItem[1];
        }
    }

    /**
     * Nulls each item slot before dropping the array. Any exception is printed and the method
     * returns, leaving the remaining fields as they were.
     */
    final void reset() {
    	try{
            this.busy = false;
            if (this.items != null) {
                for (int i = 0, len = this.items.length; i < len; ++i)
                    this.items[i] = null;
                this.items = null;
            }
            this.cursor = 0;
            this.firstItem = 0;
            this.itemOffset = 0;
            this.inputMode = false;
            this.textScroll = 0;
            // Static, so this value holds for every instance until the next open computes a real
            // height.
            contentHeight = 10000;
            this.title = null;
            this.subIndex = 0;
            ConsoleInputScreen.active = false;
            ConsoleInputScreen.needsRedraw = false;
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		return;
    	}
    }

    /**
     * Accumulates elapsed time only while console lines are shown; paint shrinks the window by one
     * line each time the total reaches 20000.
     */
    final void advanceScrollTimer(int delta) {
        if (this.visibleLines > 0) this.scrollTimer += delta;
    }

    public synchronized final void paint(Graphics g) {
        int y;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setFont(GameCanvas.fonts[0]);
        int textX = 0;
        // Reserves the soft key row at the bottom while editing or when any soft key flag is set:
        // the font height, but at least 32 pixels so the 32-pixel key images fit.
        int consoleHeight = this.inputMode || this.softKeyFlags != 0 ? (GameCanvas.fontHeights[0] < 32 ? 32 : GameCanvas.fontHeights[0]) : 0;
        if (this.consoleText != null) {
            if (this.consoleText.length != 0) {
                // Grey background while the console has focus, white otherwise.
                g.setColor((ConsoleInputScreen.active && this.mode == 4 && !this.inputMode)
                        ? 0xd0d0d0 : 0xFFFFFF);
                // The console block sits directly above the reserved row; e.g. 3 lines of a
                // 16-pixel font over a 32-pixel row start 80 pixels above the bottom.
                consoleHeight += this.consoleText.length * GameCanvas.fontHeights[0];
                g.fillRect(0, GameCanvas.screenHeight - consoleHeight, GameCanvas.screenWidth, consoleHeight);
                y = GameCanvas.screenHeight - consoleHeight;
                for (int i = 0; i < this.consoleText.length; ++i) {
                    g.setColor(this.consoleColors[i]);
                    if (this.consoleText[i] == null) {
                        System.out.println("Null console item");
                        try {
                            Thread.sleep(10000);
                        } catch (Exception e) {
                        }
                    }
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every string and image
                    // drawn in this class.
                    g.drawString(this.consoleText[i], textX + 1, y, 20);
                    y += GameCanvas.fontHeights[0];
                }
            }
            // While focused, the window is expanded once to the full savedOption lines and
            // scrolled to the end. When not focused, every 20000 units of scrollTimer drop the
            // oldest visible line, until none are shown.
            if (ConsoleInputScreen.active && this.mode == 4 && !this.inputMode) {
                if (this.visibleLines != GameCanvas.savedOption) {
                    this.visibleLines = GameCanvas.savedOption;
                    this.consoleTop = this.consoleLines.size() - this.visibleLines;
                    if (this.consoleTop < 0) this.consoleTop = 0;
                    rebuildConsoleView();
                }
            } else if (this.visibleLines > 0) {
                if (this.scrollTimer >= 20000) {
                    --this.visibleLines;
                    ++this.consoleTop;
                    this.scrollTimer = 0;
                    rebuildConsoleView();
                }
            }
        }
        // i is the screen y of the next item, starting above the box by itemOffset; items are
        // drawn until i passes the box bottom, each clipped to the box.
        if (this.mode == 0) {
            int i = contentY - this.itemOffset;
            if (title != null) {
                g.setFont(GameCanvas.fonts[1]);
                g.setColor(0);
                g.drawString(this.title, 32, 0, 20);
            }
            g.setFont(GameCanvas.fonts[0]);
            // The frame is drawn before the items so the items overlay its interior tiles.
            this.drawFrame(g, this.contentX, this.contentY, this.contentWidth, this.contentHeight);
            int itemIdx = this.firstItem;
            while (itemIdx < this.items.length && i < this.contentY + this.contentHeight) {
                if (this.items[itemIdx] instanceof Item) {
                    // New-style Item subclass
                    Item item = (Item) this.items[itemIdx];
                    g.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
                    item.paint(g, this.contentX, i, cursor == itemIdx);
                    i += item.getHeight();
                } else {
                    Object[] listItem = (Object[]) this.items[itemIdx];
                    int[] itemData = (int[]) listItem[0];
                    if (itemData[0] == 0 || itemData[0] == 5) {
                        // Kind 0 takes its colour from the second int in slot 0, and kind 5 uses
                        // the fixed colour 0x9A7E5F.
                        int textColor = itemData[0] == 0 ? itemData[1] : 0x9A7E5F;
                        g.setColor(textColor);
                        String[] lines = (String[]) listItem[2];
                        g.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
                        int k = 0;
                        while (k < lines.length && i < this.contentY + this.contentHeight) {
                            g.drawString(lines[k], this.contentX + 1, i, 20);
                            i += GameCanvas.fontHeights[0];
                            ++k;
                        }
                    } else if (itemData[0] != 1 && itemData[0] != 6 && itemData[0] != 7 && itemData[0] != 2) {
                        if (itemData[0] == 3) {
                            g.setColor(0xFFA0A0);
                            String[] lines = (String[]) listItem[2];
                            g.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
                            // Shows the label at the odd index of the selected pair, the partner
                            // of the value getItemValue returns.
                            g.drawString(lines[itemData[1] * 2 + 1], this.contentX + 1, i, 20);
                            i += GameCanvas.fontHeights[0];
                        } else if (itemData[0] == 8) {
                            if (listItem[2] != null) {
                                Image img = (Image) listItem[2];
                                // Clips to the image's own rows rather than the box, so an image
                                // scrolled partly out of the box is still drawn whole.
                                g.setClip(this.contentX, i, this.contentWidth, img.getHeight());
                                g.drawImage(img, this.contentX, i, 20);
                                i += img.getHeight();
                            } else {
                                g.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
                                g.drawString("=== IMAGE ===", this.contentX + 1, i, 20);
                                i += GameCanvas.fontHeights[0];
                            }
                        } else if (itemData[0] == 9) {
                            // [2..] quads view: source X, source y, width, height
                            Image gridImg = (Image) listItem[2];
                            int submi = 0;
                            int viewX = this.contentX;
                            // quadY is the visible top of the row, pulled down to the box top when
                            // the item is partly scrolled off, and viewH cuts each cell at the box
                            // bottom.
                            int quadY=  Math.max(this.contentY, i);
                            int p = 2;
                            while (p < itemData.length) {
                                int viewH = Math.min(this.contentY + this.contentHeight, i + itemData[p + 3]) - quadY;
                                g.setClip(viewX, quadY, itemData[p + 2], viewH);
                                // Fills the selected cell with the last colour set, behind its
                                // image.
                                if (itemIdx == cursor && submi == subIndex) {
                                    g.fillRect(viewX, i, itemData[p + 2], itemData[p + 3]);
                                }
                                // Each quad offsets the sheet so its source rectangle lands at
                                // viewX; cells run left to right, each as wide as its source
                                // width.
                                g.drawImage(gridImg, viewX - itemData[p], i - itemData[p + 1], 20);
                                viewX += itemData[p + 2];
                                p += 4;
                                ++submi;
                            }
                            // The row advances by the stored height in slot 1, not by the quad
                            // heights.
                            i += itemData[1];
                        }
                    } else {
                        g.setColor(0x5F869A);
                        String displayStr;
                        // Kind 2 shows one asterisk per character, up to 12; e.g. a 5-character
                        // value shows 5 and a 20-character value shows 12.
                        if (itemData[0] == 2) {
                            displayStr = (String) listItem[2];
                            if (displayStr.length() < this.passwordMask.length()) {
                                displayStr = this.passwordMask.substring(0, displayStr.length());
                            } else {
                                displayStr = this.passwordMask;
                            }
                        } else {
                            displayStr = (String) listItem[2];
                        }
                        g.setClip(this.contentX, this.contentY, this.contentWidth, this.contentHeight);
                        g.drawString(displayStr, this.contentX + 1, i, 20);
                        i += GameCanvas.fontHeights[0];
                    }
                }
                ++itemIdx;
            }
            // The up arrow appears when the view is scrolled and uses the sheet cell at (160, 0).
            // The down arrow appears when the last item drawn overflowed the box or items remain,
            // using the cell at (160, 32).
            int arrowX = this.contentX + this.contentWidth / 2 - 16;
            int arrowY = this.contentY - 32;
            if (this.firstItem != 0 || this.itemOffset != 0) {
                g.setClip(arrowX, arrowY, 32, 32);
                g.drawImage(uiImage, arrowX - 160, arrowY, 20);
            }
            if (i > this.contentY + this.contentHeight || itemIdx != this.items.length) {
                arrowY = this.contentY + this.contentHeight;
                g.setClip(arrowX, arrowY, 32, 32);
                g.drawImage(uiImage, arrowX - 160, arrowY - 32, 20);
            }
        } else if (this.mode == 4) {
            g.setColor(0);
        } else if (this.mode == 6) {
            // Icon grid mode: its image reference is null here
            int itemCount = ((Image) null).getWidth() / 0;
            int rows = ((Image) null).getHeight() / 0;
            int ix = GameCanvas.screenWidth / 2;
            int iy = GameCanvas.screenHeight / 2;
            this.drawFrame(g, ix, iy, ((Image) null).getWidth(), ((Image) null).getHeight());
            for (int row = 0; row < rows; ++row) {
                this.drawTiledBorder(g, ix, iy, ((Image) null).getWidth(), 0);
            }
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.drawImage(null, ix, iy, 20);
        }
        // The edit line covers the bottom font row, with text starting 68 pixels in, past the
        // 64-pixel left soft key image.
        if (this.inputMode) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xBDE3FC);
            g.fillRect(0, GameCanvas.screenHeight - GameCanvas.fontHeights[0], GameCanvas.screenWidth, GameCanvas.fontHeights[0]);
            y = GameCanvas.screenHeight - GameCanvas.fontHeights[0];
            g.setColor(255, 0, 0);
            g.drawString(this.inputText.substring(this.textScroll), 68, y, 20);
            int cursorX;
            // When the visible tail fits in the left half of the screen, one hidden character is
            // brought back per frame.
            if ((cursorX = 68 + GameCanvas.fonts[0].stringWidth(this.inputText.substring(this.textScroll))) < GameCanvas.screenWidth / 2 && this.textScroll > 0) {
                --this.textScroll;
            }
            // The caret shows for 15 frames out of every 30, or steadily while a character is
            // pending, which is drawn in place of the caret.
            if (this.blinkTick / 15 % 2 == 0 || this.pendingChar.length() > 0) {
                if (this.pendingChar.length() > 0) {
                    g.setColor(0xA04000);
                    g.drawString(this.pendingChar, cursorX, y, 20);
                    cursorX += GameCanvas.fonts[0].stringWidth(this.pendingChar);
                } else {
                    // The caret is the 32-pixel-wide sheet cell at (128, 64), centred on cursorX.
                    g.setClip(cursorX - 16, y, 32, GameCanvas.fontHeights[0] < 64 ? GameCanvas.fontHeights[0] : 64);
                    g.drawImage(uiImage, cursorX - 16 - 128, y - 64, 20);
                }
            }
            // Once the caret gets within 68 pixels of the right edge, one more leading character
            // is hidden per frame. Together with the rule above, this keeps the caret between
            // mid-screen and the right edge.
            if (cursorX >= GameCanvas.screenWidth - 64 - 4) {
                ++this.textScroll;
            }
            // After 30 frames with no key press, the pending multi-tap character is committed,
            // which is why handleKey zeroes blinkTick on each digit.
            if (++this.blinkTick >= 30) {
                this.commitComposeChar();
            }
            // 20 is 0x14: left image 4 and right image 1 while editing.
            drawKeyHints(g, 20);
        } else if (!this.busy) {
            drawKeyHints(g, this.softKeyFlags);
        }
        if (this.bannerTicks > 0) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xFFFFFF);
            // Entry 10 of the current table is its name; the banner is right-aligned on the top
            // row and counts down once per frame.
            int width = GameCanvas.fonts[0].stringWidth(this.keyTables[this.keyTableIndex][10]);
            g.fillRect(GameCanvas.screenWidth - width, 0, width, GameCanvas.fontHeights[0]);
            g.setColor(0);
            g.drawString(this.keyTables[this.keyTableIndex][10], GameCanvas.screenWidth - width, 0, 20);
            --this.bannerTicks;
        }
        // Drawn last so it covers everything: a 1-pixel border box around a filled box centred on
        // the screen.
        if (!this.busy) return;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0x7A5E3F);
        String busyMsg = "Подождите...";
        int bmw = GameCanvas.fonts[0].stringWidth(busyMsg);
        int bmh = (GameCanvas.screenHeight - GameCanvas.fontHeights[0]) / 2;
        g.fillRect((GameCanvas.screenWidth - bmw) / 2 - 8, bmh - 8, bmw + 16, GameCanvas.fontHeights[0] + 16);
        g.setColor(0xBDE3FC);
        g.fillRect((GameCanvas.screenWidth - bmw) / 2 - 7, bmh - 7, bmw + 14, GameCanvas.fontHeights[0] + 14);
        g.setColor(0x404040);
        g.drawString(busyMsg, (GameCanvas.screenWidth - bmw) / 2, bmh, 20);
    }

    /**
     * The left image comes from the low nibble n, taken from the sheet row at y 128 and column 64
     * * (n - 1). The right image comes from the bits above, m = flags >> 4, taken from the row at
     * y 160 and column 64 * (m - 1). E.g. flags 35 give left column 128 and right column 64.
     */
    private static  void drawKeyHints(Graphics g, int skFlags) {
        if ((skFlags & 0xf) != 0) {
            g.setClip(0, GameCanvas.screenHeight - 32, 64, 32);
            g.drawImage(uiImage, -64 * ((skFlags & 0xf) - 1), GameCanvas.screenHeight - 160, 20);
        }
        if ((skFlags & 0xf0) != 0) {
            g.setClip(GameCanvas.screenWidth - 64, GameCanvas.screenHeight - 32, 64, 32);
            g.drawImage(uiImage, GameCanvas.screenWidth - 64 - 64 * ((skFlags >> 4) - 1), GameCanvas.screenHeight - 192, 20);
        }
    }

    /**
     * Corners come from the sheet's 64 by 64 block at the origin, one quadrant each. The top and
     * bottom edges are tiled from the cells at (64, 32) and (96, 32), 32 pixels at a time, with
     * the last tile clipped to the remaining width.
     */
    private void drawFrame(Graphics g, int x, int y, int contentW, int contentH) {
        g.setClip(x - 32, y - 32, 32, 32);
        g.drawImage(uiImage, x - 32, y - 32, 20);
        g.setClip(x + contentW, y - 32, 32, 32);
        g.drawImage(uiImage, x + contentW - 32, y - 32, 20);
        g.setClip(x - 32, y + contentH, 32, 32);
        g.drawImage(uiImage, x - 32, y + contentH - 32, 20);
        g.setClip(x + contentW, y + contentH, 32, 32);
        g.drawImage(uiImage, x + contentW - 32, y + contentH - 32, 20);
        for (int col = 0; col < contentW;) {
            int cw = Math.min(32, contentW - col);
            g.setClip(col + x, y - 32, cw, 32);
            g.drawImage(uiImage, col + x - 64, y - 64, 20);
            g.setClip(col + x, y + contentH, cw, 32);
            g.drawImage(uiImage, col + x - 96, y + contentH - 32, 20);
            col += 32;
        }
        // drawTiledBorder then fills the side edges and the interior.
        this.drawTiledBorder(g, x, y, contentW, contentH);
    }

    /**
     * Tiles only the rows inside the static box (contentY to contentY + contentHeight). Side edges
     * come from sheet cells (64, 0) and (96, 0) and the interior from (128, 32), in 32-pixel
     * tiles. A partial tile shows the top or left part of its cell.
     */
    private void drawTiledBorder(Graphics g, int x, int y, int contentW, int contentH) {
        int top = Math.max(y, ConsoleInputScreen.contentY);
        int bottom = Math.min(y + contentH, ConsoleInputScreen.contentY + ConsoleInputScreen.contentHeight);
        int tileH = bottom - top;
        int row = 0;
        while (row < tileH) {
            int rh = tileH - row < 32 ? tileH - row : 32;
            g.setClip(x - 32, row + top, 32, rh);
            g.drawImage(uiImage, x - 32 - 64, row + top, 20);
            g.setClip(x + contentW, row + top, 32, rh);
            g.drawImage(uiImage, x + contentW - 96, row + top, 20);
            int col = 0;
            while (col < contentW) {
                int cw = contentW - col < 32 ? contentW - col : 32;
                g.setClip(col + x, row + top, cw, rh);
                g.drawImage(uiImage, col + x - 128, row + top - 32, 20);
                col += 32;
            }
            row += 32;
        }
    }

    /**
     * Appends the pending character and ends composition; it does nothing while pendingDigit is
     * -1, so calling it twice appends only once.
     */
    private void commitComposeChar() {
        if (this.pendingDigit >= 0) {
            this.inputText = this.inputText + this.pendingChar;
            this.blinkTick = 0;
            this.pendingDigit = -1;
            this.pendingChar = "";
        }
    }

    /**
     * The loop lets a key be rewritten and dispatched again: FIRE on a BoxItem becomes the right
     * soft key through continue, and every other path returns.
     */
    public final void handleKey(int key) {
        while (true) {
        if (this.busy) return;
        int gameKey = -1;
        gameKey = Main.gameScreen.getGameAction(key);
        if (this.inputMode) {
            // The left soft key is backspace: it commits any pending character, then removes the
            // last one; e.g. composing b after a first gives ab, then a.
            if (key == GameCanvas.softKeyLeft) {
                this.commitComposeChar();
                int strLen = this.inputText.length();
                if (strLen > 0) this.inputText = this.inputText.substring(0, strLen - 1);
                return;
            }
            int digit = -1;
            // Key codes 48 to 57 are the keypad digits '0' to '9'.
            switch (key) {
                case 48: digit = 0; break;
                case 49: digit = 1; break;
                case 50: digit = 2; break;
                case 51: digit = 3; break;
                case 52: digit = 4; break;
                case 53: digit = 5; break;
                case 54: digit = 6; break;
                case 55: digit = 7; break;
                case 56: digit = 8; break;
                case 57: digit = 9; break;
                default: break;
            }
			/* Handle  keypad */
            if (digit >= 0) {
                // A new digit commits the previous character and starts at the first entry of its
                // table; the same digit again advances with wrap-around. E.g. in table 0, pressing
                // '2' gives a, b, c, then 2, and a fifth press gives a again.
                if (this.pendingDigit != digit) {
                    this.commitComposeChar();
                    this.charIndex = 0;
                    this.pendingDigit = digit;
                } else {
                    int len = this.keyTables[this.keyTableIndex][this.pendingDigit].length();
                    this.charIndex = (this.charIndex + 1) % len;
                }
                this.pendingChar = this.keyTables[this.keyTableIndex][this.pendingDigit].substring(this.charIndex, this.charIndex + 1);
                // Zeroing blinkTick restarts the 30-frame commit timeout and shows the pending
                // character at once.
                this.blinkTick = 0;
                return;
            }

            // '#' cycles the tables 0, 1, 2, 3, 0 and shows the new table's name for 100 frames;
            // without a return, the key then reaches the checks below.
            if (key == '#') {
                commitComposeChar();
                keyTableIndex = (keyTableIndex + 1) % keyTables.length;
                bannerTicks = 100;
                System.out.println("now inputState " + keyTableIndex);
            }

            // FIRE and the right soft key finish editing. RIGHT only commits the pending
            // character, so the next press of the same digit starts a new character.
            if (gameKey == Canvas.FIRE || gameKey == Canvas.RIGHT || key == GameCanvas.softKeyRight) {
                commitComposeChar();
                if (gameKey != Canvas.RIGHT) {
                    inputMode = false;
                    if (items != null) {
                        // The text goes back to where it was edited: a MaskedTextItem label, slot
                        // [2] of a legacy item, or, with no items, the console line handed to
                        // GameView with 0.
                        if (items[cursor] instanceof Item)
                            ((MaskedTextItem) items[cursor]).text = inputText;
                        else {
                            Object[] selectedItem = (Object[]) items[cursor];
                            selectedItem[2] = inputText;
                        }
                    }
                    else
                    {
                    	GameView.handleDebugCommand(0);
                        // Closes the overlay once the console text has been handed over.
                        active = false;
                    }
                }
            }
        } else {
            if (mode == 0) {
                // Scans from the item just above firstItem up to the cursor (or to the end when
                // nothing is selected) and keeps the last selectable item seen, the nearest one
                // above the cursor. If that item is above firstItem, it becomes the first item
                // drawn.
                if (gameKey == Canvas.UP) {
                    int searchEnd = this.cursor == -1 ? this.items.length : this.cursor;
                    int contentH = -this.itemOffset;
                    int i = this.firstItem - 1;
                    if (i < 0) i = 0;
                    int found = -1;
                    int compH = 0;
                    while (i < searchEnd && contentH <= this.contentHeight) {
                        int ityp;
                        if (items[i] instanceof Item) {
                            ityp = ((Item) items[i]).getKind();
                        } else {
                            Object[] ia = (Object[]) items[i];
                            ityp = ((int[]) ia[0])[0];
                        }
                        compH = itemHeight(items[i]);
                        System.out.println("Item " + i + " " + ityp + " " + compH);
                        if (ityp != 0 && ityp != 8) found = i;
                        if (i >= this.firstItem) contentH += compH;
                        ++i;
                    }
                    System.out.println("Found " + found + " " + this.firstItem + " " + this.itemOffset + " " + i + " " + contentH + " " + this.contentHeight + " " + searchEnd);
                    if (found != -1) {
                        this.cursor = found;
                        if (this.firstItem > this.cursor) {
                            this.firstItem = this.cursor;
                        }
                    } else if (i != -1) {
                        // With no selectable item above, the view scrolls up one font line; if the
                        // scanned heights reached the box height, the selection is cleared.
                        scrollBy(-GameCanvas.fontHeights[0]);
                        if (contentH >= this.contentHeight) {
                            this.cursor = -1;
                        }
                    }
                } else if (gameKey == Canvas.DOWN) {
                    // contentH ends as the bottom of the current item measured from the box top.
                    // The scan then looks for the next selectable item, adding the heights of the
                    // items it skips, while still inside the box.
                    int currentIdx = this.cursor == -1 ? this.firstItem : this.cursor;
                    int contentH = -this.itemOffset;
                    for (int i = this.firstItem; i <= currentIdx; ++i) {
                        contentH += itemHeight(items[i]);
                    }
                    int found = -1;
                    int compH = 0;
                    int i = currentIdx + 1;
                    while (i < this.items.length && contentH <= this.contentHeight) {
                        int ityp;
                        if (items[i] instanceof Item) {
                            ityp = ((Item) items[i]).getKind();
                        } else {
                            Object[] ia = (Object[]) items[i];
                            ityp = ((int[]) ia[0])[0];
                        }
                        compH = itemHeight(items[i]);
                        if (ityp != 0 && ityp != 8) {
                            found = i;
                            break;
                        }
                        contentH += compH;
                        ++i;
                    }
                    System.out.println("TMP " + found + " " + contentH + " " + this.contentHeight + " " + compH + " " + i);
                    if (found != -1) {
                        this.cursor = found;
                        // Scrolls line by line until the found item's bottom fits. E.g. contentH
                        // 200, compH 40, box 224 and a 16-pixel font: 240 exceeds 224, one scroll
                        // leaves 224, and the loop stops.
                        if (contentH + compH > this.contentHeight) {
                            do {
                                compH -= GameCanvas.fontHeights[0];
                                System.out.println("Now " + (contentH + compH));
                                scrollByLine();
                            } while (contentH + compH > this.contentHeight);
                        }
                    } else {
                        // With no selectable item in reach, the view scrolls one line, and a
                        // selection that scrolled above firstItem is dropped.
                        scrollByLine();
                        if (this.cursor < this.firstItem) this.cursor = -1;
                    }
                } else if (gameKey == Canvas.LEFT) {
                    if (this.cursor == -1) return;
                    if (items[this.cursor] instanceof Item) {
                        ((Item) this.items[this.cursor]).navigate(false);
                    } else {
                        Object[] op = (Object[]) this.items[this.cursor];
                        int[] opd = (int[]) op[0];
                        // Each cell of a kind 9 item takes 4 ints after the kind and height, so
                        // there are (length - 2) / 4 cells; e.g. length 14 gives 3 cells, subIndex
                        // 0 to 2.
                        if (opd[0] == 9 && ConsoleInputScreen.subIndex > 0) {
                            --ConsoleInputScreen.subIndex;
                        }
                    }
                } else if (gameKey == Canvas.RIGHT) {
                    if (this.cursor == -1) return;
                    if (items[this.cursor] instanceof Item) {
                        ((Item) this.items[this.cursor]).navigate(true);
                    } else {
                        Object[] op = (Object[]) this.items[this.cursor];
                        int[] opd = (int[]) op[0];
                        if (opd[0] == 9 && ConsoleInputScreen.subIndex < (opd.length - 2) / 4 - 1) {
                            ++ConsoleInputScreen.subIndex;
                        }
                    }
                } else if (key == GameCanvas.softKeyLeft && ((this.softKeyFlags & 2) != 0 || (this.softKeyFlags & 1) != 0)) {
                    // The left soft key reports -1 to the owner, chosen by runtime type; Screen
                    // owners also get the cursor index.
                    if (this.owner instanceof GameCanvas) {
                        Main.gameScreen.handleCommand(-1);
                    } else if (this.owner instanceof Screen) {
                        GameCanvas.loadingScreen.handleCommand(this.cursor, -1);
                    } else if (owner instanceof GameView) {
                        GameView.handleDebugCommand(-1);
                    }
                } else if (key == GameCanvas.softKeyRight && (this.softKeyFlags & 0x10) != 0) {
                    // The right soft key reports 0 in the same way.
                    if (this.owner instanceof GameCanvas) {
                        Main.gameScreen.handleCommand(0);
                    } else if (this.owner instanceof Screen) {
                        GameCanvas.loadingScreen.handleCommand(this.cursor, 0);
                    } else if (owner instanceof GameView) {
                        GameView.handleDebugCommand(0);
                    } 
                } else if (gameKey == Canvas.FIRE) {
                    if (this.cursor == -1) return;
                    if (items[this.cursor] instanceof Item) {
                        Item cur = (Item) items[this.cursor];
                        if (cur instanceof MaskedTextItem) {
                            MaskedTextItem mti = (MaskedTextItem) cur;
                            // A MaskedTextItem opens the editor with its own length limit and
                            // masking.
                            beginInput(mti.text, mti.maxChars, mti.masked);
                        } else if (cur instanceof BoxItem ) {
                            key = GameCanvas.softKeyRight;
                            continue;
                        }
                    } else {
                        Object[] fb = (Object[]) items[this.cursor];
                        int[] fbd = (int[]) fb[0];
                        if (fbd[0] == 1 || fbd[0] == 2 ||
                                fbd[0] == 6 || fbd[0] == 7) {
                            // Slot 2 becomes the initial text, so a legacy field's value must be a
                            // non-null String; beginInput reads its length.
                            startInput((String) fb[2], fbd[0]);
                        } else if (fbd[0] == 5) {
                            // Kind 5 is confirmed as if the right soft key had been pressed.
                            this.handleKey(GameCanvas.softKeyRight);
                        }
                    }
                }
            } else if (gameKey == Canvas.UP) {
                if (mode == 4) {
                    // Scrolls the console up one line, stopping at the oldest line.
                    --this.consoleTop;
                    if (this.consoleTop < 0) this.consoleTop = 0;
                    this.rebuildConsoleView();
                } else if (mode == 6) {
                    int perRow = ((Image) null).getWidth() / 0;
                    cursor -= perRow;
                    if (cursor < 0) cursor = 0;
                }
            } else if (gameKey == Canvas.DOWN) {
                if (mode == 4) {
                    System.out.println("scrollA was " + this.firstItem);
                    // Clamped so the last window stays full; e.g. 30 lines with 8 visible stop at
                    // 22.
                    ++this.consoleTop;
                    if (this.consoleTop > this.consoleLines.size() - this.visibleLines) {
                        this.consoleTop = this.consoleLines.size() - this.visibleLines;
                    }
                    if (this.consoleTop < 0) this.consoleTop = 0;
                    this.rebuildConsoleView();
                } else if (mode == 6) {
                    int perRow = ((Image) null).getWidth() / 0;
                    int maxRows = ((Image) null).getHeight() / 0;
                    cursor += perRow;
                    if (cursor >= perRow * maxRows) cursor = perRow * maxRows - 1;
                }
            } else if (mode == 4 && (key == GameCanvas.softKeyLeft || key == GameCanvas.softKeyRight)) {
                // In the console, either soft key jumps to the newest lines and drops focus, which
                // lets paint start shrinking the window again.
                this.consoleTop = this.consoleLines.size() - this.visibleLines;
                if (this.consoleTop < 0) this.consoleTop = 0;
                ConsoleInputScreen.active = false;
                this.rebuildConsoleView();
            } else if (gameKey == Canvas.LEFT) {
                if (mode == 6) {
                    ((Image) null).getWidth();
                    --cursor;
                    if (cursor < 0)
                        cursor = 0;
                }
            } else if (gameKey == Canvas.RIGHT) {
                if (mode == 6) {
                    int perRow = ((Image) null).getWidth() / 0;
                    int maxRows = ((Image) null).getHeight() / 0;
                    ++cursor;
                    if (cursor >= perRow * maxRows) cursor = perRow * maxRows - 1;
                }
            } else if (key == GameCanvas.softKeyLeft && ((this.softKeyFlags & 2) != 0 || (this.softKeyFlags & 1) != 0)) {
                // Outside the form, soft key results reach only a GameView owner.
                if (owner instanceof GameView) {
                    GameView.handleDebugCommand(-1);
                } 
            } else if (key == GameCanvas.softKeyRight && (this.softKeyFlags & 0x10) != 0) {
                if (owner instanceof GameView) {
                    GameView.handleDebugCommand(0);
                } 
            } else if (gameKey == Canvas.FIRE && mode == 6) {
                key = GameCanvas.softKeyRight;
                continue;
            }
        }
        return;
        }
    }

    /**
     * Turns a tap into a key code for handleKey. The bottom 32-pixel strip maps to the left soft
     * key, '8' and the right soft key by horizontal position. Above, below, left and right of the
     * box map to '2', '8', '4' and '6', and a tap inside the box selects and activates.
     */
    public final void handlePointer(int px, int py) {
        int cx;
        int cy;
        int cw;
        int ch;
        if (this.mode == 6) {
            cx = GameCanvas.screenWidth / 2 - ((Image) null).getWidth() / 2;
            cw = ((Image) null).getWidth();
            cy = GameCanvas.screenHeight / 2 - ((Image) null).getHeight() / 2;
            ch = ((Image) null).getHeight();
        } else {
            // Hit tests use the same static box geometry that paint draws.
            cx = ConsoleInputScreen.contentX;
            cw = ConsoleInputScreen.contentWidth;
            cy = ConsoleInputScreen.contentY;
            ch = ConsoleInputScreen.contentHeight;
        }
        System.out.println("y "+py +" "+GameCanvas.screenHeight);
        if (py > GameCanvas.screenHeight - 32) {
            if (px < 64) {
                this.handleKey(GameCanvas.softKeyLeft);
            } else if (px < GameCanvas.screenWidth - 64) {
                this.handleKey(56);
            } else {
                this.handleKey(GameCanvas.softKeyRight);
            }
            return;
        }
        if (py < cy) {
            this.handleKey(50);
            return;
        }
        if (py >= cy + ch) {
            this.handleKey(56);
            return;
        }
        if (px < cx) {
            this.handleKey(52);
            return;
        }
        if (px >= cx + cw) {
            this.handleKey(54);
            return;
        }
        // While the inline editor is open, taps inside the box do nothing.
        if (!this.inputMode) {
            if (this.mode == 0) {
                // Walks the drawn items, adding their heights, until one's bottom lies below the
                // tap; that item becomes the cursor. An Item subclass gets navigate with true for
                // the right half of the box, and a legacy item is activated with '5'.
                int top = ConsoleInputScreen.contentY;
                int i = this.firstItem;
                while (i < this.items.length && top < ConsoleInputScreen.contentY + ch) {
                    if (this.items[i] instanceof Item) {
                        top += ((Item) this.items[i]).getHeight();
                    } else {
                        Object[] item = (Object[]) this.items[i];
                        int[] id = (int[]) item[0];
                        if (id[0] == 0 || id[0] == 5) {
                            String[] lines = (String[]) item[2];
                            int j = i == this.firstItem ? this.itemOffset : 0;
                            while (j < lines.length && top < ConsoleInputScreen.contentY + ch) {
                                top += GameCanvas.fontHeights[0];
                                ++j;
                            }
                        } else if (id[0] == 3 || id[0] == 1 ||
                                id[0] == 7 || id[0] == 2 ||
                                id[0] == 6) {
                            top += GameCanvas.fontHeights[0];
                        } else if (id[0] == 8) {
                            Image img = (Image) item[2];
                            if (item[2] != null) {
                                top += img.getHeight();
                            } else {
                                top += GameCanvas.fontHeights[0];
                            }
                        }
                    }
                    if (py < top) {
                        cursor = i;
                        if (items[i] instanceof Item) {
                            ((Item) this.items[i]).navigate(px - cx >= cw / 2);
                        } else {
                            handleKey(53);
                        }
                        return;
                    }
                    ++i;
                }
            }
            // Taps below the last item, or outside mode 0, are sent as '5'.
            this.handleKey(53);
        }
    }

    /**
     * Cancel only clears the inline flag. OK stores the TextBox text back into the selected field,
     * or with no form passes 0 to GameView. Both return to the game canvas in full screen mode,
     * and any other command is ignored.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == this.cancelCommand) {
            inputMode = false;
        } else if (c == this.okCommand) {
            // cursor must still index the field that started editing, since the text is written
            // back there.
            inputText = textBox.getString();
            if (items != null) {
                if (items[cursor] instanceof Item)
                    ((MaskedTextItem) items[cursor]).text = inputText;
                else {
                    Object[] selectedItem = (Object[]) items[cursor];
                    selectedItem[2] = inputText;
                }
            } else {
                GameView.handleDebugCommand(0);
            }
        } else return;
        Main.display.setCurrent(Main.gameScreen);
        Main.gameScreen.setFullScreenMode(true);
    }

    private void scrollByLine() {
        // One step equals one line of font 0.
        scrollBy(GameCanvas.fontHeights[0]);
    }

    /**
     * A negative delta reduces itemOffset: at the top it is clamped to 0; otherwise the view steps
     * back one item and adds that item's height rounded down to whole font lines (e.g. 40 pixels
     * with a 16-pixel font adds 32). A positive delta moves to the next item once the offset
     * reaches the current item's height, then measures the bottom of the drawn content. If that
     * bottom ends above the box bottom, the loop runs again with the negative gap, so the last
     * item rests on the box bottom.
     */
    private void scrollBy(int delta) {
        int scrollHeight = delta;
        while (true) {
            System.out.println("scrollA=" + this.firstItem + " scrollB=" + this.itemOffset + ", scroll " + scrollHeight);
            this.itemOffset += scrollHeight;
            if (scrollHeight < 0) {
                if (this.firstItem == 0 && this.itemOffset < 0) {
                    this.itemOffset = 0;
                } else if (this.firstItem > 0 && this.itemOffset < 0) {
                    --this.firstItem;
                    this.itemOffset += itemHeight(items[this.firstItem]) / GameCanvas.fontHeights[0] * GameCanvas.fontHeights[0];
                }
                break;
            }
            int currentItemHeight = itemHeight(items[this.firstItem]);
            if (this.firstItem < this.items.length - 1 && this.itemOffset >= currentItemHeight) {
                this.itemOffset = 0;
                ++this.firstItem;
            }
            int bottom = ConsoleInputScreen.contentY - this.itemOffset;
            for (int i = this.firstItem; i < this.items.length && bottom < ConsoleInputScreen.contentY + ConsoleInputScreen.contentHeight; ++i) {
                bottom += itemHeight(this.items[i]);
            }
            if (ConsoleInputScreen.contentY + ConsoleInputScreen.contentHeight <= bottom) break;
            scrollHeight = bottom - ConsoleInputScreen.contentY - ConsoleInputScreen.contentHeight;
        }
    }

    /**
     * Breaks text into lines no wider than maxWidth in font 0: '\n' ends a line, '\r' is dropped,
     * and an overlong line is split after its last space, or before its last character when it has
     * none. E.g. with 6-pixel characters and width 24, "ab cde" becomes "ab " and "cde", the space
     * staying on the first line.
     */
    public static String[] wrapText(String input, int maxWidth) {
        Vector lines = new Vector();
        int length = input.length();
        char[] chars = input.toCharArray();
        StringBuffer currentLine = new StringBuffer();
        int lastSpacePos = 0;
        for (int i = 0; i < chars.length; ++i) {
            if (chars[i] == '\n') {
                lines.addElement(currentLine.toString());
                currentLine = new StringBuffer();
            } else {
                if (chars[i] != '\r') {
                    currentLine.append(chars[i]);
                }
                if (chars[i] == ' ') {
                    lastSpacePos = currentLine.length();
                }
                if (GameCanvas.fonts[0].stringWidth(currentLine.toString()) > maxWidth) {
                    if (lastSpacePos == 0) {
                        lastSpacePos = currentLine.length() - 1;
                    }
                    lines.addElement(currentLine.toString().substring(0, lastSpacePos));
                    currentLine = new StringBuffer(currentLine.toString().substring(lastSpacePos));
                    lastSpacePos = 0;
                }
            }
        }
        // Adds the last partial line; empty input yields one empty string, so callers always get
        // at least one line.
        if (currentLine.length() > 0 || lines.size() == 0) {
            lines.addElement(currentLine.toString());
        }
        String[] result = new String[lines.size()];
        int resultLen = lines.size();
        for (int i = 0; i < resultLen; ++i) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Primary reports -2 and secondary -3. Owners other than GameCanvas and Screen are
     * ignored.
     */
    public final void handleAction(boolean primary) {
        // Screen owners also receive the cursor index so they know which item was active.
        if (this.owner instanceof GameCanvas) {
            Main.gameScreen.handleCommand(primary ? -2 : -3);
            return;
        }
        if (this.owner instanceof Screen) {
            GameCanvas.loadingScreen.handleCommand(this.cursor, primary ? -2 : -3);
        }
    }
}
