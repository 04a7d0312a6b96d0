package URIFile;

import IxvaRel.HybridEncription;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.CipherOutputStream;

/**
 * Wraps one zip archive file. At most one ZipFile is open at a time, and streams returned from it
 * stay valid only until the next read call or close(). Writing and streamed reading each need
 * their own start and stop calls.
 */
public class URIFile_2 {

	private ZipFile zipFile = null;
	private File uriFile;
	private ZipOutputStream out = null;
	private ZipInputStream in = null;

	private static String CONTENT_FILE_NAME = "content.xml";
	private static String IMAGE_FOLDER_NAME = "Images";

	public URIFile_2(File uriFile) {
		this.uriFile = uriFile;
	}

	// Close zip file
	public void close() throws IOException {
		// This only releases the read-side ZipFile. Use stopWriting() and stopReading() for the
		// other streams.
		if (zipFile != null) {
			zipFile.close();
		}
	}

	public String getName() {
		return uriFile.getName();
	}

	public static String getContentFileName() {
		return CONTENT_FILE_NAME;
	}

	public static String getImageFolderName() {
		return IMAGE_FOLDER_NAME;
	}

	public boolean exists() {
		return uriFile.exists();
	}

	public String getAbsolutePath() {
		return uriFile.getAbsolutePath();
	}

	public File getFile() {
		return uriFile;
	}

	/* Get Image File */
	public File getImageFile(String imageFileName) throws IOException {
		File file = null;

		if (imageFileName == null || imageFileName.isEmpty()) {
			return null;
		}

		if (zipFile != null) {
			zipFile.close();
		}

		// Get image input
		zipFile = new ZipFile(uriFile);
		ZipEntry entry = zipFile.getEntry(IMAGE_FOLDER_NAME + "/" + imageFileName);
		if (entry != null) {
			// This only builds a path from the archive path and the entry name. Nothing is
			// extracted, and the entry's existence is all that is checked.
			file = new File(uriFile.getAbsolutePath() + "/" + IMAGE_FOLDER_NAME + "/" + imageFileName);
		}

		// Only a path is returned, so the archive need not stay open.
		zipFile.close();

		return file;
	}

	/* Methods for reading zip file */

	// Get URI xml file inputstream
	public InputStream getURIXMLInputStream() throws Exception {
		InputStream ins = getURIXMLFileInputStream(CONTENT_FILE_NAME);

		if (ins == null) {
			// Fall back to an xml entry named after the uri file
			String xmlFileName = getName().substring(0, getName().indexOf(".")).concat(".xml");
			ins = getURIXMLFileInputStream(xmlFileName);
		}

		return ins;
	}

	// Return a decrypted input stream
	public InputStream decryptXMLInputStream(InputStream ins, PublicKey publicKey) throws Exception {

		// Copy stream
		BufferedInputStream bis = new BufferedInputStream(ins);

		// Decypted stream
		HybridEncription hybridEncript = new HybridEncription(publicKey, "RSA/ECB/PKCS1Padding");

		if (hybridEncript.isEncrypted(bis)) {
			return hybridEncript.decryptStream(bis);
		}

		// A null result means the stream was not recognised as encrypted, so callers must check
		// for it.
		return null;
	}

	// Method to read URI Zip file with full file name input
	public InputStream getURIXMLFileInputStream(String fileName) throws IOException {

		// Closing the previous ZipFile invalidates any stream handed out by an earlier call, so
		// callers must finish reading first.
		if (zipFile != null) {
			zipFile.close();
		}

		InputStream ins = null;

		// Get xml file input
		zipFile = new ZipFile(uriFile);
		ZipEntry entry = zipFile.getEntry(fileName);
		if (entry != null) {
			// The stream is backed by zipFile and is left open. close() or the next read call ends
			// it.
			ins = zipFile.getInputStream(entry);
		}

		return ins;
	}

	// Getting image input stream from zip file
	public InputStream getURIImageInputStream(String imageFileName) throws IOException {

		if (imageFileName == null || imageFileName.isEmpty()) {
			return null;
		}

		if (zipFile != null) {
			zipFile.close();
		}

		InputStream ins = null;

		// Get image input
		zipFile = new ZipFile(uriFile);
		ZipEntry entry = zipFile.getEntry(IMAGE_FOLDER_NAME + "/" + imageFileName);

		if (entry != null) {
			ins = zipFile.getInputStream(entry);
		}

		return ins;
	}

	/*
	 * Start Writing URI file operations
	 */

	// Start stream writing on uri file
	public void startWriting() throws FileNotFoundException {
		// FileOutputStream truncates the file, so the whole archive is rewritten and earlier
		// entries are lost.
		out = new ZipOutputStream(new FileOutputStream(getFile()));
	}

	// Stops writing on this zip file and closes output stream
	public void stopWriting() throws IOException {
		if (out != null) {
			out.close();
		}
	}

	// Get ziip output stream
	public ZipOutputStream getOutputStream() {
		return out;
	}

	// Start stream reading on uri file
	public void startReading() throws FileNotFoundException {
		in = new ZipInputStream(new FileInputStream(getFile()));
	}

