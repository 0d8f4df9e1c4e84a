// Stand-in for the UnionPay SDK class com.unionpay.acp.sdk.SecureUtil, written from its callers in this tree.
package com.unionpay.acp.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Decoding of the file content UnionPay sends: Base64, then zlib deflate. */
public class SecureUtil {

	/** Base64 to bytes; line breaks in the text are allowed. */
	public static byte[] base64Decode(byte[] inputByte) throws IOException {
		try {
			return Base64.getMimeDecoder().decode(inputByte);
		} catch (IllegalArgumentException e) {
			throw new IOException("not Base64: " + e.getMessage(), e);
		}
	}

	/** Inflates zlib-deflated bytes. */
	public static byte[] inflater(byte[] inputByte) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(inputByte);
		ByteArrayOutputStream out = new ByteArrayOutputStream(inputByte.length * 4);
		byte[] buffer = new byte[8192];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException("not zlib data: " + e.getMessage(), e);
		} finally {
			inflater.end();
		}
		return out.toByteArray();
	}
}
