package com.dalritra.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex text.
 */
public class MD5 {

	/** The digest of the UTF-8 bytes of s (32 hex characters). */
	public static String getMD5(String s) {
		try {
			return hex(digest().digest(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first 30 hex characters of {@link #getMD5(String)}. */
	public static String getMD5_30(String s) {
		return getMD5(s).substring(0, 30);
	}

	/** The digest of the file's content; null if it cannot be read. */
	public static String getMD5(File file) {
		if (file == null || !file.isFile()) {
			return null;
		}
		MessageDigest md = digest();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				md.update(buf, 0, n);
			}
			return hex(md.digest());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static MessageDigest digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return sb.toString();
	}
}
