/*
 * UiScreen draws modal overlays on top of the game canvas and handles their input. The overlays
 * are a scrolling item list, a message console, an image or cell picker, an inventory grid and a
 * 3x3 map of loaded tiles, plus a text input line and a status strip. Each show or open method
 * calls reset, sets mode and flags, and sets the static active and dirty flags. paint then draws
 * by mode, while handleKey and handlePointer change selection and scroll and pass soft-key
 * commands to menuScreen or gameScreen depending on the owner's type. Asynchronous loads return
 * through onObjectLoaded, which takes the same instance lock as paint, rebuildConsole and
 * loadMapTiles.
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

/**
 * Implements LoadCallback so ObjectLoader can hand back map tiles and list images through
 * onObjectLoaded, and CommandListener so the native TextBox reports OK and Cancel through
 * commandAction.
 */
public final class UiScreen implements LoadCallback, CommandListener {

	/**
	 * When true, startEditText opens a full-screen TextBox; when false, it switches to the
	 * in-canvas multi-tap editor that handleKey and paint drive.
	 */
	public static boolean useNativeEditor=true;
	private TextBox edBox;
	/**
	 * Both commands are attached to each TextBox, and commandAction tells them apart by identity.
	 */
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command cancelCommand = new Command("Отмена", Command.SCREEN, 2);
	
	/**
	 * Each element is Object[]{Integer color, String line} holding one wrapped line; appendConsole
	 * keeps only the newest 50.
	 */
	private Vector messages = new Vector();
	/**
	 * Shared sprite sheet. Every frame piece, icon, cursor and bar is cut out of it by setting a
	 * clip and drawing the whole sheet at an offset.
	 */
	public static Image uiImage;
	/**
	 * While set, handleKey ignores all keys, paint hides the soft-key icons and draws a wait box;
	 * reset clears it.
	 */
	public boolean busy=false;
	
	/**
	 * Its runtime type decides where soft-key commands go: a MenuCanvas owner reaches menuScreen,
	 * a GameCanvas2 owner reaches gameScreen, and other owners get nothing.
	 */
	private Object owner;
	/**
	 * Static flags set by open, showImage, showGift and showMap and cleared by reset; the console
	 * soft keys clear active as well.
	 */
	static boolean active = false;
	static boolean dirty = false;
	/**
	 * Selects what paint and handleKey do: 0 item list, 4 console, 6 image, 8 inventory, 10 map.
	 */
	int mode;
	private String title = null;
	/**
	 * Index of the highlighted part inside the selected strip item (kind 9); it is static and
	 * reset sets it back to 0.
	 */
	private static int selectedSub=0;
	/**
	 * The character the current digit key is cycling through; commitComposing appends it to
	 * inputText.
	 */
	private String composingText = new String();
	private String inputText = new String();
	/**
	 * -1 means no list item is selected. Mode 6 uses it as a cell index and mode 8 as an inventory
	 * slot or equipment slot.
	 */
	public int selectedIndex;
	/**
	 * Bit 1 or bit 2 shows a left soft-key icon (bit 1 wins) and enables that key; bit 4 does the
	 * same for the right soft key.
	 */
	private int flags;
	private boolean inputMode = false;
	/**
	 * Paint frames since the last key press in the in-canvas editor. The caret blinks with a
	 * 30-frame period, and a pending character commits at 30.
	 */
	private int counter;
	private static Image contentImage;
	/**
	 * Number of leading characters of inputText left off the input line so the caret stays on
	 * screen.
	 */
	private int textOffset;
	/**
	 * Index into messages of the first console line on view.
	 */
	private int consoleScroll;
	/**
	 * -1 shows the image free-scrolling; any other value splits the image into square cells of
	 * this many pixels for selection.
	 */
	private int cellSize;

	/**
	 * Loads the sprite sheet only on the first construction. A load failure is swallowed and
	 * leaves uiImage null.
	 */
	UiScreen() {
		try {if (uiImage == null)
			uiImage = Image.createImage("/img/ui.png");
		} catch (Exception e) {}
	}

	/* Stuff that relies on screen size */

	final void layoutWidth(int borderSize) {
		// The list width is four fifths of the screen width, with the width capped at 500: a 240
		// px screen gives (240<<2)/5 = 192.
		int iconSize = GameCanvas.screenWidth>500?500:GameCanvas.screenWidth;
		contentW = (iconSize<<2)/5;
	}

	/**
	 * Kinds 0 and 5 are as tall as their wrapped lines (3 lines at 14 px give 42), kind 9 stores
	 * its own pixel height in ci[1], and every other kind takes one line.
	 */
	private static int itemHeight(Object item0) {
		Object[] item = (Object[])item0;
		int[] ci = (int[]) item[0];
		if (ci[0] == 0 || ci[0] == 5) {
			String[] p = (String[]) item[2];

			return p.length * GameCanvas.lineHeights[0];
		} else if (ci[0] == 9) {
			return ci[1];
		} else
			return GameCanvas.lineHeights[0];
	}

	/**
	 * Always opens without a title and with flags 6, which shows the left icon for bit 2 and
	 * enables the right soft key.
	 */
	final void setMenu(Object ref, int[] id, String[] text, int flags) {
		setMenuItems(ref, null, id, text, 6);
	}

	/**
	 * Builds one item per id, with text[i] as its content. Ids 0, 5 and 3 become text, block and
	 * option items; any other id goes to createTypedItem, which returns null unless the id is 1,
	 * 2, 6 or 7.
	 */
	final void setMenuItems(Object listener, String title, int[] id,
			String[] text, int flags) {
		Object[] list = new Object[id.length];
		for (int i = 0; i < id.length; i++) {
			if (id[i] == 0) {
				list[i] = createTextItem("", text[i], 0);
			} else if (id[i] == 5)
				list[i] = createBlockItem("", text[i]);
			else if (id[i] == 3)
				list[i] = createOptionItem("", text[i], 0);
			else
				list[i] = createTypedItem(id[i], "", text[i]);
			
			System.out.println("Adding menu item "+id[i]+" "+text[i]);
		}
		open(listener, title, list, flags);
	}

	/**
	 * Resets state, then totals the item heights, preselects the first selectable item and centres
	 * the frame on screen.
	 */
	final void open(Object ref, String title, Object[] items, int flags) {
		reset();
		this.owner = ref;
		this.mode = 0;
		this.title = title;
		this.flags = flags;
		this.items = (items);
		this.scrollA = 0;
		this.scrollB = 0;
		this.contentH = 0;
		// Image items take the first branch below, so the preselected item is the first one whose
		// kind is neither 0 nor 8.
		selectedIndex = -1;
		// Running height up to and including the preselected item, used to check that the item is
		// visible at first.
		int height2 = 0;
		for (int i = 0, n = items.length; i < n; i++) {
			Object[] o = (Object[])items[i];
			int[] ci = (int[]) o[0];
			contentH += itemHeight(items[i]);
			// An image item asks ObjectLoader for its picture by the id kept in ci[1]; the item
			// shows a placeholder until the picture arrives.
			if (ci[0] == 8)
				ObjectLoader.requestLoad(24, ci[1], ci[1], GameCanvas.dialogs);
			else if (selectedIndex == -1 && ci[0] != 0) {
				selectedIndex = i;
				height2 = contentH;
			}
		}
		// Keeps the frame 48 px shorter than the screen: on a 320 px screen, a list 400 px tall is
		// cut to 272 px and then scrolls.
		if (contentH >= GameCanvas.screenHeight-16 * 3)
			contentH = GameCanvas.screenHeight - 48;
		// If the preselected item would end below the visible part, nothing is preselected, and
		// the user has to scroll to it first.
		if (height2 > contentH)
			selectedIndex = -1;

		// contentW must already be set by layoutWidth, or the frame is centred with a width of
		// zero.
		this.contentY = (GameCanvas.screenHeight - contentH) / 2;
		this.contentX = (GameCanvas.screenWidth - contentW) / 2;

		active = true;
		dirty = true;
	}

	/**
	 * Every entry becomes a plain text item. paintList uses state[i] as that item's text colour.
	 */
	final void setOptions(Object ref, String title, int[] id, int[] state,
			String[] text, int flags) {
		Object[] list = new Object[id.length];
		for (int i = 0; i < id.length; i++)
			list[i] = createTextItem("", text[i], state[i]);
		open(ref, title, list, flags);
	}

	/**
	 * One black, unselectable text item; flags 4 shows and enables only the right soft key.
	 */
	final void showMessage(final Object owner, final String title,
			final String message) {
		setOptions(owner, title, new int[1], new int[1],
				new String[] { message }, 4);
	}

	/**
	 * Console mode uses one-element icon and text arrays whose entries start as null, so the icon
	 * row draws nothing. The view starts at the newest lines.
	 */
	final void showConsole(int kind) {
		reset();
		icons = new int[1];
		msg = new String[1];
		// Puts the last scrollHeight messages on view; with 20 messages and 8 lines shown, the
		// view starts at message 12.
		consoleScroll = messages.size() - scrollHeight;
		if (consoleScroll < 0)
			consoleScroll = 0;
		flags = 0;
		dirty = true;
		mode = 4;
	}

