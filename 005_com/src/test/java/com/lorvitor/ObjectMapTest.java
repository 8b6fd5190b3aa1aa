/*
 * Checks that ObjectMap keeps a seventeenth entry reachable after growing past 16 slots.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The loader's queue when it grows past its 16 slots. */
public class ObjectMapTest {
	@Test
	public void theSeventeenthKeyIsReachedByTheLoader() {
		ObjectMap map = new ObjectMap();
		Object[] keys = new Object[17];
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i] = new Object(), "v" + i);
		}
		assertEquals(17, map.usedSlots);
		// With 17 used slots, key 16 falls at 16 % 17 = 16.
		assertSame("the slot the loader visits", keys[16], map.entries[16 % map.usedSlots][0]);
		assertEquals("v16", map.get(keys[16]));
	}
}
