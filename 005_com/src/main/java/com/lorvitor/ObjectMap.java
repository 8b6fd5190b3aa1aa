/*
 * Keeps key-value pairs as two-element arrays in a growable array and matches keys by reference
 * with == rather than equals. put fills the first empty slot, so slots freed by remove are reused.
 * count tracks the stored pairs, and usedSlots is one past the highest filled slot.
 */
package com.lorvitor;

public final class ObjectMap {
	
    Object[][] entries;
    int count;
    int usedSlots;

	public ObjectMap() {
		super();
		this.entries = new Object[16][];
		this.count = 0;
		this.usedSlots = 0;
	}

	public final Object get(Object key) {
		for(int i0 = 0; i0 < entries.length; ++i0) {
			if(entries[i0] != null && entries[i0][0] == key) {
				return entries[i0][1];
			}
		}
		return null;
	}

	public final void put(Object key, Object value) {
		for(int i0 = 0; i0 < entries.length; ++i0) {
			if(entries[i0] == null) {
				entries[i0] = new Object[] {key, value};
				if(usedSlots <= i0) {
					usedSlots = i0 + 1;
				}
				++count;
				return;
			}
			if(entries[i0][0] == key) {
				entries[i0][1] = value;
				return;
			}
		}
		// Growth happens only when every slot is full and the key is absent; the array doubles and
		// the pair lands at the old length.
		Object[][] entries2 = new Object[entries.length << 1][];
		System.arraycopy(entries, 0, entries2, 0, entries.length);
		entries2[entries.length] = new Object[] {key, value};
		usedSlots = entries.length + 1;
		++count;
		entries = null;
		entries = entries2;
	}

	public final void remove(Object key) {
		int i1 = -1;
		for(int i0 = 0; i0 < entries.length; ++i0) {
			if(entries[i0] != null) {
				if(entries[i0][0] == key) {
					entries[i0] = null;
					if(usedSlots == i0 + 1) {
						// i1 holds the last filled slot before i0, so usedSlots drops to just past
						// it, or to 0 if there is none.
						usedSlots = i1 + 1;
					}
					--count;
					return;
				}
				i1 = i0;
			}
		}
	}
	
}
