/*
 * Runs the MIDlet's main canvas. The constructor measures fonts, loads saved login settings from a
 * record store and starts a maximum-priority thread that drives everything else. That thread shows
 * a startup splash and then loops forever: it updates the menu screen (state 1) or the game screen
 * (state 3), repaints, and applies state changes that other threads queued. Painting, input
 * callbacks, the update step and state switches all synchronize on the canvas, so none of them
 * overlap, and ServerConnection's reader dispatches messages under the same lock. readMenu parses
 * menus sent by the server into dialog items, and the dialog's answers go back through
 * onMenuAction as code-4 messages.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ButtonItem;
import unnamed.ChoiceItem;
import unnamed.Item;
import unnamed.MenuListener;
import unnamed.SeparatorItem;
import unnamed.TextFieldItem;
import unnamed.TextItem;

public final class GameCanvas extends Canvas implements MenuListener, Runnable
{
  /**
   * Current screen state: -1 until startup ends, 1 for the menu and 3 for the game; setting 99
   * exits the MIDlet.
   */
  int state = -1;

  /**
   * State requested through queueState and applied by the run loop after a frame; -1 means nothing
   * is queued. Value 2 means return to the menu and show a disconnection message.
   */
  private int queuedState = -1;

  public static SoundPlayer soundPlayer;

  public static DialogScreen overlay;

  public static ServerConnection connection;

  public static int canvasWidth;
  public static int canvasHeight;

  public static Image paramsImage;
  /**
   * Width of one cell when params.png is split into eight equal columns.
   */
  public static int paramsCellWidth;

  public static Font fonts[] =
  {
    Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ),
    Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM )
  };

  /**
   * Each font's height plus one pixel, filled in the constructor in the same order as fonts.
   */
  public static int[] fontLineHeights = null;

  public static ListScreen menuScreen;
  public static GameScreen gameScreen;

  static String savedLogin = new String();
  static String savedPassword = new String();
  static String savedNick = new String();
  static String savedFriendNick = new String();
  private static String pendingError = null;

  /**
   * Key codes of the left and right soft keys, set by setSoftKeys.
   */
  static int softKeyLeft   = 0;
  static int softKeyRight    = 0;

  /**
   * Persisted as one unsigned byte in the settings record.
   */
  static int consoleLines = 3;
  static int score = 0;

  private static boolean showDebug = false;

  /**
   * Millisecond timings shown on the debug line: the update step, paint, and the full loop period.
   */
  private static long frameTime  = 0;
  private static long paintTime  = 0;
  private static long loopTime  = 0;

  GameCanvas()
  {
    setSoftKeys();
    setFullScreenMode( true );

    fontLineHeights = new int[]
    {
      fonts[0].getHeight()+1,
      fonts[1].getHeight()+1
    };

    try
    {
      // Loaded once per process; if loading fails, paramsImage stays null and the error is
      // ignored.
      if( paramsImage == null )
      {
        paramsImage = Image.createImage( "/data/params.png" );
        paramsCellWidth = paramsImage.getWidth() / 8;
      }
    }
    catch( Exception e ) {}

    // These objects must exist before the record is read, because loading writes
    // soundPlayer.enabled.
    soundPlayer = new SoundPlayer();
    connection = new ServerConnection();
    overlay = new DialogScreen();

    RecordStore rs = null;
    try
    {
      RecordEnumeration re;
      // The saved record holds: short-string login, short-string password, an options byte, a
      // console line count byte and an int score. An empty or missing store keeps the defaults.
      if( (re = (rs = RecordStore.openRecordStore( "Shooter", false )).enumerateRecords( null, null, false )).hasNextElement() )
      {
        byte[] record = re.nextRecord();
        ByteArrayInputStream bais;
        savedLogin = DataIO.readString( bais = new ByteArrayInputStream( record ) );
        savedPassword = DataIO.readString( bais );
        int loadOpts = DataIO.readUnsignedByte( bais );
        // Bit value 2 marks sound off: an options byte of 2 sets enabled to false, and 0 sets it
        // to true.
        soundPlayer.enabled = (loadOpts & 2) == 0;
        consoleLines = DataIO.readUnsignedByte( bais );
        // The stored int is read past and not kept, so score starts at 0.
        score = 0;
        DataIO.readInt( bais );
        bais.close();
      }
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }
    // Closing has its own try, so a failed open (rs still null) only prints a stack trace.
    try
    {
      rs.closeRecordStore();
    }
    catch ( Exception e )
    {
      e.printStackTrace();
    }

    Thread t = new Thread( this );
    t.setPriority( Thread.MAX_PRIORITY );
    t.start();
  }

  /**
   * Switching to the menu closes an open connection, drops the game screen when leaving state 3,
   * and builds a menu screen if none exists, passing whether this is the first start (previous
   * state -1). Switching to the game disposes the menu first, so paint draws only one screen. The
   * method always ends by clearing connection.paused, which releases the reader held by
   * queueState.
   */
  private synchronized void setState( int state )
  {
    System.out.println( "setState " + state );
    if( state == 1 )
    {
      if( !connection.closed )
        connection.close();
      if( this.state == 3 )
      {
        gameScreen = null;
        System.out.println( "Game unloaded" );
      }
      if( menuScreen == null )
        menuScreen = new ListScreen( this.state == -1 );
    }
    else if( state == 3 )
    {
      menuScreen.dispose();
      menuScreen = null;
      gameScreen = new GameScreen();
    }
    else if( state == 99 )
    {
      Main.midlet.exit();
    }
    this.state = state;
    connection.paused = false;
  }

  /**
   * Called from other threads. It sets paused first, so the connection reader stops after its
   * current packet until the run loop applies the state through setState.
   */
  final void queueState( int state )
  {
    connection.paused = true;
    queuedState = state;
  }

  /**
   * Rewrites the settings from scratch: the store is deleted, recreated and given a single record
   * in the same field order the constructor reads. If the store is missing at delete, only a stack
   * trace is printed.
   */
  public static void saveGame()
  {
    RecordStore rs = null;
    try
    {
      RecordStore.deleteRecordStore( "Shooter" );
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      rs = RecordStore.openRecordStore( "Shooter", true );
      ByteArrayOutputStream baos;
      DataIO.writeString( baos = new ByteArrayOutputStream(), savedLogin );
      DataIO.writeString( baos, savedPassword );
      // Sound off is stored as 2 and sound on as 0, matching the mask used when loading.
      DataIO.writeUnsignedByte( baos, soundPlayer.enabled ? 0 : 2 );
      DataIO.writeUnsignedByte( baos, consoleLines );
      DataIO.writeInt( baos, score );
      rs.addRecord( baos.toByteArray(), 0, baos.toByteArray().length );
      baos.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void run()
  {
    // Startup splash of 100 rounds with 10 ms sleeps, so at least one second. Each round re-reads
    // the canvas size, so the overlay is laid out for the final full-screen size.
    for( int a = 100; a > 0; a-- )
    {
      canvasWidth = getWidth();
      canvasHeight = getHeight();
      overlay.layoutMenu( -1 );
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep( 10 );
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }

    setState( 1 );

    long t = System.currentTimeMillis();
    // The outer loop restarts the frame loop after any exception or error and logs it to the
    // overlay console, so this thread does not end.
    for( ;; )
    {
      try
      {
        // Each pass uses the time since the previous pass as its step; for example, passes at 1000
        // and 1023 ms advance the screen by 23 ms.
        for( long t2;; t = t2 )
        {
          loopTime = (t2 = System.currentTimeMillis()) - t;
          overlay.scrollConsole( (int)(t2 - t) );
          synchronized( this )
          {
            if( state == 1 )
              menuScreen.update( (int)(t2 - t) );
            else if( state == 3 )
              gameScreen.advance( (int)(t2 - t) );
          }
          frameTime = System.currentTimeMillis() - t2;

          repaint();
          serviceRepaints();
          Thread.sleep( 5 );

          // Taken under the lock queueState is called with, so a state queued meanwhile is not lost.
          if( queuedState != -1 ) synchronized( this )
          {
            System.out.println( "stateQueue " + queuedState );
            // State 2 is applied as state 1, and then an error message is shown on the new menu
            // screen.
            setState( queuedState == 2 ? 1 : queuedState );
            if( queuedState == 2 )
            {
              overlay.showMessage( menuScreen, "Ошибка", "Сервер разорвал соединение" );
              pendingError = null;
            }
            queuedState = -1;
          }
        }
      }
      catch( Exception e )
      {
        overlay.appendLine( "Run error: " + e, 0 );
        e.printStackTrace();
      }
      catch( Throwable t3 )
      {
        overlay.appendLine( "Run throw: " + t3, 0 );
        t3.printStackTrace();
      }
    }
  }

  /**
   * Holds the canvas lock, so it never runs during an update step or a state switch. The menu
   * screen is painted when it exists, otherwise the game screen; the dialog overlay is drawn on
   * top only when DialogScreen.redraw is set.
   */
  public final synchronized void paint( Graphics g )
  {
    long t = System.currentTimeMillis();

    try
    {
      if( menuScreen != null )
        menuScreen.paint( g );
      else if( gameScreen != null )
        gameScreen.paint( g );

      if( DialogScreen.redraw )
        overlay.paint( g );

      if( showDebug )
      {
        g.setClip( 0, 0, canvasWidth, canvasHeight );
        g.setColor( 0xFFFF0000 );
        g.drawString( "" + frameTime + " " + paintTime + " " + loopTime + " " + Runtime.getRuntime().freeMemory() / 1024 + "kb", 0, 60, Graphics.LEFT | Graphics.TOP );
      }
    }
    catch( Exception e )
    {
      overlay.appendLine( "Paint error: " + e, 0 );
      e.printStackTrace();
    }
    paintTime = System.currentTimeMillis() - t;
  }

  /**
   * An open dialog gets keys first. In the menu state any key activates the menu screen, and key 9
   * also toggles the debug timing line.
   */
  public final synchronized void keyPressed( int i )
  {
    if( DialogScreen.active )
      overlay.handleKey( i );
    else
    {
      if( state == 1 )
      {
        if( i == KEY_NUM9 )
          showDebug = !showDebug;
        menuScreen.activate();
      }
      else if( state == 3 )
        gameScreen.keyPressed( i );
    }
  }

  /**
   * Exceptions from the game screen are printed here and do not reach the platform's event thread.
   */
  public final synchronized void keyReleased( int i )
  {
    try
    {
      if( !DialogScreen.active && state == 3 )
        gameScreen.keyReleased( i );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }

  public final synchronized void pointerPressed( int x, int y )
  {
    if( DialogScreen.active )
      overlay.pointerPressed( x, y );
    else
    {
      if( state == 1 )
        menuScreen.activate();
      else if( state == 3 )
        gameScreen.pointerPressed( x, y );
    }
  }

  public final synchronized void pointerReleased( int x, int y )
  {
    System.out.println( "pointerReleased " + x + " " + y );
    if( DialogScreen.active )
      overlay.pointerReleased( x, y );
    else
    {
      if( state == 3 )
        gameScreen.pointerReleased( x, y );
    }
  }

  public final synchronized void pointerDragged( int x, int y )
  {
    if( DialogScreen.active )
      overlay.pointerDragged( x, y );
    else
    {
      if( state == 3 )
        gameScreen.pointerDragged( x, y );
    }
  }

  /**
   * Starts from -6 and -7. If a vendor-specific class loads, it uses -1 and -4. Otherwise, if a
   * vendor-specific system property is present, it keeps -6 and -7. Failing both, it probes the
   * codes -22, -21, 21 and 22 and takes any code whose key name starts with SOFT1 or SOFT2.
   */
  private void setSoftKeys()
  {
    int SOFT_1 = -6;
    int SOFT_2 = -7;

    try
    {
      Class.forName( "com.siemens.mp.lcdui.Image" );
      SOFT_1 = -1;
      SOFT_2 = -4;
    }
    catch( ClassNotFoundException ex )
    {
      boolean sony = false;
      try
      {
        sony = System.getProperty( "com.sonyericsson.imei" ) != null;
      }
      catch( Exception exc )
      {
      }
      if( sony )
      {
        SOFT_1 = -6;
        SOFT_2 = -7;
        System.out.println( "SOFTKEYS " + SOFT_1 + " " + SOFT_2 );
        softKeyLeft     = SOFT_1;
        softKeyRight      = SOFT_2;
        return;
      }
      // look up soft keys by their reported key names
      int k[] = new int[]{ -22, -21, 21, 22 };
      for( int a = 0; a < k.length; a++ )
      {
        try
        {
          String s;
          if( (s=getKeyName( k[a] )).toUpperCase().startsWith( "SOFT1" ) )
            SOFT_1 = k[a];
          else if( s.toUpperCase().startsWith( "SOFT2" ) )
            SOFT_2 = k[a];
        }
        catch( Exception e )
        {
        }
      }
    }
    System.out.println( "SOFTKEYS " + SOFT_1 + " " + SOFT_2 );

    softKeyLeft     = SOFT_1;
    softKeyRight      = SOFT_2;
  }

  /**
   * Only code 4 is handled. The stream holds a title, an item-count byte and that many strings,
   * and the first character of each string chooses the item kind and how the rest is split.
   */
  final void readMenu( byte code, InputStream is )
  {
    if( code == 4 ) // Menu
    {
      String title = DataIO.readString( is );
      int itemsCount;
      Item[] items = new Item[itemsCount = DataIO.readUnsignedByte( is )];
      for( int s = 0; s < itemsCount; s++ )
      {
        // the first character of each entry selects the item type
        String txt = DataIO.readShortString( is );
        System.out.println( "Menu item " + txt );
        char ch;
        // T and S give plain text. C and Z read a six-hex-digit number from characters 1 to 6 and
        // the text from 7; for example, CFF0000Hi gives 16711680 and Hi. D and F add a decimal
        // number from character 7 up to the first newline, with the text after it. T, C and D pass
        // 0 as the first argument, and S, Z and F pass 1.
        if( (ch = txt.charAt( 0 )) == 'T' || ch == 'S' )
          items[s] = new TextItem( ch == 'T' ? 0 : 1, txt.substring( 1 ) );
        else if( ch == 'C' || ch == 'Z' )
          items[s] = new TextItem( ch == 'C' ? 0 : 1, txt.substring( 7 ), Integer.parseInt( txt.substring( 1, 7 ), 16 ) );
        else if( ch == 'D' || ch == 'F' )
          items[s] = new TextItem( ch == 'D' ? 0 : 1, txt.substring( txt.indexOf( '\n' )+1 ), Integer.parseInt( txt.substring( 1, 7 ), 16 ), Integer.parseInt( txt.substring( 7, txt.indexOf( '\n' ) ) ) );
        // B and A hold a label up to the first newline and an id after it. P and Q place a decimal
        // number between the first and second newline and the id after the second. E builds a text
        // field with arguments 2048 and false, and L builds a choice item.
        if( ch == 'B' || ch == 'A' )
          items[s] = new ButtonItem( txt.substring( 1, txt.indexOf( '\n' ) ), ch == 'B' ? 0 : 1, txt.substring( txt.indexOf( '\n' ) + 1 ) );
        else if( ch == 'P' || ch == 'Q' )
          items[s] = new ButtonItem( txt.substring( 1, txt.indexOf( '\n' ) ), ch == 'P' ? 0 : 1, txt.substring( txt.indexOf( '\n', txt.indexOf( '\n' ) + 1 ) + 1 ), Integer.parseInt( txt.substring( txt.indexOf( '\n' ) + 1, txt.indexOf( '\n', txt.indexOf( '\n' ) + 1 ) ) ) );
        else if( ch == 'E' )
          items[s] = new TextFieldItem( txt.substring( 1 ), 2048, false );
        else if( ch == 'L' )
          items[s] = new ChoiceItem( txt.substring( 1 ), 0 );
        else if( ch == 'I' )
          ;
        else if( ch == 'N' )
          items[s] = new SeparatorItem();
        if( items[s] == null )
          items[s] = new SeparatorItem();
      }
      // The dialog reports the user's choice back through onMenuAction.
      overlay.open( this, title, items );
    }
  }

  /**
   * action -1 sends an empty code-4 message. Action 0 sends the form contents.
   */
  public final void onMenuAction( int index, int action )
  {
    try
    {
      if( action == -1 )
      {
        connection.send( (byte)4, new byte[0] );

        // Shows a waiting indicator in the menu or a splash in the game after sending.
        if( state == 1 )
          overlay.showWaiting();
        else
          overlay.showSplash();
      }

      else if( action == 0 )
      {
        ByteArrayOutputStream baos;
        // Byte 0 is a placeholder for the string count and is patched once the count is known.
        DataIO.writeUnsignedByte( baos = new ByteArrayOutputStream(), 0 );
        int stringCount = 0;
        String selectedItem = null;
        boolean hasButtons = false;
        // Items with an id act as buttons, and only the selected one's id is sent, after the
        // texts. The id closeapp exits the MIDlet instead of sending anything.
        for( int a = 0; a < overlay.list.items.length; a++ )
        {
          String id = overlay.getItemLabel( a );
          System.out.println( "ID" + id );
          if( !id.equals( "" ) )
          {
            if( overlay.list.selected == a )
            {
              selectedItem = id;
              if( id.equals( "closeapp" ) )
              {
                Main.midlet.exit();
                return;
              }
            }
            hasButtons = true;
          }
          else
          {
            // Items without an id contribute their text.
            String text = overlay.getItemText( a );
            if( text != null )
            {
              DataIO.writeShortString( baos, text );
              stringCount++;
            }
          }
        }
        System.out.println( "Has buttons " + hasButtons + " " + selectedItem + " " + stringCount );
        // If the form has buttons but none is selected, nothing is sent.
        if( hasButtons )
        {
          if( selectedItem == null )
            return;
          DataIO.writeShortString( baos, selectedItem );
          stringCount++;
        }
        // first byte holds the number of strings that follow
        byte[] outData;
        // With no strings the payload is empty rather than a lone zero count. For example, two
        // text fields and a selected button ok give count 3, then the two texts, then ok.
        if( stringCount == 0 )
          outData = new byte[0];
        else
          (outData = baos.toByteArray())[0] = (byte)stringCount;
        connection.send( (byte)4, outData );
        baos.close();

        if( state == 1 )
          overlay.showWaiting();
        else
          overlay.showSplash();
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }
}
