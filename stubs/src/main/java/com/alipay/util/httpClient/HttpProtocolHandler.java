// Stand-in for the Alipay SDK class com.alipay.util.httpClient.HttpProtocolHandler, written from its callers in this tree.
package com.alipay.util.httpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;
import org.apache.log4j.Logger;

/**
 * Posts an HttpRequest's parameters as an URL-encoded form (in the request's charset) and returns
 * the answer, or null when the gateway cannot be reached or does not answer 200. Uploading a file
 * (the last two arguments of execute) is not supported; the callers pass empty names.
 */
public class HttpProtocolHandler {

	private static final Logger log = Logger.getLogger(HttpProtocolHandler.class);

	private static final HttpProtocolHandler instance = new HttpProtocolHandler();

	private static final int CONNECT_TIMEOUT = 8000;

	private static final int READ_TIMEOUT = 30000;

	public static HttpProtocolHandler getInstance() {
		return instance;
	}

	public HttpResponse execute(HttpRequest request, String strParaFileName, String strFilePath) {
		if ((strParaFileName != null && !"".equals(strParaFileName)) || (strFilePath != null && !"".equals(strFilePath))) {
			throw new UnsupportedOperationException("file upload is not supported");
		}
		String charset = request.getCharset();
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			for (NameValuePair pair : request.getParameters()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), charset)).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), charset));
			}
			byte[] body = form.toString().getBytes(charset);
			conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				log.error("gateway " + request.getUrl() + " answered HTTP " + status);
				return null;
			}
			byte[] bytes;
			try (InputStream in = conn.getInputStream()) {
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) > 0) {
					buffer.write(chunk, 0, n);
				}
				bytes = buffer.toByteArray();
			}
			HttpResponse response = new HttpResponse();
			response.setCharset(charset);
			if (request.getResultType() == HttpResultType.STRING) {
				response.setStringResult(new String(bytes, charset));
			} else {
				response.setByteResult(bytes);
			}
			return response;
		} catch (IOException e) {
			log.error("gateway " + request.getUrl() + " failed: " + e.getMessage());
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
