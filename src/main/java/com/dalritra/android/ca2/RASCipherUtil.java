package com.dalritra.android.ca2;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts the login password for the CA with the CA's RSA public key (RSA/ECB/PKCS1Padding); the
 * result is lowercase hex, so it travels in a URL as it is.
 */
public class RASCipherUtil {

	/** The CA's public key, X.509 DER in Base64. */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC38PfPH+mUtOHDoLcTwLk5tszSM5R3LrxCGLej78BjJ+sIoSLmWOAacQezpCOcrEO+lY/lYshtwxNXPNR8l/obojjyH/95VFC1PTnMcLRdj9Ku5N1Lli+IP+xDpxMYunWYohmg4s3wjNCWcdPLt/R4WOUa8Ykfi1NzH5+HKQFXuQIDAQAB";

	public static String RSA_android_publickey(String plainText) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] b = c.doFinal(plainText.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		}
		return sb.toString();
	}
}
