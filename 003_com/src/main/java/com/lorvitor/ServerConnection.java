/*
 * Keeps one TCP socket to the game server, served by two threads that share this run method. The
 * thread stored in writerThread opens the socket, starts a second thread as the reader, and then
 * drains the outgoing queue. The reader parses frames made of a 42 marker byte, a code byte, a
 * 16-bit length and a body. It passes each body to the loading screen or the game view, depending
 * on the state read through Main.gameScreen. writerThread is not assigned in this class and must
 * be set before run or sendPacket is called. An unrequested failure closes the socket and sends
 * code -1 with a null stream to the current screen.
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

/**
 * TCP connection to game server with dual-thread architecture.
 * Reader thread handles incoming packets, writer thread sends queued packets.
 * Protocol: 0x2A header + code(1) + length(2) + data.
 */
public final class ServerConnection implements Runnable {
    private String serverUrl = "socket://" + (System.getProperty("lorvitor.server") != null ? System.getProperty("lorvitor.server") : "srv.game.example:16010");
    /**
     * Bytes sent and received, each counted with its 4-byte header; only printed in logs.
     */
    private int trafficBytes = 0;
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private boolean connected = false;
    /**
     * Marks a requested close; the failure handler in run skips the -1 notification while it is
     * set.
     */
    boolean closed = false;
    Thread writerThread = null;
    private Thread readerThread = null;
    Vector outgoing = new Vector();
    public boolean paused;

    public ServerConnection() {
        new Object();
        paused = false;
    }

    /**
     * Throwing and catching here only prints the caller's stack trace to the log. closed is set
     * before the streams are closed, so the exceptions this causes in both threads are treated as
     * requested.
     */
    final void closeConnection() {
        try {
            System.out.println("Closing connection");
            throw new Exception("Close stacktrace");
        } catch (Exception e) {
            e.printStackTrace();
        }
        closed = true;
        connected = false;
        try {
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Connection closed");
    }

    public final void run() {
        try {
            // Both threads run this method; the writer path is chosen by comparing the current
            // thread with writerThread.
            if (Thread.currentThread() == writerThread) {
                System.out.println("Open " + serverUrl);
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
                if (connection != null) {
                    connection.close();
                }
                // Reset before opening, so any failure from here on is reported to the current
                // screen.
                closed = false;
                connection = (StreamConnection) Connector.open(serverUrl, Connector.READ_WRITE, false);
                input = connection.openInputStream();
                output = connection.openOutputStream();
                connected = true;
                System.out.println("Connected");
                // The reader is started only after both streams exist.
                readerThread = new Thread(this);
                readerThread.start();
                while (connected) {
                    // Waits up to 10 ms or until sendPacket notifies, then writes every queued
                    // packet in order.
                    synchronized (writerThread) {
                        writerThread.wait(10);
                    }
                    while (outgoing.size() > 0) {
                        byte[][] packet = (byte[][]) outgoing.elementAt(0);
                        System.out.println("write " + packet[0][0] + " " + packet[1].length + ", time = " + System.currentTimeMillis());
                        // Header: 42, the code, then the length's low byte and high byte; for
                        // example, a 300-byte body gives 42, code, 44, 1.
                        output.write(new byte[] {42, packet[0][0], (byte) packet[1].length, (byte) (packet[1].length >> 8)});
                        output.write(packet[1]);
                        output.flush();
                        trafficBytes += packet[1].length + 4;
                        packet[0] = null;
                        packet[1] = null;
                        // The packet leaves the queue only after it has been written and flushed.
                        outgoing.removeElementAt(0);
                    }
                }
            } else {
                System.out.println("Reader started" + Thread.currentThread());
                while (connected) {
                    int header = DataIO.readUnsignedByte(input);
                    if (header != 42) {
                        throw new IOException("Wrong packet " + header);
                    }
                    byte commandCode = (byte) DataIO.readUnsignedByte(input);
                    int length = DataIO.readUnsignedShort(input);
                    byte[] data = new byte[length];
                    
                    int pos = 0;
                    // read may return fewer bytes than asked for, so it loops until the whole body
                    // has arrived; end of stream aborts the connection.
                    while (pos < length) {
                        int bytesRead = input.read(data, pos, length - pos);
                        if (bytesRead == -1) {
                            throw new IOException("Cannot read packet");
                        }
                        pos += bytesRead;
                    }
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    System.out.println("Code " + commandCode + " len " + length + ", traffic " + trafficBytes + ", time = " + System.currentTimeMillis());
                    // Packets that arrive in states other than 1 and 3 are read and then dropped.
                    synchronized (Main.gameScreen) {
                        if (Main.gameScreen.state == 1) {
                            GameCanvas.loadingScreen.handleNetworkCommand(commandCode, stream);
                        } else if (Main.gameScreen.state == 3) {
                            GameCanvas.gameScreen.handleMessage(commandCode, stream);
                        }
                    }
                    // Any bytes the handler did not consume are reported back to the server as a
                    // code 2 text packet.
                    if (stream.available() != 0) {
                        String msg = "Left " + stream.available() + " bytes, code " + commandCode + ", length = " + length;
                        try {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            DataIO.writeString(outputStream, msg);
                            System.out.println("Log " + msg);
                            GameCanvas.serverLink.sendPacket((byte) 2, outputStream.toByteArray());
                            outputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    stream.close();
                    trafficBytes += length + 4;
                    // Set by requestState, so the reader stops after this packet until setState
                    // clears it.
                    while (paused) {
                        Thread.sleep(100);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Run out while loop, isClosed=" + closed);
            // Skipped for a requested close. Otherwise the connection is closed and code -1 tells
            // the current screen that the link is gone.
            if (!closed) {
                try {
                    closeConnection();
                } catch (Exception ex) {}
                e.printStackTrace();
                try {
                    if (Main.gameScreen.state == 1) {
                        GameCanvas.loadingScreen.handleNetworkCommand((byte) -1, null);
                    } else if (Main.gameScreen.state == 3) {
                        GameCanvas.gameScreen.handleMessage((byte) -1, null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public final void sendPacket(byte commandCode, byte[] data) {
        // The code is wrapped in a one-byte array so the writer can read it as packet[0][0]; the
        // body is queued as it is.
        byte[][] packet = new byte[][] {new byte[] {commandCode}, data};
        outgoing.addElement(packet);
        synchronized (writerThread) {
            writerThread.notify();
        }
    }
}
