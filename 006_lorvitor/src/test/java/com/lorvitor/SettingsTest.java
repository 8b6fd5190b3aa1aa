/*
 * Changes every setting by keys, checks the scale, unit, fonts and UI sheet that follow, then
 * zeroes the statics and reloads the saved record to check it comes back. A second test stores a
 * resource and the settings, runs Clear memory, and checks that no record store is left and that
 * the fonts are stored again.
 */
package com.lorvitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import testkit.Emulator;

/** The settings record and Clear memory. */
public class SettingsTest {
	@BeforeClass
	public static void start() {
		Keys.start();
	}

	@Test
	public void settingsSavedAndShownAfterARestart() {
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.FIRE);
		// Sound off, game size 32, menu size 48, 5 lines, last steps only off.
		Keys.press(Keys.RIGHT, Keys.DOWN, Keys.RIGHT, Keys.DOWN, Keys.RIGHT, Keys.RIGHT, Keys.DOWN, Keys.RIGHT, Keys.RIGHT, Keys.DOWN, Keys.LEFT, Keys.BACK);
		assertEquals(32, GameCanvas.scale);
		assertEquals(48, GameCanvas.unit);
		// At unit 48 the fonts have 36-pixel glyphs, three quarters of the unit, just as 12 is at
		// 16; the UI sheet is five units wide.
		Emulator.waitUntil("the fonts of unit 48", 5000, () -> GameCanvas.fonts[0].glyphHeight == 36);
		Emulator.waitUntil("the UI sheet of unit 48", 5000, () -> ImageAssets.sprites.getWidth() == 5 * 48);

		// A restart reads the record again.
		GameCanvas.scale = GameCanvas.unit = GameCanvas.chatLines = 0;
		GameCanvas.soundManager.enabled = GameWorld.fastMode = true;
		GameCanvas.loadSettings();
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.FIRE);
		assertEquals("Звук: выкл.|Размер объектов: 32|Размер кнопок: 48|Строк в чате: 5|Только последние ходы: выкл.|Язык: Русский|Очистка памяти", Keys.texts());
		assertEquals(4, GameCanvas.moveStep);
		Keys.press(Keys.BACK);
	}

	@Test
	public void clearMemoryRemovesStoredResourcesAndSettings() throws Exception {
		GameCanvas.store(0, 7, new byte[] { 1, 2, 3 });
		GameCanvas.saveSettings();
		assertEquals(3, GameCanvas.openStream(0, 7).available());
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.FIRE);
		// Six DOWNs reach Clear memory, the last Settings row.
		Keys.press(Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.DOWN, Keys.FIRE);
		// Clearing deletes every record store, leaves the app on screen 0, and the fonts are
		// stored again under 32/0.
		assertNull(RecordStore.listRecordStores());
		assertNull(GameCanvas.openStream(0, 7));
		assertEquals(0, Main.canvas.screen);
		Emulator.waitUntil("the fonts again", 5000, () -> GameCanvas.openStream(32, 0) != null);
		assertTrue(Keys.texts().startsWith("Вход"));
	}
}
