package com.briravex.utilities;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {
	private static final String PEM_MARKER = "-----BEGIN";
	
	/**
	 * Reads an RSA private key in PKCS#8 form, either binary (DER) or as PEM text, and closes the
	 * stream. Throws when the stream holds no such key.
	 */
	public static PrivateKey readPrivateKeyFromFile(InputStream stream) throws Exception {
		byte[] data;
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			while ((length = stream.read(buffer)) != -1) output.write(buffer, 0, length);
			data = output.toByteArray();
		} finally {
			stream.close();
		}
		String text = new String(data, "ISO-8859-1");
		if (text.contains(PEM_MARKER)) data = Base64.decode(text.replaceAll("-----[^-]*-----", "").replaceAll("\\s", ""), Base64.DEFAULT);
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(data));
	}
	
	/**
	 * Decrypts Base64 text made with the matching public key (RSA, PKCS#1 v1.5 padding) and returns
	 * it as UTF-8 text. Throws when the data doesn't decrypt with this key.
	 */
	public static String rsaDecrypt(PrivateKey key, String data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
	}
}
