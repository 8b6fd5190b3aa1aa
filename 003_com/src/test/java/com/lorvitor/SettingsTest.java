/*
 * Changes the settings through the menu and checks that one record is written to the record store
 * "Strategy". It then sets the three settings statics to other values and builds a new GameCanvas.
 * The values that come back must be the saved ones, both in the statics and in the settings form's
 * pickers.
 */
package com.lorvitor;

import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.RIGHT_SOFT;
import static testkit.Emulator.field;
import static com.lorvitor.MenuTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Emulator;

/** Settings saved to the record store "Strategy" and read again by a new canvas (a restart). */
public class SettingsTest {
	@Test
	public void settingsSavedAndReadAgainAfterRestart() throws Exception {
		Emulator.start("com.lorvitor.Main");
		Emulator.waitUntil("the splash", 10000, () -> GameCanvas.loadingScreen != null && Main.gameScreen.state == 1);
		Main.gameScreen.keyPressed('0');
		FormsTest.openMenuItem(2);
		assertEquals("Настройки", title());
		// The settings form opens with the cursor on item 1, the first picker.
		assertEquals(1, GameCanvas.uiManager.cursor);
		Main.gameScreen.keyPressed(FormsTest.RIGHT); // T9 already on: stays on
		Main.gameScreen.keyPressed(DOWN);
		Main.gameScreen.keyPressed(FormsTest.LEFT); // sound off
		assertFalse("sound off at once", GameCanvas.soundPlayer.soundEnabled);
		Main.gameScreen.keyPressed(DOWN);
		Main.gameScreen.keyPressed(FormsTest.RIGHT); // 4 lines
		Main.gameScreen.keyPressed(RIGHT_SOFT);
		assertEquals("back on the menu at Настройки", 2, GameCanvas.uiManager.cursor);

		RecordStore store = RecordStore.openRecordStore("Strategy", false);
		// Saving leaves exactly one record in the store.
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

		// A restart reads the record back.
		ConsoleInputScreen.nativeInput = false;
		GameCanvas.soundPlayer.soundEnabled = true;
		GameCanvas.savedOption = 0;
		new GameCanvas();
		assertTrue(ConsoleInputScreen.nativeInput);
		assertFalse(GameCanvas.soundPlayer.soundEnabled);
		assertEquals(4, GameCanvas.savedOption);
		// Opens the settings form again, as menu index 2, so the pickers are built from the values
		// just read.
		GameCanvas.loadingScreen.handleCommand(2, 0);
		assertEquals("< выкл. >", pickerLabel(3));
		assertEquals("< 4 >", pickerLabel(5));
	}

	static String pickerLabel(int item) {
		String[] pairs = (String[]) field(GameCanvas.uiManager.items[item], unnamed.OptionPicker.class, "options");
		// The options array alternates value and caption, so option opt's caption is at opt*2+1;
		// for example, opt 4 reads index 9.
		return "< " + pairs[(Integer) field(GameCanvas.uiManager.items[item], unnamed.OptionPicker.class, "opt") * 2 + 1] + " >";
	}
}
