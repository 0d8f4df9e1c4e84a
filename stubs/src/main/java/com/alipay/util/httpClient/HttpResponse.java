// Stand-in for the Alipay SDK class com.alipay.util.httpClient.HttpResponse, written from its callers in this tree.
package com.alipay.util.httpClient;

import java.io.UnsupportedEncodingException;

/** The answer to an HttpRequest: its body as text or bytes, and the charset to read bytes with. */
public class HttpResponse {

	private String stringResult;
	private byte[] byteResult;
	private String charset = "UTF-8";

	void setStringResult(String stringResult) {
		this.stringResult = stringResult;
	}

	void setByteResult(byte[] byteResult) {
		this.byteResult = byteResult;
	}

	void setCharset(String charset) {
		this.charset = charset;
	}

	/** The body as text; a byte body is decoded with the request's charset. */
	public String getStringResult() throws UnsupportedEncodingException {
		if (stringResult != null) {
			return stringResult;
		}
		return byteResult == null ? null : new String(byteResult, charset);
	}
}
