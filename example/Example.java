/*
 * Writes a uri archive holding a content XML encrypted with an RSA private key, plus the given
 * images, then reads it back. It prints the entry list and the image names, and writes the
 * content, decrypted with the matching public key, to standard output. The archive is fully
 * written and closed for writing before any read call.
 */
import URIFile.URIFile_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Plays a caller of the library: writes OUT.uri with an encrypted content.xml and the given images,
 * then reads it back. Run after a build:
 * java -cp target/classes example/Example.java OUT.uri CONTENT.xml IMAGE...
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// At least the output path and the content file are needed, so two arguments suffice and
		// images are optional.
		if (args.length < 2) {
			System.err.println("usage: Example OUT.uri CONTENT.xml IMAGE...");
			System.exit(2);
		}

		// Make a key pair: the private key encrypts, the public key decrypts
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();

		// Write the uri file
		File file = new File(args[0]);
		URIFile_2 uriFile = new URIFile_2(file);
		uriFile.startWriting();
		try (InputStream xml = new FileInputStream(args[1])) {
			uriFile.writeXMLFile(URIFile_2.getContentFileName(), xml, keyPair.getPrivate());
		}
		// Arguments from index 2 on are images, each stored under the image folder by its bare
		// file name, so two images with the same name from different directories get the same
		// entry name.
		for (int i = 2; i < args.length; i++) {
			File image = new File(args[i]);
			try (InputStream ins = new FileInputStream(image)) {
				uriFile.writeImage(URIFile_2.getImageFolderName() + "/" + image.getName(), ins, null);
			}
		}
		uriFile.stopWriting();

		// Read it back
		URIFile_2.listZipContent(file);
		System.out.println("Images: " + URIFile_2.getImagesFolderContent(file));
		// The content entry is read back through the same instance that wrote it, and it is
		// decrypted with the public half of the pair whose private half encrypted it.
		InputStream content = uriFile.decryptXMLInputStream(uriFile.getURIXMLInputStream(), keyPair.getPublic());
		System.out.write(content.readAllBytes());
		System.out.flush();
		uriFile.close();
	}

}
