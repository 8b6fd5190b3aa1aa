/*
 * Cache entry for one resource type and id. addRequest counts each request and tries bundled
 * resources and saved records first. Otherwise it queues the request until onData has collected
 * every network chunk, saved the merged bytes and decoded them. readObject maps the type and id to
 * a resource path, and parseObject turns the stream into an Image, a Sprite or a placeholder
 * object.
 */
package com.lorvitor;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import porting.Model;

public final class Slot {
	/**
	 * Holds the decoded resource, or, while downloading, a newest-first chain of chunk Requests.
	 */
	private Object data;
	/**
	 * Requests awaiting the download, newest first.
	 */
	private Request waiting;
	int refCount;

	/**
	 * Returns false only for the first request that has to wait, so Loader sends one fetch per
	 * slot.
	 */
	final boolean addRequest(Request r) {
		refCount++;
		if (data == null && waiting == null)
			data = readObject(r.type, r.id);

		if (data != null && !(data instanceof Request)) {
			r.complete(this, data);
		} else {
			r.next = waiting;
			waiting = r;
			if (waiting.next == null)
				return false;// first waiting request: it still has to be fetched
		}
		return true; // completed or already being fetched
	}

	public final void onData(byte[] bytes, boolean fromNetwork) {
		Request item = new Request(-1, -1, -1, bytes);
		if (data != null)
			item.next = (Request) data;

		data = item;

		if (fromNetwork) {
			int total = 0;
			for (Request r = (Request) data; r != null; r = r.next)
				total += ((byte[]) r.payload).length;

			// Example: chunks of 3, 2 and 4 bytes chain as 4, 2, 3, fill offsets 5, 3 and 0, and
			// so restore arrival order.
			byte[] mergedBytes = new byte[total];

			// chunks are chained newest first, so the buffer is filled from its end
			int offset = total;
			for (Request r = (Request) data; r != null; r = r.next) {
				int size = ((byte[]) r.payload).length;
				offset -= size;
				System.arraycopy(r.payload, 0, mergedBytes, offset, size);
			}

			Request r = waiting;
			Main.game.saveRecord(r.type, r.id, mergedBytes);

			// Decoding rereads through readObject, which falls back to the record just saved when
			// no bundled file exists.
			data = readObject(r.type, r.id);

			for (r = waiting; r != null; r = r.next)
				r.complete(this, data);

			waiting = null;
		}
	}

	private static Object readObject(int type, int id) {
		String path;
		if (type == 0) {
			path = "/img/f" + id + ".png";
		} else if (type == 1) {
			path = "/img/w" + id + ".png";
		} else if (type == 2 && id < 64) {
			path = "/img/i" + id + ".img";
		} else if (type == 3 && id >= 64) {
			path = "/img/i" + id + ".img";
		} else if (type == 32) {
			path = "/img/t" + id + ".img";
		} else if (type == 128) {
			path = "/img/c" + id + ".img";
		} else {
			path = "/unknown";
		}

		try {
			InputStream in = Model.openResource(path);
			Object ret = parseObject(type, id, in);
			in.close();
			return ret;
		} catch (Exception e) {
			System.out.println("Loader.readObject not found " + path);
			try {
				InputStream in = Main.game.loadRecord(type, id);
				if (in == null)
					return null;
				Object ret = parseObject(type, id, in);
				in.close();
				return ret;
			} catch (Throwable ex) {
				ex.printStackTrace();
				Main.game.showMessage(16, "Loader.readObject: "
						+ type + " " + id + ", " + ex);
				GameCanvas2.connection.log("Loader.readObject: " + type + " " + id + ", " + ex
						+ ", " + StreamUtil.readAllText());
			}
		}
		return null;
	}

	private static Object parseObject(int type, int id, InputStream in) throws IOException {
		if (in == null)
			return null;

		// Type 0 is an image only below id 128. Type 5 is played as music, and types 5 and 40
		// yield a placeholder object. Types 4, 128, 2 and 32 get preview width 1, the rest
		// gridScale.
		if ((type == 0 && id < 128) || type == 1 || type == 24 || type == 17 || type == 31) {
			return Image.createImage(in);
		} else if (type == 5) {
			Main.game.music.stop();
			Main.game.music.playStream(in);
			return new Object();
		} else if (type == 40) {
			return new Object();
		} else {
			int previewWidth = (type == 4 || type == 128 || type == 2 || type == 32)?1:GameCanvas2.gridScale; 
			return (Object) new Sprite(in, previewWidth);
		}
	}
}
