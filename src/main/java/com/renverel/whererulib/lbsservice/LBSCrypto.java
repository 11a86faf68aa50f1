/*
 * Turns a password into a single Base64 string and back, with the caller supplying the same key
 * text both ways. encrypt and decrypt both derive the key through getKey and share no other state,
 * so any key text reproduces the same AES key.
 */
package com.renverel.whererulib.lbsservice;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Local encryption of the saved password. AES/CBC with the SHA-256 of the key text as key (null
 * counts as ""); the result is Base64 of the random IV followed by the cipher text.
 */
public class LBSCrypto {
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private LBSCrypto() {
	}

	public static String encrypt(String key, String plain) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on each call means the same password and key give a different string every
		// time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, getKey(key), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeBytes(out);
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		byte[] data = Base64.decode(encrypted);
		// PKCS5 padding always adds at least one 16-byte block, so input of 16 bytes or fewer
		// holds no cipher text.
		if (data.length <= IV_LENGTH) {
			throw new IllegalArgumentException("cipher text too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, getKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}

	private static SecretKeySpec getKey(String key) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The SHA-256 digest is 32 bytes, which gives an AES-256 key whatever the length of the
		// key text.
		byte[] digest = md.digest((key == null ? "" : key).getBytes("UTF-8"));
		return new SecretKeySpec(digest, "AES");
	}
}
