package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in, not a game server: the base of the plain servers the programs are run and tested
 * against. It listens on 127.0.0.1 and speaks the clients' framing: 42, code, u16 payload length
 * low byte first, payload. A subclass answers each frame from what the client sent.
 */
public abstract class StandInServer implements Closeable {
	/** A frame as it came from a client. */
	public static final class Frame {
		public final int code;
		public final byte[] payload;

		Frame(int code, byte[] payload) {
			this.code = code;
			this.payload = payload;
		}

		/** The payload to read with the codec. */
		public InputStream in() {
			return new ByteArrayInputStream(payload);
		}
	}

	/** One connected client. */
	public final class Client {
		private final Socket socket;
		private final OutputStream out;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		/** Sends one frame. */
		public synchronized void send(int code, byte[] payload) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(42);
			frame.write(code);
			frame.write(payload.length & 0xff);
			frame.write((payload.length >> 8) & 0xff);
			frame.write(payload);
			out.write(frame.toByteArray());
			out.flush();
		}

		/** Sends one frame whose payload the writer fills. */
		public void send(int code, Payload writer) throws IOException {
			ByteArrayOutputStream payload = new ByteArrayOutputStream();
			writer.write(payload);
			send(code, payload.toByteArray());
		}

		public void close() throws IOException {
			socket.close();
		}
	}

	/** Fills a payload. */
	public interface Payload {
		void write(OutputStream out) throws IOException;
	}

	private final ServerSocket listener;
	private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<Client>();
	/** Every frame the clients sent, in order, for the tests to read. */
	public final LinkedBlockingQueue<Frame> received = new LinkedBlockingQueue<Frame>();

	/** Listens on 127.0.0.1 at the port (0: a free one). */
	protected StandInServer(int port) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::acceptClients, getClass().getSimpleName());
		accept.setDaemon(true);
		accept.start();
	}

	public int port() {
		return listener.getLocalPort();
	}

	/** "127.0.0.1:port", the address the clients' lorvitor.server setting takes. */
	public String address() {
		return "127.0.0.1:" + port();
	}

	/** The clients connected now. */
	public java.util.List<Client> clients() {
		return clients;
	}

	/** The next frame a client sent with this code, waiting up to ms; null when none came. */
	public Frame next(int code, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0; left = end - System.currentTimeMillis()) {
			Frame f = received.poll(left, TimeUnit.MILLISECONDS);
			if (f != null && f.code == code) {
				return f;
			}
		}
		return null;
	}

	/** Answers a frame. */
	protected abstract void onFrame(Client client, Frame frame) throws IOException;

	/**
	 * How long a frame waits before its answer, like a phone network's round trip: a client that
	 * switches screens right after sending would cover an answer that came first. None by default.
	 */
	protected long latency(Frame frame) {
		return 0;
	}

	/** Called when a client connects. */
	protected void onConnect(Client client) throws IOException {
	}

	private void acceptClients() {
		while (!listener.isClosed()) {
			try {
				final Client client = new Client(listener.accept());
				clients.add(client);
				Thread reader = new Thread(() -> serve(client), "client");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Client client) {
		try {
			onConnect(client);
			DataInputStream in = new DataInputStream(client.socket.getInputStream());
			while (true) {
				if (in.readUnsignedByte() != 42) {
					break;
				}
				int code = in.readUnsignedByte();
				int length = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
				byte[] payload = new byte[length];
				in.readFully(payload);
				Frame frame = new Frame(code, payload);
				log("<- " + code + " (" + length + " bytes)");
				Thread.sleep(latency(frame));
				onFrame(client, frame);
				received.add(frame);
			}
		} catch (SocketException | InterruptedException e) {
			// the client went away, or the server stopped
		} catch (IOException e) {
			log("client: " + e);
		} finally {
			clients.remove(client);
			try {
				client.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	protected void log(String line) {
		System.out.println(getClass().getSimpleName() + " " + line);
	}

	public void close() throws IOException {
		listener.close();
		for (Client c : clients) {
			c.close();
		}
	}

	/** The port from the command line, or the default. */
	protected static int port(String[] args, int fallback) {
		return args.length > 0 ? Integer.parseInt(args[0]) : fallback;
	}
}
