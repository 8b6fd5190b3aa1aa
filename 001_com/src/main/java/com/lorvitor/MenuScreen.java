/*
 * Runs the game's modal dialog layer and a scrolling message log along the bottom of the screen.
 * showDialog, reached through showMenu, showMenuWithFlag, showMessage and showWaitMessage, fills
 * dialogMenu with widgets and creates a title label and optional back and close buttons. layout()
 * then stacks the items, centres the box and sets this panel's items, and paint2 draws the frame
 * and scrollbar behind them. Key presses move focus and scroll inside dialogMenu, and soft keys
 * send back or close actions to the listener. Text entry switches the display to a native TextBox,
 * and commandAction passes the result on and returns to the game.
 */
package com.lorvitor;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import unnamed.ActionListener;
import unnamed.Button;
import unnamed.LabelWidget;
import unnamed.Panel;
import unnamed.TextField;
import unnamed.Widget;

public final class MenuScreen extends Panel implements Listener, CommandListener
{
	/**
	 * Non-null only while the native editor is open; hasContent and commandAction both test it.
	 */
	private TextBox inputBox;
	private Command okCommand = new Command("OK", Command.OK, 1);
	private Command cancelCommand = new Command("Отмена", Command.SCREEN, 2);
	public static Image icon;
	/**
	 * When true, layout leaves a gap of gridHeight/16*2 pixels between dialog items, none above
	 * the first.
	 */
	public static boolean spaced = true;
	/**
	 * Receives the entered text on OK; when null, the editor result goes to the game screen as an
	 * "ok" or "back" button action.
	 */
	private TextField textListener;
	/**
	 * Last text confirmed in the editor; getItemName and getItemText return it when dialogMenu
	 * holds no items.
	 */
	private String text = new String();
	public Panel listMenu;
	public Panel dialogMenu;
	private LabelWidget messageLabel;
	private Button backButton;
	private Button closeButton;
	/**
	 * Carries the remainder below 2000 between scroll2 calls.
	 */
	private int scrollDistance;

	MenuScreen()
	{
		new Vector();
		text = new String();
		listMenu = new Panel();
		dialogMenu = new Panel();

		// An empty array, not null, lets the first appendItem read getItems().length.
		listMenu.setItems(new Widget[0]);
	}

	final void setup()
	{
		// The loaded resource arrives in onLoaded, which stores it in the static icon used by the
		// back and close buttons.
		Loader.load(24, 10, 10, this);
		setBounds(GameCanvas2.width, GameCanvas2.height);

		roots = new Panel[] { listMenu, this };
		listMenu.transparent = true;
	}

	public final void setMenuWidth(int i)
	{
		// -1 selects the default width: three quarters of the screen, capped at the width of
		// thirteen 'W's in font 1; a 240-pixel screen gives 180 unless that string is narrower.
		if (i == -1)
			dialogMenu.setWidth(Math.min(GameCanvas2.width * 3 / 4, GameCanvas2.fonts[1].stringWidth("WWWWWWWWWWWWW")));
		else
			dialogMenu.setWidth(i);

		dialogMenu.x = (GameCanvas2.width - dialogMenu.getWidth()) / 2;

		System.out.println("Set menu width " + dialogMenu.getWidth());
	}

	/**
	 * True while the dialog has items or the text editor is open.
	 */
	public final boolean hasContent()
	{
		if ((dialogMenu.getItems() == null) && (this.inputBox == null)) {
			return false;
		}
		return true;
	}

