/*
 * Checks that settings persist across restarts, with record stores written to disk under a
 * temporary home. The test changes six pickers, leaves the screen, and restarts the MIDlet after
 * zeroing the static fields it should restore, then checks that the values come back. It then
 * deletes the stored record and restarts again to see defaults derived from the screen size.
 */
package com.lorvitor;

import static com.lorvitor.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import testkit.Emulator;

/** The settings screen, saved to "PlanetA" in record stores kept on disk across a restart. */
public class SettingsTest {
	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("user.home", Files.createTempDirectory("virtles").toString());
		Screen.startWithSilentServer("--rms", "file");
	}

	@Test
	public void settingsAreSavedAndShownAgainAfterARestart() throws Exception {
		// A cached record, store 24 record 3, which the size change must remove so that only
		// PlanetA remains.
		GameCanvas2.saveRecord(24, 3, new byte[] {1});
		choose("set");
		assertEquals("Настройки", title());
		int[] pickers = {5, 7, 9, 11, 13, 15};
		int[] keys = {RIGHT, RIGHT, RIGHT, LEFT, LEFT, RIGHT};
		String[] shown = {"32", "32", "4", "выкл.", "выкл.", "3"};
		for (int i = 0; i < pickers.length; i++) {
			focus(pickers[i]);
			key(keys[i]);
			assertEquals(shown[i], text(items()[pickers[i]]));
		}
		key(LEFT_SOFT);
		assertArrayEquals("a size change cleared the cached resource first", new String[] {"PlanetA"}, RecordStore.listRecordStores());

		choose("exit");
		Emulator.waitUntil("the MIDlet's end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Main.instance);
		// The statics survive a restart within one JVM, so they are zeroed to show that the
		// restored values come from the store.
		GameCanvas2.gridWidth = GameCanvas2.gridHeight = GameCanvas2.mode = GameCanvas2.startLevel = 0;
		Screen.startWithSilentServer("--rms", "file");
		assertEquals(32, GameCanvas2.gridWidth);
		assertFalse(WeatherBackground.imagesEnabled);
		choose("set");
		for (int i = 0; i < pickers.length; i++) {
			assertEquals(shown[i], text(items()[pickers[i]]));
		}

		key(LEFT_SOFT);
		RecordStore store = RecordStore.openRecordStore("PlanetA", false);
		// Deletes the first record the enumeration finds, leaving PlanetA empty for the next
		// start.
		store.deleteRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		choose("exit");
		Emulator.waitUntil("the MIDlet's end", 5000, () -> MIDletBridge.getCurrentMIDlet() != Main.instance);
		GameCanvas2.gridWidth = GameCanvas2.gridHeight = 0;
		GameCanvas2.fonts = null;
		Screen.startWithSilentServer("--rms", "file");
		// The default grid is 16 when width plus height is under 600, else 32. gridScale is the
		// grid divided by 16, so 1 or 2.
		assertEquals("an empty store gives the defaults", GameCanvas2.width + GameCanvas2.height < 600 ? 16 : 32, GameCanvas2.gridWidth);
		assertEquals(GameCanvas2.gridWidth / 16, GameCanvas2.gridScale);
		assertNotNull(GameCanvas2.fonts);
	}
}