	/**
	 * Centres the image vertically; handlePointer and the cell grid in paint use this contentY.
	 */
	final void showImage(Object owner, Image image, int cellSize, int flags) {
		reset();
		this.owner = owner;
		contentImage = image;
		this.cellSize = cellSize;
		mode = 6;
		contentY = (GameCanvas.screenHeight - image.getHeight()) / 2;
		this.flags = flags;
		active = true;
		dirty = true;
	}

	final void showImage(Object owner, Image image, int cellSize) {
		showImage(owner, image, cellSize, 6);
	}

	/**
	 * Opens the inventory with the grid focused (subMode 2) on slot 0. A takeable inventory sets
	 * gift to -1, which changes the action label and stops UP and DOWN from cycling actions.
	 */
	final void showGift(Object owner, boolean takeable) {
		reset();
		this.owner = owner;
		this.scrollA = 0;
		subMode=2;
		gift=takeable?-1:0;
		selectedIndex=0;
		this.flags = 6;
		mode = 8;
		active = true;
		dirty = true;
	}

	/**
	 * Works only when a player exists. scrollA and scrollB become the tile column and row, with a
	 * tile spanning 16 cells: cellX 50 gives (50-16)/16 = 2.
	 */
	final void showMap() {
		if (GameCanvas2.player == null)
			return;
		System.out.println("Map");
		mode = 10;

		flags = 4;
		scrollA = (GameCanvas2.cellX - 16) / 16;
		if (scrollA < 0)
			scrollA = 0;

		scrollB = (GameCanvas2.cellY - 16) / 16;
		if (scrollB < 0)
			scrollB = 0;
		reloadTiles();

		active = true;
		dirty = true;
	}

	/**
	 * Starts a fresh empty 3x3 grid and requests all nine tiles. onObjectLoaded places each
	 * arrival against the current scroll, so an arrival for an old position lands elsewhere or is
	 * dropped.
	 */
	private void reloadTiles() {
		this.mapTiles = new Image[3][3];
		loadMapTiles();
	}

	/**
	 * With no list open this returns the edited text. A strip item returns the name of its
	 * selected part from o[3]; any other item returns its title o[1].
	 */
	final String getItemText(int index) {
		if (items == null)
			return inputText;
		Object[] o = (Object[])items[index];
		int[] ci = (int[]) o[0];
		if (ci[0] == 9) {
			String[] part=(String[]) o[3];
			return part[selectedSub];
		} else
			return (String) o[1];
	}

	/**
	 * An option item stores value/label pairs, and this returns the value at the even index: with
	 * {"a","A","b","B"} and ci[1]=1 it returns "b". Editable items return their string; text and
	 * image items return null.
	 */
	final String getInputValue(int index) {
		if (items == null)
			return inputText;
		Object[] o = (Object[])items[index];
		int[] ci = (int[]) o[0];
		if (ci[0] == 3) {
			System.out.println("UI.getInput "+((String[])o[2])[ci[1] << 1]);
			return ((String[])o[2])[ci[1] << 1];
		} else if (ci[0] != 0 && ci[0] != 8) {
			System.out.println("UI.getInput "+o[2]);
			return (String)o[2];
		} else
			return null;
	}

	final void selectItem(int index) {
		this.selectedIndex = index;
	}

	/**
	 * Editing is started from outside only while the console is shown, with type 1 and its
	 * 80-character limit.
	 */
	final void startEditText(String inputText) {
		if (this.mode != 4) return;
		startEditText(inputText, 1);
	}

	/**
	 * type is the item kind: 7 allows 2048 characters, 6 allows 200 and the others 80, while 2
	 * opens a password field.
	 */
	private void startEditText(String inputText, int type) {
		System.out.println("Size "+inputText.length());
		// In the native path inputText stays null until commandAction reads the box on OK.
		this.inputText = null;
		if (useNativeEditor) {
		edBox=null;
		System.out.println("input "+type+" "+inputText.length());
		int maxLen=type==7?2048:(type==6?200:80);
		// MIDP TextBox throws IllegalArgumentException when the initial text is longer than its
		// maximum size, so the text is cut to fit first.
		if (inputText.length() > maxLen)
			inputText = inputText.substring(0, maxLen);
		edBox=new TextBox("Редактирование",
				inputText, 
				maxLen, type==2?TextField.PASSWORD:0);
		edBox.addCommand(okCommand);
		edBox.addCommand(cancelCommand);
		edBox.setCommandListener(this);
		// The TextBox replaces the canvas on the display; commandAction brings the canvas back.
		Main.display.setCurrent(edBox);
		} else {
		// In-canvas editing: from here on, paint draws the input line and handleKey feeds digits
		// to the multi-tap logic.
		active=true;
		this.inputText = inputText;
		inputMode = true;
		this.counter = 0;
		this.textOffset=0;
		}
	}

	/**
	 * Wraps the text to the screen width minus 2 and widens the visible window by the number of
	 * new lines, up to consoleLines. If the last line was on view, the view follows the new tail.
	 */
	public final void appendConsole(String text, int color) {
		String[] s = wrapText(text, GameCanvas.screenWidth - 2);
		scrollHeight += s.length;
		if (scrollHeight>GameCanvas.consoleLines) scrollHeight=GameCanvas.consoleLines;
		boolean scroll = false;
		// True when the view already reaches the last message, so the new lines should scroll into
		// view.
		if (consoleScroll >= messages.size()-scrollHeight) {
			scroll=true;
		}
		
		for (int i = 0; i < s.length; i++) {
			messages.addElement(
				new Object[]{
					new Integer(color),
					s[i]});
		}
		// Only the newest 50 lines are kept. When the view is not following the tail,
		// consoleScroll drops by one per removed line, down to 0, so the same lines stay in view.
		while (messages.size()>50) {
			messages.removeElementAt(0);
			if (!scroll && consoleScroll > 0) consoleScroll--;
		}
		if (scroll) {
			consoleScroll = messages.size() - scrollHeight;
			if (consoleScroll < 0) consoleScroll = 0;
		}
		// Restarts paint's fade timer, so the window keeps its height for another 250 frames.
		scrollTicks = 0;
		rebuildConsole();
	}
	/**
	 * Number of console lines shown. It grows with appended text and shrinks one line at a time as
	 * paint fades the overlay.
	 */
	private int scrollHeight = 0;
	/**
	 * Copies a window of at most scrollHeight lines starting at consoleScroll into the arrays that
	 * paint reads, under paint's lock, so paint never meets a line not copied yet.
	 */
	private synchronized void rebuildConsole() {
		// Shows at most scrollHeight lines: 50 messages, consoleScroll 45 and scrollHeight 8 give
		// 5 lines.
		int height = messages.size() - consoleScroll;
		if (height > scrollHeight) height = scrollHeight;
		consoleText = null;
		consoleText = new String[height];
		consoleColors = null;
		consoleColors = new int[height];
		for (int i = 0; i < height; i++) {
			Object[] o;
			o = (Object[]) messages.elementAt(i + consoleScroll);
			consoleColors[i] = ((Integer) o[0]).intValue();
			consoleText[i] = (String) o[1];
		}
	}

	/**
	 * cursorImg picks a 16 px icon from an 8-column grid in uiImage. The text sits to its right
	 * under the status strip; state is not read.
	 */
	final void setHint(int state, int cursorImg, String text) {
		this.cursorImg = cursorImg;
		this.cursorText = text;
	}

	/**
	 * State 0 stores a percentage shown as text. States 1 and 2 turn a percentage into a bar width
	 * out of 64 px, since value<<4<<2 is value*64: 50 gives 3200/100 = 32.
	 */
	final void setProgress(int state, int value) {
		if (state == 0) this.progress = value;
		else if (state == 1) this.progress2 = (value<<4<<2)/100;
		else if (state == 2) this.progress3 = (value<<4<<2)/100;
		System.out.println("setValue "+state+" "+value);
	}

	/**
	 * Drops the items, clears selection, scroll, input mode, hint text, title and map tiles, and
	 * clears active and dirty; every open method calls this first.
	 */
	final void reset() {
		try {
		busy=false;
		if (items != null) {
			for (int i = 0, n = items.length; i < n; i++) {
				items[i] = null;
			}
			items = null;
		}
		selectedIndex = 0;
		scrollA = 0;
		scrollB = 0;
		inputMode = false;
		textOffset=0;
		// contentH is set very large so the clamping in paintBox leaves the frames of modes
		// without a list height almost uncut.
		cursorText=null; contentH=10000; title=null; mapTiles=null;
		selectedSub = 0;
		active = false;dirty=false;} catch (Exception e) {e.printStackTrace();}
	}

	final void resetProgress() {
		this.progress = this.progress2 = this.progress3 = 0;
	}

	/**
	 * Requests a load for each grid slot that is still empty; the grid is square, so one length
	 * serves both loops.
	 */
	private synchronized void loadMapTiles() {
		for (int y = 0; y < mapTiles.length; y++) {
			for (int x = 0; x < mapTiles.length; x++) {
				if (mapTiles[y][x] == null) {
					// The same packed value is passed as both ids; onObjectLoaded unpacks it to find the
					// grid slot.
					int index = ((scrollA + x) & 65535) | (((scrollB + y) & 65535) << 12);
					ObjectLoader.enqueueLoad(31, index, index, this, this);
				}
			}
		}
	}

