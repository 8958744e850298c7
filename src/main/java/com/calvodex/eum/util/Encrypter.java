package com.calvodex.eum.util;

import java.nio.charset.Charset;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric text encryption through JCE. The key is built from the bytes of the given key text
 * (for "DES" through DESKeySpec, which uses the first 8 bytes); cipher text is handed out as
 * Base64. Failures are logged and give null.
 */
public class Encrypter {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final String algorithm;
	private Key key = null;

	public Encrypter(String algorithm, String keyText) {
		this.algorithm = algorithm;
		try {
			byte[] keyBytes = keyText.getBytes(UTF8);
			if ("DES".equalsIgnoreCase(algorithm)) {
				SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
				key = factory.generateSecret(new DESKeySpec(keyBytes));
			} else {
				key = new SecretKeySpec(keyBytes, algorithm);
			}
		} catch (Exception e) {
			EUMLog.log("Encrypter : unable to build the " + algorithm + " key : " + e);
		}
	}

	/**
	 * Encrypts the UTF-8 bytes of the text and returns them Base64 encoded.
	 */
	public String encrypt(String plain) {
		if (plain == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(UTF8)));
		} catch (Exception e) {
			EUMLog.log("Encrypter : encryption failed : " + e);
			return null;
		}
	}

	/**
	 * Reverses encrypt: decodes the Base64 text and decrypts it to a UTF-8 string.
	 */
	public String decrypt(String cipherText) {
		if (cipherText == null || key == null) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(cipherText.trim()));
			return new String(plain, UTF8);
		} catch (Exception e) {
			EUMLog.log("Encrypter : decryption failed : " + e);
			return null;
		}
	}
}
