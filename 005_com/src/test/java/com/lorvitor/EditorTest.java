/*
 * Each key press is followed by a check on VoxelEditor's fields or statics, so the steps build on
 * one another: the stamp lands where nine RIGHT presses and one DOWN left the cursor, and each '1'
 * press moves on one model. The editor object is taken out of the game canvas by reflection.
 */
package com.lorvitor;

import static com.lorvitor.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testkit.Emulator.field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import testkit.Emulator;

/** The voxel editor from the menu: cursor, layer, brush, stamp, the next model, and back to the login form. */
public class EditorTest {
	@Test
	public void editTheModelThenLeaveToTheLoginForm() throws Exception {
		startToMenu();
		open(4);
		Emulator.waitUntil("the editor", 5000, () -> Main.gameEngine.state == 4);
		assertFalse("the menu dialog is closed", UiScreen.active);
		VoxelEditor editor = (VoxelEditor) field(Main.gameEngine, GameCanvas.class, "editor");
		press('3');
		assertEquals("a layer up", 1, editor.cursorZ);
		press('7', '0');
		assertEquals("brush 1", 1, VoxelEditor.voxels[0]);
		for (int i = 0; i < 9; i++) {
			press(RIGHT);
		}
		press(DOWN, FIRE);
		assertEquals(9, editor.cursorX);
		assertEquals(1, editor.cursorY);
		assertEquals("stamped", 1, VoxelEditor.voxels[9 + VoxelEditor.sizeX]);
		// Column 9 lies past the first 8-wide export block, so a second block is needed.
		assertEquals("the export grows to two blocks wide", 2, VoxelEditor.exportWidth);
		Image frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		Main.gameEngine.paint(frame.getGraphics());
		assertTrue("the label 2x1x1 drawn", Emulator.count(frame, 0xffffff) > 0);

		press('1');
		assertEquals("editor0.vox", 8, VoxelEditor.sizeX);
		assertEquals("its top layer", 3, editor.cursorZ);
		assertEquals(1, VoxelEditor.exportWidth);

		// editor1.vox, 5x3x2 full: the export's 8x8x4 block is empty past it.
		press('1');
		java.io.ByteArrayOutputStream export = new java.io.ByteArrayOutputStream();
		VoxelEditor.exportVoxels(export);
		byte[] b = export.toByteArray();
		assertEquals("8 8 4", b[0] + " " + b[1] + " " + b[2]);
		// An export cell sits at 3 header bytes plus x + 8 * (y + 8 * z): cell 4, 2, 1 gives 3 + 4
		// + 80 = 87. Cells past the model read back as -1.
		assertEquals("cell 4, 2, 1", 1, b[3 + 4 + 8 * (2 + 8)]);
		assertEquals("cell 5, 0, 0", -1, b[3 + 5]);
		assertEquals("cell 0, 3, 0", -1, b[3 + 8 * 3]);

		press(LEFT_SOFT);
		Emulator.waitUntil("the login form", 5000, () -> Main.gameEngine.state == 1 && "Вход".equals(title()));
	}
}