	/**
	 * Stacks the dialog items top to bottom. setHeight serves as the running height, so getHeight
	 * grows with each item. Full height goes to contentHeight before it is clamped to
	 * availableHeight, and scrolling relies on that value.
	 */
	public final void layout()
	{
		Widget[] widgets = dialogMenu.getItems();
		dialogMenu.setHeight(0);
		int i = 0;
		int k = widgets.length;
		for (int j = 0; j < k; j++) {
			// Items for which this returns 8 never receive the initial focus.
			int m = widgets[j].findPrevIndex();

			widgets[j].setWidth(dialogMenu.getWidth());
			// Each item starts at the running height, plus the gap when spaced; with gridHeight 32
			// the gap is 4, so a second item after a 20-pixel first item sits at y 24.
			widgets[j].y = (dialogMenu.getHeight() + (((j == 0) || (!spaced)) ? 0 : GameCanvas2.gridHeight / 16 * 2));
			dialogMenu.setHeight(widgets[j].y + widgets[j].getHeight());

			// Only the first focusable item claims focus, and i records its bottom edge for the
			// check after clamping.
			if ((m != 8) && (dialogMenu.focusIndex == -1) && (widgets[j].isFocusable()))
			{
				dialogMenu.focusIndex = j;
				i = dialogMenu.getHeight();
			}
		}
		dialogMenu.contentHeight = dialogMenu.getHeight();
		if (dialogMenu.getHeight() > availableHeight())
			dialogMenu.setHeight(availableHeight());
		// Focus is dropped when that item ends below the clamped box; for example, availableHeight
		// 200 and an item bottom at 250 give focusIndex -1.
		if (i > dialogMenu.getHeight())
			dialogMenu.focusIndex = -1;
		dialogMenu.x = ((GameCanvas2.width - dialogMenu.getWidth()) / 2);
		dialogMenu.y = ((GameCanvas2.height - dialogMenu.getHeight()) / 2);

		// j is the margin unit, 3/16 of a grid cell, shared with the frame drawn in paint2.
		int j = GameCanvas2.gridHeight * 3 / 16;
		// The title is one font-1 line high and leaves room on the right for the close button.
		this.messageLabel.setBounds(
				dialogMenu.getWidth() - (this.closeButton != null ? this.closeButton.getWidth() : 0), 
				GameCanvas2.fontHeights[1]);
		this.messageLabel.setPosition(dialogMenu.x, dialogMenu.y - this.messageLabel.getHeight() - j * 3);
		// Only the first wrapped line of the title is kept.
		this.messageLabel.lines = new String[] { this.messageLabel.lines[0] };
		if (this.backButton != null)
			this.backButton.setPosition(this.messageLabel.x - GameCanvas2.gridHeight - j, this.messageLabel.y + (this.messageLabel.getHeight() - this.backButton.getHeight()) / 2);
			if (this.closeButton != null)
			this.closeButton.setPosition(dialogMenu.x + dialogMenu.getWidth() - this.closeButton.getWidth(), this.messageLabel.y + (this.messageLabel.getHeight() - this.closeButton.getHeight()) / 2);
			// dialogMenu comes first, then whichever buttons exist, then the title.
			if ((this.backButton != null) && (this.closeButton != null))
				setItems(new Widget[] { dialogMenu, this.backButton, this.closeButton, this.messageLabel });
			else if (this.backButton != null)
				setItems(new Widget[] { dialogMenu, this.backButton, this.messageLabel });
			else if (this.closeButton != null)
				setItems(new Widget[] { dialogMenu, this.closeButton, this.messageLabel });
			else
				setItems(new Widget[] { dialogMenu, this.messageLabel });
			}

	/**
	 * Screen height minus two font-1 lines and two grid cells; with height 320, font height 20 and
	 * grid 32 this gives 216.
	 */
	public static int availableHeight()
			{
				return GameCanvas2.height - (2 * GameCanvas2.fontHeights[1] + 2 * GameCanvas2.gridHeight);
			}

	final void showMenu(ActionListener actionListener, String title, Widget[] widgets)
			{
				showMenuWithFlag(actionListener, title, widgets, true);
			}

	final void showMenuWithFlag(ActionListener actionListener, String title, Widget[] widgets, boolean withBack) {
				showDialog(actionListener, title, widgets, withBack, false);
			}

	final void showDialog(ActionListener actionListener, String title, Widget[] widgets, boolean withBack, boolean withClose) {
				// clearItems also cancels any open text editor through commandAction before the
				// new listener is set.
				clearItems();
				listener = actionListener;

				dialogMenu.setItems(widgets);

				// Reset so that layout picks the first focusable item.
				dialogMenu.focusIndex = -1;

				LabelWidget label = new LabelWidget(title, -1, 1);
				// The title stays off-screen until layout positions it above the box.
				label.y = -1000;
				this.messageLabel = label;

				int i = GameCanvas2.gridHeight;
				if (withBack)
					this.backButton = Button.create("back", icon, (GameCanvas2.gridHeight * 7), GameCanvas2.gridHeight * 5 / 2 - i / 2, GameCanvas2.gridHeight, i);
				else {
					this.backButton = null;
				}
				if (withClose)
					this.closeButton = Button.create("close", icon, GameCanvas2.gridHeight * 13 / 2 - i / 2, GameCanvas2.gridHeight * 5 / 2 - i / 2, i, i);
				else {
					this.closeButton = null;
				}
				layout();
				dialogMenu.findNextFocusable();
				transparent = false;
			}

	final void showMessage(ActionListener actionListener, String title, String message)
			{
				// An empty title is replaced with a default Russian heading.
				if (title.length() == 0)
					title = "Информация";

				// A message dialog holds the wrapped text and a single "ok" button, with no back
				// button.
				showMenuWithFlag(actionListener, title, new Widget[] { new LabelWidget(message, -1), Button.create("ok", "OK") }, false);
			}

