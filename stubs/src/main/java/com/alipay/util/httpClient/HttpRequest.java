// Stand-in for the Alipay SDK class com.alipay.util.httpClient.HttpRequest, written from its callers in this tree.
package com.alipay.util.httpClient;

import org.apache.http.NameValuePair;

/** One form post to the Alipay gateway: URL, parameters, their charset and the result type. */
public class HttpRequest {

	private String url;
	private String charset = "UTF-8";
	private NameValuePair[] parameters = new NameValuePair[0];
	private final HttpResultType resultType;

	public HttpRequest(HttpResultType resultType) {
		this.resultType = resultType;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public NameValuePair[] getParameters() {
		return parameters;
	}

	public void setParameters(NameValuePair[] parameters) {
		this.parameters = parameters;
	}

	public HttpResultType getResultType() {
		return resultType;
	}
}
