/*
 * Frames messages to and from a game server over a socket. A thread that the caller stores as
 * senderThread opens the socket, starts a second thread on this object as the reader, then writes
 * queued messages; run tells the two roles apart by comparing the current thread with
 * senderThread. The reader parses each incoming packet and hands it, under the GameCanvas lock, to
 * the menu or game screen for the current state. If either thread fails while the connection was
 * not deliberately closed, the connection is closed and the active screen gets message type -1
 * with a null stream.
 */
package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class ServerConnection implements Runnable
{
  /**
   * Host and port come from the lorvitor.server system property when it is set, otherwise from a
   * built-in default.
   */
  private String serverUrl = "socket://" + (System.getProperty("lorvitor.server") != null ? System.getProperty("lorvitor.server") : "server.example:19450");

  /**
   * Running total of payload plus the 4-byte header for every written and read packet, used only
   * in log output.
   */
  private int trafficBytes = 0;

  private StreamConnection streamConnection;
  private InputStream inputStream;
  private OutputStream outputStream;

  private boolean connected = false;
  /**
   * Set by close, so the reader's failure after an intentional close is not reported to screens;
   * cleared when a new connection opens.
   */
  boolean closed = false;

  Thread senderThread = null;
  private Thread readerThread = null;

  /**
   * Pairs of a one-byte type array and a payload, in send order. send appends to the end, and the
   * sender thread writes and removes from the front.
   */
  Vector outgoingQueue = new Vector();

  /**
   * While true, the reader waits between packets; GameCanvas.queueState sets it and setState
   * clears it.
   */
  public boolean paused = false;

  public ServerConnection()
  {
  }

  /**
   * Marks the connection closed before closing the streams, so the reader's resulting exception
   * takes the silent path in run. The exception thrown and caught here only prints the caller's
   * stack trace.
   */
  final void close()
  {
    try
    {
      System.out.println( "Closing connection" );
      throw new Exception( "Close stacktrace" );
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }

    closed = true;
    connected = false;

    try
    {
      if( outputStream != null )
        outputStream.close();
      if( inputStream != null )
        inputStream.close();
      if( streamConnection != null )
        streamConnection.close();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    System.out.println( "Connection closed" );
  }

  public final void run()
  {
    try
    {
      if( Thread.currentThread() == senderThread )
      {
        System.out.println( "Open " + serverUrl );

        // Streams left from an earlier connection are closed before reopening.
        if( inputStream != null )
          inputStream.close();
        if( outputStream != null )
          outputStream.close();
        if( streamConnection != null )
          streamConnection.close();

        closed = false;

        streamConnection = (StreamConnection)Connector.open( serverUrl, Connector.READ_WRITE, false );
        inputStream = streamConnection.openInputStream();
        outputStream = streamConnection.openOutputStream();

        connected = true;
        System.out.println( "Connected" );

        readerThread = new Thread( this );
        readerThread.start();

        // Waits up to 10 ms or until send notifies, then drains the whole queue.
        for( ; connected; )
        {
          synchronized( senderThread )
          {
            senderThread.wait( 10 );
          }
          while( outgoingQueue.size() > 0 )
          {
            byte[][] data = (byte[][])outgoingQueue.elementAt( 0 );
            System.out.println( "write " + data[0][0] + " " + data[1].length + ", time = " + System.currentTimeMillis() );
            // header: marker 42, message type, payload length (low byte first)
            outputStream.write( new byte[]{ 42, data[0][0], (byte)data[1].length, (byte)(data[1].length >> 8) } );
            outputStream.write( data[1] );
            outputStream.flush();
            // For example, a 300-byte payload is framed as 42, type, 44, 1 and adds 304 to the
            // traffic count.
            trafficBytes += data[1].length + 4;

            data[0] = null;
            data[1] = null;
            outgoingQueue.removeElementAt( 0 );
          }
        }
      }
      else
      {
        System.out.println( "Reader started" + Thread.currentThread() );
        for( ; connected; )
        {
          int startMark;
          // Each packet must start with marker 42; anything else ends the reader through the catch
          // block.
          if( (startMark = DataIO.readUnsignedByte( inputStream )) != 42 )
            throw new IOException( "Wrong packet " + startMark );

          byte type = (byte)DataIO.readUnsignedByte( inputStream );
          byte[] bytes = new byte[DataIO.readUnsignedShort( inputStream )];
          // read can return fewer bytes than requested, so this loops until the buffer is full;
          // end of stream ends the reader.
          for( int start = 0; start < bytes.length; )
          {
            int len;
            if( (len = inputStream.read( bytes, start, bytes.length - start )) == -1 )
              throw new IOException( "Cannot read packet" );
            start += len;
          }
          ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
          System.out.println( "Code " + type + " len " + bytes.length + ", traffic " + trafficBytes + ", time = " + System.currentTimeMillis() );
          synchronized( Main.gameCanvas )
          {
            if( Main.gameCanvas.state == 1 )
              GameCanvas.menuScreen.handleMessage( type, bais );
            else if( Main.gameCanvas.state == 3 )
              GameCanvas.gameScreen.handleMessage( type, bais );
          }
          // Bytes the screen left unread are reported back to the server as a type 2 message
          // holding a text description.
          if( bais.available() != 0 )
          {
            String s = "Left " + bais.available() + " bytes, code " + type + ", length = " + bytes.length;
            try
            {
              ByteArrayOutputStream baos;
              DataIO.writeString( baos = new ByteArrayOutputStream(), s );
              System.out.println( "Log " + s );
              GameCanvas.connection.send( (byte)2, baos.toByteArray() );
              baos.close();
            }
            catch( Exception ex )
            {
              ex.printStackTrace();
            }
          }
          bais.close();
          trafficBytes += bytes.length + 4;
          // Holding here while paused keeps new packets from reaching a screen that is about to be
          // replaced.
          for( ; paused; Thread.sleep( 100 ) )
          {
          }
        }
      }
    }
    catch( Exception e )
    {
      System.out.println( "Run out while loop, isClosed=" + closed );
      if( !closed )
      {
        try
        {
          close();
        }
        catch( Exception ex )
        {
        }
        e.printStackTrace();
        try
        {
          synchronized( Main.gameCanvas )
          {
            if( Main.gameCanvas.state == 1 )
              GameCanvas.menuScreen.handleMessage( (byte)-1, null );
            else if( Main.gameCanvas.state == 3 )
              GameCanvas.gameScreen.handleMessage( (byte)-1, null );
          }
        }
        catch( Exception ex )
        {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Queues the message and wakes the sender thread, so senderThread must already be set. The data
   * array is queued as given, not copied.
   */
  public final void send( byte msgType, byte[] data )
  {
    byte[][] d = new byte[][]{{ msgType }, data};
    outgoingQueue.addElement( d );
    synchronized( senderThread )
    {
      senderThread.notify();
    }
  }
}