	/**
	 * With no dialog items, the last edited text is returned; otherwise the label of the item at
	 * index.
	 */
	final String getItemName(int index)
			{
				if (dialogMenu.getItems() == null) {
					return this.text;
				}
				return dialogMenu.getItems()[index].label;
			}

	final String getItemText(int index)
			{
				if (dialogMenu.getItems() == null)
					return this.text;

				return dialogMenu.getItems()[index].getValue();
			}

	final void setSelectedIndex(int index)
					{
						dialogMenu.focusIndex = index;
					}

	/**
	 * The default width is restored, and with no TextField the result goes to the game screen.
	 */
	public final void showText(String value, int size)
						{
							setMenuWidth(-1);
							showTextBox(null, value, size, false);
						}

	/**
	 * Old text and editor are discarded first, and the initial text is cut to size because a MIDP
	 * TextBox rejects text longer than its maximum size.
	 */
	public final void showTextBox(TextField l, String text, int size, boolean password)
							{
								System.out.println("Size " + text.length());
								this.text = null;
								this.inputBox = null;
								this.textListener = l;

								System.out.println("input " + password + " " + text.length());

								if (text.length() > size) {
									text = text.substring(0, size);
								}
								// 65536 is the MIDP PASSWORD constraint flag.
								this.inputBox = new TextBox("Редактирование", text, size, password ? 65536 : 0);

								this.inputBox.addCommand(this.okCommand);
								this.inputBox.addCommand(this.cancelCommand);
								this.inputBox.setCommandListener(this);
								// The game canvas stays hidden until commandAction sets it current
								// again.
								Main.display.setCurrent(this.inputBox);
							}


	public final void appendItem(String line, int style)
						{
							listMenu.x = 0;
							listMenu.setWidth(GameCanvas2.width);

							// keeps at most 50 lines, dropping the oldest one when full
							Widget[] widgets = new Widget[Math.min(50, listMenu.getItems().length + 1)];
							for (int i = 0; i < widgets.length - 1; i++) {
								// When the log already has 50 lines, the copy starts at index 1,
								// so 49 old lines move down one slot and the new label fills slot
								// 49.
								widgets[i] = listMenu.getItems()[(listMenu.getItems().length == 50 ? i + 1 : i)];
							}
							LabelWidget label;
							(label = new LabelWidget(line, style)).setWidth(GameCanvas2.width);

							widgets[(widgets.length - 1)] = label;
							// Each new line is placed directly below the previous one.
							if (widgets.length >= 2) {
								Widget previous = widgets[(widgets.length - 2)];
								label.y = (previous.y + previous.getHeight());
							}
							listMenu.setItems(widgets);
							// The visible height grows by the new line's height, capped at
							// fontHeights[0] times mode lines.
							listMenu.setHeight(Math.min(GameCanvas2.fontHeights[0] * GameCanvas2.mode, listMenu.getHeight() + label.getHeight()));
							listMenu.contentHeight = (label.y + label.getHeight());
							// The log is anchored to the bottom edge of the screen.
							listMenu.y = (GameCanvas2.height - listMenu.getHeight());
							listMenu.scroll(4096);
						}

	public final void showWaitMessage()
							{
								// A wait dialog has no listener and no buttons.
								showMenuWithFlag(null, "Подождите", new Widget[] { new LabelWidget("Идет соединение с сервером...", -1) }, false);
							}

