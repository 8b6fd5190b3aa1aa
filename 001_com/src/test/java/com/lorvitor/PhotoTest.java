/*
 * Uploads a photo from an emulated memory card. The class writes a 1500-byte file into a temporary
 * home's filesystem folder, points user.home at it and starts the MIDlet with the file system
 * implementation. The test opens the profile, browses into the card and picks the file. It then
 * names it and checks that frame 66 carries the name, the length as an unsigned short and the
 * bytes.
 */
package com.lorvitor;

import static com.lorvitor.Screen.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import com.lorvitor.DataIO;

/** The photo upload: a file picked through FileConnection, named, and sent as 66. */
public class PhotoTest {
	static final byte[] PHOTO = new byte[1500];

	@BeforeClass
	public static void start() throws Exception {
		Path home = Files.createTempDirectory("virtles");
		Path card = Files.createDirectories(home.resolve(".microemulator/filesystem/c"));
		Files.write(card.resolve("cat.jpg"), PHOTO);
		// MicroEmulator looks for the card under user.home, so the property has to be set before
		// the MIDlet starts.
		System.setProperty("user.home", home.toString());
		// What MicroEmulator's own class loader would answer for the FileConnection implementation.
		System.setProperty("microedition.io.file.FileConnection.version", "1.0");
		startWithServer("--impl", "org.microemu.cldc.file.FileSystem");
		login("alice");
	}

	@Test
	public void aPickedFileIsNamedAndSent() throws Exception {
		menu("prof");
		waitForTitle("Профиль alice");
		choose("photo");
		assertEquals("Добавить фото", title());
		choose("c/");
		assertEquals("..", labels()[0]);
		choose("cat.jpg");
		// The title shows the file's size in kilobytes: 1500 bytes appear as 1kb.
		assertEquals("Добавить фото(1kb)", title());
		type(1, "Кот");
		choose("ok");
		InputStream in = server.next(66, 5000).in();
		assertEquals("Кот", DataIO.readString(in));
		assertEquals(PHOTO.length, DataIO.readUnsignedShort(in));
		assertArrayEquals(PHOTO, DataIO.readBytes(in, PHOTO.length));
		assertEquals(0, gameScreen());
	}
}
