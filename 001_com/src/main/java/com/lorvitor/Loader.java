/*
 * Loads sprites, images and other resources on one low-priority worker thread. Callers enqueue
 * Requests through load, loadObject or loadDefault. run drains the queue every 10 ms and routes
 * each request to the Slot cached under its type and id, sending a network fetch when a slot first
 * has to wait. Chunks from readNetworkData are queued the same way, so slot changes and listener
 * callbacks happen on the worker. start must run first, because it creates the cache.
 */
package com.lorvitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Loader implements Listener, Runnable {

	/**
	 * Lock for the queue; its own onLoaded ignores results.
	 */
	private static Loader instance = new Loader();
	private static Thread worker;
	/**
	 * Singly linked FIFO of pending requests, guarded by instance.
	 */
	private static Request queueHead, queueTail;
	static Hashtable cache;
	private static boolean running;

	public static void start() {
		cache = new Hashtable();
		running = true;
		worker = new Thread(instance);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	/**
	 * Ends the loop after its current pass, waits for the worker, then drops the cache and any
	 * queued requests.
	 */
	public static void stop() {
		running = false;
		try {
			worker.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
		cache = null;
		queueHead = null;
		queueTail = null;
	}

	public final void run() {
		while (running) {
			try {
				Integer key;
				for (Request r = null; (r = dequeue()) != null;) {
					key = keyOf(r.type, r.id);

					Slot e = (Slot) cache.get(key);

					// A null payload is a release and needs an existing slot.
					if (r.payload == null) {
						if (e == null) {
							System.out.println("Loader. Error: type " + r.type
									+ " and id " + r.id + " not found for removal!!!");
						} else {
							e.addRequest(r);
						}
					} else if (r.payload instanceof byte[]) {
						if (e != null)
							e.onData((byte[]) r.payload, r.flags != 0);
					} else {
						// Any other payload is a listener asking for the resource.
						if (e == null) {
							e = new Slot();
							cache.put(key, e);
						}
						if (e.addRequest(r) == false)
							sendGet(r.type, r.id);
					}
				}
				Thread.sleep(10);
			} catch (OutOfMemoryError e) {
				System.gc();
			} catch (Throwable e) {
				e.printStackTrace();
				Main.game.showMessage(16, "Loader error: " + e);
			}
		}
	}

	public final void onLoaded(int type, int id, Object data) {
	}

	private static void sendGet(int type, int id) {
		try {
			if (GameCanvas2.connection.closed)
				GameCanvas2.connection.open();

			// Types 24, 17 and 31 ask for gridHeight as the preview width and the rest for
			// gridWidth; message 30 carries that byte, the type byte and the id.
			int previewWidth = (type == 24 || type == 17 || type == 31)?GameCanvas2.gridHeight:GameCanvas2.gridWidth;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StreamUtil.writeByte(out, previewWidth);
			StreamUtil.writeByte(out, type);
			StreamUtil.writeInt(out, id);

			GameCanvas2.connection.send((byte) 30, out.toByteArray());
			out.close();
			System.out.println("\t\t\t\tsendGet " + type + " " + id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a chunk header made of a type byte, an int id and a length short, then the payload;
	 * type09 marks the final chunk.
	 */
	public static void readNetworkData(InputStream in, boolean type09)
			throws IOException {
		int type = StreamUtil.readUnsignedByte(in);
		int id = StreamUtil.readInt(in);
		int length = StreamUtil.readUnsignedShort(in);

		System.out.println("\t\t\t\tnetworkData " + type + " " + id + " " + length);
		if (length == 0) {
			System.out.println("Loader.networkData: cannot load type " + type + ", id = " + id);
			return;
		}

		byte[] payload = new byte[length];
		in.read(payload);

		enqueue(new Request(type, id, type09 ? 1 : 0, payload));
	}

	public static void load(int type, int id, int layer, Listener listener) {
		loadObject(type, id, layer, listener);
	}

	public static void loadObject(int type, int id, int layer, Listener listener) {
		System.out.println("loadObject " + type + " " + id + " " + layer + " "
				+ listener);
		enqueue(new Request(type, id, layer, listener));
	}

	/**
	 * Queues a release with layer -1 and no listener.
	 */
	public static void loadDefault(int type, int id, Object listener) {
		loadObject(type, id, -1, null);
	}

	// cache key: type in the low byte, id above it
	static Integer keyOf(int type, int id) {
		// Keys stay distinct while type fits in 8 bits and id in 24 bits, e.g. type 128 and id 5
		// give 128 | 1280 = 1408.
		return new Integer(type | (id << 8));
	}

	private final static Request dequeue() {
		synchronized (instance) {
			if (queueHead == null)
				return null;
			final Request ret = queueHead;
			queueHead = queueHead.next;
			if (queueHead == null)
				queueTail = null;
			return ret;
		}
	}

	private final static void enqueue(Request entry) {
		synchronized (instance) {
			if (queueHead == null)
				queueHead = entry;
			else
				queueTail.next = entry;

			queueTail = entry;
		}
	}
}