	public final void clearItems()
							{
								super.clearItems();

								this.dialogMenu.clearItems();
								try
								{
									// A faked cancel closes any open editor; with no textListener
									// this also sends a "back" action to the game screen.
									commandAction(this.cancelCommand, null);
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}

	/**
	 * Only one step is taken per call: delta 2500 from zero shrinks once and leaves 500.
	 */
	final void scroll2(int delta)
								{
									// every 2000 accumulated units the bottom panel shrinks by one step
									this.scrollDistance += delta;
									if (this.scrollDistance >= 2000)
									{
										this.scrollDistance -= 2000;

										listMenu.setHeight(Math.max(0, listMenu.getHeight() - GameCanvas2.gridHeight / 16));

										listMenu.y = (GameCanvas2.height - listMenu.getHeight());

										listMenu.scroll(4096);
									}
								}

	/**
	 * Converts a scrollbar-space delta into a content offset: i is the distance the thumb can
	 * travel, and the content can move contentHeight minus height. For height 100 and content 400,
	 * the thumb is 25 and i is 75, so delta 15 scrolls by -60; i is 0 when everything fits.
	 */
	public final void scroll(int delta)
								{
									int i = dialogMenu.getHeight() - dialogMenu.getHeight() * dialogMenu.getHeight() / dialogMenu.contentHeight;
									if (i != 0) dialogMenu.scroll(-delta * (dialogMenu.contentHeight - dialogMenu.getHeight()) / i);
								}

	public final void paint2(Graphics g, int originX, int originY, boolean paintScrollB)
								{
									g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);

									// The frame is drawn only while a dialog is shown, before
									// super.paint2 draws the widgets on top.
									if (this.dialogMenu.getItems() != null)
									{
										int i = GameCanvas2.gridHeight * 3 / 16;
										g.setColor(-2140581597);
										// A strip of thickness i just below the box.
										g.fillRect(this.dialogMenu.x - i, this.dialogMenu.y + this.dialogMenu.getHeight() + i, this.dialogMenu.getWidth() + (i << 1), i);

										g.setColor(-1060004288);

										// The box body, widened by i on every side.
										g.fillRect(this.dialogMenu.x - i, this.dialogMenu.y - i, this.dialogMenu.getWidth() + (i << 1), this.dialogMenu.getHeight() + (i << 1));

										g.setColor(-2140581597);

										// A strip under the title bar, extended left by one grid
										// cell to cover the back button.
										g.fillRect(this.dialogMenu.x - i - GameCanvas2.gridHeight, this.messageLabel.y + this.messageLabel.getHeight() + i, this.dialogMenu.getWidth() + (i << 1) + GameCanvas2.gridHeight, i);

										g.setColor(-1058495197);

										g.fillRect(this.dialogMenu.x - i - GameCanvas2.gridHeight, this.messageLabel.getAbsY() - i, this.dialogMenu.getWidth() + (i << 1) + GameCanvas2.gridHeight, this.messageLabel.getHeight() + (i << 1));

										// The scrollbar appears only when the content is taller
										// than the box.
										if (this.dialogMenu.getHeight() < this.dialogMenu.contentHeight)
										{
											g.setColor(-2130706433);

											// The thumb sits at scrollOffset*height/contentHeight
											// and is height*height/contentHeight long; height 100,
											// content 400 and offset 200 give a 25-pixel thumb 50
											// pixels down.
											g.fillRect(this.dialogMenu.x + this.dialogMenu.getWidth(), this.dialogMenu.y + this.dialogMenu.scrollOffset * this.dialogMenu.getHeight() / this.dialogMenu.contentHeight, i << 1, this.dialogMenu.getHeight() * this.dialogMenu.getHeight() / this.dialogMenu.contentHeight);
										}

									}

									super.paint2(g, originX, originY, paintScrollB);
								}

	public final void paintBackground(Graphics g)
				{
					g.setClip(0, 0, GameCanvas2.width, GameCanvas2.height);
					g.setColor(-793403783);
					// Fills only the log panel's area.
					g.fillRect(0, this.listMenu.y, GameCanvas2.width, this.listMenu.getHeight());
				}

	public final synchronized void onKeyPressed(int keyCode)
				{
					int key = Main.game.getGameAction(keyCode);

					// Game actions 1 and 6 are MIDP Canvas.UP and DOWN.
					if (key == 1)
					{
						int k;
						// With no previous focusable item, or one whose bottom is above the view,
						// the box scrolls up one line and focus stays.
						if (((k = dialogMenu.findPrevFocusable()) == -1) || (dialogMenu.getItems()[k].y - dialogMenu.scrollOffset + dialogMenu.getItems()[k].getHeight() < 0))
						{
							dialogMenu.scroll(-GameCanvas2.fontHeights[0]);
							return;
						}
						// Otherwise it scrolls up only as far as needed to show that item's top,
						// then moves focus.
						dialogMenu.scroll(Math.min(0, dialogMenu.getItems()[k].y - dialogMenu.scrollOffset));
						dialogMenu.focusIndex = k;
					} else if (key == 6)
					{
						int k;
						// Mirror of UP: scroll down one line when the next item is missing or
						// starts below the view.
						if (((k = dialogMenu.findNextFocusable()) == -1) || (dialogMenu.getItems()[k].y - dialogMenu.scrollOffset > dialogMenu.getHeight()))
						{
							dialogMenu.scroll(GameCanvas2.fontHeights[0]);
							return;
						}
						dialogMenu.scroll(Math.max(0, dialogMenu.getItems()[k].y - dialogMenu.scrollOffset + dialogMenu.getItems()[k].getHeight() - dialogMenu.getHeight()));

						dialogMenu.focusIndex = k;
					} else {
						// 42 and 35 are the '*' and '#' keys, which page up and down by one box
						// height.
						if (keyCode == 42) {
							scrollBy(-dialogMenu.getHeight());return;
						}
						if (keyCode == 35) {
							scrollBy(dialogMenu.getHeight());return;
						}
						// The left soft key is handled on release, not here.
						if (keyCode != GameCanvas2.softKeyLeft) {
							dialogMenu.onKeyPressed(keyCode);
						}
					}
				}

