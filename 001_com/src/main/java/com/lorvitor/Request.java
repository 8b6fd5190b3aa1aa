/*
 * Queue node for Loader whose payload is a Listener for a load, a byte[] chunk, or null for a
 * release; flags carries the layer or the final-chunk mark.
 */
package com.lorvitor;

public final class Request {
	int type, id, flags;
	Object payload;
	Request next;

	public Request(int type, int id, int flags, Object payload) {
		this.type = type;
		this.id = id;
		this.flags = flags;
		this.payload = payload;
	}

	public final void complete(Slot slot, Object data) {
		try {
			if (payload != null) {
				((Listener) payload).onLoaded(type, flags, data);
			} else {
				// A release undoes its own increment from addRequest plus one earlier load, e.g.
				// refCount 1 becomes 2 and then 0, and the slot leaves the cache.
				if ((slot.refCount -= 2) < 0) {
					System.out.println("Loader. Error: type " + type + " and id " + id
							+ " has negative ref!!!");
				} else if (slot.refCount == 0) {
					Loader.cache.remove(Loader.keyOf(type, id));
				}
			}
		} catch (Exception ex) {
			Main.game.showMessage(16, "onLoad error "
					+ ex.getMessage() + " in " + payload);
			ex.printStackTrace();
		}
	}
}