	/**
	 * Paints in layers: console overlay at the bottom, status strip, content for the current mode,
	 * input line or soft-key icons, key-layout hint, and wait box last. It shares the instance
	 * lock with rebuildConsole and onObjectLoaded, so console arrays and tiles never change
	 * mid-frame.
	 */
	public final synchronized void paint(Graphics scr) {
		scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		scr.setFont(GameCanvas.fonts[0]);
		int lineHeight=16;
		// hi starts at the height of the soft-key row (line height, at least 16) when that row is
		// in use, so the console is drawn above it.
		int hi=inputMode||flags!=0?(GameCanvas.lineHeights[0]<16?16:GameCanvas.lineHeights[0]):0;
		if (consoleText != null) {
			if (consoleText.length != 0) {
				// The console background is grey while the console is open and focused, and white
				// when it only shows as a fading overlay.
				scr.setColor(
						mode==4 && active && !inputMode?0xd0d0d0:0xffffff);
				hi += consoleText.length * GameCanvas.lineHeights[0];
				scr.fillRect(0,
						GameCanvas.screenHeight - hi, GameCanvas.screenWidth,
						hi);
				int y = GameCanvas.screenHeight - hi;
				for (int i = 0; i < consoleText.length; i++) {
					scr.setColor(consoleColors[i]);
					if (consoleText[i] == null) {
						System.out.println("Null console item");
						try {Thread.sleep(10000);} catch (Exception e) {}
					}
					scr.drawString(consoleText[i],
							 1, y,
							Graphics.LEFT | Graphics.TOP);
					y += GameCanvas.lineHeights[0];

				}
			}
			// An open console grows to consoleLines. Otherwise, every 250 frames the oldest
			// overlay line is dropped, so messages fade out of view.
			if (mode == 4 && active && !inputMode) {
				if (scrollHeight!=GameCanvas.consoleLines){
					scrollHeight=GameCanvas.consoleLines;
					consoleScroll = messages.size() - scrollHeight;
					if (consoleScroll < 0) consoleScroll = 0;
					rebuildConsole();
				}
			} else if (scrollHeight>0) {
				scrollTicks++;
				if (scrollTicks>=250) {
				scrollHeight--;
				consoleScroll++;
				scrollTicks=0;
				rebuildConsole();
				}
			}
		}
		// A titled list and the inventory draw their own headings, so the status strip is skipped
		// for them.
		if (title !=null || mode==8);
		else {
		// Each bar is a 4 px row whose clip width is the bar value (0 to 64), showing that much of
		// the bar graphic in uiImage.
		scr.setClip(GameCanvas.screenWidth - lineHeight * 5, 0, progress2, 4);
		scr.drawImage(uiImage, GameCanvas.screenWidth - 16 * 9, -48,
				Graphics.LEFT | Graphics.TOP);
		scr.setClip(GameCanvas.screenWidth - lineHeight * 5, 4, progress3, 4);
		scr.drawImage(uiImage, GameCanvas.screenWidth - 16 * 9, -48,
				Graphics.LEFT | Graphics.TOP);
		scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		scr.setColor(0x000000);
		if (this.progress != 0)
			scr.drawString(progress + "%", lineHeight, 0, Graphics.LEFT
					| Graphics.TOP);
		int time = 0;
		// Shows the seconds left until GameCanvas2.timerDeadline, measured in seconds since the epoch,
		// while it is not negative.
		if ((time = GameCanvas2.timerDeadline - (int) (System.currentTimeMillis() / 1000)) >= 0) {
			scr.drawString(time + "", GameCanvas.screenWidth, lineHeight, Graphics.RIGHT | Graphics.TOP);
		}
		// Picks icon cursorImg from the 8-column grid: icon 10 is column 2, row 1, so the sheet is
		// drawn at x -32, y 0 behind the clip at (0,16).
		if (cursorText != null) {
			scr.setClip(0, 16, 16, 16);
			scr.drawImage(uiImage, -16 * (cursorImg % 8), 16 - 16
					* (cursorImg / 8), Graphics.LEFT | Graphics.TOP);
			scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			scr.drawString(cursorText, lineHeight, lineHeight, Graphics.LEFT
					| Graphics.TOP);
		}
		}
		if (mode == 0) {
			paintList(scr);
		} else if (mode == 4) {
			scr.setColor(0x000000);
			// Offset that centres the font inside a 16 px icon row.
			int d2 = (lineHeight-GameCanvas.lineHeights[0])/2;
			if (top != null) {
				scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				scr.drawString(top, GameCanvas.screenWidth / 2, GameCanvas.screenHeight /2 - lineHeight*2,
					 Graphics.HCENTER | Graphics.TOP);
			}
			int y=lineHeight;
			for (int i = 0; i < msg.length; i++) {
				if (msg[i] != null) {
					scr.setClip(0, y, lineHeight, lineHeight);
					scr.drawImage(uiImage, -lineHeight * (icons[i] % 8),
							y - lineHeight * (icons[i] / 8),
							Graphics.LEFT | Graphics.TOP);
					scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
					scr.drawString(msg[i], (lineHeight + 2), y + d2, Graphics.LEFT
							| Graphics.TOP);
					y += lineHeight;
				}
			}
			{
				// Draws an 8x8 piece of the sheet at the exact screen centre.
				int x1 = (GameCanvas.screenWidth - (lineHeight/2)) / 2, y2 = (GameCanvas.screenHeight - (lineHeight / 2)) / 2;
				scr.setClip(x1, y2,(lineHeight/2), (lineHeight/2));
				scr.drawImage(uiImage, x1- lineHeight * 5 / 2, y2- lineHeight,
						Graphics.LEFT|Graphics.TOP);
				// Devices with a pointer get an extra 32x16 icon at the top right.
				if (Main.gameEngine.hasPointerEvents()) {
				int w = GameCanvas.screenWidth - 32;
				scr.setClip(w, 16, 32, 16);
				scr.drawImage(uiImage, w, -16, Graphics.LEFT|Graphics.TOP);
				}
			}
		} else if (mode==6) {
			int xx=0, yy=0;
			// Free mode centres the image and shifts it by the scroll offsets; cell mode paints
			// one frame row per cell row and highlights the selected column in the selected row.
			if (cellSize==-1) {
				xx = (GameCanvas.screenWidth - contentImage.getWidth()) / 2 - scrollA;
				yy = (GameCanvas.screenHeight - contentImage.getHeight()) / 2 - scrollB;
				drawFrame(scr, xx, yy, contentImage.getWidth(), contentImage.getHeight());
				paintFrame(scr, xx, yy, contentImage.getWidth(), contentImage.getHeight(), -1);
			} else {
				// n columns and n2 rows of cells; selectedIndex/n is the row and selectedIndex%n
				// the column.
				int n = contentImage.getWidth()/cellSize;
				int n2 = contentImage.getHeight()/cellSize;
				xx = (GameCanvas.screenWidth - n*cellSize)/2;
				yy = contentY;
				drawFrame(scr, xx, yy, contentImage.getWidth(), contentImage.getHeight());
				for (int i = 0; i < n2; i++) {
				paintFrame(scr, xx, yy + i*cellSize, contentImage.getWidth(), cellSize, 
						(selectedIndex/n==i)?(selectedIndex%n):-1);
				}
			}
			scr.setClip(0,0,GameCanvas.screenWidth, GameCanvas.screenHeight);
			scr.drawImage(contentImage, xx, yy, Graphics.LEFT|Graphics.TOP);
		} else if (this.mode == 8) {
			// inventory
			scr.setFont(GameCanvas.fonts[0]);
			// The inventory is 96 px wide, which is six 16 px slots. Four rows of slots start 32
			// px below the top, so 24 slots are visible at once.
			int screenWidth=96;
			int screenX=(GameCanvas.screenWidth/2) - (screenWidth/2);
			int screenY=(GameCanvas.screenHeight - 96)/2;
			int ml=GameCanvas.lineHeights[0];
			// The action panel height is the line height raised to the next multiple of 8, plus 8
			// more when it already is one: 13 gives 16, 16 gives 24.
			int screenHeight=(ml)+(8-(ml%8));
			drawFrame(scr, screenX, screenY, 
					screenWidth, 96+(subMode>=3?screenHeight:0));
			String text = "Пусто";
			int xx = (GameCanvas.screenWidth - 96) / 2;
			int yy = (screenY + 32);
			int items=GameCanvas.gameScreen.inventory.size();
			int itemNum=24;
			// Keeps the grid selection valid and visible. An empty inventory moves focus to the
			// equipment pair; with 24 slots visible, selection 30 and scrollA 0 set scrollA to 7.
			if (subMode==2) {
				if (items==0) {subMode=1;} else
				if(selectedIndex>=GameCanvas.gameScreen.inventory.size())
				selectedIndex=GameCanvas.gameScreen.inventory.size()-1; else
				if (selectedIndex>=scrollA+itemNum){
				scrollA=selectedIndex-itemNum+1;
				} else if (selectedIndex<scrollA) scrollA=selectedIndex;
			}
			// items now counts the slots drawn from scrollA on, at most 24.
			items-=scrollA;
			if (items>itemNum) items=itemNum;
				for (int i=0;i<4;i++) {
					// A row gets the highlight only when the grid has focus and the selection
					// falls in that row; the column is the selection modulo 6.
					this.paintBox(scr, screenX, screenY+((i+2)<<4), 96, 16, subMode<2?-1:(((selectedIndex-scrollA)/6)==i?(selectedIndex-scrollA)%6:-1), 16);
				}
			for (int i = 0; i < items; i++) {
				int itemID=i+scrollA;
				// Slots fill rows of six from the left: visible slot 7 sits in column 1 of row 1.
				int x = xx + ((i%6) << 4), y = yy + (16 * (i/6));
				scr.setClip(x, y, 16, 16);
				// Each inventory entry is Object[]{int[] with the count at [1], name, icon}. The
				// selected entry's name and count become the heading, and the count caps amount.
				Object[] siArray = (Object[]) GameCanvas.gameScreen.inventory.elementAt(itemID);
				int[] si=(int[]) siArray[0];
				if (subMode>=2 && itemID == selectedIndex) {
					if (subMode==3 && amount>si[1]) amount=si[1];
					text = siArray[1] + " ("+si[1]+")";
				}
				
				scr.drawImage((Image) siArray[2], x+8, y+8, 
						Graphics.VCENTER|Graphics.HCENTER);
			}
			// Amount panel under the grid. gift -1 shows the gift label, otherwise the label at
			// index gift; the amount is shown unless gift is 1.
			if (subMode==3) {
					int state=gift;
					this.paintFrame(scr, screenX, screenY+96, screenWidth, screenHeight, 
							Integer.MAX_VALUE);
				scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				String[] giftText = new String[] {"Использ.", "Одеть", "Выбросить"};
				scr.setColor(0x8000);
				scr.drawString(state==-1?"Сделать подарок":giftText[state],
						screenX+1, screenY+96+((screenHeight-GameCanvas.lineHeights[0])/2), Graphics.LEFT|Graphics.TOP);
				if (state!=1) scr.drawString(""+amount,
						screenX+screenWidth-1, screenY+96+((screenHeight-GameCanvas.lineHeights[0])/2),
						Graphics.RIGHT|Graphics.TOP);
			}
			// The two equipped slots sit in columns 1 and 4 of the top row; an empty slot draws a
			// default icon from uiImage.
			xx = (GameCanvas.screenWidth / 2) - 32;
			yy = (GameCanvas.screenHeight / 2) - 48;
			paintFrame(scr, screenX, screenY+16, 96, 16, -1);
			paintBox(scr, screenX, screenY, 96, 16, subMode==1?(selectedIndex==0?1:4):-1, 16);
			scr.setClip(xx, yy, 16, 16);
			if (GameCanvas2.statA != null) {
				int ICON=2;
				scr.setClip(xx, yy, 16, 16);
				Image img = (Image) GameCanvas2.statA[ICON];
				if (img != null) {
					scr.drawImage(img, xx, yy, Graphics.LEFT
							| Graphics.TOP);
					// The equipment item's name from index 1 becomes the heading while it is
					// selected.
					if (subMode==1 && selectedIndex == 0) text = (String) GameCanvas2.statA[1];
				}
			} else {
				scr.setClip(xx, yy, 16, 16);
				scr.drawImage(uiImage, xx, yy, Graphics.LEFT | Graphics.TOP);
			}
			xx = (GameCanvas.screenWidth / 2) + 16;
			if (GameCanvas2.statB != null) {
				int ICON=2;
				scr.setClip(xx, yy, 16, 16);
				Image img = (Image) GameCanvas2.statB[ICON];
				if (img != null) {
					scr.drawImage(img, xx, yy, Graphics.LEFT
							| Graphics.TOP);
					if (subMode==1 && selectedIndex == 1) text = (String) GameCanvas2.statB[1];
				}
			} else {
				scr.setClip(xx, yy, 16, 16);
				scr
						.drawImage(uiImage, xx - 16, yy,
								Graphics.LEFT | Graphics.TOP);
			}
			scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			scr.setFont(GameCanvas.fonts[1]);
			scr.setColor(0xffffff);
			// Heading at the top left: the selected item's name with its count, or the default
			// label when nothing matched.
			scr.drawString(text, lineHeight, 0, Graphics.LEFT|Graphics.TOP);
		} else if (mode==10) {
			scr.setColor(0xc8dbdd);
			int n = 3;
			// Tile size comes from the width of the last loaded tile and starts at 32.
			int tsz = tileXs;
			int sx = (GameCanvas.screenWidth-tsz*n)/2, sy =(GameCanvas.screenHeight-tsz*n)/2;
			drawFrame(scr, sx, sy, n*tsz, n*tsz);
			paintFrame(scr, sx, sy, n*tsz, n*tsz, -1);
			scr.setClip(sx, sy, n*tsz, n*tsz);
			for (int y = 0; y < mapTiles.length; y++) {
				for (int x = 0; x < mapTiles.length; x++) {
					if (mapTiles[y][x] != null) {
						int sx2 = sx+x*tsz, sy2=sy+y*tsz;
						scr.drawImage(mapTiles[y][x], sx2, sy2, Graphics.LEFT|Graphics.TOP);
					}
				}
			}
			// The player marker uses 2 px per position unit, with a tile spanning 32 px: player.x
			// 40 and scrollA 2 give 80 - 64 = 16 px from the map's left edge.
			int mx = sx + ((GameCanvas2.player.x<<1)-(scrollA<<5)), my = sy + ((GameCanvas2.player.y<<1)-(scrollB<<5));
			scr.setColor(0x00ff00);
			scr.fillRect(mx - 1,my-1,3,3);
			scr.setColor(0x000);
			scr.fillRect(mx,my,1,1);

		}
		if (inputMode) {
			scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

			scr.setColor(0x80a0ff);
			scr.fillRect(0, GameCanvas.screenHeight - GameCanvas.lineHeights[0],
					GameCanvas.screenWidth, GameCanvas.lineHeights[0]);
			int y = GameCanvas.screenHeight - GameCanvas.lineHeights[0];

			scr.setColor(0xa0);
			// The text is drawn from textOffset. The offset shrinks by one per frame while the
			// caret is left of mid-screen and grows by one while the caret nears the right icon,
			// so the caret moves back into view over a few frames.
			scr.drawString(inputText.substring(textOffset),
					lineHeight*2 + 4, y,
					Graphics.LEFT | Graphics.TOP);
			int x = lineHeight*2 + 4 + GameCanvas.fonts[0].stringWidth(inputText.substring(textOffset));
			if (x<GameCanvas.screenWidth/2
					&& textOffset>0) textOffset--;
			// The caret shows during alternate 15-frame halves, and steadily while a character is
			// being composed.
			if ((counter / 15) % 2 == 0
					|| composingText.length() > 0) {
				int h = GameCanvas.lineHeights[0]<16?GameCanvas.lineHeights[0]:16;
				if (composingText.length() > 0) {
					scr.setColor(0xa04000);
					scr.drawString(composingText, x, y,
							Graphics.LEFT | Graphics.TOP);
					x += GameCanvas.fonts[0].stringWidth(composingText);
				} else {
					scr.setClip(x - 4, y, 8, h);
					scr.drawImage(uiImage, x - lineHeight * 2 - 4, y
							- lineHeight, Graphics.LEFT | Graphics.TOP);
				}
			}
			if (x >= GameCanvas.screenWidth - lineHeight*2 - 4) textOffset++;
			counter++;
			// A pending multi-tap character commits on its own 30 frames after the last digit
			// press.
			if (counter >= 30) {
				commitComposing();
			}
			// Left and right soft-key icons of the input row.
			scr.setClip(0, GameCanvas.screenHeight - lineHeight, lineHeight * 2, lineHeight);

			scr.drawImage(uiImage, -lineHeight * 2, GameCanvas.screenHeight - lineHeight
					* 4, Graphics.LEFT | Graphics.TOP);

			scr.setClip(GameCanvas.screenWidth - lineHeight*2, GameCanvas.screenHeight - lineHeight,
					lineHeight*2, lineHeight);
			scr.drawImage(uiImage, GameCanvas.screenWidth - lineHeight * 4,
					GameCanvas.screenHeight - lineHeight * 3, Graphics.LEFT | Graphics.TOP);
		} else if (!busy){
			if ((flags & 1) != 0) {
				scr.setClip(0, GameCanvas.screenHeight - lineHeight, lineHeight*2, lineHeight);
				scr.drawImage(uiImage, 0, GameCanvas.screenHeight -lineHeight*4, Graphics.LEFT
						| Graphics.TOP);
			} else if ((flags & 2) != 0) {
				scr.setClip(0, GameCanvas.screenHeight - lineHeight, lineHeight*2, lineHeight);
				scr.drawImage(uiImage, 0, GameCanvas.screenHeight -lineHeight*3, Graphics.LEFT
						| Graphics.TOP);
			}

			if ((flags & 4) != 0) {
				scr.setClip(GameCanvas.screenWidth - lineHeight*2, GameCanvas.screenHeight - lineHeight,
						lineHeight*2, lineHeight);
				scr.drawImage(uiImage, GameCanvas.screenWidth - lineHeight * 4,
						GameCanvas.screenHeight - lineHeight * 3, Graphics.LEFT | Graphics.TOP);
			}
		}
		// After '#' switches the key layout, entry 10 of the new layout shows at the top right for
		// 100 frames.
		if (keyHintTimer > 0) {
			scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			scr.setColor(0xffffff);
			String keyTip = this.keys[this.inputState][10];
			int w = GameCanvas.fonts[0].stringWidth(keyTip);
			scr.fillRect(GameCanvas.screenWidth - w, 0, w, GameCanvas.lineHeights[0]);
			scr.setColor(0x000000);scr.drawString(keyTip, GameCanvas.screenWidth - w,
						0, Graphics.LEFT | Graphics.TOP);
			keyHintTimer--;
		}
		if (busy) {
    	    scr.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    	    scr.setColor(0x4040a0);
        	String txt = "Подождите...";
        	int width=GameCanvas.fonts[0].stringWidth(txt);
        	int height=GameCanvas.lineHeights[0];
        	int yy=(GameCanvas.screenHeight-height)/2;
        	scr.fillRect((GameCanvas.screenWidth-width)/2-2, yy-2, width+4, height+4);
    	    scr.setColor(0xffa0a0);
        	scr.fillRect((GameCanvas.screenWidth-width)/2-1, yy-1, width+2, height+2);
    	    scr.setColor(0x404040);
	        scr.drawString(txt, (GameCanvas.screenWidth-width)/2, yy, Graphics.LEFT
                        | Graphics.TOP);
		}
	}