	public final synchronized void onKeyReleased(int keyCode)
					{
						int action = Main.game.getGameAction(keyCode);

						// Keys already handled on press are ignored on release.
						if ((action == 1) || (action == 6) || (keyCode == 42) || (keyCode == 35))
						{
							return;
						}

						// The left soft key means back while a back button with non-zero height
						// and a listener exist; otherwise either soft key means close, and any
						// other key goes to dialogMenu.
						if ((keyCode == GameCanvas2.softKeyLeft) && (this.backButton != null) && (this.backButton.getHeight() != 0) && (listener != null)) {
							listener.onAction(this.backButton, 1);
						} else if (((keyCode == GameCanvas2.softKeyLeft) || (keyCode == GameCanvas2.softKeyRight)) && (this.closeButton != null) && (this.closeButton.getHeight() != 0) && (listener != null)) {
							listener.onAction(this.closeButton, 1);
						}
						else dialogMenu.onKeyReleased(keyCode);
					}

	public final void commandAction(Command command, Displayable displayable)
						{
							// inputBox is cleared before anything else, so later calls such as the
							// one in clearItems do nothing.
							if (this.inputBox != null)
							{
								TextBox box = this.inputBox;
								this.inputBox = null;

								if (command == this.okCommand) {
									this.text = box.getString();
									if (this.textListener != null) {
										this.textListener.text = this.text;
									}
									else if (GameCanvas2.gameScreen != null)
									{
										GameCanvas2.gameScreen.onAction(new Button("ok"), 1);
									}
								}
								else if ((this.textListener == null) && (GameCanvas2.gameScreen != null)) {
									GameCanvas2.gameScreen.onAction(new Button("back"), 1);
								}
								// The display returns to the game canvas in full-screen mode.
								Main.display.setCurrent(Main.game);
								Main.game.setFullScreenMode(true);
							}
						}

	/**
	 * Scrolls by d, then focuses the first focusable item whose top is at or below the scroll
	 * offset.
	 */
	private void scrollBy(int d)
						{
							dialogMenu.scroll(d);

							for (int i = 0; i < dialogMenu.getItems().length; i++) {
								Widget w;
								if (((w = dialogMenu.getItems()[i]).isFocusable()) && (w.y - dialogMenu.scrollOffset >= 0))
								{
									dialogMenu.focusIndex = i;
									return;
								}
							}
						}

	/**
	 * Splits on '\n', drops '\r' and breaks a line once it grows wider than width, at the last
	 * space when one exists. For example, "ab cd" with room for four characters yields "ab " and
	 * "cd", keeping the space at the end of the first line. An empty text still yields one empty
	 * line.
	 */
	public static String[] wrapText(int fontIndex, String text, int width)
							{
								Vector lines = new Vector();
								int j = text.length();
								char[] chars = text.toCharArray();
								int k = 0;
								StringBuffer buffer = new StringBuffer();
								int m = 0;

								while (m < chars.length)
								{
									if (chars[m] == '\n') {
										lines.addElement(buffer.toString());
										buffer = new StringBuffer();
										k = 0;
									} else {
										if (chars[m] != '\r')
											buffer.append(chars[m]);
										if (chars[m] == ' ')
											k = buffer.length();
										if (GameCanvas2.fonts[fontIndex].stringWidth(buffer.toString()) > width) {
											// break at the last space, or just before the last character
											k = k != 0 ? k : buffer.length() - 1;

											lines.addElement(buffer.toString().substring(0, k));
											buffer = new StringBuffer(buffer.toString().substring(k));
											k = 0;
										}

									}

									m++;
								}

								if ((buffer.length() > 0) || (lines.size() == 0)) {
									lines.addElement(buffer.toString());
								}
								String[] result = new String[lines.size()];
								int n = lines.size();
								for (int i1 = 0; i1 < n; i1++) {
									result[i1] = ((String)lines.elementAt(i1));
								}
								return result;
							}


	public final void onLoaded(int kind, int index, Object resource)
					{
						// kind and index are ignored; whatever is loaded becomes the shared button
						// icon.
						icon = (Image)resource;
					}
			}
