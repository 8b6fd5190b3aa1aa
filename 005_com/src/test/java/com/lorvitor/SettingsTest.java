package com.lorvitor;

import static com.lorvitor.Ui.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Settings saved to "PlanetA" and shown again by a new canvas (a restart). */
public class SettingsTest {
	@Test
	public void settingsSavedAndShownAgainAfterRestart() throws Exception {
		startToMenu();
		open(2);
		assertEquals("Настройки", title());
		assertArrayEquals(new String[] {"T9", "Звук", "Кол-во строк", "Управление курсором"},
				new String[] {texts()[0], texts()[2], texts()[4], texts()[6]});
		press(LEFT); // T9 off
		assertFalse(UiScreen.useNativeEditor);
		press(DOWN, LEFT); // sound off
		assertFalse("sound off at once", GameCanvas.soundPlayer.enabled);
		press(DOWN, RIGHT); // 4 lines
		press(DOWN, LEFT); // cursor control off
		press(RIGHT_SOFT);
		assertEquals("back on the menu at Настройки", 2, GameCanvas.dialogs.selectedIndex);
		RecordStore store = RecordStore.openRecordStore("PlanetA", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

		// A restart reads the record back, the T9 choice included.
		UiScreen.useNativeEditor = true;
		GameCanvas.consoleLines = 3;
		GameCanvas.cursorControl = true;
		new GameCanvas();
		GameCanvas.menuScreen.handleCommand(2, 0);
		assertEquals("Настройки", title());
		assertArrayEquals("T9 off, sound off, 4 lines, cursor off", new int[] {0, 0, 3, 0},
				new int[] {option(1), option(3), option(5), option(7)});
	}
}
