/*
 * Carries framed packets over a socket using two threads that run this same Runnable. open()
 * starts the writer thread, which opens the connection, starts the reader thread and then drains
 * outQueue in order. On the wire each packet is '*', a command byte, a two-byte length and the
 * payload. The reader answers code 21 itself, hands codes 30 and 31 to Loader, and passes every
 * other code to the splash or game screen chosen by Main.game.state. An exception while not closed
 * ends in close() and command 255 to that screen.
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

public final class NetworkConnection implements Runnable {
	/**
	 * Uses the lorvitor.server system property when set, else a fixed default host and port.
	 */
	private String address = "socket://" + (System.getProperty("lorvitor.server") != null ? System.getProperty("lorvitor.server") : "203.0.113.1:12015");

	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;

	private boolean connected = false;
	private int traffic = 0;
	boolean closed = true;
	/**
	 * send() locks and notifies this thread, so open() must run before any send().
	 */
	private Thread writerThread = null;
	private Thread readerThread = null;
	private Vector outQueue = new Vector();
	
	public boolean paused;
	
	public NetworkConnection() {
		paused = false;
	}
	
	final void open() {
		System.out.println("Open connection");
		closed = false;
		// Packets queued for an earlier connection are dropped rather than sent on the new one.
		outQueue.removeAllElements();
		writerThread = new Thread(this);
		writerThread.start();
	}
	
	final void close() {
		try {
			System.out.println("Closing connection");
			throw new Exception("Close stacktrace");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// closed is set before the streams are closed, so the reader's exception from its
		// interrupted read skips the error path at the bottom of run().
		closed = true;
		connected = false;
		try {
			if (output != null)
				output.close();

			if (input != null)
				input.close();

			if (connection != null)
				connection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Connection closed");
    }


	// *************************************************************************
	// ************************************* Network protocol implementation ***
	// *************************************************************************
	public final void run() {
		try {
			// Thread identity picks the role: the thread made in open() writes, and the one made
			// below reads.
			if (Thread.currentThread() == this.writerThread) {
				System.out.println("Open");
				if (input != null)
					input.close();
				if (output != null)
					output.close();
				if (connection != null)
					connection.close();

				closed = false;
				// Mode 3 is Connector.READ_WRITE.
				connection = (StreamConnection) Connector.open(address, 3);

				input = connection.openInputStream();
				output = connection.openOutputStream();
				connected = true;
				System.out.println("Connected");

				this.readerThread = new Thread(this);
				readerThread.start();

				while (connected) {
					synchronized (writerThread) {
						// The one-second timeout makes the loop recheck connected even when send()
						// never notifies.
						writerThread.wait(1000L);
					}
					
					// The head packet is removed only after it is written and flushed, so queue
					// order is the wire order. A writer that a reopen has replaced writes no more.
					while (outQueue.size() > 0 && Thread.currentThread() == writerThread) {
						byte[][] packet = (byte[][]) outQueue.elementAt(0);
						System.out.println("write " + packet[0][0] + " " + packet[1].length);

						// write packet header and data
						output.write(new byte[] { '*', packet[0][0], (byte) packet[1].length, (byte) (packet[1].length >> 8) });
						output.write(packet[1]);				
						output.flush();
						synchronized (this) { traffic += packet[1].length + 4; }
						
						packet[0] = null;
						packet[1] = null;						
						outQueue.removeElementAt(0);
					}
				}
				
				// The writer ends quietly once connected is false.
				return;
			}

			System.out.println("Reader started" + Thread.currentThread());
			// read packets
			while (connected) {
				int b;
				if ((b = StreamUtil.readUnsignedByte(input)) != '*')
					throw new IOException("Wrong packet " + b);
				
				byte code = (byte) StreamUtil.readUnsignedByte(input);
				int len = StreamUtil.readUnsignedShort(input);
				byte[] data = new byte[len];
				
				//noinspection ForLoopWithMissingComponent
				for (int rd = 0; rd < len;) {
					if ((b = input.read(data, rd, len - rd)) == -1)
						throw new IOException("Cannot read packet");
					rd += b;
				}
				
				InputStream in = new ByteArrayInputStream(data);
				
				// debug
				System.out.println("Code " + code + " len " + len);
				
				// read packet data
				if (code == 21)
					send((byte) 21, new byte[0]);
				else if (code == 30 || code == 31)
					Loader.readNetworkData(in, code == 31);
				else {
					if (Main.game.state == 0)
						GameCanvas2.splashScreen.onNetworkCommand(code, in);
					else if (Main.game.state == 2)
						GameCanvas2.gameScreen.handleCommand(code, in);
					else
						System.err.println("No network listener for state " + Main.game.state);
				}
				
				// Unread bytes mean the handler consumed less than the packet held; this is
				// reported to the server through log().
				if (in.available() != 0) {
					log("Left " + in.available() + " bytes, code " + code + ", length = " + len);
				}

				// update traffic usage
				synchronized (this) { traffic += len + 4; }
				System.out.println("Traffic " + traffic);

				// close packet data stream
				in.close();

				// The wait happens only between whole packets, so pausing never leaves a packet
				// half read.
				while (paused) {
					System.out.println("Waiting");
					Thread.sleep(100);
				}				
			}
		} catch (Exception e) {
			System.out.println("Run out while loop, isClosed=" + closed);
			
			// close connection on error
			if (!closed) {			
				try {
					close();
				} catch (Exception ignore) {}					
				e.printStackTrace();
					
				// show error message
				Main.game.showMessage(16, "Error: " + e.getMessage());
					
				// send error command
				try {
					if (Main.game.state == 0) 
						GameCanvas2.splashScreen.onNetworkCommand((byte) 255, null);					 
					else if (Main.game.state == 2) 
						GameCanvas2.gameScreen.handleCommand((byte) 255, null);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	public final void send(byte command, byte[] data) {
		// Command and payload are kept as two arrays so the writer can build the header from them.
		byte[][] packet = new byte[][] { new byte[] { command }, data };
		outQueue.addElement(packet);
		synchronized (writerThread) {
			writerThread.notify();
		}
	}
	
	/**
	 * The message is sent over the connection as command 2. All failures are ignored.
	 */
	public static void log(String log) {
		// ByteArrayOutputStream never throws here, so the catch only hides send() failures, such
		// as send() being called before open().
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			StreamUtil.writeString(bout, log);
			System.out.println("Log " + log);
			GameCanvas2.connection.send((byte) 2, bout.toByteArray());
			bout.close();

		} catch (Exception e) {
		}
	}
}
