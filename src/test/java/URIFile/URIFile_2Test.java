/*
 * JUnit 4 tests of URIFile_2 against an archive rebuilt before each test in a temporary folder.
 * The archive holds content.xml encrypted with a fresh RSA private key, an explicit Images/
 * directory entry and one image. The tests check decryption with the matching public key and the
 * rejection of plain and foreign data. They also cover image lookup and extraction, entry order,
 * listing, and the static file copy.
 */
package URIFile;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class URIFile_2Test {

	/**
	 * Serves as the known plaintext: the stored entry must differ from it, and the decrypted entry
	 * must equal it.
	 */
	private static final byte[] XML = "<doc><p>hello</p></doc>".getBytes();
	/**
	 * Arbitrary bytes that are only compared back, never read as an image.
	 */
	private static final byte[] IMAGE = { 1, 2, 3, 4, 5 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private KeyPair keys;
	private URIFile_2 uri;

	// Writes content.xml, the Images/ folder entry and one image
	@Before
	public void writeArchive() throws Exception {
		keys = keyPair();
		uri = new URIFile_2(tmp.newFile("doc.uri"));
		uri.startWriting();
		uri.writeXMLFile("content.xml", new ByteArrayInputStream(XML), keys.getPrivate());
		// Adds the directory entry straight through the underlying zip stream;
		// entriesAreStreamedInOrder expects it between content.xml and the image.
		uri.getOutputStream().putNextEntry(new ZipEntry("Images/"));
		uri.writeImage("Images/a.png", new ByteArrayInputStream(IMAGE), null);
		uri.stopWriting();
	}

	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call makes a new pair, which gives decryptRejectsPlainAndForeignStreams a key that
		// does not match the archive.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	@Test
	public void contentIsEncryptedAndDecryptsBack() throws Exception {
		// The raw entry bytes must differ from the plaintext, showing that writeXMLFile did not
		// store it as is.
		assertFalse(Arrays.equals(XML, uri.getURIXMLFileInputStream("content.xml").readAllBytes()));
		assertArrayEquals(XML, uri.decryptXMLInputStream(uri.getURIXMLInputStream(), keys.getPublic()).readAllBytes());

		// Without content.xml the entry named after the file is read
		URIFile_2 other = new URIFile_2(tmp.newFile("other.uri"));
		other.startWriting();
		other.writeXMLFile("other.xml", new ByteArrayInputStream(XML), keys.getPrivate());
		other.stopWriting();
		assertArrayEquals(XML, other.decryptXMLInputStream(other.getURIXMLInputStream(), keys.getPublic()).readAllBytes());
		other.close();
	}

	@Test
	public void decryptRejectsPlainAndForeignStreams() throws Exception {
		// Data without the encryption header gives null rather than an exception.
		assertNull(uri.decryptXMLInputStream(new ByteArrayInputStream(XML), keys.getPublic()));
		try {
			// readAllBytes is inside the try, so a failure while reading, and not only while
			// setting up, counts as rejection.
			uri.decryptXMLInputStream(uri.getURIXMLInputStream(), keyPair().getPublic()).readAllBytes();
			fail("decrypted under another pair's key");
		} catch (Exception expected) {
		}
	}

	@Test
	public void imagesAreWrittenAndRead() throws Exception {
		File temp = tmp.newFile("temp.png");
		// Writing starts again on the archive made in writeArchive; the assertions that follow
		// only look at b.png.
		uri.startWriting();
		// A non-null file also receives a copy of the image bytes, as the next assertion checks.
		uri.writeImage("Images/b.png", new ByteArrayInputStream(IMAGE), temp);
		uri.stopWriting();
		assertArrayEquals(IMAGE, Files.readAllBytes(temp.toPath()));
		assertArrayEquals(IMAGE, uri.getURIImageInputStream("b.png").readAllBytes());
		// An empty name and an unknown name both give null instead of throwing.
		assertNull(uri.getURIImageInputStream(""));
		assertNull(uri.getURIImageInputStream("missing.png"));

		// The expected path treats the archive's absolute path as a directory with Images/b.png
		// under it.
		assertEquals(new File(uri.getAbsolutePath() + "/Images/b.png"), uri.getImageFile("b.png"));
		assertNull(uri.getImageFile("missing.png"));
		uri.close();
	}

	@Test
	public void namedEntryIsRead() throws Exception {
		// Takes a full entry path, so any entry can be read this way, here the image.
		assertArrayEquals(IMAGE, uri.getURIXMLFileInputStream("Images/a.png").readAllBytes());
		assertNull(uri.getURIXMLFileInputStream("missing.xml"));
		uri.close();
	}

	@Test
	public void entriesAreStreamedInOrder() throws Exception {
		uri.startReading();
		// Entries come back in the order writeArchive added them, then null after the last one.
		assertEquals("content.xml", uri.readNextEntry().getName());
		assertEquals("Images/", uri.readNextEntry().getName());
		assertEquals("Images/a.png", uri.readNextEntry().getName());
		assertNull(uri.readNextEntry());
		uri.stopReading();
	}

	@Test
	public void contentIsListed() throws Exception {
		// Only the bare file name is returned, without the Images/ prefix and without the
		// directory entry itself.
		assertEquals(Arrays.asList("a.png"), URIFile_2.getImagesFolderContent(uri.getFile()));

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// listZipContent prints to System.out, so output is captured here and the real stream is
		// restored in finally even if listing throws.
		System.setOut(new PrintStream(printed));
		try {
			URIFile_2.listZipContent(uri.getFile());
		} finally {
			System.setOut(stdout);
		}
		for (String name : new String[] { "content.xml", "Images/", "Images/a.png" }) {
			// The trailing comma forces an exact name match, so a line for Images/a.png cannot
			// satisfy the check for Images/.
			assertTrue(printed.toString().contains("zip entry: " + name + ","));
		}
	}

	@Test
	public void imageFileIsCopied() throws Exception {
		File original = tmp.newFile("original.png");
		Files.write(original.toPath(), IMAGE);
		// copy.png does not exist beforehand, so writeImage has to create it.
		File copy = new File(tmp.getRoot(), "copy.png");
		URIFile_2.writeImage(original, copy);
		assertArrayEquals(IMAGE, Files.readAllBytes(copy.toPath()));
	}

}
