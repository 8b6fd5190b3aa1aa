package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import com.lorvitor.BitmapFont;
import com.lorvitor.GameCanvas;
import com.lorvitor.Main;

/**
 * The UI layer: the HUD items, or a modal dialog (a title and rows) drawn with the bitmap fonts
 * over them. Inputs are filled through the phone's text box.
 */
public final class UiManager implements CommandListener {

  public static UiListener listener;
  /** Sent to the listener by the right soft key in a dialog */
  private static final UiElement back = new UiElement("back", null);
  public boolean itemsVisible;
  private UiElement[] items;
  private String title;
  private UiElement[] rows;
  private int focus;
  private int scroll;
  private int contentHeight;
  private final Display display;
  private TextBox box;
  /** The row the text box edits; null for the chat text */
  private UiElement editing;
  private String text = "";

  public UiManager(Display display) {
    this.display = display;
  }

  /** True while a dialog or a text box is shown, as opposed to the HUD items. */
  public boolean isActive() {
    return rows != null || box != null;
  }

  public void clear() {
    rows = null;
    items = null;
  }

  public void setItems(UiElement[] items) {
    this.items = items;
  }

  public void showDialog(String title, UiElement[] rows) {
    this.title = title;
    this.rows = rows;
    focus = -1;
    scroll = 0;
    contentHeight = 0;
    moveFocus(1);
  }

  /** Opens the text box for a chat line; OK reports a null source to the listener. */
  public void show() {
    edit(null, "");
  }

  /**
   * The text of input number index (inputs and pickers counted in order; a picker gives the
   * number of its choice). With no dialog, the last chat text.
   */
  public String getInput(int index) {
    if (rows == null) {
      return text;
    }
    for (int i = 0; i < rows.length; i++) {
      if ((rows[i].input != 0 || rows[i].choices != null) && index-- == 0) {
        return rows[i].choices != null ? String.valueOf(rows[i].selected) : rows[i].text;
      }
    }
    return null;
  }

  /** A tap: chooses a dialog row, or presses a HUD button. False when nothing took it. */
  public boolean pointerPressed(int x, int y) {
    if (rows != null) {
      for (int i = 0; i < rows.length; i++) {
        if (rows[i].name != null && rows[i].contains(x, y)) {
          focus = i;
          activate(rows[i], 1);
        }
      }
      // A dialog is modal: it takes every tap.
      return true;
    }
    for (int i = 0; itemsVisible && items != null && i < items.length; i++) {
      if (items[i] instanceof ImageButton && items[i].contains(x, y)) {
        listener.onCommand(items[i], 1);
        return true;
      }
    }
    return false;
  }

  public void keyPressed(int keyCode) {
    if (rows == null) {
      return;
    }
    if (keyCode == GameCanvas.keyChat) {
      listener.onCommand(back, 1);
      return;
    }
    int action = Main.canvas.getGameAction(keyCode);
    if (action == Canvas.UP || action == Canvas.DOWN) {
      moveFocus(action == Canvas.UP ? -1 : 1);
    } else if (focus != -1 && (action == Canvas.FIRE || keyCode == GameCanvas.keySelect)) {
      activate(rows[focus], 1);
    } else if (focus != -1 && (action == Canvas.LEFT || action == Canvas.RIGHT) && rows[focus].choices != null) {
      activate(rows[focus], action == Canvas.LEFT ? -1 : 1);
    }
  }

  /** A picker steps its choice, an input opens the text box, anything else goes to the listener. */
  private void activate(UiElement row, int step) {
    if (row.choices != null) {
      row.selected = (row.selected + step + row.choices.length) % row.choices.length;
    } else if (row.input != 0) {
      edit(row, row.text);
    } else {
      listener.onCommand(row, 1);
    }
  }

