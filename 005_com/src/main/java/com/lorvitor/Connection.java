/*
 * Keeps one socket to the game server and moves framed packets both ways on two threads sharing
 * this Runnable. The thread stored in thread opens the socket, starts a second thread as reader,
 * then sends the queued packets that send() adds. The reader checks each packet's marker byte 42,
 * reads its code and length, and hands the payload to the menu or game screen according to
 * Main.gameEngine.state. Both threads share connected, closed and the streams, and thread must be
 * set and started before any send() call.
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

public final class Connection implements Runnable {
   /**
    * The host and port come from the lorvitor.server system property when it is set, otherwise
    * from the built-in default.
    */
   private String url = "socket://" + (System.getProperty("lorvitor.server") != null ? System.getProperty("lorvitor.server") : "203.0.113.10:12015");
   /**
    * Counts traffic both ways, each packet as its payload plus the 4-byte header; a 10-byte
    * payload adds 14.
    */
   private int bytesTransferred = 0;
   private StreamConnection connection;
   private InputStream input;
   private OutputStream output;
   private boolean connected = false;
   private boolean closed = false;
   Thread thread = null;
   private Thread readerThread = null;
   Vector queue = new Vector();
   /**
    * While true, the reader stops after the packet it has just handled and checks again every 100
    * ms, so no further packet reaches a screen.
    */
   public boolean stateChanged;

   public Connection() {
      this.stateChanged = false;
   }

   /**
    * The exception is thrown and caught only to print the caller's stack; closed is set before the
    * streams close so the threads that fail afterwards skip the error handling in run().
    */
   final void close() {
      try {
         System.out.println("Closing connection");
         throw new Exception("Close stacktrace");
      } catch (Exception trace) {
         trace.printStackTrace();
         this.closed = true;
         this.connected = false;

         try {
            if (this.output != null) {
               this.output.close();
            }

            if (this.input != null) {
               this.input.close();
            }

            if (this.connection != null) {
               this.connection.close();
            }
         } catch (Exception closeError) {
            closeError.printStackTrace();
         }

         System.out.println("Connection closed");
      }
   }

   // The writer thread opens the connection and starts a second instance of run() as the reader
   public final void run() {
      try {
         // Only the thread stored in thread takes this branch; any other thread running run(),
         // such as readerThread, becomes the reader.
         if (Thread.currentThread() == this.thread) {
            System.out.println("Open");
            // Streams from an earlier connection are closed before a new socket is opened.
            if (this.input != null) {
               this.input.close();
            }

            if (this.output != null) {
               this.output.close();
            }

            if (this.connection != null) {
               this.connection.close();
            }

            this.closed = false;
            this.connection = (StreamConnection)Connector.open(this.url, Connector.READ_WRITE);
            this.input = this.connection.openInputStream();
            this.output = this.connection.openOutputStream();
            this.connected = true;
            System.out.println("Connected");
            this.readerThread = new Thread(this);
            this.readerThread.start();

            // Each pass waits up to one second or until send() notifies, then writes the whole
            // queue; the head is removed only after it is written, so queue order is wire order.
            while(this.connected) {
               synchronized(this.thread) {
                  this.thread.wait(1000L);
               }

               while(this.queue.size() > 0) {
                  byte[][] packet = (byte[][])this.queue.elementAt(0);
                  System.out.println(new StringBuffer().append("write ").append(packet[0][0]).append(" ").append(packet[1].length).toString());
                  // Header: marker 42, packet code, little-endian payload length
                  this.output.write(new byte[]{42, packet[0][0], (byte)packet[1].length, (byte)(packet[1].length >> 8)});
                  this.output.write(packet[1]);
                  this.output.flush();
                  this.bytesTransferred += packet[1].length + 4;
                  packet[0] = null;
                  packet[1] = null;
                  this.queue.removeElementAt(0);
               }
            }
         } else {
            System.out.println(new StringBuffer().append("Reader started").append(Thread.currentThread()).toString());

            while(this.connected) {
               int marker;
               if ((marker = DataIo.readUnsignedByte(this.input)) != 42) {
                  throw new IOException(new StringBuffer().append("Wrong packet ").append(marker).toString());
               }

               byte code = (byte)DataIo.readUnsignedByte(this.input);
               // The payload length is at most 65535, as read from two bytes.
               byte[] data = new byte[DataIo.readUnsignedShort(this.input)];

               int read;
               // read may return fewer bytes than asked, so the loop repeats until the buffer is
               // full; end of stream is an error.
               for(int offset = 0; offset < data.length; offset += read) {
                  if ((read = this.input.read(data, offset, data.length - offset)) == -1) {
                     throw new IOException("Cannot read packet");
                  }
               }

               ByteArrayInputStream packetStream = new ByteArrayInputStream(data);
               System.out.println(new StringBuffer().append("Code ").append(code).append(" len ").append(data.length).toString());
               // Code 21 is answered at once with an empty code-21 packet and reaches no screen;
               // in any state other than 1 or 3 other packets are dropped.
               if (code == 21) {
                  this.send((byte)21, new byte[0]);
               } else if (Main.gameEngine.state == 1) {
                  GameCanvas.menuScreen.handleNetworkCommand(code, packetStream);
               } else if (Main.gameEngine.state == 3) {
                  GameCanvas.gameScreen.handlePacket(code, packetStream);
               }

               // Bytes the handler did not consume are reported to the server through log().
               if (packetStream.available() != 0) {
                  log(new StringBuffer().append("Left ").append(packetStream.available()).append(" bytes, code ").append(code).append(", length = ").append(data.length).toString());
               }

               this.bytesTransferred += data.length + 4;
               System.out.println(new StringBuffer().append("Traffic ").append(this.bytesTransferred).toString());
               packetStream.close();

               while(this.stateChanged) {
                  System.out.println("Waiting");
                  Thread.sleep(100L);
               }
            }
         }
      } catch (Exception error) {
         System.out.println(new StringBuffer().append("Run out while loop, isClosed=").append(this.closed).toString());
         // Both threads can land here. Only the first one not caused by close closes the
         // socket and sends code -1 with a null stream to the current screen.
         if (!this.closed) {
            try {
               this.close();
            } catch (Exception ignored) {
            }

            error.printStackTrace();
            GameCanvas.dialogs.appendConsole(new StringBuffer().append("Error: ").append(error.getMessage()).toString(), -16777216);

            try {
               if (Main.gameEngine.state == 1) {
                  GameCanvas.menuScreen.handleNetworkCommand((byte) -1, null);
               } else if (Main.gameEngine.state == 3) {
                  GameCanvas.gameScreen.handlePacket((byte) -1, null);
               }
            } catch (Exception handlerError) {
               handlerError.printStackTrace();
            }
         }

      }
   }

   /**
    * The packet holds a one-byte array with the code and the payload array, in that order, as the
    * writer loop reads them.
    */
   public final void send(byte code, byte[] data) {
      byte[][] packet = new byte[][]{{code}, data};
      this.queue.addElement(packet);
      // thread must be set before send() is called, since it is the monitor.
      synchronized(this.thread) {
         this.thread.notify();
      }
   }

   /**
    * Writes the message as a short string and sends it as code 2 through GameCanvas.manager; any
    * failure is ignored.
    */
   public static void log(String message) {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataIo.writeShortString(buffer, message);
         System.out.println(new StringBuffer().append("Log ").append(message).toString());
         GameCanvas.manager.send((byte)2, buffer.toByteArray());
         buffer.close();
      } catch (Exception ignored) {
      }

   }
}
