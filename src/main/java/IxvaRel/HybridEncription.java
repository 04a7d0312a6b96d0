/*
 * Wraps streams in a hybrid scheme: AES-CBC under a random per-stream key, with that key
 * RSA-encrypted in a header. encryptStream writes the header and returns the encrypting stream.
 * decryptStream reads the same header fields in the same order and returns the decrypting stream.
 * An instance holds one key, so reading needs an instance built with the other key of the pair.
 * isEncrypted peeks at the marker without consuming it.
 */
package IxvaRel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hybrid encryption of a stream: a fresh AES key for each stream encrypts the data, and that key is
 * encrypted with RSA under the given key. A stream is laid out as the marker, the length of the
 * encrypted AES key, the encrypted AES key, the IV, then the AES data.
 */
public class HybridEncription {

	/**
	 * isEncrypted and decryptStream both check these eight bytes, so streams written with a
	 * different marker are not recognised.
	 */
	private static final byte[] MARKER = { 'I', 'X', 'H', 'Y', 'B', 'E', 'N', '1' };
	private static final String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int AES_KEY_BITS = 128;
	/**
	 * Matches the 16-byte AES block size, which a CBC IV must have.
	 */
	private static final int IV_LENGTH = 16;

	private Key key;
	private String rsaTransformation;

	public HybridEncription(Key key, String rsaTransformation) {
		this.key = key;
		this.rsaTransformation = rsaTransformation;
	}

	// Write the header to out and return a stream that encrypts into it
	public CipherOutputStream encryptStream(OutputStream out) throws IOException, GeneralSecurityException {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
		keyGenerator.init(AES_KEY_BITS);
		SecretKey aesKey = keyGenerator.generateKey();

		Cipher rsa = Cipher.getInstance(rsaTransformation);
		rsa.init(Cipher.ENCRYPT_MODE, key);
		// RSA output is as long as the key's modulus, for example 256 bytes for a 2048-bit key, so
		// its length is written to the header and the reader needs no key size.
		byte[] encryptedKey = rsa.doFinal(aesKey.getEncoded());

		byte[] iv = new byte[IV_LENGTH];
		// A fresh random IV for each stream makes equal plaintexts encrypt to different bytes.
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance(AES_TRANSFORMATION);
		aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));

		DataOutputStream dos = new DataOutputStream(out);
		dos.write(MARKER);
		dos.writeInt(encryptedKey.length);
		dos.write(encryptedKey);
		dos.write(iv);
		dos.flush();

		// The cipher stream wraps out directly after the header; the caller must close it so the
		// final padded block is written.
		return new CipherOutputStream(out, aes);
	}

	// True when the stream starts with the marker; the stream is reset to where it was
	public boolean isEncrypted(InputStream in) throws IOException {
		// The stream must support mark and reset, otherwise reset throws an IOException.
		in.mark(MARKER.length);
		// A stream shorter than the marker returns fewer bytes, compares unequal and gives false.
		byte[] start = in.readNBytes(MARKER.length);
		in.reset();
		return Arrays.equals(start, MARKER);
	}

	// Read the header from in and return a stream of the plain data
	public InputStream decryptStream(InputStream in) throws IOException, GeneralSecurityException {
		DataInputStream dis = new DataInputStream(in);
		byte[] marker = new byte[MARKER.length];
		dis.readFully(marker);
		if (!Arrays.equals(marker, MARKER)) {
			throw new IOException("Stream is not encrypted");
		}

		// The length is the big-endian int that writeInt wrote, followed by the key bytes and then
		// the 16-byte IV.
		byte[] encryptedKey = new byte[dis.readInt()];
		dis.readFully(encryptedKey);
		byte[] iv = new byte[IV_LENGTH];
		dis.readFully(iv);

		// Fails on a key from another pair
		Cipher rsa = Cipher.getInstance(rsaTransformation);
		rsa.init(Cipher.DECRYPT_MODE, key);
		// The RSA-decrypted bytes are the raw AES key that encryptStream generated.
		SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(encryptedKey), "AES");

		Cipher aes = Cipher.getInstance(AES_TRANSFORMATION);
		aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
		// dis has consumed exactly the header, so decryption starts at the first AES block and
		// proceeds as the caller reads.
		return new CipherInputStream(dis, aes);
	}

}