  private void moveFocus(int step) {
    for (int i = focus + step; i >= 0 && i < rows.length; i += step) {
      if (rows[i].name != null) {
        focus = i;
        // Scrolls the row into view, by the place the last paint gave it.
        if (rows[i].y + rows[i].height > GameCanvas.height) {
          scroll += rows[i].y + rows[i].height - GameCanvas.height;
        } else if (rows[i].y < 0) {
          scroll += rows[i].y;
        }
        return;
      }
    }
    // Nothing more to choose that way: the text scrolls by a line.
    scroll = Math.max(0, Math.min(scroll + step * (GameCanvas.fonts[0].glyphHeight + 2), contentHeight - GameCanvas.height));
  }

  private void edit(UiElement row, String value) {
    editing = row;
    box = new TextBox(BitmapFont.edit, value, 64, row != null && row.input == 2 ? TextField.PASSWORD : TextField.ANY);
    box.addCommand(new Command("OK", Command.OK, 1));
    box.addCommand(new Command(BitmapFont.cancel, Command.CANCEL, 2));
    box.setCommandListener(this);
    display.setCurrent(box);
  }

  public void commandAction(Command command, Displayable displayable) {
    TextBox edited = box;
    box = null;
    display.setCurrent(Main.canvas);
    if (command.getCommandType() != Command.OK) {
      return;
    }
    if (editing != null) {
      editing.text = edited.getString();
    } else {
      text = edited.getString();
      listener.onCommand(null, 1);
    }
  }

  public void paint(Graphics g) {
    BitmapFont font = GameCanvas.fonts[0];
    BitmapFont titleFont = GameCanvas.fonts[1];
    if (font == null || titleFont == null) {
      return;
    }
    if (rows == null) {
      for (int i = 0; itemsVisible && items != null && i < items.length; i++) {
        items[i].paint(g);
      }
      return;
    }
    // The dialog takes the screen less unit/2 on each side; rows are laid out as they are drawn.
    int u = GameCanvas.unit;
    int w = GameCanvas.width - u;
    int x = u / 2;
    int y = u / 2 - scroll;
    int lineHeight = font.glyphHeight + 2;
    g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    g.setColor(0x304870);
    g.fillRect(x - u / 4, 0, w + u / 2, GameCanvas.height);
    titleFont.drawString(g, title, x, y);
    y += titleFont.glyphHeight + u / 4;
    for (int i = 0; i < rows.length; i++) {
      UiElement row = rows[i];
      String s = row.choices != null ? row.text + ": " + row.choices[row.selected] : row.text;
      if (row.input == 2) {
        s = new String(new char[s.length()]).replace('\0', '*');
      }
      Vector lines = wrap(font, s, w - 4);
      row.setPosition(x, y);
      row.width = w;
      row.height = lines.size() * lineHeight + 2;
      if (i == focus) {
        g.setColor(0x6a8ad0);
        g.fillRect(x, y, w, row.height);
      }
      if (row.input != 0) {
        g.setColor(0xffffff);
        g.drawRect(x, y, w - 1, row.height - 1);
      }
      for (int j = 0; j < lines.size(); j++) {
        font.drawString(g, (String) lines.elementAt(j), x + 2, y + 1 + j * lineHeight);
      }
      y += row.height + 2;
    }
    contentHeight = y + scroll + u / 2;
  }

  /**
   * Word wrap: '\n' breaks, and a line too wide breaks at its last space, or before the character
   * that overflows when it has none.
   */
  static Vector wrap(BitmapFont font, String s, int width) {
    Vector lines = new Vector();
    int start = 0;
    int space = -1;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n') {
        lines.addElement(s.substring(start, i));
        start = i + 1;
        space = -1;
        continue;
      }
      if (c == ' ') {
        space = i;
      }
      if (i > start && font.stringWidth(s.substring(start, i + 1)) > width) {
        int end = space > start ? space : i;
        lines.addElement(s.substring(start, end));
        start = end == space ? end + 1 : end;
        space = -1;
      }
    }
    lines.addElement(s.substring(start));
    return lines;
  }
}
