// Stand-in for the UnionPay SDK class com.unionpay.acp.sdk.HttpClient, written from its callers in this tree.
package com.unionpay.acp.sdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/** Posts a UnionPay message as an URL-encoded form and keeps the answer text. */
public class HttpClient {

	private final String url;
	private final int connectionTimeout;
	private final int readTimeOut;
	private String result;

	public HttpClient(String url, int connectionTimeout, int readTimeOut) {
		this.url = url;
		this.connectionTimeout = connectionTimeout;
		this.readTimeOut = readTimeOut;
	}

	/** Sends the data in the encoding and returns the HTTP status; the body is kept for getResult. */
	public int send(Map<String, String> data, String encoding) throws Exception {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : data.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
					.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), encoding));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(readTimeOut);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + encoding);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.toString().getBytes(encoding));
			}
			int status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				try {
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] chunk = new byte[4096];
					int n;
					while ((n = in.read(chunk)) > 0) {
						buffer.write(chunk, 0, n);
					}
					result = new String(buffer.toByteArray(), encoding);
				} finally {
					in.close();
				}
			}
			return status;
		} finally {
			conn.disconnect();
		}
	}

	public String getResult() {
		return result;
	}
}
