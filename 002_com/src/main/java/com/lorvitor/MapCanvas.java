/*
 * Runs the map view and menus of an isometric world client: it keeps the world objects sent by a
 * server, scrolls the view, depth-sorts and paints them, and drives the menu screens through
 * Game.menuScreen. Server packets enter through handlePacket, which builds cells, updates
 * inventory, parameters, mail and contacts, and opens forms. The user's answers come back through
 * handleUiCommand, which branches on the current `screen` code and mostly replies with a command
 * byte and payload through Game.server. tick advances timers, velocity scrolling and the placement
 * preview, and re-sorts cells when needsSort is set; paint then draws cells in vector order. The
 * meaning of stateData and selectedIndex depends on the screen that set them, and setScreen builds
 * a screen's menu before recording its code.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ButtonItem;
import unnamed.ChoiceItem;
import unnamed.ImageItem;
import unnamed.Item;
import unnamed.MapView;
import unnamed.PasswordField;
import unnamed.TextItem;

public final class MapCanvas
  extends Canvas
  implements ImageListener
{
  /**
   * Current screen code: 0 is the plain map, 24 and 27 are placement and resizing, the rest are
   * menus. setScreen normally assigns it, but screens 26 and 28 are assigned directly so that
   * setScreen does not replace the form already shown.
   */
  int screen = 0;
 
  /**
   * Screen-dependent selection: a user id in the user menu (-1 for the own profile), a message
   * index after openMessage, and 1 while a server-started placement runs. On the inventory screens
   * -1 means own use and any other value is the gift recipient.
   */
  private int selectedIndex = -1;
  /**
   * Each entry is Object[]{sender, int[]{seconds, type, id}, subject, text}. Type 1 marks unread
   * incoming mail, type 2 marks mail composed here, and openMessage turns type 1 into 0. Entries
   * are in arrival order, oldest at index 0.
   */
  private Vector messages = new Vector();
  /**
   * Each entry is Object[]{int[]{itemId, count}, name, image}; name and image stay null until
   * onLoad command 16 supplies them.
   */
  private Vector inventory = new Vector();
  /**
   * Equipped hand slots, with the same three-element layout as inventory entries, created by
   * setParam 8 and 10.
   */
  private static Object[] rightHand;
  private static Object[] leftHand;
  /**
   * Flipped on every showMessage call so that consecutive console lines of types 0 and 1 alternate
   * between two shades.
   */
  private boolean alternateColor = false;
  /**
   * World objects in drawing order. The tick sort reorders it in place, and pickCell searches it
   * from the end because later entries are drawn on top.
   */
  private Vector cells = new Vector();
  /**
   * Milliseconds collected toward the next 50 ms velocity step.
   */
  private static int tickAccum;
  /**
   * Screen-space view offset in pixels; paint, picking and the centre-tile calculation all
   * subtract or add it.
   */
  static int scrollX;
  static int scrollY;
  /**
   * Scroll speed in pixels per 50 ms step, kept within ±20 while a key is held.
   */
  private static int velX;
  private static int velY;
  /**
   * Object the view centres on, set by setCellControl and by picking a locked object;
   * centerOnActive casts it to Creature.
   */
  static WorldObject activeCell;
  /**
   * Absolute time in seconds at which command 13 is sent; 0 means no timer.
   */
  private static int timerDeadline = 0;
  /**
   * Tile under the screen centre. It stays -1 until the centre has non-negative world coordinates,
   * and centerOnActive resets tileX to -1.
   */
  private static int tileX = -1;
  private static int tileY = -1;
  private static int centerX;
  private static int centerY;
  /**
   * Milliseconds since the last pick; while not -1 paint shows a blinking marker, and tick clears
   * it after 800 ms.
   */
  private int pickTimer = -1;
  /**
   * Pick position in scrolled screen space (scroll plus pointer), so the marker stays on the same
   * spot while the view moves.
   */
  private int pickX;
  private int pickY;
  /**
   * Milliseconds since the current pointer press, or -1 when no press is pending or it was already
   * consumed as a long click.
   */
  private int pressTimer = -1;
  private int pressX;
  private int pressY;
  /**
   * Sum of absolute x and y pointer motion since the press; at 10 or more the press no longer
   * counts as a tap or a long press.
   */
  private int dragDistance;
  /**
   * Supplies the fill colour and an optional animated overlay image that paint tiles over the map.
   */
  private static Weather background = new Weather();
  public static Image smilesImage;
  public static SpriteSheet dialog;
  static int elapsedTime = 0;
  /**
   * Direction flags set by keyPressed and cleared by keyReleased; tick turns them into velocity.
   */
  private static boolean movingUp;
  private static boolean movingDown;
  private static boolean movingLeft;
  private static boolean movingRight;
  /**
   * Screen-dependent payload: the WorldObject on screens 24, 27 and 31, a String marker for server
   * forms on screen 2, {ids, names} on 6, {int[]{contactFlag}, name} on 11, {names, path} on 21,
   * file bytes on 22, and the item id as Integer on 28.
   */
  private Object stateData;
  /**
   * Toggled between 0 and 1 by the pound key; it selects the icon at the top and, when 1, makes
   * taps pick with the secondary flag.
   */
  private int actionMode = 0;
  static boolean echoEnabled = true;
  static boolean needsSort = false;
  /**
   * Each entry is Object[]{int[]{userId}, name}. The vector is static, so the constructor empties
   * it for each new canvas.
   */
  private static Vector contacts = new Vector();
  /**
   * First character of the last chat line when it was '*', '!' or '#'; the next chat edit starts
   * with it.
   */
  private String commandPrefix = new String();
  public static int worldWidth, worldHeight;
  /**
   * Text drawn at the top centre: the clock on the main menu, the centre tile during placement,
   * and empty otherwise.
   */
  private String clockText = "";
  private int healthPercent;
  private int moneyAmount;

  /**
   * Resets shared static state, starts the resource loader, loads the emotion sheet image and
   * shows the map. The order matters because setScreen(0) uses Game.menuScreen and the queued load
   * calls back into this instance.
   */
  MapCanvas()
  {
    contacts.removeAllElements();
    
    leftHand = rightHand = null;
    ResourceLoader.start();
    
    timerDeadline = 0;
    try
    {
      // On failure the trace is printed and smilesImage keeps its previous value; the emotion menu
      // on screen 15 draws from it.
      smilesImage = Image.createImage("/img/smiles.png");
    }catch (Exception e)
    {
      e.printStackTrace();
    }
    setScreen(0);
    
     // The sheet arrives through onLoad command 2.
     ResourceLoader.enqueueLoad(2, 65535, 65535, this);
  }
  
  /**
   * Static teardown: stops MIDI playback and the loader, then drops the emotion image.
   */
  static void releaseResources()
  {
    MidiPlayer.stopPlayer();
    
    ResourceLoader.stop();
    
      smilesImage = null;
  }
  
  /**
   * Called with the elapsed milliseconds. It updates timers, scroll velocity and the centre tile,
   * shapes the placement preview, advances every cell, detects long presses and, when needed,
   * re-sorts cells for depth. It is synchronized with paint and the pointer handlers because all
   * of them touch cells and the scroll state.
   */
  final synchronized void tick(int delta)
  {
     long start = System.currentTimeMillis();
    
    elapsedTime += delta;
    if (pickTimer != -1)
    {
      pickTimer += delta;
      if (pickTimer >= 800) {
        pickTimer = -1;
      }
    }
    // With a menu open, every direction flag is cleared so that a key held when the menu opened
    // does not keep scrolling the map.
    if (MenuScreen2.menuActive) {
      movingUp = (movingRight = movingLeft = movingDown = false);
    }
    if (timerDeadline != 0) {
      System.out.println("Timer " + timerDeadline);
    }
    // The deadline is in whole seconds. Once the current second passes it, command 13 is sent a
    // single time with an empty payload, and a failed send is ignored.
    if ((timerDeadline != 0) && ((int)(System.currentTimeMillis() / 1000L) > timerDeadline)) {
      try
      {
       Game.server.send((byte)13, new byte[0]);
      }
      catch (Exception e) {}
      timerDeadline = 0;
    }
    // ticks and maxCount are reused as scratch variables further down. Only one 50 ms step runs
    // per call, so a delta of 120 leaves 70 ms for later calls instead of stepping twice.
    int ticks = tickAccum += delta;int maxCount = 50;
    if (ticks >= 50)
    {
      tickAccum -= 50;
      // Held keys change velocity by 2 per step, up to ±20. movingLeft and movingRight act on velX;
      // movingUp and movingDown act on velY.
      if (movingLeft)
      {
        if (velX > -20) {
          velX -= 2;
        }
      }
      else if (movingRight)
      {
        if (velX < 20) {
          velX += 2;
        }
      }
      else {
        // With no key held the speed decays to 8/10 per step and truncates toward zero, for
        // example 20, 16, 12, 9, 7, 5, 4, 3, 2, 1, 0.
        velX = (velX << 3) / 10;
      }
      if (movingUp)
      {
        if (velY > -20) {
          velY -= 2;
        }
      }
      else if (movingDown)
      {
        if (velY < 20) {
          velY += 2;
        }
      }
      else {
        velY = (velY << 3) / 10;
      }
      scrollX += velX;
      scrollY += velY;
    }
    if (!MenuScreen2.menuActive)
    {
      // screen centre converted from isometric screen space to world space
      ticks = 2 * scrollY;
      
      // Example: a 240x320 screen with scrollX -56 and scrollY -32 gives centerX (120+320-56-64)/2
      // = 160 and centerY (320-120-64+56)/2 = 96, so the centre tile is (5, 3).
      centerX = (Game.screenWidth / 2 + Game.screenHeight + scrollX + ticks) / 2;
      centerY = (Game.screenHeight - Game.screenWidth / 2 + ticks - scrollX) / 2;
      // A negative centre coordinate keeps the previous tile, because integer division toward zero
      // would otherwise map a small negative coordinate to tile 0.
      if ((centerX >= 0) && (centerY >= 0))
      {
        tileX = centerX / 32;
        tileY = centerY / 32;
      }
      // Placement mode: the preview snaps to the centre tile by shifting the tile number left by 5
      // (times 32).
      if (screen == 24)
      {
        ((WorldObject)stateData).posX = (tileX << 5);
        ((WorldObject)stateData).posY = (tileY << 5);
      }
      else if (screen == 27)
      {
        // Resize mode: the preview spans from its own origin tile to the centre tile inclusive.
        // For type 8, origin tile 3 and centre tile 5 give 3 frames; a centre left of the origin
        // wraps through the 0xFF mask, so centre 1 gives 255.
        GameObject obj = (GameObject)stateData;
        if (obj.typeId == 8)
        {
          obj.primaryFrame = (tileX + 1 - obj.posX / 32 & 0xFF);
          obj.secondaryFrame = (tileY + 1 - obj.posY / 32 & 0xFF);
        }
        else if (obj.typeId == 9)
        {
          // Type 9 uses the larger of the two spans, masked to 0..63. It goes into secondaryFrame
          // for any rotation other than 0 and 2, otherwise into primaryFrame.
          ticks = Math.max(tileX - obj.posX / 32, tileY - obj.posY / 32) + 1 & 0x3F;
          if ((((maxCount = obj.rotation) != 0) && (maxCount != 2))) {
            obj.secondaryFrame = ticks;
          } else {
            obj.primaryFrame = ticks;
          }
        }
        else if (obj.typeId == 16)
        {
          // Type 16 uses both spans unmasked, so a centre left of or above the origin gives zero
          // or negative frame counts.
          obj.primaryFrame = (tileX + 1 - obj.posX / 32);
          obj.secondaryFrame = (tileY + 1 - obj.posY / 32);
        }
      }
    }
    String str;
    // Clock text is built only on the main menu, coordinates only during placement, and the text
    // is cleared on every other screen.
    if (screen == 1)
    {
      // Minutes below 10 get a leading zero, as in 9:05.
      Calendar cal = Calendar.getInstance();
      str = String.valueOf(cal.get(Calendar.HOUR_OF_DAY)) + ":" + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE);
    }
    else
    {
      str = (screen == 24) || (screen == 27) ? "" + tileX + ":" + tileY : "";
    }
    this.clockText = str;
    
    // Every cell advances by the same delta, in current draw order.
    Enumeration iter = cells.elements();
    WorldObject obj;
    while (iter.hasMoreElements())
    {
      obj = (WorldObject)iter.nextElement();
      
      obj.advance(delta);
    }
    // Long press: after 750 ms with less than 10 px of drag it becomes a long-click pick. Setting
    // pressTimer to -1 makes it fire once and makes the following pointerReleased return early.
    if (pressTimer != -1)
    {
      pressTimer += delta;
      if ((pressTimer >= 750) && (dragDistance < 10))
      {
        pickCell(true, false);
        pressTimer = -1;
      }
    }
    // The placement preview is not part of cells, so it must be advanced separately.
    if ((screen == 24) || (screen == 27)) {
      ((WorldObject)stateData).advance(delta);
    }
    if (!needsSort) {
      return;
    }
    start = System.currentTimeMillis();
    
    // depth sort: after each swap the current position is examined again
    WorldObject[] cellArray = new WorldObject[cells.size()];
    // cellArray mirrors cells so that the comparisons do not go through the synchronized Vector;
    // every swap updates both.
    cells.copyInto(cellArray);
    for (ticks = 0; ticks < cells.size(); ticks++)
    {
      obj = cellArray[ticks];
      // Settled objects are skipped. A swap makes the displaced object unsettled, and an object
      // with no swap against any other becomes settled.
      if (!obj.settled)
      {
        boolean changed = false;
        // maxCount is reused as the index of the object being compared.
        for (maxCount = 0; maxCount < cells.size(); maxCount++) {
          if (ticks != maxCount)
          {
            WorldObject other = cellArray[maxCount];
            WorldObject first;
            WorldObject second;
            if (ticks < maxCount)
            {
              first = obj;
              second = other;
            }
            else
            {
              first = other;
              second = obj;
            }
            boolean swap = false;
            // first is always the object at the lower index. It belongs after second when its
            // footprint is larger. On equal footprint, two typeId 8 objects order by id.
            // Any other pair swaps when first's box reaches past second's origin on all three axes
            // and lies entirely beyond second on at least one axis. A box is pos plus frame count
            // times 32.
            if ((first.getFootprint() > second.getFootprint()) || ((first.getFootprint() == second.getFootprint()) && (
              ((first.typeId == 8) && (second.typeId == 8)) ? (first.id > second.id) :
              ((first.posX + (first.primaryFrame << 5) > second.posX) && (first.posY + (first.secondaryFrame << 5) > second.posY) && (first.posZ + (first.cycleFrame << 5) > second.posZ)
              && ((first.posX >= second.posX + (second.primaryFrame << 5)) || (first.posY >= second.posY + (second.secondaryFrame << 5)) || (first.posZ >= second.posZ + (second.cycleFrame << 5)))))))
            {
              // Example with equal footprints: first at posX 64 and second at posX 32, both with
              // frame counts of 1 and posY and posZ 0. first reaches past second on all three axes
              // (96 > 32, 32 > 0, 32 > 0) and starts beyond it on x (64 >= 64), so they swap.
              swap = true;
            }
            if (swap)
            {
              cells.setElementAt(obj, maxCount);
              cells.setElementAt(other, ticks);
              
              cellArray[maxCount] = obj;
              cellArray[ticks] = other;
              
              // The object moved to the current index must be compared again, so its settled flag
              // is cleared; the decrement below re-runs the same index with it.
              other.settled = false;
              changed = true;
              break;
            }
          }
        }
        if (changed) {
          ticks--;
        } else {
          obj.settled = true;
        }
      }
    }
    // The flag is cleared only after a full pass. A readCell during the pass sets it again for the
    // next tick, because readCell adds outside this lock.
    needsSort = false;
    
    long end = System.currentTimeMillis();
    if (end - start != 0L) {
      System.out.println("Swap for " + (end - start) + " " + cells.size());
    }
  }
  
  /**
   * Draws in layers: background fill, cells in sorted order, the placement preview, the weather
   * overlay, HUD icons, the top text and, on the map, health and money. Each layer covers the ones
   * before it, and the same lock as tick keeps the cell order stable while drawing.
   */
  public final synchronized void paint(Graphics g)
  {
    g.setFont(Game.fonts[0]);
    
    g.setColor(background.color);
    g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
    Enumeration iter = cells.elements();
    while (iter.hasMoreElements())
    {
      WorldObject obj = (WorldObject)iter.nextElement();
      // A failing object prints its trace and the remaining objects are still drawn.
      try
      {
       obj.paint(g);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    if ((screen == 24) || (screen == 27)) {
      ((WorldObject)stateData).paint(g);
    }
    Weather backTmp = background;Graphics g2 = g;
    // The overlay image holds a 2x2 grid of frames, each scale pixels wide. offset cycles 0..3
    // every 250 ms: column offset%2 and row offset/2, so offset 3 draws at (x-scale, y-scale) to
    // clip the bottom-right frame.
    if (backTmp.image != null) {
      try
      {
        int offset = (int)(System.currentTimeMillis() / 250L) % 4;
        int scale = backTmp.image.getWidth() / 2;
        // Tiles are aligned to the scroll position; the added 1000 and 10000 keep the modulo
        // operand positive for moderately negative scrolls. Example: scale 64 and scrollX 10 start
        // at x = -(10010 % 64) = -26.
        for (int y = -((scrollY + 1000) % scale); y < Game.screenHeight; y += scale) {
          for (int x = -((scrollX + 10000) % scale); x < Game.screenWidth; x += scale)
          {
            g2.setClip(x, y, scale, scale);
            g2.drawImage(backTmp.image, x - offset % 2 * scale, y - offset / 2 * scale, 20);
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    // Anchor 20 is TOP|LEFT. The action-mode icon at the top centre uses column 6 or 7 of uiImage
    // row 0, chosen by actionMode.
    int btnX = (Game.screenWidth - 32) / 2;
    if (screen == 0)
    {
      g.setClip(btnX, 0, 32, 32);
      g.drawImage(MenuScreen2.uiImage, btnX - (6 + actionMode << 5), 0, 20);
    }
    // The pick marker is centred on the pick point in current screen space, alternating between
    // columns 5 and 6 of row 2 every 250 ms.
    if (pickTimer != -1)
    {
      btnX = pickX - 16 - scrollX;
      int btnY = pickY - 16 - scrollY;
      g.setClip(btnX, btnY, 32, 32);
      g.drawImage(MenuScreen2.uiImage, btnX - (5 + pickTimer / 250 % 2 << 5), btnY - 64, 20);
    }
    // Devices without pointer events get a fixed crosshair at the screen centre, where FIRE taps,
    // using column 5 of row 2.
    if (!Main.screen.hasPointerEvents())
    {
      btnX = (Game.screenWidth - 32) / 2;
      int btnY = (Game.screenHeight - 32) / 2;
      g.setClip(btnX, btnY, 32, 32);
      g.drawImage(MenuScreen2.uiImage, btnX - 160, btnY - 64, 20);
    }
    // Earlier drawing narrowed the clip, so it is reset before text. Anchor 17 is TOP|HCENTER and
    // anchor 24 below is TOP|RIGHT.
    g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    g.setColor(0, 0, 0);
    g.drawString(this.clockText, Game.screenWidth / 2, 32, 17);
    if (screen == 0)
    {
      g.setColor(255, 0, 0);
      g.drawString("" + healthPercent + "%", 32, 0, 20);
      g.setColor(0, 0, 255);
      g.drawString("" + moneyAmount, Game.screenWidth - 32, 0, 24);
    }
  }
  
  /**
   * Reads the payload of one server command from is and applies it. Every path returns -1, and
   * exceptions are printed rather than passed on, so a malformed payload stops only the current
   * command.
   */
  final int handlePacket(byte command, InputStream is)
  {
    try
    {
      // Command -1 leaves this canvas and switches the main display to screen 2.
      if (command == -1)
      {
        Main.screen.setScreen(2);
        return -1;
      }
      // Shows a message box; an empty caption is replaced by a default title. Screen 12 then
      // closes it on any answer.
      if (command == 2)
      {
        String caption = DataIO.readString(is);
        String text = normalizeText(DataIO.readShortString(is));
        Game.menuScreen.showMessage(this, caption.length() == 0 ? "Информация" : caption, text);
        setScreen(12);
        return -1;
      }
      // Full world reload under the canvas lock: resets the screen, timers and active object,
      // unloads and drops every cell, then reads one ignored byte, a cell count byte, the cells,
      // the world size and the background code.
      if (command == 4)
      {
        synchronized (this)
        {
          setScreen(0);
          activeCell = null;
          
          timerDeadline = 0;
          pickTimer = -1;
          for (int i = 0; i < cells.size(); i++)
          {
            WorldObject obj = (WorldObject)cells.elementAt(i);
            obj.unload();
          }
          cells.removeAllElements();
          
          DataIO.readUnsignedByte(is);
          scrollX = Integer.MAX_VALUE;
          int len = DataIO.readUnsignedByte(is);
          System.out.println("CODE_porting.Size.CELL n = " + len);
          for (int i = 0; i < len; i++) {
            readCell(is);
          }
          worldWidth = DataIO.readUnsignedShort(is);
          worldHeight = DataIO.readUnsignedShort(is);
          background.set(DataIO.readUnsignedByte(is));
        }
      }
      // Modifies an existing cell, including creature children, in place. An unknown id is logged
      // and the rest of the payload is left unread.
      if (command == 7) {
        synchronized (this)
        {
          int id = DataIO.readInt(is);
          WorldObject obj = findCellById(id);
          if (obj == null)
          {
            ServerConnection.log("Not found modification " + id);
            return -1;
          }
          obj.modify(is);
        }
      } else if (command == 8)
      {
        readCell(is);
      }
      else if (command == 9)
      {
        // Control commands: 9 releases the current active object before taking control, 23 takes
        // control of one object, 24 of a counted list, and 25 releases.
        setCellControl(is, 1);
      }
      else if (command == 23)
      {
        setCellControl(is, 0);
      }
      else if (command == 24)
      {
        int i = 0;
        for (int n = DataIO.readUnsignedByte(is); i < n; i++) {
          setCellControl(is, 0);
        }
      }
      else if (command == 25)
      {
        setCellControl(is, 2);
      }
      else if (command == 10)
      {
        int type = DataIO.readUnsignedByte(is);
        String text = normalizeText(DataIO.readString(is));
        System.out.println("CODE_TEXT " + type + " " + text);
        showMessage(type, text);
      }
      else if (command == 11)
      {
        // Scrolls so that tile (x, y) sits at the screen centre. Example: tile (5, 3) on a 240x320
        // screen gives scrollX (2*32)-120 = -56 and scrollY 256/2-160 = -32, which tick maps back
        // to centre tile (5, 3).
        int x = DataIO.readUnsignedByte(is);
        int y = DataIO.readUnsignedByte(is);
        System.out.println("Scroll " + x + " " + y);
        scrollX = ((x - y << 5) - Game.screenWidth / 2);
        scrollY = ((x + y << 5) / 2 - Game.screenHeight / 2);
      }
      else if (command == 12)
      {
        removeCell(DataIO.readInt(is), true);
      }
      else if (command == 13)
      {
        // A non-zero value sets a deadline that many seconds from now, and 0 cancels; tick sends
        // command 13 when it passes.
        int v = DataIO.readUnsignedByte(is);
        if (v == 0)
        {
          timerDeadline = 0;
        }
        else
        {
          timerDeadline = ((int)(System.currentTimeMillis() / 1000L) + v);
        }
        System.out.println("Timer " + timerDeadline);
      }
      else if (command == 14)
      {
        // A counted batch of (id, value) parameter updates; command 15 below carries one pair.
        int i = 0;
        for (int n = DataIO.readUnsignedByte(is); i < n; i++) {
          setParam(DataIO.readInt(is), DataIO.readInt(is));
        }
      }
      else if (command == 15)
      {
        setParam(DataIO.readInt(is), DataIO.readInt(is));
      }
      else if (command == 30)
      {
        ResourceLoader.receiveNetworkData(is);
      }
      else if (command == 39)
      {
        // Contacts are appended to the existing list; the constructor is the only place that
        // empties it.
        int n = DataIO.readUnsignedShort(is);
        
        ServerConnection.log("Got contacts " + n);
        for (int i = 0; i < n; i++)
        {
          int id = DataIO.readInt(is);
          String name = DataIO.readString(is);
          ServerConnection.log("Got contact " + id + " " + name);
          contacts.addElement(new Object[] { new int[] { id }, name });
        }
      }
      else if (command == 40)
      {
        DataIO.readUnsignedByte(is);
      }
      else if (command == 41)
      {
        String title = DataIO.readString(is);
        int len = DataIO.readUnsignedByte(is);
        Item[] items = new Item[len];
        boolean isSingle = true;
        for (int i = 0; i < len; i++)
        {
          String line = DataIO.readShortString(is);
          char c = line.charAt(0);
          if (c == 'T') {
            items[i] = new TextItem(line.substring(1), -16777216);
          } else {
            isSingle = false;
          }
          if (c == 'C')
          {
            // Example: the line "CFF0000Hello" gives colour 0xFF0000 and the text "Hello".
            int encodedColor = Integer.parseInt(line.substring(1, 7), 16);
            items[i] = new TextItem(line.substring(7), encodedColor);
          }
          else if (c == 'B')
          {
            int separatorIndex = line.indexOf('\n');
            System.out.println("CODE_MENU " + separatorIndex);
            items[i] = new ButtonItem(line.substring(1, separatorIndex), line.substring(separatorIndex + 1));
          }
          else if (c == 'E')
          {
            items[i] = new PasswordField(line.substring(1), 1024, false);
          }
          else if (c == 'L')
          {
            items[i] = new ChoiceItem(line.substring(1), 0);
          }
          else if (c == 'I')
          {
            items[i] = new ImageItem(Integer.parseInt(line.substring(1)));
          }
          else if (c == 'P')
          {
            System.out.println("Place " + line);
            int separatorIndex = line.indexOf('\n');
            
            // The line has the form "P<type>\n<aux>", for example "P12\n3" gives type 12 and aux
            // 3. The object is loaded and becomes the placement preview, and selectedIndex 1 makes
            // a cancel send an empty command 41; any remaining lines stay unread.
            int objectType = Integer.parseInt(line.substring(1, separatorIndex));
            int auxValue = Integer.parseInt(line.substring(separatorIndex + 1));
            WorldObject obj;
            (obj = WorldObject.createObject(objectType)).auxValue = auxValue;
            obj.load();
            stateData = obj;
            setScreen(24);
            selectedIndex = 1;
            return -1;
          }
        }
        // A String in stateData tells screen 2 to send its answer back as command 41. Flag 0x10 is
        // always set, and bit 1 is added when any line is not plain text.
        stateData = "ASD";
        Game.menuScreen.showItems(this, title, items, 0x10 | (isSingle ? 0 : 1));
        setScreen(2);
      }
      else if (command == 42)
      {
        // Requests a resource of kind 5; onLoad handles command 5 by starting the MIDI player.
        int id = DataIO.readUnsignedShort(is);
        ResourceLoader.requestLoad(5, id, id, this);
      }
      else if (command == 43)
      {
        background.set(DataIO.readUnsignedByte(is));
      }
      else if (command == 64)
      {
        // The server sends the message age in seconds, which is turned into an absolute time, for
        // example 60 s old at second 1000000 gives 999940. Type 1 also rings and echoes the sender
        // and subject to the console.
        int messageId = DataIO.readInt(is);
        int type = DataIO.readUnsignedByte(is);
        String fromName = DataIO.readString(is);
        int timeOffset = DataIO.readInt(is);
        timeOffset = (int)(System.currentTimeMillis() / 1000L) - timeOffset;
        String messageCaption = DataIO.readString(is);
        String text = DataIO.readShortString(is);
        
        messages.addElement(new Object[] { fromName, new int[] { timeOffset, type, messageId }, messageCaption, text });
        if (type == 1)
        {
          MidiPlayer.stopPlayer();
          Game.sound.playNamed("ring");
          MidiPlayer.startPlayer(false);
          showMessage(2, fromName + ": " + messageCaption);
        }
      }
      else if (command == 67)
      {
        // Search results: an empty result prints a notice and returns to the map; otherwise the
        // ids and names are kept in stateData so that screen 6 can map a chosen row back to its
        // user.
        int size;
        if ((size = DataIO.readUnsignedByte(is)) == 0)
        {
          showMessage(16, "Никого не найдено");
          setScreen(0);
        }
        else
        {
          int[] ids = new int[size];
          String[] names = new String[size];
          Item[] items = new Item[size];
          for (int i = 0; i < size; i++)
          {
            ids[i] = DataIO.readInt(is);
            names[i] = DataIO.readString(is);
            items[i] = new ButtonItem(names[i]);
            System.out.println("userList" + ids[i] + " " + names[i]);
          }
          stateData = new Object[] { ids, names };
          Game.menuScreen.showItems(this, "Поиск (" + size + ")", items, 17);
          setScreen(6);
        }
      }
      else if (command == 71)
      {
        // read can return fewer bytes than requested, so the loop advances the offset until len
        // bytes are in. MIDI playback is stopped around playing the clip and then restarted.
        int len = DataIO.readUnsignedShort(is);
        System.out.println("Len " + len);
        byte[] data = new byte[len];
        for (int i = 0; i < len;)
        {
          System.out.println("Offset" + i);
          i += is.read(data, i, len - i);
        }
        MidiPlayer.stopPlayer();
        Game.sound.playBytes(data);
        MidiPlayer.startPlayer(false);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Handles the menu answer for the current screen. action is the chosen item index, and type -1
   * is treated as cancel by most screens. Chat edits (menu mode 4) are handled first, whatever the
   * screen.
   */
  final void handleUiCommand(int action, int type)
  {
    System.out.println("uiCommand " + screen + " " + action + " " + type);
    if (Game.menuScreen.mode == 4)
    {
      String text;
      if ((text = Game.menuScreen.getItemLabel(0)).length() == 0) {
        return;
      }
      // A leading '*', '!' or '#' is remembered so that the next chat edit starts with the same
      // prefix.
      if ((text.charAt(0) == '*') || (text.charAt(0) == '!') || (text.charAt(0) == '#')) {
        commandPrefix = text.substring(0, 1);
      } else {
        commandPrefix = "";
      }
      // Slash lines are local commands and are never sent: /w centres on the active object, /n
      // toggles echo, /0 and /# replay those keys, and anything else prints an error line.
      if (text.charAt(0) == '/') {
        if (text.equals("/w"))
        {
          if (activeCell != null) {
            centerOnActive();
          }
        }
        else if (text.equals("/n")) {
          echoEnabled = !echoEnabled;
        } else if (text.equals("/0")) {
          keyPressed(KEY_NUM0);
        } else if (text.equals("/#")) {
          keyPressed(KEY_POUND);
        } else {
          showMessage(16, "Unknown command");
        }
      }
      else {
        try
        {
          ByteArrayOutputStream os;
          DataIO.writeString(os = new ByteArrayOutputStream(), text);
         Game.server.send((byte)10, os.toByteArray());
          os.close();
          System.out.println("Send text");
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    else if (screen == 1)
    {
      // Main menu: actions follow the entry order built in setScreen(1). Entries 3, 7 and 9 send
      // commands 28, 68 and 29 and fall through to the map; the other entries open their own
      // screen and return.
      if (type == 0) {
        if (action == 0)
        {
          selectedIndex = -1;
          setScreen(14);
          return;
        }
        else if (action == 1)
        {
          setScreen(30);
          return;
        }
        else if (action == 2)
        {
          setScreen(16);
          return;
        }
        else if (action == 3)
        {
          try
          {
           Game.server.send((byte)28, new byte[0]);
          } catch (Exception e) {}
        }
        else if (action == 4)
        {
          setScreen(32);
          return;
        }
        else if (action == 5)
        {
          showItemMenu(-1, "Профиль", false);
          return;
        }
        else if (action == 6)
        {
          selectedIndex = 0;
          setScreen(5);
          return;
        }
        else if (action == 7) {
          try
          {
           Game.server.send((byte)68, new byte[] { 0 });
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else if (action == 8)
        {
          setScreen(29);
          return;
        }
        else if (action == 9) {
          try
          {
           Game.server.send((byte)29, new byte[0]);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        else if (action == 10)
        {
          setScreen(15);
          return;
        }
        else if (action == 11)
        {
          Main.screen.setScreen(1);
          return;
        }
      }
      setScreen(0);
    }
    else if (screen == 2)
    {
      System.out.println("Menu data " + stateData);
      if ((stateData instanceof String)) {
        try
        {
          // Cancel sends an empty command 41. Otherwise items with non-empty item text are choices
          // and only the selected one's text is sent; items without it add their label when it is
          // not null.
          if (type == -1) {
           Game.server.send((byte)41, new byte[0]);
          } else {
            boolean hasChoice = false;
            
            String choiceLabel = null;
            
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataIO.writeUnsignedByte(os, 0);
            int n = 0;
            for (int i = 0; i < Game.menuScreen.menu.items.length; i++)
            {
              String s;
              if (!(s = Game.menuScreen.getItemText(i)).equals(""))
              {
                if (Game.menuScreen.menu.selectedIndex == i) {
                  choiceLabel = s;
                }
                hasChoice = true;
              }
              else
              {
                String label = Game.menuScreen.getItemLabel(i);
                if (label != null)
                {
                  DataIO.writeShortString(os, label);
                  n++;
                }
              }
            }
            byte[] data;
            if (hasChoice)
            {
              // If the form has choices but none is selected, nothing is sent and the form stays
              // open.
              if (choiceLabel == null) {
                return;
              }
              DataIO.writeShortString(os, choiceLabel);
              n++;
            }
            // the first byte carries the number of written values
            if (n == 0) {
              data = new byte[0];
            } else {
              (data = os.toByteArray())[0] = ((byte)n);
            }
           Game.server.send((byte)41, data);
            os.close();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        setScreen(0);
      }
      else
      {
        setScreen(0);
      }
    }
    else if (screen == 5)
    {
      // Sends the keywords from field 1 and the online flag parsed from choice 3 as command 67;
      // the results arrive as packet 67.
      if (type == 0) {
        try
        {
          ByteArrayOutputStream os;
          DataIO.writeString(os = new ByteArrayOutputStream(), Game.menuScreen.getItemLabel(1));
          DataIO.writeUnsignedByte(os, Integer.parseInt(Game.menuScreen.getItemLabel(3)));
         Game.server.send((byte)67, os.toByteArray());
          os.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        setScreen(0);
      } else if (type == -1) {
        setScreen(0);
      }
    }
    else if (screen == 6)
    {
      if (type == 0)
      {
        Object[] arr = (Object[])stateData;
        // The row index selects from the parallel id and name arrays kept by packet 67, and the
        // contact flag decides the wording of the add or remove entry.
        showItemMenu(((int[])arr[0])[action], ((String[])arr[1])[action], hasContact(((int[])arr[0])[action]));
      }
      else if (type == -1)
      {
        setScreen(0);
      }
    }
    else if (screen == 11)
    {
      // User menu. Rows follow showItemMenu: for another user 0 compose, 1 info (32), 2 photos
      // (33), 3 gift, 4 toggle contact, 5 complain. For the own profile (selectedIndex -1), 0
      // opens the file browser, 3 sends 72 and 4 sends 69.
      if (type == 0)
      {
        if (action == 0)
        {
          if (selectedIndex == -1)
          {
            stateData = null;
            setScreen(21);
          }
          else
          {
            showComposeForm((String)((Object[])stateData)[1], "");
          }
        }
        else if ((action == 3) && (selectedIndex != -1))
        {
          setScreen(14);
        }
        else if ((action == 4) && (selectedIndex != -1))
        {
          // The flag stored by showItemMenu picks the command: 0 adds the user (37) and appends it
          // locally; 1 removes the user (38) and drops the first matching local entry.
          int i = ((int[])((Object[])stateData)[0])[0];
          try
          {
            ByteArrayOutputStream os;
            DataIO.writeInt(os = new ByteArrayOutputStream(), selectedIndex);
           Game.server.send(i == 0 ? (byte)37 : (byte)38, os.toByteArray());
            os.close();
            if (i != 0)
            {
              int p = 0;
              for (Enumeration iter = contacts.elements(); iter.hasMoreElements(); p++)
              {
                Object[] contact;
                if (((int[])(contact = (Object[])iter.nextElement())[0])[0] == selectedIndex)
                {
                  contacts.removeElementAt(p);
                  break;
                }
              }
            }
            else
            {
              contacts.addElement(new Object[] { new int[] { selectedIndex }, ((Object[])stateData)[1] });
            }
          }
          catch (Exception e) {}
          setScreen(0);
        }
        else if ((action == 5) && (selectedIndex != -1))
        {
          Game.menuScreen.showItems(this, "Жаловаться (" + (String)((Object[])stateData)[1] + ")", new Item[] {
            new TextItem("Причина", -16777216), 
            new PasswordField("", 32, false) }, 17);
          // Assigned directly, because setScreen has no case for 26 and must not replace the form
          // just shown.
          screen = 26;
        }
        else
        {
          try
          {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ServerConnection connection;
            byte code;
            if (action == 3)
            {
              connection = Game.server;
              code = 72;
            }
            else if (action == 4)
            {
              connection = Game.server;
              code = 69;
            }
            else
            {
              DataIO.writeInt(os, selectedIndex);
              connection = Game.server;
              code = action == 1 ? (byte)32 : (byte)33;
            }
            connection.send(code, os.toByteArray());
            os.close();
          } catch (Exception e) {}
          setScreen(0);
        }
      }
      else if (type == -1) {
        setScreen(0);
      }
    }
    else if (screen == 12)
    {
      setScreen(0);
    }
    else if (screen == 14)
    {
      // Rows carry "off", "rh", "lh" or the inventory index as text. The first three send command
      // 17 with subcommand 3 and slot 9, 8 or 10.
      if (type == -1)
      {
        setScreen(0);
      }
      else
      {
        String itemName = Game.menuScreen.getItemText(action);
        
        System.out.println("inventory " + itemName);
        if ((itemName.equals("lh")) || (itemName.equals("rh")) || (itemName.equals("off")))
        {
          try
          {
            ByteArrayOutputStream os;
            DataIO.writeUnsignedByte(os = new ByteArrayOutputStream(), 3);
            DataIO.writeInt(os, itemName.equals("rh") ? 8 : itemName.equals("off") ? 9 : 10);
           Game.server.send((byte)17, os.toByteArray());
            os.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          setScreen(0);
        }
        else
        {
          Object[] itemData = (Object[])inventory.elementAt(action = Integer.parseInt(itemName));
          int[] itemFields = (int[])itemData[0];
          
          // Amount choices are value\nlabel pairs: 1, then each of 2, 5, 10, 25, 50 up to the
          // owned count, so a count of 12 offers 1, 2, 5 and 10.
          String choiceContent = "1\n1";
          int[] choiceValues = { 2, 5, 10, 25, 50 };
          for (int i = 0; (i < choiceValues.length) && (choiceValues[i] <= itemFields[1]); i++) {
            choiceContent = choiceContent + "\n" + choiceValues[i] + "\n" + choiceValues[i];
          }
          // The third row offers use (0) or drop (2) for the own inventory, or a gift caption when
          // selectedIndex holds a recipient.
          Item[] dialogItems = {
            new TextItem(0, 
            itemData[1] + " (" + itemFields[1] + ")", -16777216, (Image)itemData[2]), 
            new ChoiceItem(choiceContent, 0), 
            selectedIndex == -1 ? (Item)new ChoiceItem("0\nИспольз.\n2\nВыбросить", 0) : (Item)new TextItem("Сделать подарок", -16777216) };
          
          Game.menuScreen.showItems(this, "Инвентарь", dialogItems, 18);
          
          stateData = new Integer(itemFields[0]);
          // Assigned directly so that setScreen does not replace the dialog; stateData keeps the
          // item id for screen 28.
          screen = 28;
        }
      }
    }
    else if (screen == 15)
    {
      if (type == 0) {
        try
        {
         // The emotion row index is sent as a single byte with command 16.
         Game.server.send((byte)16, new byte[] { (byte)action });
        }
        catch (Exception e) {}
      }
      setScreen(0);
    }
    else if (screen == 16)
    {
      if (type == 0)
      {
        if (action == 0)
        {
          showComposeForm("", "");
        }
        else
        {
          // The list shows newest first after the "new message" row, so row action maps to index
          // size-action; with 3 messages row 1 opens index 2.
          openMessage(messages.size() - action);
        }
      }
      else {
        setScreen(0);
      }
    }
    else if (screen == 17)
    {
      if (type == 0) {
        // To, subject and text sit in fields 1, 3 and 5, and all three must be non-empty before
        // anything is sent.
        if ((Game.menuScreen.getItemLabel(1).length() == 0) || (Game.menuScreen.getItemLabel(3).length() == 0) || (Game.menuScreen.getItemLabel(5).length() == 0)) {
          return;
        }
        try
        {
          ByteArrayOutputStream os;
          DataIO.writeString(os = new ByteArrayOutputStream(), Game.menuScreen.getItemLabel(1));
          DataIO.writeString(os, Game.menuScreen.getItemLabel(3));
          DataIO.writeShortString(os, Game.menuScreen.getItemLabel(5));
         Game.server.send((byte)64, os.toByteArray());
          os.close();
          // A local copy is kept as type 2 with id -1, and the time is the current second.
          messages.addElement(new Object[] { 
            Game.menuScreen.getItemLabel(1), 
            new int[] { 
            (int)(System.currentTimeMillis() / 1000L), 
            2, 
            -1 }, 
            Game.menuScreen.getItemLabel(3), 
            Game.menuScreen.getItemLabel(5) });
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        setScreen(0);
      }
      else
      {
        setScreen(0);
      }
    }
    else if (screen == 18)
    {
      if (type == -1)
      {
        setScreen(0);
      }
      else
      {
        setScreen(19);
      }
    }
    else if (screen == 19)
    {
      if (type == -1)
      {
        setScreen(0);
      }
      else if (action == 0)
      {
        // The reply is prefilled with the sender and subject of the message opened by openMessage.
        Object[] msg = (Object[])messages.elementAt(selectedIndex);
        showComposeForm((String)msg[0], (String)msg[2]);
        setScreen(17);
      }
      else
      {
        if (action == 1)
        {
          try
          {
            Object[] item = (Object[])messages.elementAt(selectedIndex);
            int i = ((int[])item[1])[2];
            ByteArrayOutputStream os;
            DataIO.writeInt(os = new ByteArrayOutputStream(), i);
           Game.server.send((byte)65, os.toByteArray());
            messages.removeElementAt(selectedIndex);
            
            os.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          setScreen(0);
        }
        else if (action == 2)
        {
          try
          {
            // Deletes the selectedIndex oldest messages by always taking index 0; with
            // selectedIndex 3 the three oldest go and the opened message ends up at index 0.
            for (int j = selectedIndex; j > 0; j--)
            {
              Object[] item = (Object[])messages.elementAt(0);
              int i = ((int[])item[1])[2];
              ByteArrayOutputStream os;
              DataIO.writeInt(os = new ByteArrayOutputStream(), i);
             Game.server.send((byte)65, os.toByteArray());
              messages.removeElementAt(0);
              os.close();
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          setScreen(0);
        }
      }
    }
    else if (screen == 21)
    {
      if (type == -1)
      {
        setScreen(0);
      }
      else
      {
        Object[] arr;
        Vector choices = (Vector)(arr = (Object[])stateData)[0];
        String path;
        if ((path = (String)arr[1]).length() == 0) {
          path = "file:///";
        }
        String newPath;
        String drive;
        if ((drive = (String)choices.elementAt(action)).equals(".."))
        {
          newPath = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
          if (newPath.equals("file:///")) {
            stateData = null;
          }
        }
        else {
          try
          {
            // Names ending in '/' are directories and are appended to the path; any other name is
            // read whole as the chosen file.
            if (!drive.endsWith("/"))
            {
              FileConnection conn;
              InputStream is = (conn = (FileConnection)Connector.open(path + drive, Connector.READ)).openInputStream();
              ByteArrayOutputStream os = new ByteArrayOutputStream();
              int read;
              for (byte[] data = new byte[1024]; (read = is.read(data)) != -1; os.write(data, 0, read)) {}
              // Files of 61440 bytes or more are refused, which keeps the length sent later on
              // screen 22 within an unsigned short.
              if (os.size() >= 61440)
              {
                showMessage(16, "Размер слишком велик");
                return;
              }
              stateData = os.toByteArray();
              os.close();
              is.close();
              conn.close();
              setScreen(22);
              return;
            }
          }
          catch (Exception e)
          {
            showMessage(16, e.getMessage());
            return;
          }
          newPath = path + drive;
        }
        arr[1] = newPath;
        setScreen(21);
      }
    }
    else if (screen == 22)
    {
      if (type == 0) {
        // A title is required; the payload is title, byte count as unsigned short, then the file
        // bytes, as command 66.
        if (Game.menuScreen.getItemLabel(1).length() == 0) {
          return;
        }
        try
        {
          ByteArrayOutputStream os;
          DataIO.writeString(os = new ByteArrayOutputStream(), Game.menuScreen.getItemLabel(1));
          DataIO.writeUnsignedShort(os, ((byte[])stateData).length);
          os.write((byte[])stateData);
         Game.server.send((byte)66, os.toByteArray());
          os.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        stateData = null;
      }
      setScreen(0);
    }
    else if (screen == 23)
    {
      if ((stateData != null) && (type == 0)) {
        try
        {
         // stateData must be an int[] of codes here; the chosen one is sent as a single byte with
         // command 68.
         Game.server.send((byte)68, new byte[] { (byte)((int[])stateData)[action] });
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      setScreen(0);
    }
    else if (screen == 26)
    {
      if (type == 0) {
        // The complaint reason in field 1 needs at least 3 characters; the user id and reason go
        // out as command 35.
        if ((Game.menuScreen.getItemLabel(1)).length() < 3) {
          return;
        }
        try
        {
          ByteArrayOutputStream os;
          DataIO.writeInt(os = new ByteArrayOutputStream(), selectedIndex);
          DataIO.writeString(os, Game.menuScreen.getItemLabel(1));
         Game.server.send((byte)35, os.toByteArray());
          os.close();
        } catch (Exception e) {}
        setScreen(0);
      }
      else if (type == -1)
      {
        setScreen(0);
      }
    }
    else if (screen == 28)
    {
      if (type == -1)
      {
        setScreen(14);
      }
      else
      {
        // The amount comes from choice 1. The subcommand comes from choice 2 for own items, or is
        // 12 for a gift, which also appends the recipient id.
        int i = ((Integer)stateData).intValue();
        
        int count = Integer.parseInt(Game.menuScreen.getItemLabel(1));
        int itemCommand = selectedIndex == -1 ? Integer.parseInt(Game.menuScreen.getItemLabel(2)) : 12;
        try
        {
          System.out.println("Send inventory command " + itemCommand + " " + i + " " + count + " " + selectedIndex);
          ByteArrayOutputStream os;
          DataIO.writeUnsignedByte(os = new ByteArrayOutputStream(), itemCommand);
          DataIO.writeInt(os, i);
          DataIO.writeUnsignedShort(os, count);
          if (selectedIndex != -1) {
            DataIO.writeInt(os, selectedIndex);
          }
         Game.server.send((byte)17, os.toByteArray());
          os.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        setScreen(0);
      }
    }
    else if (screen == 29)
    {
       // Closing the map restores the menu width that setScreen(29) changed for the map view.
       Game.menuScreen.setMenuWidth(-1);
      
      setScreen(0);
    }
    else if (screen == 30)
    {
      if (type == -1)
      {
        setScreen(0);
        return;
      }
      // Contacts are listed in vector order, so the row index addresses the entry directly.
      Object[] contact = (Object[])contacts.elementAt(action);
      showItemMenu(((int[])contact[0])[0], (String)contact[1], true);
    }
    else if (screen == 31)
    {
      if (type == -1)
      {
        setScreen(0);
      }
      else
      {
        // The screen is reset first so that any menu opened by pickCell replaces it. Action 0
        // repeats the pick as a short tap at the stored press point; 1 and 2 send command 6 with
        // subcommands 2 and 3 for the object from the long press.
        setScreen(0);
        if (action == 0)
        {
          pickCell(false, false);
        }
        else
        {
          try
          {
            ByteArrayOutputStream os;
            DataIO.writeUnsignedByte(os = new ByteArrayOutputStream(), action == 0 ? 0 : action == 1 ? 2 : 3);
            DataIO.writeInt(os, ((WorldObject)stateData).id);
           Game.server.send((byte)6, os.toByteArray());
            os.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    else if (screen == 32) {
      setScreen(0);
    }
  }
  
  /**
   * On the map, keys 1, 3, 7 and pound are shortcuts. Soft keys then cancel or rotate a placement,
   * or open the main menu or the chat edit, and game actions set direction flags or tap the
   * centre. Key 7 does not return, so its code still goes through the later checks.
   */
  public final synchronized void keyPressed(int keyCode)
  {
    System.out.println("keyPressed " + screen + " " + keyCode);
    if (screen == 0)
    {
      if (keyCode == KEY_NUM1)
      {
        setScreen(15);
        return;
      }
      if (keyCode == KEY_NUM3)
      {
        setScreen(32);
        return;
      }
      if (keyCode == KEY_NUM7)
      {
        // open the first unread message
        int i = 0;
        Enumeration iter = messages.elements();
        while (iter.hasMoreElements())
        {
          Object[] msg = (Object[])iter.nextElement();
          if (((int[])msg[1])[1] == 1)
          {
            openMessage(i);
            break;
          }
          i++;
        }
      }
      if (keyCode == KEY_POUND)
      {
        // Toggles actionMode between 0 and 1.
        actionMode = ((actionMode + 1) % 2);
        return;
      }
    }
    int gameAction = -1;
    try {
      gameAction = Main.screen.getGameAction(keyCode);
    }
    catch (Exception ex)
    {
      System.out.println("Cannot get gameAction.");
    }
    if (keyCode == Game.softKeyLeft) {
      if ((screen == 24) || (screen == 27))
      {
        // A server-started placement (selectedIndex 1) sends an empty command 41 on cancel; the
        // preview is unloaded and dropped.
        if (selectedIndex != 0)
        {
         Game.server.send((byte)41, new byte[0]);
        }
        setScreen(0);
        
        ((WorldObject)stateData).unload();
        stateData = null;
      }
      else
      {
        setScreen(1);
      }
    } else if (keyCode == Game.softKeyRight) {
      if ((screen == 24) || (screen == 27)) {
        ((WorldObject)stateData).rotate();
      }
      else
      {
         Game.menuScreen.startEdit(commandPrefix, 128);
      }
    }
    // Canvas game actions: 1 UP, 6 DOWN, 2 LEFT, 5 RIGHT and 8 FIRE. FIRE presses at the screen
    // centre, and keyReleased completes the tap.
    if (gameAction == 1)
    {
      movingUp = true;return; }
    if (gameAction == 6)
    {
      movingDown = true;return; }
    if (gameAction == 2)
    {
      movingLeft = true;return; }
    if (gameAction == 5)
    {
      movingRight = true;return; }
    if (gameAction == 8)
    {
      pointerPressed(Game.screenWidth / 2, Game.screenHeight / 2);return;
    }
    if (keyCode == KEY_NUM0) {
      try
      {
       Game.server.send((byte)20, new byte[0]);
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Mirrors keyPressed for the direction flags, and a released FIRE finishes the centre tap.
   */
  public final void keyReleased(int keyCode)
  {
    System.out.println("keyReleased " + screen + " " + keyCode);
    
    int gameAction = -1;
    try {
      gameAction = Main.screen.getGameAction(keyCode);
    }
    catch (Exception ex)
    {
      System.out.println("Cannot get gameAction.");
    }
    if (gameAction == 1)
    {
      movingUp = false;return; }
    if (gameAction == 6)
    {
      movingDown = false;return; }
    if (gameAction == 2)
    {
      movingLeft = false;return; }
    if (gameAction == 5)
    {
      movingRight = false;return; }
    if (gameAction == 8) {
      pointerReleased(Game.screenWidth / 2, Game.screenHeight / 2);
    }
  }
  
  /**
   * Pointer regions: within 16 px of the top centre toggles actionMode, the top-right strip (y
   * 32..63) acts as key 0, the bottom 32 px are the soft keys split at mid-width, and anything
   * else starts press tracking for tap, drag or long press.
   */
  public final synchronized void pointerPressed(int x, int y)
  {
    if (y < 32)
    {
      if (Math.abs(Game.screenWidth / 2 - x) <= 16)
      {
        keyPressed(KEY_POUND);
        return;
      }
    }
    if ((x > Game.screenWidth - 64) && (y >= 32) && (y < 64))
    {
      keyPressed(KEY_NUM0);
      return;
    }
    if (y > Game.screenHeight - 32) {
      if (x < Game.screenWidth / 2) {
        keyPressed(Game.softKeyLeft);
      } else {
        keyPressed(Game.softKeyRight);
      }
    } else {
      pressTimer = 0;
      pressX = x;
      pressY = y;
      dragDistance = 0;
    }
  }
  
   /**
    * A tap only counts when a press is pending and the drag stayed under 10 px. During placement
    * it either switches a resizable preview to resize mode or commits it; otherwise it picks at
    * the press point.
    */
   public final synchronized void pointerReleased(int x, int y)
  {
    if (pressTimer == -1) {
      return;
    }
    pressTimer = -1;
    if (dragDistance >= 10) {
      return;
    }
    if ((screen == 24) || (screen == 27))
    {
      WorldObject obj = (WorldObject)stateData;
      // Types 8, 9 and 16 take a second tap: the first switches screen 24 to resize mode 27.
      if ((screen == 24) && ((obj.typeId == 8) || (obj.typeId == 9) || (obj.typeId == 16)))
      {
        pickTimer = -1;
        setScreen(27);
        return;
      }
      System.out.println("Inventory " + ((WorldObject)stateData).auxValue);
      try
      {
        ByteArrayOutputStream os;
        // The commit sends command 41 with subcommand 4 and short strings of the tile and size.
        // Example: type 8 at (96, 64) with frames 2 and 3 sends "3", "2", "2", "3". Type 9 sends
        // its rotation and its larger span instead.
        DataIO.writeUnsignedByte(os = new ByteArrayOutputStream(), 4);
        DataIO.writeShortString(os, "" + obj.posX / 32);
        DataIO.writeShortString(os, "" + obj.posY / 32);
        if (obj.typeId == 8)
        {
          DataIO.writeShortString(os, "" + obj.primaryFrame);
          DataIO.writeShortString(os, "" + obj.secondaryFrame);
        }
        else if (obj.typeId == 9)
        {
          DataIO.writeShortString(os, "" + obj.rotation);
          DataIO.writeShortString(os, "" + Math.max(obj.primaryFrame, obj.secondaryFrame));
        }
        else
        {
          DataIO.writeShortString(os, "" + obj.rotation);
          DataIO.writeShortString(os, "0");
        }
       Game.server.send((byte)41, os.toByteArray());
        os.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      setScreen(0);
      ((WorldObject)stateData).unload();
      stateData = null;
    }
    else {
      pickCell(false, actionMode == 1);
    }
  }
  
  /**
   * Dragging moves the view with the pointer: moving right by 5 px lowers scrollX by 5. The
   * accumulated distance later cancels the tap or the long press.
   */
  public final synchronized void pointerDragged(int x, int y)
  {
    if (pressTimer == -1) {
      return;
    }
    scrollX += pressX - x;
    scrollY += pressY - y;
    dragDistance = (dragDistance + (Math.abs(x - pressX) + Math.abs(y - pressY)));
    pressX = x;
    pressY = y;
  }
  
  /**
   * Shows the menu belonging to nextScreen and then records it as screen. Cases that fall back to
   * the map set nextScreen to 0 first, so the final assignment does not keep the abandoned code.
   */
  private void setScreen(int nextScreen)
  {
    switch (nextScreen)
    {
    case 0:
    case 24:
      Game.menuScreen.showWaitScreen();
      break;
    case 1:
       String[] items = {
        "Инвентарь", "Контакты", "Почта", "Недвижимость", 
        "История", "Профиль", "Поиск", "Информация", 
        "Карта", "Группа", "Эмоции", "Выход" };
      
      Image menuImage;
      try
      {
        menuImage = Image.createImage("/img/menu.png");
      }
      catch (IOException e)
      {
        // callers cannot take a checked exception here, so it is passed on unchecked
        throw new RuntimeException(e.getMessage());
      }
      
      // icon position of each entry in the menu image
      int[] order = { 0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 7 };
      Item[] menuItems = new Item[items.length];
      for (int i = 0; i < items.length; i++) {
        // Icons sit 3 per row in 32 px cells; the last entry uses icon 7, which is column 1, row
        // 2, at (32, 64).
        menuItems[i] = new ButtonItem("", 0, items[i], menuImage, 32 * (order[i] % 3), 32 * (order[i] / 3), 32, 32);
      }
      Game.menuScreen.showItems(this, "Меню", menuItems, 17);
      break;
    case 5:
      Game.menuScreen.showItems(
        this, 
        "Поиск", 
        new Item[] { new TextItem("Ключевые слова", -16777216), 
        new PasswordField("", 32, false), 
        new TextItem("Онлайн", -16777216), 
        new ChoiceItem("1\nда\n0\nне важно", 0) }, 
        17);
      
      break;
    case 27:
      break;
    case 14:
      // Size: inventory items plus an optional unequip row (own inventory only), one row per
      // equipped hand, and one blank separator.
      Item[] list = new Item[inventory.size() + (selectedIndex == -1 ? 1 : 0) + (rightHand != null ? 1 : 0) + (leftHand != null ? 1 : 0) + 1];
      
      int ind = 0;
      if (selectedIndex == -1)
      {
        list[0] = new ButtonItem("off", 0, "Снять", MenuScreen2.uiImage, 192, 96, 32, 32);
        
        ind++;
      }
      if (rightHand != null)
      {
        Image image = (Image)rightHand[2];
        list[ind] = new ButtonItem("rh", 0, "Снять", image);
        ind++;
      }
      if (leftHand != null)
      {
        Image image = (Image)leftHand[2];
        list[ind] = new ButtonItem("lh", 0, "Снять", image);
        ind++;
      }
      list[ind] = new TextItem("", -16777216);
      ind++;
      int selectedInd = ind;
      for (int i = 0; i < inventory.size(); i++)
      {
        Object[] item;
        int[] itemData = (int[])(item = (Object[])inventory.elementAt(i))[0];
        list[ind] = new ButtonItem("" + i, 0, item[1] + " (" + itemData[1] + ")", (Image)item[2]);
        ind++;
      }
      Game.menuScreen.showItems(this, "Инвентарь", list, 17);
      // For the own inventory with items, the selection starts on the first item instead of the
      // unequip rows.
      if ((selectedIndex == -1) && (selectedInd != ind)) {
        Game.menuScreen.setSelected(selectedInd);
      }
      break;
    case 15:
      String[] emotions = {
        "Улыбка", "Смешно", "Грустный", "Подмигивающий", 
        "Улыбка до ушей", "Плачет", "Злой", "Недовольный", 
        "Удивленный", "Язык", "Покраснел", "Анимация" };
      
      Item[] emotionItems = new Item[12];
      for (int i = 0; i < emotionItems.length; i++) {
        emotionItems[i] = new ButtonItem("", 0, emotions[i], smilesImage, 32 * (i % 3), 32 * (i / 3), 32, 32);
      }
      Game.menuScreen.showItems(this, "Смайлы", emotionItems, 17);
      break;
    case 16:
      selectedIndex = -1;
      stateData = null;
      
      Item[] msgItems = new Item[messages.size() + 1];
      msgItems[0] = new ButtonItem("Нов.сообщение");
      int n = messages.size();
      for (int i = 0; i < n; i++)
      {
        Object[] msg = (Object[])messages.elementAt(n - i - 1);
        int[] prop = (int[])msg[1];
        // Markers show the type: "* " unread, "< " composed here, "> " any other.
        msgItems[i + 1] = new ButtonItem((prop[1] == 1 ? "* " : prop[1] == 2 ? "< " : "> ") + (String)msg[0] + "\n" + (String)msg[2]);
      }
      Game.menuScreen.showItems(this, "Почта", msgItems, 17);
      break;
    case 19:
      Game.menuScreen.showItems(
        this, 
        "", 
        new Item[] { 
        new ButtonItem("Ответить"), 
        new ButtonItem("Удалить"), 
        new ButtonItem("Удалить старые") }, 
        17);
      
      break;
    case 17:
      break;
    case 21:
      // Without the FileConnection API the browser cannot list files, so the map is shown instead.
      if (System.getProperty("microedition.io.file.FileConnection.version") == null)
      {
        nextScreen = 0;
        setScreen(0);
        break;
      }
      Vector choiceStrings = new Vector();
      Enumeration fileIter;
      if (stateData == null)
      {
        fileIter = FileSystemRegistry.listRoots();
        stateData = new Object[] { choiceStrings, new String() };
      }
      else
      {
        // The current path is echoed to the console before its contents are listed; ".." is always
        // the first row below the roots.
        showMessage(16,  (String)((Object[])stateData)[1]);
        try
        {
          FileConnection conn;
          fileIter = (conn = (FileConnection)Connector.open( (String)((Object[])stateData)[1], Connector.READ)).list();
          conn.close();
        }
        catch (IOException e)
        {
          throw new RuntimeException(e.getMessage());
        }
        ((Object[])stateData)[0] = choiceStrings;
        choiceStrings.addElement("..");
      }
      while (fileIter.hasMoreElements()) {
        choiceStrings.addElement((String)fileIter.nextElement());
      }
      Item[] fileItems = new Item[choiceStrings.size()];
      int count = choiceStrings.size();
      for (int i = 0; i < count; i++) {
        fileItems[i] = new ButtonItem((String)choiceStrings.elementAt(i));
      }
      Game.menuScreen.showItems(this, "Добавить фото", fileItems, 17);
      break;
    case 22:
      // The title shows the size in whole kilobytes, truncated.
      Game.menuScreen.showItems(this, "Добавить фото(" + ((byte[])stateData).length / 1024 + "kb)", new Item[] { 
        new TextItem("Название", -16777216), 
        new PasswordField("", 16, false) }, 17);
      
      break;
    case 28:
      break;
    case 29:
      MapView menuItem = new MapView();
      Game.menuScreen.showItems(this, "Карта", new Item[] { menuItem }, 16);
      
      Game.menuScreen.setMenuWidth(menuItem.width);
      break;
    case 30:
      Item[] infoItems = new Item[contacts.size()];
      if (infoItems.length == 0)
      {
        nextScreen = 0;
        setScreen(0);
      }
      else
      {
        Enumeration iter = contacts.elements();
        for (int i = 0; iter.hasMoreElements(); i++)
        {
          Object[] contact = (Object[])iter.nextElement();
          infoItems[i] = new ButtonItem((String)contact[1]);
        }
        Game.menuScreen.showItems(this, "Контакты", infoItems, 17);
      }
      break;
    case 32:
      // History copies each console entry, joining its wrapped lines with spaces and keeping its
      // colour.
      Item[] historyItems = new Item[Game.menuScreen.console.items.length];
      
      for (int i = 0; i < historyItems.length; i++)
      {
        TextItem line = (TextItem)Game.menuScreen.console.items[i];
        String s = "";
        for (int j = 0; j < line.lines.length; j++) {
          s = s + (j != 0 ? " " : "") + line.lines[j];
        }
        historyItems[i] = new TextItem(s, line.color);
      }
      Game.menuScreen.showItems(this, "История", historyItems, 16);
    }
    
    screen = nextScreen;
  }
  
  /**
   * Parsing happens outside the lock; only the addition to cells is synchronized, and the sort
   * flag makes the next tick reorder it.
   */
  private void readCell(InputStream is)
    throws IOException
  {
    WorldObject obj = WorldObject.readObject(is);
    synchronized (this)
    {
      cells.addElement(obj);
    }
    needsSort = true;
  }
  
  /**
   * Objects match by id, searching the top-level cells and the children of each Creature;
   * the first match wins.
   */
  final WorldObject findCellById(int id)
  {
    for (int i = 0; i < cells.size(); i++)
    {
      WorldObject obj = (WorldObject)cells.elementAt(i);
      if (obj.id == id) {
        return obj;
      }
      WorldObject target = null;
      if (((obj instanceof Creature)) && ((target = ((Creature)obj).findChild(id)) != null)) {
        return target;
      }
    }
    return null;
  }
  
  /**
   * Action 1 first releases the current active object. Actions 0 and 1 lock the target and make it
   * active only when no object is active, which centres the view. Action 2 unlocks the target and
   * clears whichever object is active. An unknown id is ignored after being read.
   */
  private void setCellControl(InputStream is, int action)
    throws IOException
  {
    if ((activeCell != null) && (action == 1)) {
      activeCell.locked = false;
      activeCell = null;
    }
    System.out.println("Available " + is.available());
    int id = DataIO.readInt(is);
    System.out.println("setControl " + id + " " + action);
    WorldObject obj;
    if ((obj = findCellById(id)) == null) {
      return;
    }
    if (action == 2)
    {
      obj.locked = false;
      if (activeCell != null) {
        activeCell = null;
      }
    }
    else
    {
      obj.locked = true;
      if (activeCell == null)
      {
        activeCell = obj;
        centerOnActive();
      }
    }
  }
  
  /**
   * activeCell must be a Creature. Example: position (160, 96) on a 240x320 screen gives scrollX
   * 64-120 = -56 and scrollY (256+32)/2-160 = -16.
   */
  private static void centerOnActive()
  {
    int[] pos = ((Creature)activeCell).getPosition();
    scrollX = (pos[0] - pos[1] - Game.screenWidth / 2);
    scrollY = ((pos[0] + pos[1] + 32) / 2 - Game.screenHeight / 2);
    
    tileX = -1;
    System.out.println("scroll " + scrollX + " " + scrollY);
  }
  
  /**
   * Unlike readCell this takes no lock, so callers share cells with tick and paint without
   * synchronization.
   */
  final void addCell(WorldObject obj)
  {
    cells.addElement(obj);
    needsSort = true;
  }
  
  /**
   * Only top-level cells are searched, and the first matching id is unloaded and removed. The
   * active object is cleared only when local is true.
   */
  final synchronized void removeCell(int id, boolean local)
  {
    for (int i = 0; i < cells.size(); i++)
    {
      WorldObject obj = (WorldObject)cells.elementAt(i);
      if (obj.id == id)
      {
        obj.unload();
        cells.removeElementAt(i);
        if ((local) && (obj.equals(activeCell))) {
          activeCell = null;
        }
        return;
      }
    }
  }
  
  /**
   * Parameter ids: 8 and 10 set the hands and 0 sets health; any other id above 2 is an inventory
   * item whose count becomes the value. Ids 1, 2 and negatives set money. Hands and new items
   * queue their name and image through kind 16.
   */
  private void setParam(int n, int count)
  {
    System.out.println("setParam " + n + " " + count);
    if (n == 8)
    {
      rightHand = new Object[] {
        new int[] { count }, null, null };
      
      ResourceLoader.enqueueLoad(16, count, count, Game.mapCanvas);
      return;
    }
    if (n == 10)
    {
      leftHand = new Object[] {
        new int[] { count }, null, null };
      
      ResourceLoader.enqueueLoad(16, count, count, Game.mapCanvas);
      return;
    }
    if (n > 2)
    {
      Vector ownedItems = inventory;
      int n2 = ownedItems.size();
      for (int i = 0; i < n2; i++)
      {
        Object[] ownedItem;
        int[] id;
        if ((id = (int[])(ownedItem = (Object[])ownedItems.elementAt(i))[0])[0] == n)
        {
          // The console shows the change, for example an owned count of 5 updated to 8 prints
          // "+3", and updated to 0 prints "-5" and removes the entry.
          int dif = count - id[1];
          if (count == 0) {
            dif = -id[1];
          }
          id[1] = count;
          
          showMessage(16, (String)ownedItem[1] + " (" + (dif > 0 ? "+" : "") + dif + ")");
          if (count == 0) {
            ownedItems.removeElementAt(i);
          }
          return;
        }
      }
      // A new item has no name or image until onLoad fills them in.
      ownedItems.addElement(new Object[] { new int[] { n, count }, null, null });
      
      ResourceLoader.enqueueLoad(16, n, n, this);
    }
    else if (n == 0)
    {
      healthPercent = count;
    }
    else
    {
      moneyAmount = count;
    }
  }
  
  /**
   * Picks the console colour for a message type. Types 0 and 1 alternate between two shades, and
   * unknown types use the default colour.
   */
  private void showMessage(int n, String line)
  {
    int n2 = -16777216;
    if (n == 0) {
      n2 = alternateColor ? -10461088 : -16777216;
    } else if (n == 1) {
      n2 = alternateColor ? -6291456 : -8388608;
    } else if (n == 2) {
      n2 = -16777056;
    } else if (n == 3) {
      n2 = -16736256;
    } else if (n == 4) {
      n2 = -6258688;
    } else if (n == 16) {
      n2 = -6250336;
    }
    alternateColor = !alternateColor;
    Game.menuScreen.appendConsole(line, n2);
  }
  
  private static boolean hasContact(int id)
  {
    for (Enumeration iter = contacts.elements(); iter.hasMoreElements();)
    {
      Object[] obj;
      if (((int[])(obj = (Object[])iter.nextElement())[0])[0] == id) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Opens the user menu with the stored contact flag and label; id -1 gives the five own-profile
   * rows instead of the six rows for another user.
   */
  private void showItemMenu(int id, String label, boolean hasContact)
  {
    Item[] items;
    selectedIndex = id;
    stateData = new Object[] { new int[] { hasContact ? 1 : 0 }, label };
    if (id == -1)
    {
      items = new Item[] { new ButtonItem("Добавить фото"), 
        new ButtonItem("Информация"), 
        new ButtonItem("Фотографии"), 
        new ButtonItem("Черный список"), 
        new ButtonItem("Настройки") };
    }
    else
    {
      items = 
        new Item[] { 
        new ButtonItem("Нов.сообщение"), 
        new ButtonItem("Информация"), new ButtonItem("Фотографии"), 
        new ButtonItem("Сделать подарок"), 
        new ButtonItem(hasContact ? "Удалить из контактов" : "Добавить в контакты"), 
        new ButtonItem("Жаловаться") };
    }
    Game.menuScreen.showItems(this, label, items, 17);
    
    setScreen(11);
  }
  
  /**
   * The to, subject and text fields sit at indices 1, 3 and 5, where screen 17 reads them.
   */
  private void showComposeForm(String title, String message)
  {
    Game.menuScreen.showItems(
      this, 
      "", 
      new Item[] { 
      new TextItem("Кому", -16777216), 
      new PasswordField(title, 16, false), 
      new TextItem("Тема", -16777216), 
      new PasswordField(message, 16, false), 
      new TextItem("Сообщение", -16777216), 
      new PasswordField("", 1024, false) }, 
      17);
    
    setScreen(17);
  }
  
  private static String normalizeText(String string)
  {
    String buffer = new String();
    int index = -1;
    while ((index = string.indexOf('[', index + 1)) != -1) {}
    return buffer + string.substring(0);
  }
  
  private void openMessage(int ind)
  {
    Object[] firstMsg;
    String name = (String)(firstMsg = (Object[])messages.elementAt(ind))[0];
    // Sender names are compared without case, and subjects must match exactly.
    name = name.toLowerCase();
    String subject = (String)firstMsg[2];
    selectedIndex = ind;
    
    Object[] msgArray = new Object[messages.size()];
    messages.copyInto(msgArray);
    
    // collect the conversation with the same sender and subject, newest first
    Vector msgInfo = new Vector();
    for (int i = msgArray.length - 1; i >= 0; i--)
    {
      Object[] msg;
      String fromName = (String)(msg = (Object[])msgArray[i])[0];
      String msgSubject = (String)msg[2];
      if ((fromName.toLowerCase().equals(name)) && (msgSubject.equals(subject)))
      {
        int[] id;
        // Opening the conversation marks each unread message read locally and reports its id to
        // the server with command 70.
        if ((id = (int[])msg[1])[1] == 1)
        {
          try
          {
            ByteArrayOutputStream os;
            DataIO.writeInt(os = new ByteArrayOutputStream(), id[2]);
           Game.server.send((byte)70, os.toByteArray());
            os.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          id[1] = 0;
        }
        String date = DataIO.formatDate(id[0]);
        
        // Messages composed here show the active creature's name as sender when an active object
        // exists.
        String[] entry = { (id[1] == 2) && (activeCell != null) ? ((Creature)activeCell).name : (String)msg[0], date, (String)msg[3] };
        msgInfo.addElement(entry);
      }
    }
    // Each message becomes three rows: sender, date in a second colour, then the text with an
    // extra blank line.
    int[] sizes = new int[msgInfo.size() * 3];
    int n2 = -16777216;
    int n3 = -32768;
    int[] colors = new int[sizes.length];
    String[] msgInfo2 = new String[sizes.length];
    int n4 = 0;
    for (Enumeration iter = msgInfo.elements(); iter.hasMoreElements();)
    {
      String[] msgInfo3 = (String[])iter.nextElement();
      
      sizes[n4] = 0;
      msgInfo2[n4] = msgInfo3[0];
      colors[n4] = n2;
      
      sizes[(n4 + 1)] = 0;
      colors[(n4 + 1)] = n3;
      msgInfo2[(n4 + 1)] = msgInfo3[1];
      
      sizes[(n4 + 2)] = 0;
      msgInfo2[(n4 + 2)] = ("" + msgInfo3[2] + "\n ");
      colors[(n4 + 2)] = n2;
      
      n4 += 3;
    }
    Game.menuScreen.showColoredItems(this, subject, sizes, colors, msgInfo2, 17);
    
    setScreen(18);
  }
  
  /**
   * Receives finished loads. Kind 16 gives {name, image} for an item id: the first unnamed
   * inventory entry with that id is filled and its gain printed, otherwise an unnamed hand slot
   * with that id. Kind 2 stores the dialog sheet, and kind 5 starts the MIDI player.
   */
  public final void onLoad(int command, int n, Object obj)
  {
    if (command == 16)
    {
      Vector ownedItems = inventory;
      Object[] spriteInfo = (Object[])obj;
      int size = ownedItems.size();
      for (int i = 0; i < size; i++)
      {
        Object[] ownedItem;
        int[] params;
        if (((params = (int[])(ownedItem = (Object[])ownedItems.elementAt(i))[0])[0] == n) && (ownedItem[1] == null))
        {
          ownedItem[1] = spriteInfo[0];
          ownedItem[2] = spriteInfo[1];
          
          showMessage(16, spriteInfo[0] + " (+" + params[1] + ")");
          return;
        }
      }
      if ((rightHand != null) && (((int[])rightHand[0])[0] == n) && (rightHand[1] == null))
      {
        rightHand[1] = spriteInfo[0];
        rightHand[2] = spriteInfo[1];
        return;
      }
      if ((leftHand != null) && (((int[])leftHand[0])[0] == n) && (leftHand[1] == null))
      {
        leftHand[1] = spriteInfo[0];
        leftHand[2] = spriteInfo[1];
      }
    }
    else if (command == 2)
    {
      dialog = (SpriteSheet)obj;
    }
    else if (command == 5)
    {
      MidiPlayer.startPlayer(false);
    }
  }
  
  /**
   * Finds the topmost object under the press point and reacts: locked objects become active, a
   * long press opens the edit menu, named creatures open the user menu, and otherwise the server
   * gets a walk (5) or an interaction (6) request.
   */
  private void pickCell(boolean isLongClick, boolean secondary)
  {
    pressTimer = -1;
    pickTimer = 0;
    pickX = (scrollX + pressX);
    pickY = (scrollY + pressY);
    
    // screen point converted to world coordinates
    int wx = pickY + pickX / 2;
    // Example: scroll (-56, -32) and a press at (120, 160) give pick (64, 128), hence world (160,
    // 96), which is tile (5, 3), the same tile tick reports at the screen centre.
    int wy = pickY - pickX / 2;
    
    System.out.println("Pick " + wx + " " + wy + " " + wx / 32 + " " + wy / 32);
    WorldObject obj = null;
    for (int i = cells.size() - 1; i >= 0; i--)
    {
      WorldObject testObj;
      // Hit boxes are widened by 2 px on each side for type 9, exact for type 8, and narrowed by 2
      // px for every other type.
      int test = (testObj = (WorldObject)cells.elementAt(i)).typeId == 9 ? 2 : testObj.typeId == 8 ? 0 : -2;
      if ((wx >= testObj.posX - test) && (wy >= testObj.posY - test) && (wx < testObj.posX + (testObj.primaryFrame << 5) + test) && (wy < testObj.posY + (testObj.secondaryFrame << 5) + test))
      {
        obj = testObj;
        break;
      }
    }
    if (obj == null) {
      return;
    }
    System.out.println("pick " + obj.typeId + ", action " + actionMode + ", selected " + obj.locked);
    if (obj.locked)
    {
      activeCell = obj;
    }
    else if (obj != activeCell)
    {
      Item[] contextItems;
      if ((isLongClick) && (!secondary))
      {
        stateData = obj;
        contextItems = new Item[] { 
          new ButtonItem("Действие"), 
          new ButtonItem("Редактировать"), 
          new ButtonItem("Удалить") };
        
        Game.menuScreen.showItems(this, "Дополнительно", contextItems, 17);
        
        setScreen(31);
      }
      else if ((obj.typeId == 128) && (((Creature)obj).name.length() != 0) && (((Creature)obj).name.charAt(0) != '#') && (!secondary))
      {
        System.out.println("userMenu");
        showItemMenu(obj.id, ((Creature)obj).name, hasContact(obj.id));
      }
      else
      {
        System.out.println("Send");
        try
        {
          ByteArrayOutputStream os;
          // Type 8 objects whose auxValue is not 255 send the picked tile as command 5; every
          // other object sends command 6 with the secondary flag and its id.
          if ((obj.typeId == 8) && (obj.auxValue != 255))
          {
            try
            {
              DataIO.writeUnsignedShort(os = new ByteArrayOutputStream(), wx / 32);
              DataIO.writeUnsignedShort(os, wy / 32);
             Game.server.send((byte)5, os.toByteArray());
              os.close();
            }
            catch (Exception e) {}
          }
          else
          {
            DataIO.writeUnsignedByte(os = new ByteArrayOutputStream(), secondary ? 1 : 0);
            DataIO.writeInt(os, obj.id);
           Game.server.send((byte)6, os.toByteArray());
            os.close();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }
}
