/*
 * Drives the block editor end to end through the running MIDlet and a test server that is started
 * once for the class. The single test stores a slot record and opens the editor's slot list. It
 * loads the server's model, then applies each tool with FIRE and checks the private cube and point
 * vectors, which the helpers read by reflection through GameCanvas2's editorScreen. It ends by
 * saving under a typed name and checking that frame 74 and record store 40-11 hold the same bytes.
 */
package com.lorvitor;

import static com.lorvitor.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvitor.DataIO;

import testkit.Emulator;

/** The block editor: slots from record stores and the server, editing, saving and sending 74. */
public class EditorTest {
	@BeforeClass
	public static void start() throws Exception {
		startWithServer();
	}

	/** A field of the running editor. */
	static Object editor(String name) {
		// Reads in two reflective steps: first the static editorScreen of GameCanvas2, then the
		// named MeshEditor field on it. A missing field gives null through Screen.field.
		return field(field(null, GameCanvas2.class, "editorScreen"), MeshEditor.class, name);
	}

	static int cubes() {
		return ((Vector<?>) editor("cubes")).size();
	}

	/** Switches the tool with the right soft key until it is the one named. */
	static void tool(String mode) {
		// The loop is capped at ten presses, so a tool name the editor never reaches ends in the
		// assertion below instead of hanging the test.
		for (int i = 0; i < 10 && !mode.equals(editor("mode")); i++) {
			key(RIGHT_SOFT);
		}
		assertEquals(mode, editor("mode"));
	}

	@Test
	public void aModelIsLoadedEditedSavedAndSent() throws Exception {
		// A slot saved as store 40, record 3, before the editor opens; the list shows it as slot 4
		// with the name old.
		GameCanvas2.saveRecord(40, 3, new byte[] {3, 'o', 'l', 'd', 0, 0, 0, 0});
		choose("editor");
		// The list is read from its end: the server's model arrives as the last item, labelled
		// load0, and the stored slot sits four items before it.
		Emulator.waitUntil("the slot list with the server's model", 10000, () -> "Открыть".equals(title()) && labels()[labels().length - 1].equals("load0"));
		assertEquals("a stored slot", "Слот 4, old", text(items()[items().length - 4]));
		assertEquals("Слот 1, Куб", text(items()[items().length - 1]));
		choose("load0");
		assertEquals(1, cubes());

		key(FIRE);
		assertEquals("a block added on the face at the centre", 2, cubes());
		tool("paint");
		// Keeps the live array of the newest cube so the paint check can compare its row 8 after
		// FIRE against the clone taken here.
		int[][] cube = (int[][]) ((Vector<?>) editor("cubes")).lastElement();
		int[] faces = cube[8].clone();
		key('0');
		key(FIRE);
		assertNotEquals("a face painted in the next colour", java.util.Arrays.toString(faces), java.util.Arrays.toString(cube[8]));
		for (String mode : new String[] {"push", "pull"}) {
			tool(mode);
			String points = pointsNow();
			key(FIRE);
			assertNotEquals(mode + " moves a point", points, pointsNow());
		}
		tool("remove");
		key(FIRE);
		assertEquals(1, cubes());

		// Keys 7, *, 4 and 2 set the grid, zoom, rotation and tilt; each value is read straight
		// from the editor's fields.
		key('7');
		assertEquals(true, editor("showGrid"));
		key('*');
		assertEquals(4, editor("zoom"));
		key('4');
		assertEquals(3, editor("rotation"));
		key('2');
		assertEquals(2, editor("tilt"));

		key(LEFT_SOFT);
		assertEquals("Сохранить", title());
		type(1, "Башня");
		choose("save");
		// Both the sent frame and the stored record start with the name. After both streams have
		// read it, their remaining bytes are compared.
		InputStream in = server.next(74, 5000).in();
		assertEquals("Башня", DataIO.readString(in));
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("40-11"));
		InputStream saved = GameCanvas2.loadRecord(40, 11);
		assertEquals("Башня", DataIO.readString(saved));
		assertArrayEquals("the store holds what was sent", DataIO.readBytes(in, in.available()), DataIO.readBytes(saved, saved.available()));
		Emulator.waitUntil("the main menu", 5000, () -> Main.game.state == 0 && "Virtles".equals(title()));
	}

	/**
	 * Joins every point array into one string, so a change in any coordinate makes two snapshots
	 * differ.
	 */
	static String pointsNow() {
		StringBuilder all = new StringBuilder();
		for (Object p : (Vector<?>) editor("points")) {
			all.append(java.util.Arrays.toString((int[]) p));
		}
		return all.toString();
	}
}