	/**
	 * Console-mode icon indices and texts, one per row; a null text skips the row.
	 */
	private int icons[];
	private String msg[], top;
	private String cursorText;
	private int cursorImg;
	/**
	 * Pixel size of one map tile, taken from the width of the last tile loaded.
	 */
	private int tileXs = 32;
	private int progress, progress2, progress3;
	/**
	 * Frames since the console overlay last grew or shrank; at 250 the oldest overlay line fades
	 * out.
	 */
	private int scrollTicks;

	/**
	 * Draws the title, the frame, then the items from scrollA down until the frame is full. Each
	 * kind has its own colour and height, matching itemHeight.
	 */
	private void paintList(Graphics scr) {
		if (title != null) {
			scr.setFont(GameCanvas.fonts[1]);
			scr.setColor(0x000000);
			scr.drawString(title, 16, 0, Graphics.LEFT | Graphics.TOP);
		}
		scr.setFont(GameCanvas.fonts[0]);
		scr.setColor(0xc8dbdd);
		drawFrame(scr, contentX, contentY, contentW, contentH);

		// Starting scrollB pixels above the frame places the first item's scrolled-off lines
		// outside the clip.
		int y = contentY - scrollB;
		for (int i = scrollA; i < items.length && y < contentY + contentH; i++) {
			Object[] o = (Object[])items[i];
			int[] ci = (int[]) o[0];
			if (ci[0] == 0 || ci[0] == 5) {
				// A plain text item draws in its own colour from ci[1]. A block item is always
				// green and is the only multi-line kind that can show as selected.
				scr.setColor(ci[0]==0?ci[1]:0x40a040);
				String[] menu = (String[]) o[2];
				
				this.paintFrame(scr, contentX, y, contentW, GameCanvas.lineHeights[0] * menu.length, ci[0]==5&&i==selectedIndex?Integer.MAX_VALUE:-1);
				scr.setClip(contentX, contentY, contentW, contentH);
				for (int n = 0; n < menu.length
						&& y < contentY + contentH; n++, y += GameCanvas.lineHeights[0]) {
					scr.drawString(menu[n], contentX + 1, y, Graphics.LEFT
							| Graphics.TOP);
				}
			} else if (ci[0] == 1||ci[0]==6||ci[0]==7||ci[0]==2) {
				scr.setColor(0x0000a0);
				String text = (String) o[2];
				this.paintFrame(scr, contentX, y, contentW, GameCanvas.lineHeights[0], i==selectedIndex?Integer.MAX_VALUE:-1);
				scr.setClip(contentX, contentY, contentW, contentH);
				// Kind 2 shows one asterisk per character, up to the 12 in maskText.
				scr.drawString(ci[0]==2?(text.length()<maskText.length()?maskText.substring(0, text.length()):maskText):text, contentX + 1, y, Graphics.LEFT
						| Graphics.TOP);
				y += GameCanvas.lineHeights[0];
			} else if (ci[0] == 3) {
				scr.setColor(0xffa0a0);
				String[] menu = (String[]) o[2];
				this.paintFrame(scr, contentX, y, contentW, GameCanvas.lineHeights[0], i==selectedIndex?Integer.MAX_VALUE:-1);
				scr.setClip(contentX, contentY, contentW, contentH);

				// An option shows the label at the odd index of its current pair.
				scr
						.drawString(menu[1
								+ (ci[1] << 1)], contentX + 1, y,
								Graphics.LEFT
								| Graphics.TOP);
				y += GameCanvas.lineHeights[0];
			} else if (ci[0] == 8) {
				int h=GameCanvas.lineHeights[0];
				// Until onObjectLoaded delivers the picture, the item is one line tall with a
				// placeholder.
				if (o[2] != null) {
					Image img = (Image) o[2];
					h = img.getHeight();
					this.paintFrame(scr, contentX, y, contentW, h,-1);
					scr.setClip(contentX, y, contentW, h);
					scr.drawImage(img, contentX, y, Graphics.LEFT
							| Graphics.TOP);
				} else {
					this.paintFrame(scr, contentX, y, contentW, GameCanvas.lineHeights[0],-1);
					scr.setClip(contentX, contentY, contentW, contentH);
					scr.drawString("=== IMAGE ===", (contentX + 1), y,
							Graphics.LEFT | Graphics.TOP);
				}
				y += h;
			} else if (ci[0] == 9) {
				// image strip split into selectable parts: x, y, width, height per part
				int h = ci[1];
				this.paintFrame(scr, contentX, y, contentW, h,-1);
				
	    		Image img = (Image)o[2];
	    		int x=contentX, y2=y;
	    		// y2 keeps the parts' clip from starting above the frame when the item is partly
	    		// scrolled off.
	    		y2=y<contentY?contentY:y;
	    		for (int n2=2;n2<ci.length;n2+=4) {
				// y3 keeps each part's clip from going past the bottom of the frame.
				int y3=contentY+contentH<y+ci[n2+3]?
						contentY+contentH:y+ci[n2+3];
	    			scr.setClip(x, y2, ci[n2+2], y3-y2);
	    			if (i==selectedIndex && (n2-2)/4==selectedSub) {
	    				scr.setColor(0xffffff);
	    				scr.fillRect(x, y, ci[n2+2], ci[n2+3]);
	    			}
	    		scr.drawImage(img,
	    				x-ci[n2+0], y-ci[n2+1],
	    					Graphics.LEFT|Graphics.TOP);
	    		x+=ci[n2+2];
	    		}
				y+=ci[1];
			}
		}
		// Fills any space left below the last item with an empty frame row, so the frame always
		// reaches contentH.
		if (contentY + contentH != y) {
			this.paintFrame(scr, contentX, y, contentW, contentY + contentH - y, -1);
		}
	}

