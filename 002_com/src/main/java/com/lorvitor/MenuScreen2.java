/*
 * Draws and drives a modal in-canvas UI with three parts: a framed, scrollable list of items, a
 * console log along the bottom, and a one-line text editor that uses multi-tap keypad tables (or a
 * native TextBox when useNativeTextBox is set). Callers open content with showItems, its wrappers,
 * or showWaitScreen, each of which first resets shared state through clearState. paint then lays
 * out and draws from the menu, console and text fields every frame, while handleKey, the touch
 * methods and commandAction change that same state. Soft-key presses and selections go to
 * Game.loadingScreen or Game.mapCanvas, depending on the type of owner.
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

import unnamed.ButtonItem;
import unnamed.Item;
import unnamed.Menu;
import unnamed.PasswordField;
import unnamed.TextItem;

public final class MenuScreen2 implements CommandListener
{
	/**
	 * When true, text entry opens a platform TextBox screen instead of the in-canvas multi-tap
	 * line, and clearState also cancels any such edit.
	 */
	public static boolean useNativeTextBox = true;
	private TextBox textBox;
	/**
	 * commandAction tells these two commands apart by reference identity, so the same instances
	 * must be the ones added to the TextBox.
	 */
	private Command okCommand = new Command("OK", Command.OK, 1), cancelCommand = new Command("Отмена", Command.SCREEN, 2);

	/**
	 * Static sprite sheet shared by all instances; paint shows one region of it at a time by
	 * setting a clip and offsetting the draw origin.
	 */
	public static Image uiImage;
	/**
	 * Checked with instanceof to decide which handler receives soft-key and selection results.
	 */
	private Object owner;
	static boolean menuActive = false, showing = false;
	/**
	 * 0 draws the framed list and enables list navigation; showWaitScreen sets 4, under which
	 * handleKey does nothing for any key.
	 */
	int mode;
	/**
	 * composingText holds the multi-tap candidate that is not yet inserted; text is the string
	 * being edited.
	 */
	private String title = null, composingText = new String(), text = new String();
	private int optionFlags;
	private boolean textMode = false, maskedInput = false;
	/**
	 * blinkTimer counts frames since the last key; cursorIndex is the insertion point in text;
	 * scrollOffset is the first visible character; lastKey is the digit being cycled, or -1 when
	 * none.
	 */
	private int blinkTimer, cursorIndex, scrollOffset, charSet, lastKey = -1, cycleIndex;
	/**
	 * Cycled by the '#' key; each table is indexed by digit 0 to 9, and index 10 holds the label
	 * shown after switching.
	 */
	private static String[][] keyTables = { T9Tables.latinKeys, T9Tables.latinUpperKeys, T9Tables.cyrillicKeys,
		T9Tables.cyrillicUpperKeys };
	/**
	 * Frames left to show the character-set label; '#' sets it to 100.
	 */
	private int stateLabelTimer = 0;

	public Menu menu = new Menu(), console = new Menu();
	/**
	 * dragDistance of -1 means no press is in progress; otherwise it holds the summed movement of
	 * the current press.
	 */
	private int dragX, dragY, dragDistance = -1;

	MenuScreen2()
	{
		try
		{
			// A failed load is swallowed, leaving uiImage null.
			if (uiImage == null)
				uiImage = Image.createImage("/img/ui.png");
		}
		catch (Exception e)
		{}

		// Starts empty so appendConsole can read the length before the first line is added.
		console.items = new Item[0];
	}

	/**
	 * -1 means automatic: four fifths of the screen width, capped at 640. For example, 176 gives
	 * 140, which rounds down to 128, so left is 24.
	 */
	final void setMenuWidth(int width)
	{
		if (width == -1)
		{
			int screenWidth = Game.screenWidth > 640 ? 640 : Game.screenWidth;

			menu.width = (screenWidth * 4) / 5;
		}
		else
			menu.width = width;

		// Keep the width a multiple of 16.
		menu.width -= menu.width % 16;

		menu.left = (Game.screenWidth - menu.width) / 2;
	}

	final void showItems(Object obj, String title, Item[] items, int optionFlags)
	{
		// Runs first so text mode, the title and the previous items are reset; it nulls the slots
		// of the array currently shown, so the same array must not be passed in again.
		clearState();

		owner = obj;
		mode = 0;
		this.title = title;
		this.optionFlags = optionFlags;

		menu.items = items;
		// Picks the first selectable item. If there is none, the index stays -1, and the FIRE and
		// item-key paths in handleKey then return early.
		menu.selectedIndex = -1;

		for (int i = 0, n = items.length; i < n; i++)
			if (menu.selectedIndex == -1 && items[i].isSelectable())
				menu.selectedIndex = i;

		// Computes item y positions and the frame size before the first paint.
		layoutMenu();
		menuActive = true;
		showing = true;
	}

	final void showColoredItems(Object obj, String title, int[] backgroundIds, int[] backgroundColors, String[] lineOfText,
		int optionFlags)
	{
		// backgroundIds only sets the count; backgroundColors and lineOfText must be at least that
		// long.
		Item[] items = new Item[backgroundIds.length];

		for (int i = 0; i < backgroundIds.length; ++i)
			items[i] = new TextItem(lineOfText[i], backgroundColors[i]);

		showItems(obj, title, items, optionFlags);
	}

	final void showMessage(Object obj, String title, String text)
	{
		// Flag 16 is 0x10, so only the right soft-key icon is drawn and only the right soft key
		// reports to the owner.
		showColoredItems(obj, title, new int[1], new int[] { 0xFF000000 }, new String[] { text }, 16);
	}

	final void showWaitScreen()
	{
		clearState();

		// 35 is 0x23, giving left icon 3 and right icon 2. No items are set, and mode 4 skips the
		// list drawing.
		optionFlags = 35;
		showing = true;
		mode = 4;
	}

	/**
	 * When no items are shown (after free text entry), this returns the edited text instead of an
	 * item label.
	 */
	final String getItemText(int index)
	{
		if (menu.items == null)
			return text;

		return menu.items[index].label;
	}

	final String getItemLabel(int index)
	{
		if (menu.items == null)
			return text;

		return menu.items[index].getValue();
	}

	final void setSelected(int index)
	{
		menu.selectedIndex = index;
	}

	/**
	 * Opens unmasked text entry with a limit of 128 characters.
	 */
	public final void startEdit(String text, int maxSize)
	{
		startTextInput(text, 128, false);
	}

	private void startTextInput(String text, int maxSize, boolean masked)
	{
		int constraints;

		System.out.println("Size " + text.length());

		// While the native box is open, text stays null until OK copies the box contents back.
		this.text = null;

		if (useNativeTextBox)
		{
			textBox = null;

			System.out.println("input " + masked + " " + text.length());

			// MIDP's TextBox constructor rejects initial text longer than maxSize, so the text is
			// cut to fit first.
			if (text.length() > maxSize)
				text = text.substring(0, maxSize);

			// The masked flag selects the PASSWORD constraint.
			constraints = masked ? TextField.PASSWORD : TextField.ANY;

			textBox = new TextBox("Редактирование", text, maxSize, constraints);
			textBox.addCommand(okCommand);
			textBox.addCommand(cancelCommand);
			textBox.setCommandListener(this);
			// Control leaves the canvas here; commandAction switches the display back to
			// Main.screen.
			Main.display.setCurrent(textBox);
			return;
		}

		// The in-canvas editor starts with the cursor after the last character.
		menuActive = true;
		this.text = text;
		textMode = true;
		maskedInput = masked;
		blinkTimer = 0;
		scrollOffset = 0;
		cursorIndex = text.length();
	}

	public final void showWait()
	{
		showItems(this, "", new Item[] { new TextItem("Подождите...", 0xFF000000) }, 0);
	}

	/**
	 * Keeps at most 50 lines. When 50 are already held, copying starts at index 1, so the oldest
	 * line is dropped and the new line lands at index 49.
	 */
	public final void appendConsole(String line, int color)
	{
		console.left = 0;
		console.width = Game.screenWidth;

		int length = Math.min(50, console.items.length + 1);
		Item[] items = new Item[length];

		System.out.println("Console " + console.items.length + " " + items.length);

		for (int i = 0; i < items.length - 1; ++i)
		{
			int src = console.items.length == 50 ? i + 1 : i;

			items[i] = console.items[src];
		}

		Item item = new TextItem(line, color, console.width);

		items[items.length - 1] = item;

		if (items.length >= 2)
		{
			Item last = items[items.length - 2];

			// Stacks the new line directly below the previous one.
			item.y = last.y + last.getHeight();
		}

		console.items = null;
		console.items = items;
		// The visible height is capped at lineCount lines, and the console's bottom edge sits 32
		// pixels above the screen bottom, where paintFlagIcons draws.
		console.height = Math.min(Game.lineHeights[0] * Game.lineCount, item.y + item.getHeight());
		console.top = Game.screenHeight - 32 - console.height;
		// Scrolls by a large amount toward the newest line.
		console.scroll(4096);
	}

	/**
	 * Besides resetting the list and editor, in native mode this sends cancel through
	 * commandAction, which returns the display to Main.screen. Exceptions are printed, not thrown.
	 */
	final void clearState()
	{
		try
		{
			Menu menu = this.menu;

			menu.scrollY = 0;
			menu.selectedIndex = 0;

			if (menu.items != null)
			{
				for (int i = 0, length = menu.items.length; i < length; ++i)
					menu.items[i] = null;

				menu.items = null;
			}

			textMode = false;
			scrollOffset = 0;
			title = null;
			menuActive = false;
			showing = false;

			if (useNativeTextBox)
				commandAction(cancelCommand, null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized with handleKey, so a key press cannot change state partway through a frame. The
	 * drawing order is: console, framed list, edit line, soft-key icons, then the character-set
	 * label.
	 */
	public final synchronized void paint(Graphics g)
	{
		g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		g.setFont(Game.fonts[0]);

		if (console.height != 0)
		{
			g.setColor(0xFFFFFFFF);
			g.fillRect(console.left, console.top, console.width, Game.screenHeight - console.top);
			console.paint(g);
		}

		if (mode == 0)
		{
			int left, top, width, height;

			if (title != null)
			{
				g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
				g.setFont(Game.fonts[1]);
				g.setColor(0xFF000000);
				g.drawString(title, 32, 0, Graphics.TOP | Graphics.LEFT);
			}

			g.setFont(Game.fonts[0]);

			// Layout is recomputed every frame, so changes in item heights show up immediately.
			layoutMenu();

			left = menu.left;
			top = menu.top;
			width = menu.width;
			height = menu.height;

			// The four corners: each draw sets a 32x32 clip and offsets uiImage so that one tile
			// of it lands inside the clip.
			g.setClip(left - 32, top - 32, 32, 32);
			g.drawImage(uiImage, left - 32, top - 32, Graphics.TOP | Graphics.LEFT);

			g.setClip(left + width, top - 32, 32, 32);
			g.drawImage(uiImage, left + width - 32, top - 32, Graphics.TOP | Graphics.LEFT);

			g.setClip(left - 32, top + height, 32, 32);
			g.drawImage(uiImage, left - 32, top + height - 32, Graphics.TOP | Graphics.LEFT);

			g.setClip(left + width, top + height, 32, 32);
			g.drawImage(uiImage, left + width - 32, top + height - 32, Graphics.TOP | Graphics.LEFT);

			// Tiles the top and bottom edges in 32-pixel steps; d clips the last tile to the
			// remaining width.
			for (int x = 0; x < width; x += 32)
			{
				int d = Math.min(32, width - x);

				g.setClip(left + x, top - 32, d, 32);
				g.drawImage(uiImage, left + x - 64, top - 64, Graphics.TOP | Graphics.LEFT);

				g.setClip(left + x, top + height, d, 32);
				g.drawImage(uiImage, left + x - 96, top + height - 32, Graphics.TOP | Graphics.LEFT);
			}

			// top and height were copied from menu, so this range is simply the menu's own
			// vertical span.
			int y1 = Math.max(top, this.menu.top);
			int y2 = Math.min(top + height, this.menu.top + this.menu.height);

			// Draws the side edges and the background fill in 32-pixel rows. For example, a height
			// of 100 gives rows of 32, 32, 32 and 4 pixels.
			for (int y = 0, n = y2 - y1; y < n; y += 32)
			{
				int d = n - y < 32 ? n - y : 32;

				g.setClip(left - 32, y + y1, 32, d);
				g.drawImage(uiImage, left - 32 - 64, y + y1, Graphics.TOP | Graphics.LEFT);

				g.setClip(left + width, y + y1, 32, d);
				g.drawImage(uiImage, left + width - 96, y + y1, Graphics.TOP | Graphics.LEFT);

				for (int x = 0; x < width; x += 32)
				{
					g.setClip(x + left, y + y1, width - x < 32 ? width - x : 32, d);
					g.drawImage(uiImage, x + left - 128, y + y1 - 32, Graphics.TOP | Graphics.LEFT);
				}
			}

			this.menu.paint(g);

			// Scroll arrows are centred on the frame; the up arrow appears whenever the list is
			// scrolled away from the top.
			int x = this.menu.left + this.menu.width / 2 - 16;
			int y = this.menu.top - 32;

			if (this.menu.scrollY != 0)
			{
				g.setClip(x, y, 32, 32);
				g.drawImage(uiImage, x - 160, y, Graphics.TOP | Graphics.LEFT);
			}

			// Reads the last item, so mode 0 requires at least one item.
			Item item = this.menu.items[this.menu.items.length - 1];

			// The down arrow is shown while the last item's bottom lies below the visible height
			// at the current scroll.
			if (this.menu.scrollY < item.y + item.getHeight() - this.menu.height)
			{
				y = this.menu.top + this.menu.height;

				g.setClip(x, y, 32, 32);
				g.drawImage(uiImage, x - 160, y - 32, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (textMode)
		{
			String visibleText;
			int inputCursorX, inputCursorY;

			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			g.setColor(0xFF80A0FF);
			// The edit line is a strip one text line high at the bottom of the screen, with text
			// starting 68 pixels in.
			g.fillRect(0, Game.screenHeight - Game.lineHeights[0], Game.screenWidth, Game.lineHeights[0]);

			inputCursorX = 64 + 4;
			inputCursorY = Game.screenHeight - Game.lineHeights[0];

			g.setColor(0xFF0000A0);

			// Masking is applied after cutting at scrollOffset; s1 is the visible part before the
			// cursor.
			visibleText = text.substring(scrollOffset);
			visibleText = PasswordField.maskText(visibleText, maskedInput);

			String s1 = visibleText.substring(0, cursorIndex - scrollOffset);
			int str1Width = Game.fonts[0].stringWidth(s1);
			String s2 = visibleText.substring(cursorIndex - scrollOffset);

			g.drawString(s1, inputCursorX, inputCursorY, Graphics.TOP | Graphics.LEFT);
			inputCursorX += str1Width;

			// When the cursor drifts into the left half of the screen, the view scrolls back by
			// one character per frame.
			if (inputCursorX < Game.screenWidth / 2 && scrollOffset > 0)
				--scrollOffset;

			// The cursor is on for 15 frames and off for 15; while a candidate is pending, it is
			// drawn in its own colour instead.
			if (blinkTimer / 15 % 2 == 0 || composingText.length() > 0)
			{
				if (composingText.length() > 0)
				{
					g.setColor(0xFFA04000);
					g.drawString(composingText, inputCursorX, inputCursorY, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.setClip(inputCursorX - 16, inputCursorY, 32, (Game.lineHeights[0] < 64 ? Game.lineHeights[0] : 64));
					g.drawImage(uiImage, inputCursorX - 16 - 128, inputCursorY - 64, Graphics.TOP | Graphics.LEFT);
				}
			}

			inputCursorX += Game.fonts[0].stringWidth(composingText);

			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			g.setColor(0xFF0000A0);
			g.drawString(s2, inputCursorX, inputCursorY, Graphics.TOP | Graphics.LEFT);

			// When the text after the candidate starts within 68 pixels of the right edge, the
			// view advances by one character per frame.
			if (inputCursorX >= Game.screenWidth - 64 - 4)
				++scrollOffset;

			++blinkTimer;

			// Each key press resets blinkTimer, so 30 frames without a key insert the pending
			// candidate.
			if (blinkTimer >= 30)
				commitComposing();

			// 20 is 0x14, so editing shows left icon 4 and right icon 1.
			paintFlagIcons(g, 20);
		}
		else
		{
			paintFlagIcons(g, optionFlags);
		}

		if (stateLabelTimer > 0)
		{
			g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
			g.setColor(0xFFFFFFFF);
			// Draws the current table's label at the top-right corner on a white box sized to its
			// width.
			int width = Game.fonts[0].stringWidth(keyTables[charSet][10]);
			g.fillRect(Game.screenWidth - width, 0, width, Game.lineHeights[0]);
			g.setColor(0x00000000);
			g.drawString(keyTables[charSet][10], Game.screenWidth - width, 0, Graphics.TOP | Graphics.LEFT);
			--stateLabelTimer;
		}
	}

	// The low nibble selects the left soft key icon, the high nibble the right one.
	private static void paintFlagIcons(Graphics g, int optionFlags)
	{
		int n;

		// Icon n is reached by shifting uiImage left by 64*(n-1); for example, low nibble 3 draws
		// at x = -128.
		if ((n = optionFlags & 0x0F) != 0)
		{
			g.setClip(0, Game.screenHeight - 32, 64, 32);
			g.drawImage(uiImage, -64 * (n - 1), Game.screenHeight - 128 - 32, Graphics.TOP | Graphics.LEFT);
		}

		if ((optionFlags & 0xF0) != 0)
		{
			g.setClip(Game.screenWidth - 64, Game.screenHeight - 32, 64, 32);
			g.drawImage(uiImage, Game.screenWidth - 64 - 64 * ((optionFlags >> 4) - 1), Game.screenHeight - 192, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Sets each item's y to the running sum of the heights before it, caps the visible height at
	 * screenHeight-96, and centres it vertically. For example, on a 320-pixel screen, items
	 * totalling 300 give a height of 224 and a top of 48.
	 */
	private void layoutMenu()
	{
		int height = 0;

		for (int i = 0, n = menu.items.length; i < n; ++i)
		{
			menu.items[i].y = height;
			height += menu.items[i].getHeight();
		}

		if (height >= Game.screenHeight - 96)
			height = Game.screenHeight - 96;

		menu.height = height;
		menu.top = (Game.screenHeight - menu.height) / 2;
	}

	/**
	 * Does nothing unless a key is being cycled. Otherwise it inserts the candidate at the cursor,
	 * moves the cursor past it, and clears the pending state.
	 */
	private void commitComposing()
	{
		if (lastKey >= 0)
		{
			text = text.substring(0, cursorIndex) + composingText + text.substring(cursorIndex);
			cursorIndex += composingText.length();
			lastKey = -1;
			composingText = "";
			blinkTimer = 0;
		}
	}

	/**
	 * Text editing takes priority over everything else; next comes list mode 0, then every other
	 * mode.
	 */
	public final synchronized void handleKey(int keyCode)
	{
		int gameAction = -1;

		try
		{
			gameAction = Main.screen.getGameAction(keyCode);
		}
		catch (Exception e)
		{
			System.out.println("Cannot get gameAction.");
		}

		if (textMode)
		{
			// The left soft key deletes the last character of the whole string, not the one before
			// the cursor, then clamps cursorIndex to the new length.
			if (keyCode == Game.softKeyLeft)
			{
				int length;

				commitComposing();

				if ((length = text.length()) > 0)
					text = text.substring(0, length - 1);

				if (cursorIndex > text.length())
					cursorIndex = text.length();

				return;
			}

			int inputDigit = -1;

			if (keyCode == Canvas.KEY_NUM0)
				inputDigit = 0;
			else if (keyCode == Canvas.KEY_NUM1)
				inputDigit = 1;
			else if (keyCode == Canvas.KEY_NUM2)
				inputDigit = 2;
			else if (keyCode == Canvas.KEY_NUM3)
				inputDigit = 3;
			else if (keyCode == Canvas.KEY_NUM4)
				inputDigit = 4;
			else if (keyCode == Canvas.KEY_NUM5)
				inputDigit = 5;
			else if (keyCode == Canvas.KEY_NUM6)
				inputDigit = 6;
			else if (keyCode == Canvas.KEY_NUM7)
				inputDigit = 7;
			else if (keyCode == Canvas.KEY_NUM8)
				inputDigit = 8;
			else if (keyCode == Canvas.KEY_NUM9)
				inputDigit = 9;

			if (inputDigit >= 0)
			{
				// Repeated presses of the same key cycle through its characters.
				if (lastKey != inputDigit)
				{
					commitComposing();
					cycleIndex = 0;
					lastKey = inputDigit;
				}
				else
				{
					// Pressing the same digit again advances through that key's characters and
					// wraps around; for a 4-character key the index runs 0, 1, 2, 3, 0.
					cycleIndex = (cycleIndex + 1) % keyTables[charSet][lastKey].length();
				}

				composingText = keyTables[charSet][lastKey].substring(cycleIndex, cycleIndex + 1);
				blinkTimer = 0;
				System.out.println("inputString " + composingText);
			}
			else
			{
				if (keyCode == Canvas.KEY_POUND)
				{
					// Commits any candidate, then moves to the next of the four tables and shows
					// its label for 100 frames.
					commitComposing();
					charSet = (charSet + 1) % keyTables.length;
					stateLabelTimer = 100;
					System.out.println("now inputState " + charSet);
				}

				if (gameAction == Canvas.LEFT)
				{
					if (cursorIndex > 0)
					{
						commitComposing();
						cursorIndex--;
					}
				}
				else if (gameAction == Canvas.RIGHT)
				{
					if (cursorIndex < text.length())
					{
						commitComposing();
						cursorIndex++;
					}
				}
				else if (gameAction == Canvas.FIRE || keyCode == Game.softKeyRight)
				{
					// FIRE or the right soft key ends editing. With items shown, the text goes
					// into the selected PasswordField; without items, the map canvas gets command
					// 0,0 and menuActive is cleared.
					commitComposing();
					textMode = false;

					if (menu.items != null)
						((PasswordField)menu.items[menu.selectedIndex]).text = text;
					else
					{
						Game.mapCanvas.handleUiCommand(0, 0);
						menuActive = false;
					}
				}
			}
		}
		else if (mode == 0)
		{
			if (gameAction == Canvas.UP)
			{
				int index;

				// If there is no earlier selectable item, or it lies wholly above the view, the
				// list scrolls by one line instead. Otherwise it scrolls just enough (zero or
				// negative) to reveal the item's top and selects it.
				if ((index = menu.findPrevSelectable()) == -1
						|| menu.items[index].y - menu.scrollY + menu.items[index].getHeight() < 0)
				{
					menu.scroll(-Game.lineHeights[0]);
				}
				else
				{
					menu.scroll(Math.min(0, menu.items[index].y - menu.scrollY));
					menu.selectedIndex = index;
				}
			}
			else if (gameAction == Canvas.DOWN)
			{
				int index;

				// Mirror of the up case: the list scrolls by the item's overflow past the bottom,
				// clamped to be non-negative.
				if ((index = menu.findNextSelectable()) == -1 || menu.items[index].y - menu.scrollY > menu.height)
				{
					menu.scroll(Game.lineHeights[0]);
				}
				else
				{
					menu.scroll(Math.max(0, menu.items[index].y - menu.scrollY + menu.items[index].getHeight() - menu.height));
					menu.selectedIndex = index;
				}
			}
			else
			{
				if (keyCode == Game.softKeyLeft)
				{
					// The left soft key reports -1 when flag bit 0 or 1 is set; the right soft key
					// reports 0 when bit 4 is set.
					if ((optionFlags & 2) != 0 || (optionFlags & 1) != 0)
					{
						if (owner instanceof MenuScreen)
							Game.loadingScreen.handleCommand(menu.selectedIndex, -1);
						else if (owner instanceof MapCanvas)
							Game.mapCanvas.handleUiCommand(menu.selectedIndex, -1);
					}
				}
				else if (keyCode == Game.softKeyRight)
				{
					if ((optionFlags & 0x10) != 0)
					{
						if (owner instanceof MenuScreen)
							Game.loadingScreen.handleCommand(menu.selectedIndex, 0);
						else if (owner instanceof MapCanvas)
							Game.mapCanvas.handleUiCommand(menu.selectedIndex, 0);
					}
				}
				else if (gameAction == Canvas.FIRE)
				{
					if (menu.selectedIndex == -1)
						return;

					Item item = menu.items[menu.selectedIndex];

					// FIRE on a PasswordField opens the editor with that field's text, limit and
					// masking; on a ButtonItem it acts as the right soft key.
					if (item instanceof PasswordField)
					{
						startTextInput(((PasswordField)item).text, ((PasswordField)item).maxLength,
							((PasswordField)item).masked);
					}
					else if (item instanceof ButtonItem)
					{
						handleKey(Game.softKeyRight);
					}
				}
				else
				{
					if (menu.selectedIndex == -1)
						return;

					// Any other key goes to the selected item.
					menu.items[menu.selectedIndex].onKey(keyCode);
				}
			}
		}
		else
		{
			// Outside list mode, UP and DOWN are ignored, and in mode 4 soft keys also fail this
			// test, so nothing happens there. Other modes forward soft keys only to a MapCanvas
			// owner.
			if (gameAction != Canvas.UP && gameAction != Canvas.DOWN
					&& (mode != 4 || (keyCode != Game.softKeyLeft && keyCode != Game.softKeyRight)))
			{
				if (keyCode == Game.softKeyLeft && ((optionFlags & 2) != 0 || (optionFlags & 1) != 0))
				{
					if (owner instanceof MapCanvas)
						Game.mapCanvas.handleUiCommand(menu.selectedIndex, -1);
				}
				else if (keyCode == Game.softKeyRight && (optionFlags & 0x10) != 0 && owner instanceof MapCanvas)
					Game.mapCanvas.handleUiCommand(menu.selectedIndex, 0);
			}
		}
	}

	public final void startDrag(int x, int y)
	{
		dragX = x;
		dragY = y;
		// 0 marks a press as in progress, which handleTap and handleDrag both require.
		dragDistance = 0;
	}

	public final void handleTap(int x, int y)
	{
		// Counts as a tap only if the press moved less than 10 pixels in total. Bottom strip: the
		// left 64 pixels act as the left soft key, the right 64 as the right soft key, and the
		// middle scrolls down two thirds of the frame height. Taps beside the frame send keys 4
		// and 6.
		if (dragDistance < 10 && dragDistance != -1)
		{
			dragDistance = -1;

			int left, width, top, height;

			left = menu.left;
			width = menu.width;
			top = menu.top;
			height = menu.height;

			System.out.println("y " + y + " " + Game.screenHeight);

			if (y > Game.screenHeight - 32)
			{
				if (x < 64)
					handleKey(Game.softKeyLeft);
				else if (x < Game.screenWidth - 64)
					menu.scroll((height * 2) / 3);
				else
					handleKey(Game.softKeyRight);
			}
			else if (y < top)
				menu.scroll((-height * 2) / 3);
			else if (y >= top + height)
				menu.scroll((height * 2) / 3);
			else if (x < left)
				handleKey(Canvas.KEY_NUM4);
			else if (x >= left + width)
				handleKey(Canvas.KEY_NUM6);
			else
			{
				// Taps inside the frame reach the items only in list mode when not editing.
				if (!textMode && mode == 0)
					menu.press(x, y);
			}
		}
		else
			dragDistance = -1;
	}

	public final void handleDrag(int x, int y)
	{
		if (dragDistance == -1)
			return;

		// Movement is summed as |dx|+|dy|; the list scrolls opposite to the finger, so dragging up
		// by 20 scrolls down by 20.
		dragDistance += Math.abs(x - dragX) + Math.abs(y - dragY);
		menu.scroll(dragY - y);
		dragX = x;
		dragY = y;
	}

	/**
	 * Cancel only clears textMode; OK writes the box contents to the selected PasswordField, or
	 * reports 0,0 to the map canvas when no items are shown. Both then restore the full-screen
	 * canvas, and any other command is ignored.
	 */
	public final void commandAction(Command command, Displayable displayable)
	{
		if (command == cancelCommand)
		{
			textMode = false;
		}
		else if (command == okCommand)
		{
			text = textBox.getString();

			if (menu.items != null)
				((PasswordField)menu.items[menu.selectedIndex]).text = text;
			else
				Game.mapCanvas.handleUiCommand(0, 0);
		}
		else
			return;

		Main.display.setCurrent(Main.screen);
		Main.screen.setFullScreenMode(true);
	}

	/**
	 * Wraps text to maxWidth. A '\n' forces a break and '\r' is dropped; an overlong line breaks
	 * after its last space. For example, "ab cd" with room for four characters yields "ab " and
	 * "cd".
	 */
	public static String[] splitLines(int styleId, String text, int maxWidth)
	{
		Vector vector = new Vector();
		int lastBreakPos = 0;
		char[] chars = text.toCharArray();
		StringBuffer currentLine = new StringBuffer();

		for (int offset = 0; offset < chars.length; ++offset)
		{
			if (chars[offset] == '\n')
			{
				vector.addElement(currentLine.toString());
				currentLine = new StringBuffer();
				lastBreakPos = 0;

				continue;
			}

			if (chars[offset] != '\r')
				currentLine.append(chars[offset]);

			if (chars[offset] == ' ')
				lastBreakPos = currentLine.length();

			if (Game.fonts[styleId].stringWidth(currentLine.toString()) > maxWidth)
			{
				// With no space in the line, all characters but the last are emitted, and the last
				// one starts the next line.
				if (lastBreakPos == 0)
					lastBreakPos = currentLine.length() - 1;

				vector.addElement(currentLine.toString().substring(0, lastBreakPos));
				currentLine = new StringBuffer(currentLine.toString().substring(lastBreakPos));
				lastBreakPos = 0;
			}
		}

		// Keeps the trailing partial line; empty input yields a single empty string.
		if (currentLine.length() > 0 || vector.size() == 0)
			vector.addElement(currentLine.toString());

		String[] lines = new String[vector.size()];
		int vectorSize = vector.size();

		for (int i = 0; i < vectorSize; i++)
			lines[i] = (String)vector.elementAt(i);

		return lines;
	}

	/**
	 * Reports -2 for ok and -3 otherwise, to loadingScreen for a MenuScreen owner or to mapCanvas
	 * for a Game owner.
	 */
	public final void finishSelection(boolean ok)
	{
		if (owner instanceof MenuScreen)
			Game.loadingScreen.handleCommand(menu.selectedIndex, ok ? -2 : -3);
		else if (owner instanceof Game)
			Game.mapCanvas.handleUiCommand(menu.selectedIndex, ok ? -2 : -3);
	}
}
