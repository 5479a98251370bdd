/*
 * Encrypts a string to AES-CBC bytes with PKCS5 padding, and decrypts such bytes back to a UTF-8
 * string. Both directions build the same key from the password through makeKey and use the same
 * fixed IV, so a password encrypts and decrypts matching data.
 */
package com.jalrelia.kmyjexamapp.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
	private static final String AES_CBC_PKCS5_PADDING = "AES/CBC/PKCS5Padding";
	private static final String IV = "it's jalrelia comp ";

	/**
	 * Copies the first (UTF-8 length mod 16) bytes of the password into a zeroed 16-byte array,
	 * which gives an AES-128 key. A 5-byte password fills 5 bytes, and a 20-byte one fills 4.
	 */
	private static byte[] makeKey(String str) throws Exception {
		byte[] raw = new byte[16];
		byte[] keyBytes = str.getBytes("UTF-8");
		System.arraycopy(keyBytes, 0, raw, 0, keyBytes.length % 16);
		return raw;
	}

	public static byte[] aesEncryptToBytes(String content, String passWord) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(makeKey(passWord), "AES");
		Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
		// The IV is the first 16 bytes of the IV constant, encoded with the platform default
		// charset.
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(IV.getBytes(), 0, 16));
		return cipher.doFinal(content.getBytes("utf-8"));
	}

	public static String aesDecryptByBytes(byte[] contentBytes, String passWord) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(makeKey(passWord), "AES");
		Cipher cipher = Cipher.getInstance(AES_CBC_PKCS5_PADDING);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(IV.getBytes(), 0, 16));
		// doFinal throws when the padding check fails, for example when the data was encrypted
		// with a different password.
		byte[] decryBytes = cipher.doFinal(contentBytes);
		return new String(decryBytes, "utf-8");
	}
}