	// Stop reading zip file
	public void stopReading() throws IOException {
		if (in != null) {
			in.closeEntry();
			in.close();
		}
	}

	// Get ziip input stream
	public ZipInputStream getInputStream() {
		return in;
	}

	// Reade next entry
	public ZipEntry readNextEntry() throws IOException {
		// Requires startReading(), and returns null after the last entry.
		return in.getNextEntry();
	}

	// Write Image to URI File
	// Accept input stream to write from and tempfile to write to
	public void writeImage(String entryName, InputStream imageInputStream, File writeToTempImageFile) throws IOException {
		// Requires startWriting() first, because out is null until then.
		out.putNextEntry(new ZipEntry(entryName));

		// Create output streams
		FileOutputStream fos = null;
		if (writeToTempImageFile != null) {
			fos = new FileOutputStream(writeToTempImageFile);
		}

		byte[] bytes = new byte[1024];
		int length;
		try {
			// Each chunk goes to the archive entry and, if given, to the temp file as well.
			while ((length = imageInputStream.read(bytes)) > 0) {
				out.write(bytes, 0, length);

				// Only if writing to file
				if (fos != null) {
					fos.write(bytes, 0, length);
				}
			}
		} finally {
			// Close output streams, also when the copy fails
			if (fos != null) {
				fos.close();
			}
		}
		// The caller keeps ownership of imageInputStream.
		out.closeEntry();
		// Don't close input stream here
	}

	// Write Image File to Targeted File
	public static void writeImage(File originalFile, File fileToWriteTo) throws IOException {
		InputStream fis = new FileInputStream(originalFile);

		try {
			writeImage(fis, fileToWriteTo);
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	// Write Image File to Targeted File
	public static void writeImage(InputStream fis, File fileToWriteTo) throws IOException {
		// Create output streams
		FileOutputStream fos = null;
		if (fileToWriteTo != null) {
			fos = new FileOutputStream(fileToWriteTo);
		}

		byte[] bytes = new byte[1024];
		int length;
		try {
			// With a null target the input is still read to the end and then closed.
			while ((length = fis.read(bytes)) > 0) {
				// Only if writing to file
				if (fos != null) {
					fos.write(bytes, 0, length);
				}
			}
		} finally {
			// Close output streams, also when the copy fails
			if (fis != null) {
				// Unlike the instance writeImage, this closes the caller's stream.
				fis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	// Write XML File
	public void writeXMLFile(String entryName, InputStream xmlFileInputStream, PrivateKey privateKey) throws Exception {
		HybridEncription hybridEncript = new HybridEncription(privateKey, "RSA/ECB/PKCS1Padding");

		// Output stream to convert encrypted data to a byte array
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Wraps byte array output stream with cipher output stream for
		// encrypting data
		CipherOutputStream cout = hybridEncript.encryptStream(baos);

		// Encrypting input data into the byte array output stream
		byte[] bytes = new byte[500];
		int length = 0;

		// The whole entry is encrypted in memory before anything is added to the archive.
		while (-1 != (length = xmlFileInputStream.read(bytes))) {
			cout.write(bytes, 0, length);
			cout.flush();
		}

		// Close output stream
		cout.close();

		// The entry is opened only after encryption succeeds, so a failure leaves no partial
		// entry.
		out.putNextEntry(new ZipEntry(entryName));
		out.write(baos.toByteArray());
		out.closeEntry();

	}

	/*
	 * End Writing URI file operations
	 */

	/* Useful methods */

	// List images from images folder content
	public static ArrayList<String> getImagesFolderContent(File zipFile) {
		ArrayList<String> imageNames = new ArrayList<String>();

		try {
			if (zipFile != null) {
				// The stream is closed also when reading an entry fails
				try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
					ZipEntry zipEntry = zin.getNextEntry();
					while (zipEntry != null) {
						String entryName = zipEntry.getName();

						// Only entries under the leading folder count. The substring strips the
						// "Images/" prefix, e.g. "Images/a.png" becomes "a.png".
						if (entryName.startsWith(IMAGE_FOLDER_NAME + "/")) {
							String imageName = entryName.substring(IMAGE_FOLDER_NAME.length() + 1);
							// The folder entry "Images/" itself leaves an empty name and is skipped.
							if (!imageName.isEmpty()) {
								imageNames.add(imageName);
							}
						}

						zipEntry = zin.getNextEntry();
						// continue until there aren't any more zip entries.

					}

					zin.closeEntry();
				}
			}
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return imageNames;
	}

	public static void listZipContent(File zipFile) {
		try {
			
			System.out.println("\nZip content:");
			if (zipFile != null) {
				// The stream is closed also when reading an entry fails
				try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
					ZipEntry zipEntry = zin.getNextEntry();
					while (zipEntry != null) {
						System.out.println("zip entry: " + zipEntry.getName() + ", toString: " + zipEntry.toString());

						zipEntry = zin.getNextEntry();
						// continue until there aren't any more zip entries.
					}

					zin.closeEntry();
				}
			}

			System.out.println("end of zip content\n");
			
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
