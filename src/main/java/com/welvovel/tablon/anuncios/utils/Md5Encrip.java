/*
 * Turns text into the 32-character lowercase hex MD5 digest of its UTF-8 bytes.
 */
package com.welvovel.tablon.anuncios.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Passwords go to the server and into Preferencias as the hex MD5 of the text.
 */
public class Md5Encrip {

	public static String encriptaEnMD5(String texto) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				// %02x pads and treats the byte as unsigned, so byte 10 becomes 0a and byte -1
				// becomes ff.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