		/**
		 * Draws the four 8x8 corners and the top and bottom edges in 8 px steps around the given
		 * rectangle; the sides come from paintBox.
		 */
		private static void drawFrame(Graphics scr, int xx, int yy, int w, int h) {
				scr.setClip(xx - 8, yy - 8, 8, 8);
		scr.drawImage(uiImage, xx - 8, yy - 17 * 8, Graphics.LEFT
				| Graphics.TOP);
		scr.setClip(xx + w, yy - 8, 8, 8);
		scr.drawImage(uiImage, xx + w - 8, yy - 17 * 8, Graphics.LEFT
				| Graphics.TOP);
		scr.setClip(xx - 8, yy + h, 8, 8);
		scr.drawImage(uiImage, xx - 8, yy + h - 17 * 8, Graphics.LEFT
				| Graphics.TOP);
		scr.setClip(xx + w, yy + h, 8, 8);
		scr.drawImage(uiImage, xx + w - 8, yy + h - 17 * 8, Graphics.LEFT
				| Graphics.TOP);
		for (int x = 0; x < w; x += 8) {
			scr.setClip(x + xx, yy - 8, 8, 8);
			scr.drawImage(uiImage, x + xx - 16, yy - 18 * 8, Graphics.LEFT
					| Graphics.TOP);
			scr.setClip(x + xx, yy + h, 8, 8);
			scr.drawImage(uiImage, x + xx - 8 * 3, yy + h - 17 * 8, Graphics.LEFT
                          | Graphics.TOP);
			}
	}
	/**
	 * Draws a frame row 16 px per highlight column; cursor has the same meaning as in paintBox.
	 */
	private void paintFrame(Graphics scr, int xx, int yy, int w, int h, int cursor) {
		this.paintBox(scr, xx, yy, w, h, cursor, 16);
	}
	/**
	 * Fills a rectangle with 8 px side and fill pieces. Integer.MAX_VALUE highlights the whole
	 * row, a value of 0 or more highlights the 16 px column whose index equals it, and -1
	 * highlights nothing. Outside the inventory, the rectangle is first clamped to the list area.
	 */
	private void paintBox(Graphics scr, int xx, int yy, int w, int h, int cursor, int mlh) {
		if (mode != 8) {
			int yah=yy;
			yy=yah<contentY?contentY:yah;
			int yam=yah+h;
			h=yam>contentY+contentH?(contentY+contentH-yy):yam-yy;
		}
		for (int y = 0; y < h; y += 8)  {
			// The last strip is shorter when h is not a multiple of 8.
			int h2= (h-y)<8?(h-y):8;
			scr.setClip(xx - 8, y + yy, 8, h2);
			scr.drawImage(uiImage, xx - 8-16*(cursor==Integer.MAX_VALUE?2:1),
					y + yy - 8 * 16, Graphics.LEFT | Graphics.TOP);
			scr.setClip(xx + w, y + yy, 8, h2);
			scr.drawImage(uiImage, xx + w - 16 * (cursor==Integer.MAX_VALUE?5:3)/2,
					y + yy - 8 * 16, Graphics.LEFT | Graphics.TOP);
	
			for (int x = 0; x < w; x += 8) {
			scr.setClip(x + xx, y + yy, 8, h2);
				// With cursor 2, the fill pieces at x 32 and 40 use the highlight graphic.
				scr.drawImage(uiImage, x + xx-16*(cursor!=Integer.MAX_VALUE&&(cursor<0||(cursor!=x/16))?4:5)/2,
						y + yy - 8 * 17, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 * Appends only while a digit key is pending, then marks none as pending and restarts the caret
	 * timer.
	 */
	private void commitComposing() {
		if (mapping >= 0) {
			inputText = inputText + composingText;
			mapping = -1;
			composingText = "";
			counter = 0;
		}
	}

	/**
	 * The body loops only so that FIRE in image mode can rerun as a right soft-key press through
	 * continue; every other path ends at break or return. In the editor, the left soft key deletes
	 * one character, digits cycle letters, '#' changes layout and FIRE or the right soft key
	 * finishes.
	 */
	public final void handleKey(int key, boolean repeat) {while (true) {
		if (busy)
			return;
		int gameAction = -1;
		{
			gameAction = Main.gameEngine.getGameAction(key);
		}
		
		if (inputMode) {
			if (key == GameCanvas.softKeyLeft) {
				commitComposing();
				int len = inputText.length();
				if (len > 0)
					inputText = inputText
							.substring(0, len - 1);
			} else {
				// This local is the digit just pressed; the field of the same name remembers the
				// previous one.
				int mapping = -1;
				if (key == '0') {
					mapping = 0;
				} else if (key == '1') {
					mapping = 1;
				} else if (key == '2') {
					mapping = 2;
				} else if (key == '3') {
					mapping = 3;
				} else if (key == '4') {
					mapping = 4;
				} else if (key == '5') {
					mapping = 5;
				} else if (key == '6') {
					mapping = 6;
				} else if (key == '7') {
					mapping = 7;
				} else if (key == '8') {
					mapping = 8;
				} else if (key == '9') {
					mapping = 9;
				}
				if (mapping >= 0) {
					// A new digit commits the previous character and starts at its first letter.
					// The same digit advances cyclically: in the first layout '2' pressed three
					// times gives a, b, then c.
					if (this.mapping != mapping) {
						commitComposing();
						this.tap = 0;
						this.mapping = mapping;
					} else {
						tap = (tap + 1)
								% this.keys[this.inputState][this.mapping]
										.length();
					}
					composingText = this.keys[this.inputState][this.mapping]
									.substring(tap, tap + 1);
					this.counter = 0;
					// Returns so a digit press never reaches the FIRE and right-key checks below.
					return;
				} else
				if (key == '#') {
					commitComposing();
					this.inputState = (inputState + 1) % keys.length;
					this.keyHintTimer = 100;
					System.out.println("now inputState " + inputState);
				}
				if (gameAction == Canvas.FIRE||gameAction == Canvas.RIGHT
						|| key == GameCanvas.softKeyRight) {
					commitComposing();
					// RIGHT only commits the pending character and stays in the editor; FIRE and
					// the right soft key also end editing.
					if (gameAction != Canvas.RIGHT) {
						inputMode = false;
						if (items != null) {
							// With a list open, the text goes into the selected item; with no
							// list, gameScreen is told through command (0, 0) and the overlay
							// closes.
							Object[] o = (Object[])items[selectedIndex];
							o[2] = inputText;
						} else {
						GameCanvas.gameScreen.handleCommand(0, 0);active=false;
						}
					}
				}
			}
		} else {
			if (mode == 0) {
				// Searches back from the item above scrollA for the nearest selectable item before
				// the selection. If none is found, it scrolls up one line and drops the selection
				// once the selection has scrolled out of view.
				if (gameAction == Canvas.UP) {
					int index = selectedIndex == -1 ? items.length : selectedIndex;
					int tempB = -scrollB;
					int found = -1;
					int a;
					for (a = scrollA - 1, a = a < 0 ? 0 : a; a < index
							&& tempB <= contentH; a++) {
						int ih = itemHeight(items[a]);
						if (((int[])((Object[])items[a])[0])[0] != 0&&((int[])((Object[])items[a])[0])[0] != 8) 
						{
							found = a;
						}
						if (a >= scrollA)
							tempB += ih;
					}
					System.out.println("Found "+found+" "+scrollA+" "+scrollB);
					if (found != -1) {
						selectedIndex = found;
						if (scrollA > selectedIndex)
							scrollA = selectedIndex;
					} else if (a != -1) {
						scrollUp();
						if (tempB >= contentH)
							selectedIndex = -1;
					}

				} else if (gameAction == Canvas.DOWN) {
					// b becomes the bottom of the current selection in view coordinates. The loop
					// finds the next selectable item that starts inside the frame; failing that,
					// it scrolls one line and drops a selection scrolled above scrollA.
					int index = selectedIndex == -1 ? scrollA : selectedIndex;
					int b = -scrollB;
					for (int a = scrollA; a <= index; a++)
						b += itemHeight(items[a]);
					int found = -1;
					int ih = 0;
					int a = index + 1;
					for (; a < items.length && b <= contentH; a++, b += ih) {
						ih = itemHeight(items[a]);
						if (((int[])((Object[])items[a])[0])[0] != 0&&((int[])((Object[])items[a])[0])[0] != 8) 
						{
							found = a;
							break;
						}
					}
					System.out.println("TMP "+found+" "+b+" "+contentH+" "+ih+" "+a);
					if (found != -1) {
						selectedIndex = found;
						// Scrolls one line per loop until the found item's bottom fits: with b
						// 100, ih 28, contentH 110 and 14 px lines, it scrolls twice.
						while (b + ih > contentH) {
							int tmp = b + (ih-=GameCanvas.lineHeights[0]);
							System.out.println("Now " + tmp);
							scrollDown();
						}
					} else {
						scrollDown();
						if (selectedIndex < scrollA)
							selectedIndex = -1;
					}

				} else if (gameAction == Canvas.LEFT) {
					// An option moves to its previous pair down to 0 and tells a menu-screen
					// owner; a strip item moves its highlight one part left.
					if (selectedIndex == -1)
						return;
					Object[] o = (Object[])items[selectedIndex];
					int[] ci = (int[]) o[0];
					if (ci[0] == 3 && ci[1] > 0) {
						ci[1]--;
						if (owner instanceof MenuCanvas)
							GameCanvas.menuScreen.handleCommand(selectedIndex, -3);
					} else if (ci[0] == 9) {
						if (selectedSub<=0) return;
						selectedSub--;
					}
				} else if (gameAction == Canvas.RIGHT) {
					if (selectedIndex == -1)
						return;
					Object[] o = (Object[])items[selectedIndex];
					int[] ci = (int[]) o[0];
					// Option selection stays within 0 to pairs minus 1. A menu-screen owner is
					// told of each change, with -2 for right and -3 for left.
					if (ci[0] == 3 && ci[1] < ((String[]) o[2]).length / 2 - 1)
					{ci[1]++;
					if (owner instanceof MenuCanvas)
						GameCanvas.menuScreen.handleCommand(selectedIndex, -2);
					}
					else if (ci[0] == 9) {
						if (selectedSub>=(ci.length-2)/4-1) return;
						selectedSub++;
					}
				} else if (key == GameCanvas.softKeyLeft && ((flags & 1) != 0 || (flags & 2) != 0)) {
					// Soft keys go to menuScreen or gameScreen depending on the owner's
					// type, with -1 for left and 0 for right. Other owners ignore them.
					if (owner instanceof MenuCanvas) GameCanvas.menuScreen.handleCommand(selectedIndex, -1);
					else if (owner instanceof GameCanvas2) GameCanvas.gameScreen.handleCommand(selectedIndex, -1);
				} else if (key == GameCanvas.softKeyRight && (flags & 4) != 0) {
					if (owner instanceof MenuCanvas) GameCanvas.menuScreen.handleCommand(selectedIndex, 0);
					else if (owner instanceof GameCanvas2) GameCanvas.gameScreen.handleCommand(selectedIndex, 0);
				} else if (gameAction==Canvas.FIRE && !repeat) {
					// Editable kinds open the editor with the item kind as its type; a block item
					// acts like the right soft key.
					if (selectedIndex == -1) {
						return;
					}
					Object[] o = (Object[])items[selectedIndex];
					int[] ci = (int[]) o[0];
					if (ci[0] == 1||ci[0]==6||ci[0]==7||ci[0]==2) {
						startEditText((String)o[2], ci[0]);
					} else if (ci[0] == 5) {
						handleKey(GameCanvas.softKeyRight, false);
					}
				}
			} else {
				if (gameAction == Canvas.UP) {
					// In the console, UP shows one older line, stopping at the first message.
					if (mode == 4) {
						consoleScroll--;
						if (consoleScroll < 0)
							consoleScroll = 0;
						rebuildConsole();
					} else if (mode == 6) {
						// Free mode scrolls 25 px; cell mode moves up one row and stops at cell 0.
						if (cellSize==-1) scrollB -= 25;
						else {
						int n = contentImage.getWidth()/cellSize;
						selectedIndex -= n;
						if (selectedIndex<0) selectedIndex=0;
						}
					} else if (mode == 8) {
						// In the grid, UP moves up a row of six, or from the top row to the
						// equipment pair. In the amount panel it cycles the action backwards
						// unless gift is -1, and subMode 4 returns to the grid.
						if (subMode==2)
						if(selectedIndex >= 6)
							selectedIndex -= 6;
						else {
							subMode--;
							selectedIndex=0;
						} else if (subMode == 3) {
							if (gift!=-1) gift=(gift+2)%3;
						} else if (subMode==4) {
							subMode=2;
						}
					} else if (mode == 10) {
						// The map moves one tile and requests the new tiles; the top and left
						// edges stop at 0.
						if (this.scrollB > 0) {
							this.scrollB--;
							reloadTiles();
						}
					}
				} else if (gameAction == Canvas.DOWN) {
					if (mode == 4) {
						System.out.println("scrollA was "+scrollA);
						// In the console, DOWN shows one newer line, stopping when the newest line
						// is at the bottom.
						consoleScroll++;
						if (consoleScroll > messages.size() - scrollHeight)
							consoleScroll = messages.size() - scrollHeight;
						if (consoleScroll < 0)
							consoleScroll = 0;
						rebuildConsole();
					} else if (mode == 6) {
						if (cellSize==-1) scrollB += 25;
						else {
						int n = contentImage.getWidth()/cellSize;
						int n2 = contentImage.getHeight()/cellSize;
						selectedIndex += n;
						if (selectedIndex>=n*n2) selectedIndex=n*n2-1;
						}
					} else if (mode == 8) {
						// DOWN moves focus from 0 to the equipment pair and from there to the
						// grid, restarting at index 0. In the grid it moves down a row (paint
						// clamps it to the last entry), and in the amount panel it cycles the
						// action forwards.
						if (subMode<=1) {
							subMode++;
							selectedIndex=0;
						} else if (subMode==2)
							selectedIndex += 6;
						else if (subMode == 3) {
							if (gift!=-1) gift=(gift+1)%3;
						}
					} else if (mode == 10) {
						this.scrollB++;
						reloadTiles();
					}
				} else if (mode==4 && (key==GameCanvas.softKeyLeft||key==GameCanvas.softKeyRight)) {
					consoleScroll = messages.size() - scrollHeight;
					if (consoleScroll<0) consoleScroll=0;
					active=false;
					rebuildConsole();
				} else
				if (gameAction == Canvas.LEFT) {
					if (mode == 8) {
						if (subMode<3) {
						// LEFT moves the selection back, stopping at 0; in the amount panel it
						// lowers the amount, never below 1.
						selectedIndex--;
						if (selectedIndex < 0)
							selectedIndex = 0;} else 
						if (subMode == 3) {
							amount--;
							if (amount<=0) amount=1;
						}
					} else if (mode == 6) {
						if (cellSize==-1) scrollA -= 25;
						else {
						int n = contentImage.getWidth();
						// Cell mode moves one cell back, stopping at 0.
						selectedIndex -= 1;
						if (selectedIndex<0) selectedIndex=0;
						}
					} else if (mode == 10) {
						if (this.scrollA > 0) {
							this.scrollA--;
							reloadTiles();
						}
					}
				} else if (gameAction == Canvas.RIGHT) {
					if (mode == 8) {
						if (subMode<3) {
						// RIGHT moves forward; the equipment pair stops at index 1. The grid is
						// clamped by paint, and paint also caps the amount at the item's count.
						selectedIndex++;
						if (subMode==1 && selectedIndex > 1)
							selectedIndex = 1;}
						else if (subMode==3) amount++;
					} else if (mode == 6) {
						if (cellSize==-1) scrollA += 25;
						else {
						int n = contentImage.getWidth()/cellSize;
						int n2 = contentImage.getHeight()/cellSize;
						selectedIndex += 1;
						if (selectedIndex>=n*n2) selectedIndex=n*n2-1;
						}
					} else if (mode == 10) {
						this.scrollA++;
						reloadTiles();
					}
				} else if (key == GameCanvas.softKeyLeft && (((flags & 1) != 0 || (flags & 2) != 0))) {
					// Only a GameCanvas2 owner gets soft keys outside list mode; the inventory
					// always sends index 0.
					if (owner instanceof GameCanvas2) {
						if (mode == 8) GameCanvas.gameScreen
							.handleCommand(
									0,-1);
						else 
							GameCanvas.gameScreen
								.handleCommand(selectedIndex, -1);
					}
				} else if (key == GameCanvas.softKeyRight && (flags & 4) != 0) {
					if (owner instanceof GameCanvas2)  {
						if (mode==8) {
							// From the grid, a gift or action-0 inventory first opens the amount
							// panel with amount 1. Otherwise the command packs subMode into the
							// low 8 bits and the selection above them: subMode 3 with slot 5 gives
							// 3 | 1280 = 1283.
							if (subMode==2 && gift<=0) {
								subMode=3; amount=1;
							} else {
							GameCanvas.gameScreen.handleCommand(
									subMode |
									(selectedIndex << 8),0);
							if (subMode==3) {
								// After an amount-panel command, focus returns to the grid with
								// action 0.
								subMode=2;
								gift=0;
							}
							}
						} else GameCanvas.gameScreen.handleCommand(selectedIndex, 0);
					}
				} else if (gameAction == Canvas.FIRE) {
					// fire on an image acts like the right soft key
					if (mode == 6) {
						key=GameCanvas.softKeyRight;
						repeat=false;
						continue;
					}
				}
			}
		}
		// Every path that did not continue leaves the loop here.
		break;
	}}
	/**
	 * Turns a tap into key presses. The bottom 16 px act as the soft keys by half; taps above,
	 * below, left or right of the content send number keys 2, 8, 4 and 6, relying on getGameAction
	 * to make them UP, DOWN, LEFT and RIGHT; taps inside select and send 5.
	 */
	public final void handlePointer(int x0, int y0) {
		int xx=contentX, yy=contentY,ww=contentW,hh=contentH;
		if (mode==6) {
			yy=contentY;
			xx = GameCanvas.screenWidth / 2 - contentImage.getWidth() / 2;
			ww = contentImage.getWidth();
			hh = contentImage.getHeight();
			// In cell mode the tapped cell is selected: with 16 px cells, 4 columns and an offset
			// of (35, 20) from the image corner, the cell is column 2 of row 1, index 6.
			selectedIndex = ((x0-xx)/cellSize)+((y0-yy)/cellSize)*(contentImage.getWidth()/cellSize);
		}
		System.out.println("y "+y0+" "+GameCanvas.screenHeight);
		if (y0>GameCanvas.screenHeight-16) {
			if (x0<GameCanvas.screenWidth/2)
				handleKey(GameCanvas.softKeyLeft, false);
			else
				handleKey(GameCanvas.softKeyRight, false);
			return;
		}
		if (y0 < yy) {
			handleKey(Canvas.KEY_NUM2,false);
			return;
		}
		
		if (y0 >= yy+hh) {
			handleKey(Canvas.KEY_NUM8,false);
			return;
		}
		
		if (x0 < xx) {
			handleKey(Canvas.KEY_NUM4,false);
			return;
		}
		if (x0 >= xx+ww) {
			handleKey(Canvas.KEY_NUM6,false);
			return;
		}
		// Walks the visible items, adding their heights until the running bottom passes the tap,
		// then selects that item and fires it.
		if (mode==0) {
			int y = contentY;
			for (int i = scrollA; i < items.length && y < contentY + hh; i++) {
				Object[] o = (Object[])items[i];
				int[] ci = (int[]) o[0];
				if (ci[0] == 0 || ci[0] == 5) {
					String[] menu = (String[]) o[2];
					for (int n = i == scrollA ? scrollB : 0; n < menu.length
							&& y < contentY + hh; n++, y += GameCanvas.lineHeights[0]) {
					}
				} else if (ci[0] == 1||ci[0]==6||ci[0]==7||ci[0]==2) {
					y += GameCanvas.lineHeights[0];
				} else if (ci[0] == 3) {
					y += GameCanvas.lineHeights[0];
				} else if (ci[0] == 8) {
					if (o[2] != null) {
						Image img = (Image) o[2];
						y += img.getHeight();
					} else y+=GameCanvas.lineHeights[0];
				}
				if (y0<y) {
					selectedIndex=i;
					handleKey(Canvas.KEY_NUM5,false);
					return;
				}
			}
		}
		// A tap inside the content that hit no item still acts as FIRE.
		handleKey(Canvas.KEY_NUM5,false);
	}
	
	/**
	 * OK stores the edited text into the selected item, or notifies gameScreen when no list
	 * is open. OK and Cancel both return to the full-screen canvas; other commands are ignored.
	 */
	public final void commandAction(Command command,
		      Displayable disp) { 
		if (command==cancelCommand) {
			inputMode=false;
		} else if (command == okCommand) {
			inputText=edBox.getString();
			if (items != null) {
				Object[] o = (Object[])items[selectedIndex];
				o[2] = inputText;
			} else {
			GameCanvas.gameScreen.handleCommand(0, 0);
			}
		} else {
			return;
		}
		// Both OK and Cancel bring back the game canvas in full-screen mode.
		Main.display.setCurrent(Main.gameEngine);
		Main.gameEngine.setFullScreenMode(true);
	}
	
	/**
	 * Scrolls up one line. At an item's top edge it moves to the previous item and to its last
	 * whole line: with 14 px lines and a 42 px item, scrollB goes to -14 + 42 = 28.
	 */
	private void scrollUp() {
		System.out.println("scrollA="+scrollA+" scrollB="+scrollB);
		if (scrollA == 0 && scrollB == 0)
			return;
		scrollB -= GameCanvas.lineHeights[0];
		if (scrollA > 0 && scrollB < 0) {
			scrollA--;
			scrollB += (itemHeight(items[scrollA])
						/ GameCanvas.lineHeights[0])
					* GameCanvas.lineHeights[0];
		}
	}

	/**
	 * Scrolls down one line. When the offset reaches the current item's height it moves to the
	 * next item at offset 0; on the last item the offset just keeps growing.
	 */
	private void scrollDown() {
		scrollB += GameCanvas.lineHeights[0];
		int lastH = itemHeight(items[scrollA]);
		if (scrollA < items.length - 1 && scrollB >= (lastH)) {
			scrollA++;
			scrollB = 0;
		}
	}

	/**
	 * Greedy word wrap by pixel width. On overflow the line breaks after the last space, or before
	 * the last character if there was none; '\n' forces a break and '\r' is dropped.
	 */
	private static String[] wrapText(String s, int maxWidth) {
		System.out.println("UI.parse "+s);

		Vector lines = new Vector();

		char[] chars = s.toCharArray();
		StringBuffer buf = new StringBuffer();
		int spaceAt = 0;

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\n') {
				lines.addElement(buf.toString());
				buf = new StringBuffer();
			} else {
				if (chars[i] != '\r') buf.append(chars[i]);
				// spaceAt is the length just after the space, so "ab cd" splits into "ab " and
				// "cd", with the space left on the first line.
				if (chars[i] == ' ')
					spaceAt = buf.length();
				if (GameCanvas.fonts[0].stringWidth(buf
						.toString()) > maxWidth) {
					if (spaceAt == 0) 
						spaceAt = buf.length() - 1;
					lines.addElement(buf.toString().substring(
							0, spaceAt));
					buf = new StringBuffer(buf.toString()
							.substring(spaceAt));
					spaceAt = 0;
				}
			}
		}

		// Adds the unfinished last line. Empty input still yields one empty line, so callers
		// always get at least one line.
		if (buf.length() > 0 || lines.size() == 0)
			lines.addElement(buf.toString());

		String[] lines2 = new String[lines.size()];
		for (int i = 0, n = lines.size(); i < n; i++) {
			lines2[i] = (String) (lines.elementAt(i));
		}
		return lines2;
	}
	
	/**
	 * contentX, contentY and contentH place the list frame; keyHintTimer counts down the frames
	 * the layout hint stays up.
	 */
	private int contentX, contentY, keyHintTimer, contentH;
	/**
	 * Static and set by layoutWidth. The create methods wrap to contentW-2, so with contentW at 0
	 * every character would exceed the width and go on its own line.
	 */
	private static int contentW;

	/**
	 * List mode: first visible item. Free image: horizontal pixel scroll. Inventory: first visible
	 * slot. Map: tile column.
	 */
	private int scrollA;

	/**
	 * List mode: pixel offset into the first visible item. Free image: vertical pixel scroll. Map:
	 * tile row.
	 */
	private int scrollB;

	/**
	 * Items of the open list, each Object[]{int[]{kind, data...}, title, content}; null when no
	 * list is open.
	 */
	Object[]items = null;

	/**
	 * Snapshot of the visible console lines that paint reads, rebuilt under the lock by
	 * rebuildConsole.
	 */
	private String[] consoleText = null;

	private int[] consoleColors = null;
	
	/**
	 * Four multi-tap layouts that '#' cycles through in order. Entries 0 to 9 are the letters of
	 * digit keys 0 to 9, and entry 10 is the hint shown after switching.
	 */
	private String[] keys[] = {
	{ "0#", " 1.,!?/#:;)(*", "abc2", "def3", "ghi4", "jkl5",
		"mno6", "pqrs7", "tuv8", "wxyz9", "abc" },
	{ "0#", " 1.,!?/#:;)(*", "ABC2", "DEF3", "GHI4", "JKL5",
		"MNO6", "PQRS7", "TUV8", "WXYZ9", "ABC" },
	{ "0#", " 1.,!?/#:;)(*", "абв" + "г" + "2", "деж" + "з"
			+ "3", "ийкл" + "4", "мноп" + "5",
			"рст" + "у" + "6", "фхцч" + "7", "шщъы"
					+ "8", "ьэюя" + "9", "абв" },
	{ "0#", " 1.,!?/#:;)(*", "АБВ" + "Г" + "2", "ДЕЖ" + "З"
			+ "3", "ИЙКЛ" + "4", "МНОП" + "5",
			"РСТ" + "У" + "6", "ФХЦЧ" + "7", "ШЩЪЫ"
					+ "8", "ЬЭЮЯ" + "9", "АБВ" },
	};

	/**
	 * mapping is the last digit pressed, -1 once its character is committed; tap is the position
	 * in that digit's letters; inputState is the current layout row.
	 */
	private int mapping, tap, inputState=0;
	private String maskText = "************";
	
	/**
	 * -1 marks a takeable inventory; otherwise 0, 1 or 2 picks the action label in the amount
	 * panel.
	 */
	int gift;

	/**
	 * Quantity chosen in the amount panel, at least 1 and capped by paint at the selected item's
	 * count.
	 */
	int amount;

	/**
	 * Inventory focus: 1 is the equipment pair, 2 the grid and 3 the amount panel. DOWN raises 0
	 * to 1, and UP returns 4 to the grid.
	 */
	private int subMode;

	/**
	 * Map tiles indexed [row][column], 3x3; a slot stays null until its tile arrives.
	 */
	private Image mapTiles[][];
/**
 * Type 31 delivers a map tile, placed at its position relative to the current scroll; type 24
 * delivers the picture of a list image item.
 */
public final synchronized void onObjectLoaded(int type, int tag, Object image) {
	System.out.println("UI.onLoad "+type+" "+tag+" "+image);
	if (type == 31) {
		// tag packs the tile column in the low bits and the row from bit 12
		int x = (tag&4095) >= 65536/2 ?
				(tag&4095)-65536 : (tag&4095);
		x -= scrollA;
		int y = ((tag>>12)&4095) >= 65536/2 ?
				((tag>>12)&4095)-65536 : ((tag>>12)&4095);
		y -= scrollB;
		System.out.println("UI.onLoad "+x+" "+y);
		// A tile whose slot lies outside the current grid, or that arrives after reset, is
		// ignored.
		if (mapTiles == null || y<0 || x<0 || y>=mapTiles.length || x>=mapTiles[0].length) return;
		mapTiles[y][x] = 
			(Image) image;
		// Later map paints use the tile's actual width as the tile size.
		tileXs = mapTiles[y][x].getWidth();
		return;
	} else if (type==24 && items != null) {
		for (int i=0;i<items.length;i++) {
			Object[] o = (Object[])items[i];
			int[] ci = (int[]) o[0];
			if (ci[0] == 8) {
				// Only the first image item carrying that id receives the picture.
				if (ci[1] == tag) {
					o[2]=image;
					return;
				}
			}
		}
	}
}

/**
 * Items are Object[]{int[]{kind, data}, title, content}. A plain text item keeps its wrapped
 * lines, with curIndex stored as ci[1], which paintList uses as the text colour.
 */
static Object createTextItem(String title, String value, int curIndex) {
	return new Object[] { new int[] { 0, curIndex }, title, wrapText(value, contentW-2) };
}

/**
 * A block item is multi-line like plain text, but it can be selected, and FIRE on it acts as the
 * right soft key.
 */
static Object createBlockItem(String title, String value) {
	return new Object[] { new int[] { 5 }, title, wrapText(value, contentW-2) };
}

/**
 * The huge width means only '\n' splits the text, giving alternating value and label lines such as
 * "v0\nLabel0\nv1\nLabel1"; curIndex picks the pair.
 */
static Object createOptionItem(String title, String value, int curIndex) {
	return new Object[] { new int[] { 3, curIndex }, title, wrapText(value, 10000) };
}

/**
 * The payload stays null until onObjectLoaded receives type 24 with a tag equal to iconIndex.
 */
static Object createImageItem(String title, int iconIndex) {
	return new Object[] { new int[] { 8, iconIndex }, title, null };
}

/**
 * Editable kinds 1, 2, 6 and 7 keep their value as one unwrapped string. Kind 2 is drawn masked
 * and edited as a password; any other kind gives null.
 */
static Object createTypedItem(int flags, String title, String value) {
	if (flags == 1 || flags == 6 || flags == 7 || flags == 2)
		return new Object[] { new int[] { flags }, title, value };
	else
		return null;
}
}
