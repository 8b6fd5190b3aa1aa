/*
 * Changes the three settings through the settings screen, checks that they are saved as a single
 * record in "PlanetA", then builds a new Game and checks that it reads them back. Before the new
 * Game, the test sets the fields to values that differ from the saved ones, so the checks can only
 * pass if the load happens. After the new canvas's menu appears, the settings form shows the
 * loaded values again.
 */
package com.lorvitor;

import static com.lorvitor.MenuTest.DOWN;
import static com.lorvitor.MenuTest.LEFT;
import static com.lorvitor.MenuTest.RIGHT;
import static com.lorvitor.MenuTest.RIGHT_SOFT;
import static com.lorvitor.MenuTest.open;
import static com.lorvitor.MenuTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static testkit.Emulator.field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testkit.Emulator;

/** Settings saved to the record store "PlanetA" and read again by a new canvas (a restart). */
public class SettingsTest {
	@Test
	public void settingsSavedAndShownAgainAfterRestart() throws Exception {
		MenuTest.startMenu();
		open(2);
		assertEquals("Настройки", title());
		assertNotNull("menu music on", field(null, MidiPlayer.class, "player"));
		// On the first row, LEFT turns the native text box off at once; on the second row, it
		// turns the sound off and stops the menu music.
		Main.screen.keyPressed(LEFT); // T9 off
		assertFalse(MenuScreen2.useNativeTextBox);
		Main.screen.keyPressed(DOWN);
		Main.screen.keyPressed(LEFT); // sound off
		assertNull("sound off stops the menu music", field(null, MidiPlayer.class, "player"));
		Main.screen.keyPressed(DOWN);
		Main.screen.keyPressed(RIGHT);
		// Two RIGHT presses on the third row set the line count to 5.
		Main.screen.keyPressed(RIGHT); // 5 lines
		Main.screen.keyPressed(RIGHT_SOFT);
		assertEquals("back on the menu at Настройки", 2, Game.menuScreen.menu.selectedIndex);

		RecordStore store = RecordStore.openRecordStore("PlanetA", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

		// A restart reads the record back, and the settings form shows it.
		MenuScreen2.useNativeTextBox = true;
		Game.sound.enabled = true;
		Game.lineCount = 3;
		// The old loading screen is kept so the wait can tell when the new canvas has built its
		// own menu.
		MenuScreen before = Game.loadingScreen;
		new Game();
		assertFalse(MenuScreen2.useNativeTextBox);
		assertFalse(Game.sound.enabled);
		assertEquals(5, Game.lineCount);
		Emulator.waitUntil("the new canvas's menu", 5000, () -> Game.loadingScreen != before);
		assertNull("no music with sound off", field(null, MidiPlayer.class, "player"));
		open(2);
		// Rows 1, 3 and 5 hold the values of the three settings, in the order they were changed.
		assertEquals("0", Game.menuScreen.getItemLabel(1));
		assertEquals("0", Game.menuScreen.getItemLabel(3));
		assertEquals("5", Game.menuScreen.getItemLabel(5));
	}
}
