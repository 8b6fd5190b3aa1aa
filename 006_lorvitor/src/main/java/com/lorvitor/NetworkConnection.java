package com.lorvitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * One Runnable serves two threads. The writer opens the socket, starts the reader and drains the
 * send queue. The reader parses incoming packets until the connection drops.
 */
public final class NetworkConnection implements Runnable {
	private String serverUrl = "socket://" + (System.getProperty("lorvitor.server") != null ? System.getProperty("lorvitor.server") : "game.example:12015");

	private StreamConnection connection;
	private InputStream input;
	private OutputStream output;

	/** True while no connection is open; reset() opens one. */
	boolean closed = true;
	private Thread writerThread = null;
	private Vector outQueue = new Vector();

	final void reset() {
		System.out.println("Open connection");
		closed = false;
		outQueue.removeAllElements();
		// The socket is opened on the writer thread, so reset() returns before a connection exists.
		writerThread = new Thread(this);
		writerThread.start();
	}

	final void close() {
		System.out.println("Closing connection");
		closed = true;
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
	}

	public final void run() {
		try {
			// The role is chosen by thread identity, because both threads enter this same run().
			if (Thread.currentThread() == this.writerThread) {
				connection = (StreamConnection) Connector.open(serverUrl, Connector.READ_WRITE);
				input = connection.openInputStream();
				output = connection.openOutputStream();
				System.out.println("Connected");

				// The reader starts only after both streams are assigned, so it never sees a null
				// input.
				new Thread(this).start();

				while (!closed) {
					// send() notifies this monitor; the timeout lets the loop notice close().
					synchronized (this) {
						if (outQueue.isEmpty())
							wait(1000L);
					}

					// The head packet is removed only after it is written, so queue order is the
					// wire order.
					while (outQueue.size() > 0) {
						byte[][] packet = (byte[][]) outQueue.elementAt(0);
						System.out.println("write " + packet[0][0] + " " + packet[1].length);
						output.write(new byte[] { '*', packet[0][0], (byte) packet[1].length, (byte) (packet[1].length >> 8) });
						output.write(packet[1]);
						output.flush();
						outQueue.removeElementAt(0);
					}
				}
				return;
			}

			// read packets
			while (!closed) {
				int b;
				// Every packet starts with '*'. Any other byte ends the reader through the catch
				// below.
				if ((b = DataIO.readUnsignedByte(input)) != '*')
					throw new IOException("Wrong packet " + b);

				byte code = (byte) DataIO.readUnsignedByte(input);
				int len = DataIO.readUnsignedShort(input);
				byte[] data = new byte[len];

				for (int rd = 0; rd < len; rd += b) {
					if ((b = input.read(data, rd, len - rd)) == -1)
						throw new IOException("Cannot read packet");
				}

				// Handlers read from this in-memory copy, so one reading too few or too many bytes
				// cannot shift the socket stream.
				InputStream in = new ByteArrayInputStream(data);
				System.out.println("Code " + code + " len " + len);

				if (code == 21)
					send((byte) 21, new byte[0]);
				else if (code == 30 || code == 31)
					Loader.networkData(in, code == 31);
				else
					Main.canvas.onNetworkCommand(code, in);
			}
		} catch (Exception e) {
			// close() sets closed first, so a deliberate close ends the threads quietly. Otherwise
			// the error is shown and the canvas gets command -1 with a null stream.
			if (!closed) {
				close();
				e.printStackTrace();
				Main.canvas.log(16, "Error: " + e.getMessage());
				Main.canvas.onNetworkCommand((byte) -1, null);
			}
		}
	}

	/**
	 * Queues a packet; it goes out once reset() has opened the connection.
	 */
	public final void send(byte command, byte[] data) {
		outQueue.addElement(new byte[][] { new byte[] { command }, data });
		synchronized (this) {
			notify();
		}
	}

	/**
	 * The message is sent to the server as command 2. All failures are ignored.
	 */
	final void log(String log) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataIO.writeString(bout, log);
			System.out.println("Log " + log);
			send((byte) 2, bout.toByteArray());
			bout.close();
		} catch (Exception e) {
		}
	}
}
