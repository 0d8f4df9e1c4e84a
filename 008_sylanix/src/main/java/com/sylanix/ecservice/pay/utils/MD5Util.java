package com.sylanix.ecservice.pay.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 in lower-case hex, used for the Tenpay signatures.
 */
public class MD5Util {

	/**
	 * MD5 of the text's bytes in the given charset; an empty or null charset means the platform
	 * default.
	 */
	public static String MD5Encode(String origin, String charsetname) {
		try {
			byte[] bytes = (charsetname == null || "".equals(charsetname)) ? origin.getBytes() : origin.getBytes(charsetname);
			byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("unknown charset " + charsetname, e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
