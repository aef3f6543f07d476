/*
 * Decrypts Base64 text with AES in CBC mode. It derives a 16-byte key from a text key through
 * SHA-256 and takes the IV from the head of the decoded bytes.
 */
package com.briravex.utilities;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptographic {
	/**
	 * 16 bytes is both the AES-128 key length and the AES block size, which is the IV length.
	 */
	private static final int AES_KEY_LENGTH = 16, IV_LENGTH = 16;
	
	/**
	 * Decrypts Base64 data holding a 16-byte IV followed by AES/CBC/PKCS5 ciphertext. The AES key
	 * is the first 16 bytes of the SHA-256 of the given key text. Throws when the data is not such
	 * a ciphertext for this key (for example when it is empty).
	 */
	public static String decrypt(String key, String data) throws Exception {
		byte[] raw = Base64.decode(data, Base64.DEFAULT);
		// The 32-byte SHA-256 digest is cut to its first 16 bytes, which selects AES-128.
		byte[] key_bytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8")), AES_KEY_LENGTH);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The IV is the first 16 decoded bytes.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key_bytes, "AES"), new IvParameterSpec(raw, 0, IV_LENGTH));
		// The ciphertext starts after the IV. For example, 48 decoded bytes give a 16-byte IV and
		// 32 bytes of ciphertext, which decrypt to at most 31 bytes of text once the padding is
		// removed.
		return new String(cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH), "UTF-8");
	}
}
