/*
 * Each call builds its own cipher from the fixed key and IV, and decode reverses encode.
 */
package com.dalritra.android.ca2;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The text codec shared with the server: Triple DES (CBC, PKCS5 padding) of the UTF-8 text,
 * carried as Base64.
 */
public class Des3 {

	private static final String KEY = "me-client-des3-shared-24";
	private static final String IV = "01234567";

	/**
	 * A fresh Cipher is made on each call, as a Cipher keeps state between init and doFinal.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		// DESedeKeySpec uses the first 24 key bytes and fails on fewer; the IV must be 8 bytes,
		// one DES block.
		c.init(mode, SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY.getBytes("UTF-8"))),
				new IvParameterSpec(IV.getBytes("UTF-8")));
		return c;
	}

	public static String encode(String plainText) throws Exception {
		// NO_WRAP keeps the Base64 text on one line.
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plainText.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decode(String encryptText) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(encryptText, Base64.DEFAULT)), "UTF-8");
	}
}
